package com.fenvavio.config.database.debugconfig;

import com.fenvavio.config.Activator;
import com.fenvavio.config.database.ChipVendorDatabase;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.partssupport.AbstractDbgCfg;
import com.fenvavio.config.database.partssupport.IDbgCfgRequiredHandler;
import com.fenvavio.utils.general.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class DbgCfgExtension extends AbstractDbgCfg {

	/** ID in plugin.xml file for installation config extension point */
	private final static String EXTENSION_ID = "com.fenvavio.ctrlcenter.dbgcfg";
	
	/** Name of XML element attributes in plugin.xml file for config extension point */
	private final static String ATTRIBUTE_VENDOR = "vendor";
	private final static String ATTRIBUTE_NAME = "name";
	private final static String ATTRIBUTE_HREF = "href";
	private final static String ATTRIBUTE_PROC = "processor";
	private final static String ATTRIBUTE_MULTICORE_CONFIG = "multicoreConfig";
	private final static String ATTRIBUTE_DEBUG_CONNECTION = "debug_connection";
	private final static String ATTRIBUTE_VERSION_MIN = "version_min";
	private final static String ATTRIBUTE_VERSION_MAX = "version_max";
	private final static String ATTRIBUTE_REQUIRED_HANDLER = "requiredHandler";
	private static final String ATTRIBUTE_CHIP = "chip";
	private final static String ATTRIBUTE_PRODUCT_INCLUDE = "productInclude";
	private final static String ATTRIBUTE_PRODUCT_EXCLUDE = "productExclude";
	
	private final static String GENERIC_VENDOR = ".*";      // expression that matches any vendor
	
	/** Access an array that contains every installation config descriptor */
	public static DbgCfgExtension[] getEntries() {
		// Find all contributed products using the extension registry.
		// Place all the matches in a list.
		ArrayList<DbgCfgExtension> list = new ArrayList<DbgCfgExtension>();
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		ArrayList<DbgCfgExtension> dceGeneric = new ArrayList<DbgCfgExtension>();
		for (IConfigurationElement element : reg.getConfigurationElementsFor(EXTENSION_ID)) {
			DbgCfgExtension dce = new DbgCfgExtension(element);
			// Elements with no vendor, processor, chip or name are dropped entirely.
			if (!dce.isNull()) {
				if (dce.isGenericVendor())
					dceGeneric.add(dce);
				else
					list.add(dce);
			}
		}
		// Generic-vendor entries are appended after all vendor-specific ones. Registry order is
		// kept within each group, so a first-match search over this array reaches a specific
		// config before a generic one.
		list.addAll(dceGeneric);
		
		// Convert that list to an array
		DbgCfgExtension[] cfgEntries = new DbgCfgExtension[list.size()];
		list.toArray(cfgEntries);
		return cfgEntries;
	}

	private final String vendor;
	private final String name;
	private final String href;
	private final String proc;
	private final String chip;
	private final String productInclude;
	private final String productExclude;
	private final String multicoreConfig;
	private final Version versionMin;
	private final Version versionMax;
	private final IExtension extension;
    private IDbgCfgRequiredHandler requiredHandler;
    private final DebugConnection debugConnection;

	/** Create a new installation config descriptor
	 * 
	 * @param element The underlying extension object. The values are copied out of
	 * this object and it is not kept in this descriptor object, so it can be garbage-collected.
	 */
	public DbgCfgExtension(IConfigurationElement element) {
		this.vendor = element.getAttribute(ATTRIBUTE_VENDOR);
		this.name = element.getAttribute(ATTRIBUTE_NAME);
		this.href = element.getAttribute(ATTRIBUTE_HREF);
		this.proc = element.getAttribute(ATTRIBUTE_PROC);
		this.chip = element.getAttribute(ATTRIBUTE_CHIP);
		this.multicoreConfig = element.getAttribute(ATTRIBUTE_MULTICORE_CONFIG);
		String v = element.getAttribute(ATTRIBUTE_VERSION_MIN);
		// A missing bound leaves the range open on that side. A malformed value makes new Version
		// throw IllegalArgumentException out of this constructor.
		this.versionMin = (v == null) ? null : new Version(v);
		v = element.getAttribute(ATTRIBUTE_VERSION_MAX);
		this.versionMax = (v == null) ? null : new Version(v);
		this.productInclude = element.getAttribute(ATTRIBUTE_PRODUCT_INCLUDE);
		this.productExclude = element.getAttribute(ATTRIBUTE_PRODUCT_EXCLUDE);
        // The handler is optional. If creation throws CoreException, requiredHandler stays null
        // and invokeRequiredHandler returns false.
        try {
            this.requiredHandler = (IDbgCfgRequiredHandler) element.createExecutableExtension(ATTRIBUTE_REQUIRED_HANDLER);
        } catch (CoreException e) {
        }; // optional
        // An absent or unrecognised debug_connection defaults to SWD. Matching ignores case. Only
        // the exact forms "swd,jtag" and "jtag,swd", with no spaces, give SWD_JTAG.
        DebugConnection con = DebugConnection.SWD;
        String dbg = element.getAttribute(ATTRIBUTE_DEBUG_CONNECTION);
        if ("jtag".equalsIgnoreCase(dbg)) {
            con = DebugConnection.JTAG;
        } else if ("swd".equalsIgnoreCase(dbg)) {
            con = DebugConnection.SWD; 
        } else if ("swd,jtag".equalsIgnoreCase(dbg) || "jtag,swd".equalsIgnoreCase(dbg)) {
            con = DebugConnection.SWD_JTAG; 
        }
        this.debugConnection = con;
		this.extension = element.getDeclaringExtension();
	}

	/** Is this a 'null' config? (One that doesn't specify anything) */
	public boolean isNull() {
		if (vendor == null && proc == null && chip == null && name == null)
			return true;
		else
			return false;
	}
	
	/** Does this config handle all vendors? */
	public boolean isGenericVendor() {
		// Only the literal ".*" counts as generic. Other patterns that happen to match every
		// vendor are sorted as specific.
		return GENERIC_VENDOR.equals(vendor);
	}
	
	/** Return a string representation */
	@Override
	public String toString() {
		// debugConnection is never null because the constructor always assigns it. A null
		// multicoreConfig prints as empty parentheses, while other null fields print as "null".
		return String.format("%s(%s): %s/%s/%s (%s)", getName(), getDebugConnection().toString(), 
				getVendor(), getChip(), getProcessor(), getMulticoreConfig()==null? "": getMulticoreConfig());
	}
	
	public String getId() {
		return name;
	}

	/**
	 * Every extension entry reports ChipVendorDatabase, so DbgCfgManager only offers it for chips
	 * whose database is exactly that class.
	 */
	public Class getDbClass() {
		return ChipVendorDatabase.class;
	}

	/**
	 * Commands pass through unchanged, and adaptConfig leaves the launch configuration as it is.
	 */
	public String adaptCommand(TargetConfig target, String command) {
		return command;
	}

	public void adaptConfig(TargetConfig target, ILaunchConfigurationWorkingCopy cfg, boolean updateMode) {
	}

	/** Get the chip */
	public String getChip() {
		return chip;
	}

	/** Return an URL to the target file, falling back to the binaries home directory
	 */
	public URL getHrefAsUrl() {
		// The href is looked up first inside the contributing bundle, then under the binaries home
		// directory. A MalformedURLException is printed and null is returned.
		Bundle bundle = Platform.getBundle(extension.getNamespaceIdentifier());
		URL entry = bundle.getEntry(href);
        if (entry == null) {
            try {
                entry = Utils.getBinariesHome().append("/").append(href).toFile().toURI().toURL();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
		return entry;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the processor
	 */
	public String getProcessor() {
		return proc;
	}

	/**
	 * @return the vendor
	 */
	public String getVendor() {
		return vendor;
	}

    /**
     * Invoke the required handler, if one is configured.
     * @return the handler's result, or false if there is no handler
     */
    public boolean invokeRequiredHandler(ILaunchConfiguration configuration, ArrayList<Properties> missingList) {
        if (requiredHandler != null) {
            return requiredHandler.handleMissingRequired(configuration, missingList);
        }
        return false;
    }

    /**
     * @return the productInclude
     */
    public String getProductInclude() {
        return productInclude;
    }

    /**
     * @return the productExclude
     */
    public String getProductExclude() {
        return productExclude;
    }

    /**
     * @return the multicoreConfig
     */
    public String getMulticoreConfig() {
        return multicoreConfig;
    }

    /**
     * @return the debug_connection
     */
    public DebugConnection getDebugConnection() {
        return debugConnection;
    }
    
    private final static Pattern VERSION_PATTERN = Pattern.compile(".*?([0-9]+\\.[0-9]+\\.[0-9]+).*");
    /**
     * Uses the earliest x.y.z triple in the string. For example, "v10.2.1 build 3" gives 10.2.1.
     * If the string has no triple, this plug-in's own bundle version is tested instead. Both
     * bounds are inclusive: min 1.2.0 and max 2.0.0 accept 2.0.0 but reject 2.0.1.
     */
    public boolean matchesVersion(String version) {
        // A null version fails the assertion here rather than taking the bundle-version fallback.
        Assert.isNotNull(version);
        
        Version v = null;
        Matcher m = VERSION_PATTERN.matcher(version);
        if (m.matches()) {
            v = new Version(m.group(1));
        } else {
            v = Activator.getDefault().getBundle().getVersion();
        }
        boolean greaterEqualMin = versionMin == null ? true : (v.compareTo(versionMin) >= 0);
        boolean lessEqualMax = versionMax == null ? true : (v.compareTo(versionMax) <= 0);
        if (greaterEqualMin && lessEqualMax) {
            return true;
        }
        return false;
    }
}
