/*
 * Contract for pieces that write text into a generated linker script, together with the shared key
 * names they use. The VAR_ values are keys looked up in the build macros and in the template
 * model. insert receives a writer, the LinkerScriptUtils that gives access to macros, memories and
 * local properties, and the build configuration name.
 */
package com.fenvavio.config.database.partssupport;

import java.io.Writer;

import org.eclipse.core.resources.IProject;

public interface ILinkerInserter {
    /**
     * Plain path segments with no separators; how they are combined into a location is left to
     * implementations.
     */
    public final static String TEMPLATE_HOME = "linker";
    public final static String LINKSCRIPTS_DIR = "linkscripts";

    /**
     * Each constant's value, not its field name, is the key that lookups see, e.g.
     * VAR_PROCESSOR_NAME is looked up as "procName".
     */
    public final static String VAR_CHIPNAME = "chipName";
    public final static String VAR_PROCESSOR_NAME = "procName";
    public final static String VAR_PROJECT = "project";
    public final static String VAR_DATE = "date";
    public final static String VAR_YEAR = "year";
    public final static String VAR_HEADER_CREATE = "headercreate";
    public final static String VAR_CHIP_FAMILY = "chipFamily";
    public final static String VAR_PROCESSOR_FAMILY = "procFamily";
    public final static String VAR_BASENAME = "basename";
    public final static String VAR_INCLIST_TYPE = "inclisttype";
    public final static String VAR_INCLIST_BASE = "inclistbase";
    public final static String VAR_INCLIST_BASENAME = "inclistbasename";
    public final static String VAR_INCLIST_PREFIX = "inclistprefix";
    public final static String VAR_LIBRARY_INC = "library_include";
    public final static String VAR_MEMORY_INC = "memory_include";
    public final static String VAR_SCRIPT = "script";
    public final static String VAR_VERSION = "version";
    public final static String VAR_BUILD_CONFIG = "buildConfig";

    public final static String VAR_LIBTYPE = "libtype";

    public final static String VAR_SLAVES_ERROR = "slavesError";
    public final static String VAR_SLAVES_INFO = "slaves";
    public final static String VAR_SLAVE_NAME = "slaveName";
    public final static String VAR_NUM_CORES = "numCores";
    public final static String VAR_IS_SLAVE = "isSlave";

    public final static String VAR_CONFIG_MEMORY = "configMemory";
    public final static String VAR_MEMORY_EXTRA_SECTIONS = "extraSections";
    public final static String VAR_TEXT_ERROR = "textError";
    public final static String VAR_BSS_ERROR = "bssError";
    public final static String VAR_DATA_ERROR = "dataError";
    /**
     * Unlike most keys, these values are uppercase. Lookups in Properties and in the model map are
     * exact and case-sensitive, so the spelling must match.
     */
    public final static String VAR_PLAIN_LOAD_IMAGE = "PLAIN_LOAD_IMAGE";
    public final static String VAR_CODEX_SECTION = "CODEX";
    public final static String VAR_STACK_OFFSET = "STACK_OFFSET";

    public final static String VAR_CODE_SECTION = "CODE";
    public final static String VAR_DATA_SECTION = "DATA";
    
    /**
     * LinkerBuildMacros.getBuildMacroProperties leaves out a null value for CRP_ADDRESS or
     * FLASHCONFIG_ADDRESS without logging it, unlike other keys.
     */
    public final static String VAR_CRP_ADDRESS = "CRP_ADDRESS";
    public final static String VAR_CRP_ERROR = "crpError";
    public final static String VAR_FLASH_CONFIG_ADDRESS = "FLASHCONFIG_ADDRESS";
    public final static String VAR_FLASH_CONFIG_ERROR = "flashconfigError";
    public final static String VAR_ECRP = "eCRP";
    public final static String VAR_ECRP_ID = "eCRP_id";
    
    public final static String VAR_HEAP_STACK_STYLE = "HEAP_STACK_STYLE";
    public final static String VAR_HEAP_REGION = "HEAP_REGION";
    public final static String VAR_HEAP_LOCATION = "HEAP_LOCATION";
    public final static String VAR_HEAP_SIZE = "HEAP_SIZE";

    public final static String VAR_STACK_REGION = "STACK_REGION";
    public final static String VAR_STACK_LOCATION = "STACK_LOCATION";
    public final static String VAR_STACK_SIZE = "STACK_SIZE";

    public final static String VAR_TRUSTZONE = "tzProjType";
    
    public final static String VAR_USB_BDT_SIZE = "USB_BDT_SIZE";
    public final static String VAR_USB_ROM_ADDR = "USB_ROM_ADDR";
    
    public final static String VAR_START_SYMBOL = "start_symbol";
    public final static String VAR_HEAP_SYMBOL = "heap_symbol";
    
    /**
     * LinkerScriptUtils.getConfigMemory drops flash memories when this macro reads "true" in any
     * case.
     */
    public final static String VAR_LINK_TO_RAM = "LINK_TO_RAM";
    /**
     * LinkerScriptUtils.getAlignment reads this key and falls back to LINK_DEFAULT_ALIGNMENT.
     */
    public final static String VAR_TEXT_ALIGNMENT = "text_align";
    public final static String VAR_DATA_ALIGNMENT = "data_align";
    public final static String VAR_BSS_ALIGNMENT = "bss_align";
    public final static String VAR_STACK_SECTION_NAME = "stack_section";
    
    public final static String VAR_FREERTOS_PROJECT = "freertos_project";
    
    // Extra section attributes
    public final static String VAR_LOCAL_MEMORY_ALIAS = "memory_alias";
    public final static String VAR_LOCAL_MEMORY_NAME = "memory_name";
    public final static String VAR_LOCAL_SLAVE_NAME = "slave_name";
    public final static String VAR_LOCAL_SLAVE_TEXT_SECTION_NORMALIZED = "slave_text_section_normalized";
    public final static String VAR_LOCAL_SLAVE_TEXT_SECTION = "slave_text_section";
    public final static String VAR_LOCAL_SLAVE_DATA_START_SYMBOL = "slave_data_start";
    public final static String VAR_LOCAL_SLAVE_DATA_END_SYMBOL = "slave_data_end";
    
    public final static String VAR_IS_CPP_PROJECT = "isCppProject";
    
    /**
     * Both defaults are strings; the stack section default equals VAR_DATA_SECTION's value "DATA".
     */
    public final static String LINK_DEFAULT_ALIGNMENT = "4";
    public final static String LINK_DEFAULT_STACK_SECTION_NAME = "DATA";
    
    public final static String VAR_MTB_SUPPORTED = "mtb_supported";
    public final static String VAR_MTB_ERROR = "mtbError";
    /**
     * Uses the text form of Boolean.toString, the same format addBuildMacro(String, boolean)
     * writes to the macro list.
     */
    public final static String MTB_SUPPORTED_DEFAULT = "false";
    
    public final static String VAR_IOH_MEMORY = "iohMemory";
    
    public final static String VAR_LIST_VARS = "listvars";
    public final static String VAR_LIST_VARS_EXT = "listvarsext";
    public final static String VAR_SCRIPT_TYPE = "scriptType";
    public final static String VAR_GLOBAL_SKIP_COMPARE = "skipCompare";
    public final static String VAR_WORKSPACE_LOC = "workspace_loc";
    public final static String VAR_SG_PLACEMENT = "SG_LOCATION";

    public String getName();

    /**
     * May throw any Exception. The utils argument carries both the global macros and the
     * per-expansion local properties.
     */
    public void insert(Writer writer, LinkerScriptUtils templateUtils, String buildConfigName) throws Exception;

    /**
     * insert takes no project argument, so an implementation whose insert needs one depends on
     * this being called first.
     */
    public void setProject(IProject project);

}
