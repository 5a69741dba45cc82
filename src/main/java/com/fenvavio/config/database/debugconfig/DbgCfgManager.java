package com.fenvavio.config.database.debugconfig;

import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.partssupport.AbstractDbgCfg;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.utils.config.ProductConfiguration;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.xmlparser.XMLParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.debug.core.ILaunchConfiguration;

public class DbgCfgManager extends XMLParser {
	
	/** Singleton object */
	private static DbgCfgManager singleton = null;
	
	/** Get the singleton object */
	public static DbgCfgManager getDefault() {
		if (singleton == null) {
			singleton = new DbgCfgManager();
		}
		return singleton;
	}

	/**
	 * Dispose of this object 
	 */
	public void dispose() {
	}

    /**
     * Invoke a part-specific handler to handle missing required options in the launch configuration
     */
    public boolean invokeRequiredhandler(String configName, ILaunchConfiguration configuration,
            ArrayList<Properties> missingList, TargetConfig targetConfig) {
        // Returns false both when no config matches and when the matched config has no handler.
        AbstractDbgCfg dbgcfg = getDebugConfig(targetConfig, configName);
        if (dbgcfg != null) {
            return dbgcfg.invokeRequiredHandler(configuration, missingList);
        }
        return false;
    }

    
    /** Get debug config for the indicated TargetConfiguration
     * 
     */
    public AbstractDbgCfg getDebugConfig(TargetConfig targetConfig, String configName) {
        // targetConfig and its vendor package must be non-null here.
        ChipVendor chip = targetConfig.getVendorPackage();
        String multicoreConfig = targetConfig.getMulticoreConfig();
       
        String vendor = chip.getVendor();
        String chipName = chip.getChip();
        String core = targetConfig.getCore();
        // Filters run in order: database class, product, then vendor/chip/core/multicore. A config
        // whose name equals configName is returned at once. Otherwise the first config that passed
        // every filter, in getConfigurations order, is returned, or null if none did. A null
        // configName takes the first passing config.
        AbstractDbgCfg firstMatch = null;
        
        // For each debug-config, see if it matches.
        // Return the one of that name, else the first match.
        for (AbstractDbgCfg debugConfig: getDebugConfigs()) {
            // does selected ChipVendor point to this debug-config? ... is this the right database type configName ...
            if (debugConfig.getDbClass().equals(chip.getDb().getClass())) {
            	// If this debug config requires a matching product, check that prod satisfies the expression.
            	if (productMatches(debugConfig)) {
                	// Test the standard attributes
            		if (vendorProcessorMatches(debugConfig, vendor, chipName, core, multicoreConfig)) {
            			if (configName == null || configName.equals(debugConfig.getName())) {
            				return debugConfig;
            			}
            			if (firstMatch == null) {
            				firstMatch = debugConfig;
            			}
            		}
            	}
            }
        }
        // none of that name found
        return firstMatch;
    }

	/** Get an array of debug configuration names for the specified part
	 * 
	 */
	public String[] getDebugConfigNames(TargetConfig targetConfig,
            String vendor, String pkg, String processor, String multicoreConfig) {
	    // Only the database class comes from targetConfig. Vendor, chip, processor and multicore
	    // come from the parameters.
	    ChipVendor chip = targetConfig.getVendorPackage();
		ArrayList<String> namelist = new ArrayList<String>();
		
		String defName = null;
		// For each debug-config, see if it matches.
		// If so, add it to list.
		for (AbstractDbgCfg debugConfig: getDebugConfigs()) {
		    // does selected ChipVendor point to this debug-config? ... is this the right database type configName ...
		    if (debugConfig.getDbClass().equals(chip.getDb().getClass())) {
                // If this debug config requires a matching product, check that prod satisfies the expression.
                if (productMatches(debugConfig)) {
                    // Test the standard attributes
                    if (vendorProcessorMatches(debugConfig, vendor, pkg, processor, multicoreConfig)) {
                        String name = debugConfig.getName();
                        // Configs without a name pass the filters but are left out of the list.
                        if (name != null) {
                            namelist.add(name);
                            if (defName == null)
                                defName = name;
                        }
                    }
                }
            }
		}
		
		// Convert name list to a predicatble order.
		String[] names = new String[namelist.size()];
		namelist.toArray(names);
		// Case-insensitive sort makes the order independent of registration order, apart from the
		// default name placed first below.
		Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
		
		// Insert the primary name
		for (int i=0; i<names.length; ++i) {
			if (names[i].equals(defName)) {
				names[i] = names[0];
				names[0] = defName;
				break;
			}
		}
		return names;
	}
	
	/**
	 * Get the Debug Configs for the specified part.
	 * <p>
	 * The configs chosen are based on the database type, product, vendor, chip,
	 * processor and multicore configuration.
	 * <p>
	 * All matching configs are returned; the list is empty if none match.
	 */
	public List<AbstractDbgCfg> getDebugConfig(String vendor, String pkg, String processor, String multicoreConfig, ChipVendor chip) {
		// Order follows getConfigurations, not names; the list is empty when nothing matches.
		List<AbstractDbgCfg> list = new ArrayList<AbstractDbgCfg>();

	    // For each debug-config, see if it matches.
	    // If so, add it to list.
	    for (AbstractDbgCfg debugConfig: getDebugConfigs()) {
	        // does selected ChipVendor point to this debug-config? ... is this the right database type configName ...
	        if (debugConfig.getDbClass().equals(chip.getDb().getClass())) {
	            // If this debug config requires a matching product, check that prod satisfies the expression.
	            if (productMatches(debugConfig)) {
	                // Test the standard attributes
	                if (vendorProcessorMatches(debugConfig, vendor, pkg, processor, multicoreConfig)) {
	                    list.add(debugConfig);
	                }
	            }
	        }
	    }
	    return list;
	}

	
    private AbstractDbgCfg[] getDebugConfigs() {
        // Get all debug configurations known to the part support configuration
        return PartSupportConfiguration.getInstance().getConfigurations();
    }
	
    /** Get the URL to the debug-config file that best corresponds to the debug-config name (and the ChipVendor)
     * @param targetConfig
     * @param configName
     * @return the URL, or null if there is no matching debug-config
     */
    public URL getDebugConfigURL(TargetConfig targetConfig,
            String configName) {
        if (targetConfig != null) {
            AbstractDbgCfg dbgcfg = getDebugConfig(targetConfig, configName);
            if (dbgcfg != null) {
                return dbgcfg.getHrefAsUrl();
            }
        }
        return null;
    }

    /** Determine if the indicated debugConfig (AbstractDbgCfg) can be used by the product. 
     * <p>
     * The debugConfig specifies an optional product expression, a regular expression that we run
     * against the product's name (the 'spec').
     * <p>
     * The debugConfig may specify an include product expression. If the current spec matches
     * that expression, we return true. If the debugConfig specifies an exclude product expression, 
     * we return true if the current spec is not matched by that expression.
     * <p>
     * If the debugConfig does not specify either of these expressions, we return true as there are no restrictions for this debug-config.
     *  
     * <p>
     * For example, a debugConfig with a "MCUXpresso" ProductInclude expression would be used by MCUXpresso but not (presumably) by RedlinkCommander.
     * Another debugConfig might specify an ProductExclude expression of "MCUXpresso" and would 
     * be excluded by MCUXPresso.
     * <p>
     * If a combination of include and exclude expressions are supplied and if both fail to match, 
     * we return false.
     * <p>
     * In every accepted case the debugConfig's version range must also match the product version.
     *  
     * @param element Tested to see if product matches
     * @return True if visible and not specifically excluded. False otherwise.
     */
    private boolean productMatches(AbstractDbgCfg element) {
        // Unlike patternMatch, String.matches needs the whole product name to match. Include is
        // tested first, so a matching include wins even if exclude also matches. With both set, a
        // product matching neither is still accepted through the exclude test; it is rejected only
        // when it fails include and matches exclude. For example, inc "MCUX.*" and exc "Foo" with
        // product "Bar" is accepted.
        String version = ProductConfiguration.getVersionString();

        try {
            String inc = element.getProductInclude();
            String exc = element.getProductExclude();
            String prod = ProductConfiguration.getProductName();

            if (inc != null && prod.matches(inc)) { return element.matchesVersion(version); }

            if (exc != null && !prod.matches(exc)) { return element.matchesVersion(version); }

            if (inc != null || exc != null) { return false; }
        } catch (Exception e) {
            Reporter.log(e);
            return false; // something went wrong => reject this entry
        }
        return element.matchesVersion(version);
    }

	/** Test if the supplied ChipVendor is covered by this debugConfig
	 * 
	 * We use the vendor, package and processor name to determine a match.
	 * The debugConfig vendor must match the ChipVendor's vendor.
	 * The debugConfig processor name must match the ChipVendor's processor name.
	 * The debugConfig chip name must match the ChipVendor's chip name.
	 * The debugConfig multicore must match the TargetConfiguration's multicore parameter.
	 *  
	 * Every attribute is matched as a regular expression (falling back to a plain text
	 * match if the expression is invalid), because we can have a generic chip name
	 * e.g. LPC1767_1768_1769_Generic
	 * 
	 * @param element Test to see if this <debugconfig>
	 * @param vendor vendor name
	 * @param pkg chip name
	 * @param proc processor name
	 * @param multicoreConfig multicore configuration
	 * @return true if match is possible
	 */
	private boolean vendorProcessorMatches(AbstractDbgCfg element, String vendor, String pkg, String proc, String multicoreConfig) {
		//if the vendor is null, then the config is trivially a match.
		// Otherwise, we do text/pattern matches.
		if (vendor == null)
			return true;
		// An empty multicore value is treated as absent, so it matches whatever multicore pattern
		// the config has.
		if (multicoreConfig != null && multicoreConfig.isEmpty())
            multicoreConfig = null;
		if (patternMatch(element.getVendor(), vendor) &&
			patternMatch(element.getProcessor(), proc) &&
			patternMatch(element.getChip(), pkg) &&
			patternMatch(element.getMulticoreConfig(), multicoreConfig))
		{
			return true;
		}
		// Something didn't match
		return false;
	}
	
	/** Test for a match between a pattern and a string.
	 * 
	 * Match fails if the string doesn't match the pattern.
	 * A null pattern or null string always matches.
	 * 
	 * @param pattern Text or regex
	 * @param match String to compare against pattern
	 * @return true if they are a match
	 */
	private boolean patternMatch(String pattern, String match) {
		// A null on either side matches, so an attribute the config leaves out never restricts it.
		if (pattern == null)
			return true;
		if (match == null)
			return true;
		try {
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(match);
			// find() accepts a match anywhere in the string. For example, pattern "LPC17" matches
			// "LPC1768"; use ^ and $ for a whole-string match.
			return m.find();
		} catch (PatternSyntaxException e) {
			// Ok, we can't do a regex match for whatever reason
			// try as a simple string match
			return pattern.equals(match);
		}
	}
}
