/*
 * Represents one element of a debug configuration XML tree and holds the setting-name constants
 * used with it. Element kinds are matched against a fixed table of tag names through the
 * AbstractXMLElement helpers, so isSupported and getType both work from that one table. Most VAR_
 * constants take their text from the generated TargetSettingsEnum, and the script-type constants
 * take theirs from ScriptType, so these names follow those enums. setEnumValues works on an
 * element's children, flagging which of them holds a chosen value.
 */
package com.fenvavio.config.target;

import com.fenvavio.config.database.generated.ScriptType;
import com.fenvavio.config.database.generated.TargetSettingsEnum;
import com.fenvavio.utils.xmlparser.AbstractXMLElement;

/*******************************************************************************
 * An element of a debug configuration read by TargetElementDB, and the names
 * of the debug settings.
 *******************************************************************************/
public class TargetElement extends AbstractXMLElement
{
    // type codes: 0 info, 1 script, 5 variable definition, 11 variable value
    private static final String[] sTABLE_ELEMENT_TYPES = { "config", "script", "parameters", "params", "enum", "param", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        "information", null, null, null, null, "initvalue" }; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Property keys read and written on elements; setEnumValues reads sP_VALUE from each child and
     * writes sP_DEFAULT on it.
     */
    public static final String sP_GENNAME = "id"; //$NON-NLS-1$
    public static final String sP_TYPE = "type"; //$NON-NLS-1$
    public static final String sP_VAR = "var"; //$NON-NLS-1$
    public static final String sP_VALUE = "value"; //$NON-NLS-1$
    public static final String sP_DEFAULT = "default"; //$NON-NLS-1$

    /**
     * The setting names below are the values of generated TargetSettingsEnum constants, so they
     * follow whatever that enum holds rather than literals kept in this class.
     */
    public static final String VAR_DEBUG_LEVEL = TargetSettingsEnum.DEBUG_LEVEL.value();
    public static final String VAR_DEBUG_LEVEL_MIN = "2";
    public static final String VAR_CRT_DEBUG_RESERVED = TargetSettingsEnum.INTERNAL_CRT_DEBUG_RESERVED.value();
    public static final String VAR_INTERNAL_DEBUG_INTERFACE = TargetSettingsEnum.INTERNAL_DEBUG_INTERFACE.value();
    public static final String VAR_INTERNAL_CACHE = TargetSettingsEnum.INTERNAL_CACHE.value();
    public static final String VAR_WIRETYPE = TargetSettingsEnum.INTERNAL_WIRETYPE.value();
    public static final String VAR_HAS_SWO = TargetSettingsEnum.INTERNAL_HAS_SWO.value();
    public static final String VAR_FLASH_DRIVER_RESET = TargetSettingsEnum.FLASH_DRIVER_RESET.value();
    public static final String VAR_INTERNAL_MULTI_SWD = TargetSettingsEnum.INTERNAL_MULTI_SWD.value();
    public static final String VAR_INTERNAL_PRE_LAUNCH_COMMAND = TargetSettingsEnum.INTERNAL_PRELAUNCH_COMMAND.value();
    public static final String VAR_INTERNAL_SEMIHOST = TargetSettingsEnum.INTERNAL_SEMIHOST.value();
    public static final String VAR_SEMIHOST_AUTO = "auto";
    public static final String VAR_ON = "on";
    public static final String VAR_OFF = "off";
    public static final String VAR_INTERNAL_ERASE_SCRIPT = TargetSettingsEnum.INTERNAL_ERASE_SCRIPT.value();
    public static final String VAR_INTERNAL_RESET_SCRIPT = TargetSettingsEnum.INTERNAL_RESET_SCRIPT.value();
    public static final String VAR_INTERNAL_CONNECT_SCRIPT = TargetSettingsEnum.INTERNAL_CONNECT_SCRIPT.value();
    public static final String VAR_INTERNAL_RESET_HANDLING = TargetSettingsEnum.INTERNAL_RESETHANDLING.value();
    public static final String VAR_INTERNAL_CORE_INDEX = TargetSettingsEnum.INTERNAL_CORE_INDEX.value();
    public static final String VAR_INTERNAL_WIRESPEED = TargetSettingsEnum.INTERNAL_WIRESPEED.value();
    public static final String VAR_INTERNAL_BOOTROMSTALL = TargetSettingsEnum.BOOTROM_STALL.value();
    public static final String VAR_REDLINK_ENABLE_FLASHHASHING = TargetSettingsEnum.REDLINK_ENABLE_FLASHHASHING.value();
    public static final String VAR_REDLINK_DISABLE_PRECONNECTSCRIPT = TargetSettingsEnum.REDLINK_DISABLE_PRECONNECT_SCRIPT.value();
    /**
     * The count matches the three element index constants below: enable at 0, boot configuration
     * at 1 and control at 2, so each index falls within a count of 3.
     */
    public static final int NO_BOOT_CTRL_ELEMENTS = 3;
    public static final String VAR_ISP_BOOT_CONFIGURATION_CONTROL = TargetSettingsEnum.BOOT_CONFIGURATION_CONTROL.value();
    public static final String VAR_ISP_CONTROL = TargetSettingsEnum.ISP_CONTROL.value();
    public static final String VAR_ISP_BOOT_CONFIGURATION_DISABLED = "";
    public static final String VAR_ISP_BOOT_CONFIGURATION_CUSTOM = "Custom";
    public static final String VAR_ISP_CONTROL_DISABLED = "xxxx";
    public static final int VAR_ISP_BOOT_CONFIGURATION_INDEX = 1;
    public static final int VAR_ISP_CONTROL_INDEX = 2;
    public static final int VAR_ISP_ENABLE_INDEX = 0;
    public static final int VAR_ISP_BOOT_CONFIGURATION_DISABLED_INDEX = 0;
    /**
     * These choice indices are separate from the element indices above: 0 picks the disabled boot
     * configuration entry and 1 the custom one.
     */
    public static final int VAR_ISP_BOOT_CONFIGURATION_CUSTOM_INDEX = 1;
    public static final String VAR_ADDITIONAL_OPTIONS = TargetSettingsEnum.MISC_OPTIONS.value();
    public static final String VAR_VECTOR_CATCH = TargetSettingsEnum.VECTOR_CATCH.value();
    public static final String VAR_LOAD_IMAGE = TargetSettingsEnum.LOAD.value();

    protected final static long serialVersionUID = -1;

    /**
     * Script type names come from the generated ScriptType enum values.
     */
    public final static String sP_SCRIPT_TYPE_INIT = ScriptType.INIT.value();
    public final static String sP_SCRIPT_TYPE_RUN = ScriptType.RUN.value();
    public final static String sP_SCRIPT_TYPE_SERVER = ScriptType.SERVER.value();

    public TargetElement(String type)
    {
        super(type);
    }

    /**
     * Static, so it can be used before an element exists: it hands the tag name and this class's
     * tag table to the superclass test.
     */
    public static boolean isSupported(String type)
    {
        return AbstractXMLElement.isSupported(sTABLE_ELEMENT_TYPES, type);
    }

    public int getType()
    {
        // Delegates to the superclass with the same table, so the code returned relates to
        // sTABLE_ELEMENT_TYPES.
        return getType(sTABLE_ELEMENT_TYPES);
    }

    /**
     * Marks the enum child with the given value as the default ("true"), the others not ("false").
     * @param value value of the default enum
     * @param ignoreCase whether the values are compared ignoring case
     */
    public void setEnumValues(String value, boolean ignoreCase)
    {
        // Every child must be a TargetElement, or the cast below throws ClassCastException; value
        // must be non-null, because its equals methods are called on it.
        for (Object kid : getChildren())
        {
            // A child with no value property compares as unequal and gets "false". For example,
            // value "High" with ignoreCase true marks children "high" and "low" as "true" and
            // "false"; with ignoreCase false both become "false".
            String kidValue = ((TargetElement)kid).getProperty(sP_VALUE);
            ((TargetElement)kid).setProperty(sP_DEFAULT, String.valueOf(ignoreCase ? value.equalsIgnoreCase(kidValue) : value.equals(kidValue)));
        }
    }

} // TargetElement
