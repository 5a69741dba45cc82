/*
 * Gives linker template code read access to the build macros, the chip memory list, multicore info
 * and the C++ flag, plus a scratch set of local properties. Macro lookups go through
 * LinkerBuildMacros.getBuildMacroProperties, so they see every macro added up to the call. Local
 * properties follow a cycle: addLocalProperty before an inserter is expanded, clearLocalProperties
 * afterwards.
 */
package com.fenvavio.config.database.partssupport;

import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.info.IMulticoreInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LinkerScriptUtils {

	private final IMulticoreInfo fMulticoreInfo;
    private final LinkerBuildMacros fMacros;
    private final ConfigMemory[] fConfigMemory;
    private final boolean isCpp;
    private Properties localProperties = null;
        
    public LinkerScriptUtils(LinkerBuildMacros macros, ConfigMemory[] configMemory, IMulticoreInfo multicoreInfo, boolean cppProject) {
        fMacros = macros;
        fConfigMemory = configMemory;
        isCpp = cppProject;
		fMulticoreInfo = multicoreInfo;
    }

    public String getAlignment() {
    	// Reads the text alignment macro, falling back to "4" when it is unset.
    	return getMacroValue(ILinkerInserter.VAR_TEXT_ALIGNMENT, ILinkerInserter.LINK_DEFAULT_ALIGNMENT);
    }

    public ConfigMemory[] getConfigMemory() {
    	ConfigMemory[] configMemories = fConfigMemory;
    	String linkToRamValue = getMacroValue(ILinkerInserter.VAR_LINK_TO_RAM);
    	
    	// Only "true", in any case, enables the filter; an unset macro gives null and therefore
    	// false.
    	boolean linkToRam = Boolean.parseBoolean(linkToRamValue);
        if (linkToRam) {
        	List<ConfigMemory> nonFlashMemories = new ArrayList<ConfigMemory>();
        	for (int i = 0; i < configMemories.length; i++) {
        		if (! configMemories[i].isFlash())
        			nonFlashMemories.add(configMemories[i]);
        	}
        	// Returns a new array without flash memories; otherwise the constructor's own array is
        	// returned.
        	configMemories = nonFlashMemories.toArray(new ConfigMemory[nonFlashMemories.size()]);
        	return configMemories;
        } else {
            return configMemories;
        }
    }

    
    public LinkerBuildMacros getMacros() {
        return fMacros;
    }
    
    public String getMacroValue(String name) {
    	return fMacros.getBuildMacroProperties().getProperty(name);
    }

    public String getMacroValue(String name, String defaultValue) {
    	return fMacros.getBuildMacroProperties().getProperty(name, defaultValue);
    }
    
	public IMulticoreInfo getMulticoreInfo() {
		return fMulticoreInfo;
	}

	/**
	 * Return true if this is a C++ project. 
	 * 
	 * @return boolean
	 */
	public boolean isCpp() {
		return isCpp;
	}
	
	/**
	 * Add a local property to be used when expanding LinkerInserters.  These properties 
	 * apply to the immediate LinkerInserter.  Once the LinkerInserter is expanded
	 * these values will be cleared.
	 */
	public Properties addLocalProperty(String name, String value) {
		if (localProperties == null) {
			localProperties = new Properties();
		}
		
		// A null value is ignored, which leaves any earlier value for that name in place; the map
		// is still created.
		if (value != null)
			localProperties.setProperty(name, value);		
		
		return localProperties;
	}
	
	public Properties getLocalProperties() {
		return localProperties;
	}
	
	public void clearLocalProperties() {
		if (localProperties != null) {
			localProperties.clear();
		 }
		// After clearing, getLocalProperties returns null until the next addLocalProperty.
		localProperties = null;	
	}
	
}
