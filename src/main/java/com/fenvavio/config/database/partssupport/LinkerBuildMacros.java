/*
 * Collects key/value macros for linker script generation and keeps two views of them. One is an
 * ordered list, cached both as an array and as Properties; the other is a separate object map used
 * as the template model. Each addBuildMacro call appends to the list, drops both caches so the
 * next getter rebuilds them, and mirrors the value into the model. addFreemakerMacro writes only
 * the model. In the Properties view, later entries for the same key win because they are applied
 * in insertion order.
 */
package com.fenvavio.config.database.partssupport;

import com.fenvavio.config.database.ConfigInfo;
import com.fenvavio.utils.general.KeyValuePair;
import com.fenvavio.utils.general.Reporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LinkerBuildMacros {

    /**
     * Keeps every added pair in order, duplicates included; both caches are rebuilt from it.
     */
    private final ArrayList<KeyValuePair> macros = new ArrayList<KeyValuePair>();
	private KeyValuePair[] buildMacros = null;
	private Properties buildMacroProperties = null;
	private final Map<String, Object> freemakerMacros = new HashMap<String, Object>();

	public LinkerBuildMacros(ConfigInfo configInfo) {
		// The helper objects sit in the model under their namespace keys; a later
		// addFreemakerMacro with the same key replaces them.
		freemakerMacros.put(FMPPUtils.UTILS_NS, new FMPPUtils());
		freemakerMacros.put(MemUtils.MEM_UTILS_NS, new MemUtils(configInfo.getConfigMemory()));
	}

	public void addBuildMacro(String key, boolean value) {
	    macros.add(new KeyValuePair(key, Boolean.toString(value)));
	    buildMacros = null;		//force recollection of all macros again
	    buildMacroProperties = null; //force recollection of all macros again
	    addFreemakerMacro(key, value);
	}

	public void addBuildMacro(String key, int value) {
	    // Goes through the String overload, so the model gets text, e.g. 8 becomes "8", not an
	    // Integer.
	    addBuildMacro(key, Integer.toString(value));
	}
	
	public void addBuildMacro(String key, String value) {
	    macros.add(new KeyValuePair(key, value));
	    buildMacros = null;		//force recollection of all macros again
	    buildMacroProperties = null; //force recollection of all macros again
	    addFreemakerMacro(key, value);
	}
	
	public void addFreemakerMacro(String key, boolean value) {
	    freemakerMacros.put(key, value);
	}

	public void addFreemakerMacro(String key, int value) {
	    freemakerMacros.put(key, value);
	}

	public void addFreemakerMacro(String key, String value) {
	    freemakerMacros.put(key, value);
	}
	
	public void addFreemakerMacro(String key, List<Object> value) {
	    freemakerMacros.put(key, value);
	}
	
	public void addFreemakerMacro(String key, Map<?, ?> value) {
	    freemakerMacros.put(key, value);
	}

	public void addFreemakerMacro(String key, Object[] values) {
		List<Object> objects = new ArrayList<Object>();
		for (Object obj : values)
			objects.add(obj);
		freemakerMacros.put(key, objects);
	}

	public void addBuildMacro(String key, String value, String def) {
	    // Either value may be null; a null that reaches the list is left out of the Properties
	    // view.
	    addBuildMacro(key, value == null ? def : value);
	}
	
	public String findKeyForValue(String value) {
	    for (KeyValuePair kvp : macros) {
	        // Returns the first key added with this value; a null value throws
	        // NullPointerException.
	        if (value.equals(kvp.getValue())) {
	            return kvp.getKey(); 
	        }
	    }
	    return null;
	}
	
    public Properties getBuildMacroProperties() {
        if (buildMacroProperties == null) {
            buildMacroProperties = new Properties();
            for (KeyValuePair buildMacro : getBuildMacros()) {
                if ((buildMacro.getKey() != null) && (buildMacro.getValue() != null)) {
                    buildMacroProperties.setProperty(buildMacro.getKey(), buildMacro.getValue());
                } else {
                    // Entries with a null value are left out of the Properties view; nulls for the
                    // two address keys are expected and go unlogged.
                    if (!(buildMacro.getKey().equals(ILinkerInserter.VAR_FLASH_CONFIG_ADDRESS)) &&
                        !(buildMacro.getKey().equals(ILinkerInserter.VAR_CRP_ADDRESS)))
                        Reporter.log(buildMacro + " is null!");
                }
            }
        }
        return buildMacroProperties;
    }
    
    public KeyValuePair[] getBuildMacros() {
        if (buildMacros == null) {
            buildMacros = macros.toArray(new KeyValuePair[macros.size()]);
        }
        return buildMacros;
    }

    public Map<String, Object> getFreemakerModel() {
        return freemakerMacros;
    }

    public String getValue(String key) {
        return getBuildMacroProperties().getProperty(key);
    }
}
