/*
 * Holds a lazily created, process-wide list of chip configuration databases contributed through an
 * Eclipse extension point, and fans queries out to them. On the first getInstance the constructor
 * gathers valid extensions, instantiates each partSupport element's class, records its order and
 * sorts the list ascending by it. Lookup methods return the first non-null hit in that order,
 * while list methods concatenate every database's results. Errors during setup are reported, and
 * whatever databases were built so far are kept.
 */
package com.fenvavio.config.database.partssupport;

import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.utils.general.Reporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

/**
 * Implementation of extension point of "com.nxp.mcuxpresso.config.partsupport". By default  
 * this class will parse all extensions and find any plug-in exposing the extension point.  
 * A skip-default flag can be set by calling {@link #getInstance(boolean)}.
 *   
 * <pre>
 * <extension
 *     point="com.nxp.mcuxpresso.config.partsupport">
 *         <partSupport class="my.class.implements.AbstractChipConfigurationDatabase" order=1>
 *         </partSupport>
 *  </extension>
 *   </pre>
 * 
 * partSupport class is required and should point at a class inheriting AbstractChipConfigurationDatabase
 * The order can also be used to specify which databases are loaded first.  Lower number databases are
 * loaded first.
 * 
 */
public class PartSupportConfiguration {

	private static final String ELEM_PART_SUPPORT = "partSupport";
	private static final String ATT_ORDER = "order";
	private static final String ATT_CLASS = "class";
	private static final String EXTENSION_POINT_ID = "com.nxp.mcuxpresso.config.partsupport";

	/**
	 * Created once, under the class lock, by either getInstance overload and never replaced.
	 */
	private static PartSupportConfiguration instance;
	/**
	 * Static, so it is shared by all callers; only getInstance(boolean) changes it.
	 */
	private static boolean skipDefault = false;
	
	private List<AbstractChipConfigurationDatabase> sChipVendorDatabases;

	private List<IExtension> extensionsRegistry;

	private PartSupportConfiguration() {
		sChipVendorDatabases = new ArrayList<AbstractChipConfigurationDatabase>();
		extensionsRegistry = new ArrayList<IExtension>();	
		
		try {
			initializeExtensionsRegistry(Platform.getExtensionRegistry());
			buildDataBases();
		} catch (Exception e) {
    		// Exceptions are reported rather than thrown, so the instance is still created.
    		// Databases added before a failure remain, and the sort is skipped if buildDataBases
    		// failed.
    		Reporter.reportException(TargetConfig.class.getSimpleName(), e);
		}		
	}

	/**
	 * Returns whether loading of the default databases should be skipped.
	 */
	public static boolean isSkipDefault() {
		return skipDefault;
	}
	

	/**
	 * Set whether or not the default extension points are included when finding chip databases.
	 * @param skipDefault
	 */
 	public static synchronized PartSupportConfiguration getInstance(boolean skipDefault) {
 		// The flag is overwritten on every call, even when the instance already exists, so
 		// isSkipDefault reports the last caller's value.
 		PartSupportConfiguration.skipDefault = skipDefault; 		
		if (instance == null) {						
			instance = new PartSupportConfiguration();	
		}
		return instance;
	}

	public static synchronized PartSupportConfiguration getInstance() {
		if (instance == null) {						
			instance = new PartSupportConfiguration();	
		}
		return instance;
	}

	
	private void initializeExtensionsRegistry(IExtensionRegistry registry) {
		IExtensionPoint extPoint = registry.getExtensionPoint(EXTENSION_POINT_ID);
		// An unregistered extension point leaves the registry list empty, so every query finds
		// nothing.
		if (extPoint != null) {
	        IExtension[] extensions = extPoint.getExtensions();
			for (IExtension ext : extensions) {
	        	// Invalid extensions are dropped here and never instantiated.
	        	if (ext.isValid()) {
	        		extensionsRegistry.add(ext);
	         	}
	        }
		}
	}

	private void buildDataBases() throws Exception {
		for (IExtension ext : extensionsRegistry) {
			IConfigurationElement[] configurationElements = ext.getConfigurationElements();
			for (IConfigurationElement elem : configurationElements) {
				if (elem.getName().equals(ELEM_PART_SUPPORT)) {
	                // Instantiates the class named by the class attribute; a failure here
	                // propagates and ends the scan.
	                Object partSupport = elem.createExecutableExtension(ATT_CLASS);
	                String order = elem.getAttribute(ATT_ORDER);
	                
					if (partSupport instanceof AbstractChipConfigurationDatabase) {	
	                    int nOrder = -1;
	                    try {
	                    	// A missing or non-numeric order leaves -1, which sorts ahead of any
	                    	// order of 0 or more.
	                    	nOrder = Integer.parseInt(order);
	                    } catch (Exception e) {
	                    	Reporter.log(e);
	                    }
						((AbstractChipConfigurationDatabase) partSupport).setOrder(nOrder);

						sChipVendorDatabases.add((AbstractChipConfigurationDatabase) partSupport);
	                } else 
	                	Reporter.log("Unable to create extension for " + ext);	                		
				}
			}
		}
		
		// Sorts ascending by order; Collections.sort is stable, so databases with equal order keep
		// registry order.
		Collections.sort(sChipVendorDatabases, new Comparator<AbstractChipConfigurationDatabase>() {

			@Override
			public int compare(AbstractChipConfigurationDatabase db1,
					AbstractChipConfigurationDatabase db2) {				
				if (db1.getOrder() > db2.getOrder()) 
					return 1;
				if (db1.getOrder() < db2.getOrder()) 
					return -1;
				return 0;
			}
		});

	}

	/**
	 * The first database in order that knows the part wins.
	 */
	public File getDataDirectory(String part) {
		for (AbstractChipConfigurationDatabase db : sChipVendorDatabases) {
			File f = db.getDataDirectory(part);
			if (f != null)
				return f;
		}
		return null;
	}

	public ChipVendor findChipVendor(String vendor, String part, IProject project) {		
		for (AbstractChipConfigurationDatabase db : sChipVendorDatabases) {
			// Only databases whose own class matches the one reported for the project are
			// consulted, and a hit must also pass matchPart.
			Class clazz = db.getProjectClass(project);
			if (! db.getClass().equals(clazz))
				continue;			

			ChipVendor cv = db.findChipVendor(vendor, part);
			if (cv != null) {
				if (db.matchPart(project, cv))
					return cv;
			}
		}
		// Falls back to the first database with any hit, ignoring the project.
		return findDefaultChipVendor(vendor, part);	
	}

	public ChipVendor findDefaultChipVendor(String vendor, String part) {
		for (AbstractChipConfigurationDatabase db : sChipVendorDatabases) {
			ChipVendor cv = db.findChipVendor(vendor, part);
			if (cv != null) {
				return cv;
			}
		}
		return null;
	}

	public IPath addChipEntry(IProject project, IPath path) throws Exception {
		for (AbstractChipConfigurationDatabase db : sChipVendorDatabases) {
			// The first database that returns a non-null path handles the entry; later ones are
			// not called.
			IPath p = db.addChipEntry(project, path);
			if (p != null)
				return p;
		}
		return null;
	}

	public String[] getPackages(String devFamily) {
		List<String> packages = new ArrayList<String>();
		for (AbstractChipConfigurationDatabase db : sChipVendorDatabases) {
			String[] pks = db.getPackages(devFamily);
			// Results are appended in database order; duplicates across databases are kept.
			packages.addAll(Arrays.asList(pks));
		}
		return packages.toArray(new String[packages.size()]);
	}

	public ChipVendor[] getDatabases() {
		List<ChipVendor> chips = new ArrayList<ChipVendor>();
		for (AbstractChipConfigurationDatabase db : sChipVendorDatabases) {
			ChipVendor[] pks = db.getDatabase();
			chips.addAll(Arrays.asList(pks));
		}
		return chips.toArray(new ChipVendor[chips.size()]);
	}

	public ChipVendor[] getMatchingParts(String vendorPattern, String packagePattern) {
		List<ChipVendor> chips = new ArrayList<ChipVendor>();
		for (AbstractChipConfigurationDatabase db : sChipVendorDatabases) {
			ChipVendor[] pks = db.getMatchingParts(vendorPattern, packagePattern);
			chips.addAll(Arrays.asList(pks));
		}
		return chips.toArray(new ChipVendor[chips.size()]);
	}

	public File getXMLFile(ChipVendor chip, String xmlFile) {
		for (AbstractChipConfigurationDatabase db : sChipVendorDatabases) {
			File f = db.getFile(chip, xmlFile);
			// A file must also exist on disk; otherwise the next database is tried.
			if (f != null && f.exists())
				return f;	
		}
		return null;
	}

	public List<AbstractChipConfigurationDatabase> getChipVendorDatabases() {
		// Returns the live list itself, so changes made by callers affect every later query.
		return sChipVendorDatabases;
	}

	public AbstractDbgCfg[] getConfigurations() {
		List<AbstractDbgCfg> cfgs = new ArrayList<AbstractDbgCfg>();
		for (AbstractChipConfigurationDatabase db : sChipVendorDatabases) {
			List<AbstractDbgCfg> e = db.getConfigurations();
			// Databases that return null contribute nothing.
			if (e != null) {
				cfgs.addAll(e);
			}
		}
		return cfgs.toArray(new AbstractDbgCfg[cfgs.size()]);
	}

	public ChipVendor findChipVendor(String vendor, String part, Class clazz) {
		for (AbstractChipConfigurationDatabase db : sChipVendorDatabases) {
			// The class must match exactly, so subclasses of clazz are skipped. Unlike the project
			// overload, there is no matchPart check and no default fallback.
			if (! db.getClass().equals(clazz))
				continue;	
			ChipVendor cv = db.findChipVendor(vendor, part);
			if (cv != null) {
				return cv;
			}
		}
		return null;
	}

	public void refreshProjects() {
		for (AbstractChipConfigurationDatabase db : sChipVendorDatabases) {
			// Each database refreshes in sort order.
			db.refreshProjects();
		}
	}
}
