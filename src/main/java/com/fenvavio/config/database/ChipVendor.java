/*
 * Node in a tree of vendor, family and chip entries built from the directory elements of a parts
 * database. A root node is a vendor, which holds family nodes or chip nodes directly, and family
 * nodes hold chips. The constructor adds each node to its parent's children, and the family,
 * vendor and URL getters fall back to the parent when a node has no value of its own. Package
 * lists are collected from the names of child and grandchild chips, sorted case-insensitively with
 * the wildcard last. Static helpers rename vendors and chips through mapping extensions, and the
 * database operations are forwarded to the database that owns the node.
 */
package com.fenvavio.config.database;

import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.config.directory.DirElement;
import com.fenvavio.utils.general.Reporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

public class ChipVendor implements Comparable<ChipVendor>{

	private static final String TI = "TI"; //$NON-NLS-1$
	private static final String LMI = "LMI"; //$NON-NLS-1$
	private static final int TYPE_VENDOR = 0;
	private static final int TYPE_FAMILY = 1;
	private static final int TYPE_CHIP = 2;
	private static final String S_WILDCARD = "*"; //$NON-NLS-1$
	private String currentPackage;


	private String vendor;

	private String family;

	private String chipName;

	private String chipDisplayName;
	
	private String chip;

	private String chipURL;

	private String vendorURL;

	/**
	 * For backwards (and maybe forwards compatibility)
	 * sometimes the names our different than LPCXpresso
	 * expected.
	 * 
	 * @param original
	 * @return
	 */
	public static String  fixupPackage(String original) {
		// The first mapping that claims the name decides the result; if none does, the name comes
		// back unchanged.
		for (IChipMapping chipMap : getChipMaps()) {
			if (chipMap.isMapped(original)) {
				return chipMap.mapChipName(original);
			}
		}
		
		return original;
	}	

	
	/**
	 * For backwards (and maybe forwards compatibility)
	 * sometimes the names our different than LPCXpresso
	 * expected.
	 * 
	 * @param vendor
	 * @return
	 */
	public static String  fixupVendor(String vendor) {
		// The match ignores case, so lmi and Lmi also become TI; vendor must not be null.
		if (vendor.equalsIgnoreCase(LMI)) {
			vendor = TI;
		}

		return vendor;
	}

	private static IChipMapping[] getChipMaps() {
		// The mappings are built on first use and cached for the life of the class, so mappings
		// contributed later are not picked up.
		if (chipMaps == null) {
			ArrayList<IChipMapping> handlers = new ArrayList<IChipMapping>();
			IExtensionRegistry reg = Platform.getExtensionRegistry();
			IConfigurationElement[] extensions = reg.getConfigurationElementsFor("com.fenvavio.config.partmapping"); //$NON-NLS-1$

			for (IConfigurationElement element : extensions) {
				String name = element.getName();
				// Only elements named mapping are used; one whose class cannot be created is
				// logged and skipped.
				if (name.equals("mapping")) { //$NON-NLS-1$
						try {
							handlers.add((IChipMapping)element.createExecutableExtension("chipmap")); //$NON-NLS-1$
						} catch (CoreException ex) {
							Reporter.log(ex);
						}
					}
			}

			chipMaps = handlers.toArray(new IChipMapping[handlers.size()]);
		}

		return chipMaps;
	}
	
	public static boolean requiresCacheRefresh(String original, String mapped) { 
		// Only the first mapping that handles the original name is asked; names that no mapping
		// handles never need a refresh.
		for (IChipMapping chipMap : getChipMaps()) {
			if (chipMap.isMapped(original)) {
				return chipMap.requiresCacheRefresh(original, mapped);
			}
		}	
		return false;
	}
	
	/**
	 * Flash size in bytes, which stays 0 until a flash property parses.
	 */
	private int fFlash = 0;
	private final IPath localFile;
	private String xmlFile;
	private ChipVendor parent;
	/**
	 * Children are kept in insertion order; getChildren returns a sorted copy.
	 */
	private final ArrayList<ChipVendor> kids = new ArrayList<ChipVendor>();
	private AbstractChipConfigurationDatabase db;
	
	private static IChipMapping[] chipMaps = null;


	private ChipVendor(ChipVendor parent, DirElement el, int type, IPath local, AbstractChipConfigurationDatabase db) {
		this.parent = parent;
		localFile = local;
		this.db = db;

		switch (type) {
			case TYPE_CHIP:
				initChip(el);
				break;
			case TYPE_FAMILY:
				initFamily(el, local, db);
				break;
			case TYPE_VENDOR:
				initVendor(el, local, db);
				break;
		}

		// The child registers itself with its parent here, so constructing a node is enough to add
		// it to the tree.
		if (parent != null) {
			parent.kids.add(this);
		}

	}

	public ChipVendor(ChipVendor parent, DirElement el, IPath local, AbstractChipConfigurationDatabase db) {
		// A public construction makes a vendor root when parent is null and a chip otherwise;
		// family nodes are created only internally.
		this(parent, el, parent == null ? TYPE_VENDOR : TYPE_CHIP, local, db);
	}


	private void addKids(ChipVendor parent, DirElement el, IPath local, AbstractChipConfigurationDatabase db) {
		if (el.hasChildren()) {

			// Each child element's name property is compared with the chip value of existing
			// chips. A match updates that chip in place, so a later element can override earlier
			// properties. A new chip is created only for an unmatched name other than the
			// wildcard.
			for (Object kidObject : el.getChildren()) {
				DirElement kid = (DirElement)kidObject;

				boolean found = false;
				String chip = kid.getProperty("name"); //$NON-NLS-1$
				for (ChipVendor chipVendor : parent.getChildren()) {
					if (chipVendor.getChip().equals(chip)) {
						chipVendor.initChip(kid);
						found = true;
						break;
					}
				}

				if (!found && !S_WILDCARD.equals(chip)) {
					new ChipVendor(parent, kid, local, db);
				}
			}
		}

	}	
	public void addKids(DirElement el, IPath local, AbstractChipConfigurationDatabase db) {
		// An element with a family property joins the first child whose family equals it, or else
		// creates a new family node; an element without one has its children added directly under
		// this node.
		String family = el.getProperty("family"); //$NON-NLS-1$

		if (family != null) {
			boolean added = false;

			for (ChipVendor kid: getChildren()) {
				if (kid.family.equals(family)) {
					addKids(kid, el, local, db);
					added = true;
					break;
				}
			}

			if (!added) {
				new ChipVendor(this, el, TYPE_FAMILY, local, db);
			}
		} else {
			addKids(this, el, local, db);
		}
	}

	private int compareChip(ChipVendor o) {
		String chip = getChip();
		String ochip = o.getChip();

		// A null chip sorts first; otherwise chips are compared case-insensitively.
		if (chip == null) {
			return -1;
		}

		if (ochip == null) {
			return 1;		
		}
		return chip.toLowerCase().compareTo(ochip.toLowerCase());
	}

	private int compareFamily(ChipVendor o) {
		String family = getFamily();
		String ofamily = o.getFamily();


		if (family == null) {
			if (ofamily == null) {
				return compareChip(o);
			}

			return -1;
		}

		if (ofamily == null) {
			return 1;		
		}

		int cmp = family.toLowerCase().compareTo(ofamily.toLowerCase());

		if (cmp == 0) {
			cmp = compareChip(o);
		}

		return cmp;
	}

	@Override
	public int compareTo(ChipVendor o) {
		String vendor = getVendor();
		String ovendor = o.getVendor();

		if (vendor == null) {
			if (ovendor == null) {
				return compareFamily(o);
			}

			return -1;
		}

		if (ovendor == null) {
			return 1;		
		}

		int cmp = vendor.toLowerCase().compareTo(ovendor.toLowerCase());

		if (cmp == 0) {
			cmp = compareFamily(o);
		}

		return cmp;
	}

	private int findPackage(String packageName) {
		// Looks for an exact, case-sensitive match in the freshly built package list and returns
		// -1 when there is none.
		String[] pkgs = getPackages();
		// the list is not in natural order (case-insensitive, wildcard last)
		return Arrays.asList(pkgs).indexOf(packageName);
	}

	public ChipVendor[] getChildren() {
		ChipVendor[] children = kids.toArray(new ChipVendor[kids.size()]);


		// The sort runs on every call over a new array, so callers can change the result without
		// touching kids.
		Arrays.sort(children, new Comparator<ChipVendor>() {
			@Override
			public int compare(ChipVendor first, ChipVendor second) {
				return first.compareTo(second);
			}
		});

		return children;
	}

	public String getChip() {
		return chip;
	}

	public String getChipURL() {
		// Inherits from the nearest ancestor that has a chip URL; returns null if none has one.
		if (chipURL == null) {
			if (parent != null) {
				return parent.getChipURL();
			}

			return null;
		}

		return chipURL;
	}

	public String getCurrentPackage() {
		// An unset or empty selection defaults to the first package in sorted order and is
		// remembered; with no packages the value stays as it was.
		if (currentPackage == null || currentPackage.length() == 0) {
			String[] packages = getPackages();

			if (packages.length > 0) {
				currentPackage = packages[0];
			}
		}


		return currentPackage;
	}

	public String getFamily() {
		if (family == null) {
			ChipVendor parent = getParent();

			if (parent == null) {
				// At the root a missing family reads as the empty string, so this getter returns
				// that rather than null when no ancestor has a family.
				return ""; //$NON-NLS-1$
			}
			return parent.getFamily();
		}

		return family;
	}

	public int getFlash() {
		return fFlash;
	}

	/**
	 * @return the local
	 */
	public IPath getLocalFile() {
		return localFile;
	}

	public String[] getPackages() {
		ArrayList<String> list = new ArrayList<String>();

		for (ChipVendor cv : getChildren()) {
			// A child with no chip is a family node, so its chip children are collected one level
			// down; deeper levels are not searched.
			if (cv.getChip() == null) {
				for (ChipVendor grandkid :cv.getChildren()) {
					if (grandkid.getChip() != null) {
						list.add(grandkid.getChip());
					}
				}
			} else {
				list.add(cv.getChip());
			}
		}

		String packages[] = list.toArray(new String[list.size()]);


		Arrays.sort(packages, String.CASE_INSENSITIVE_ORDER);
		if (packages.length > 0) {
			// Because the wildcard sorts before digits and letters, it is moved from the front to
			// the end; for example [*, A, b] becomes [A, b, *].
			if (packages[0].equals(S_WILDCARD)) {
				System.arraycopy(packages, 1, packages, 0, packages.length - 1);
				packages[packages.length - 1] = S_WILDCARD;
			}

		}
		return packages;
	}

	public ChipVendor getParent() {
		return parent;
	}

	public String getText() {
		if (chipDisplayName != null) {
			return chipDisplayName;
		}
		
		if (chipName != null) {
			return chipName;
		}

		if (family != null) {
			return family;
		}

		if (vendor != null) {
			return vendor;
		}

		return "<unknown>"; //$NON-NLS-1$
	}

	public String getVendor() {
		if (vendor == null) {
			// Walks up the parents until a node with a vendor is found.
			return getParent().getVendor();
		}

		return vendor;
	}

	public String getVendorURL() {
		if (vendorURL == null) {
			if (parent != null) {
				return parent.getVendorURL();
			}

			return null;
		}

		return vendorURL;
	}

	public File getXMLFile() {
		// Without a local file, the parts support configuration resolves the XML name. With one,
		// the XML file is the local file's sibling in the workspace, and null is returned if that
		// resource does not exist.
		if (localFile == null) {
			if (xmlFile == null) {
				return null;
			}

			return PartSupportConfiguration.getInstance().getXMLFile(this, xmlFile);
		}

		if (xmlFile == null) {
			return null;
		}

		IPath localxmlPath = localFile.removeLastSegments(1).append(xmlFile);
		IResource localxmlFile = ResourcesPlugin.getWorkspace().getRoot().findMember(localxmlPath);
		if (localxmlFile == null) {
			return null;
		}
		return localxmlFile.getLocation().toFile();
	}

	public boolean hasChildren() {
		if (kids.size() > 0) {
			return true;
		}

		return false;
	}

	private void initChip(DirElement el) {
		String prop = el.getProperty("name"); //$NON-NLS-1$
		// Each property replaces the current value only when it is present, so initialising a node
		// again from another element keeps the values that element leaves out.
		chipName = prop == null ? chipName : prop;
		
		prop =el.getProperty("chip"); //$NON-NLS-1$
		chip = prop == null ? chip : prop;

		// Without a chip property, the chip falls back to the name.
		if (chip == null) {
			chip = chipName;
		}
		
		prop =el.getProperty("displayname"); //$NON-NLS-1$
		chipDisplayName = prop == null ? chipDisplayName : prop;	

		prop =el.getProperty("chipurl"); //$NON-NLS-1$
		chipURL = prop == null ? chipURL : prop;

		prop =el.getProperty("vendorurl"); //$NON-NLS-1$
		vendorURL = prop == null ? vendorURL : prop;

		prop =el.getProperty("xml_file"); //$NON-NLS-1$
		xmlFile = prop == null ? xmlFile : prop;

		setFlash(el.getProperty("flash")); //$NON-NLS-1$
	}


	private void initFamily(DirElement el, IPath local, AbstractChipConfigurationDatabase db) {
		// Unlike initChip, these fields are assigned even when absent, so a missing URL becomes
		// null and is then inherited from the vendor.
		family = el.getProperty("family"); //$NON-NLS-1$
		chipURL = el.getProperty("chipurl"); //$NON-NLS-1$
		vendorURL = el.getProperty("vendorurl"); //$NON-NLS-1$

		addKids(this, el, local, db);
	}

	private void initVendor(DirElement el, IPath local, AbstractChipConfigurationDatabase db) {
		vendor = fixupVendor(el.getProperty("chipvendor")); //$NON-NLS-1$

		// A vendor element that has a family property gets a family node built from the same
		// element, and that node then reads the element's children.
		if (el.getProperty("family") == null) { //$NON-NLS-1$
			addKids(this, el, local, db);
		} else {
			new ChipVendor(this, el, TYPE_FAMILY, local, db);	
		}
	}

	public boolean isEnabled() {
		// A node counts as enabled only when its XML file resolves.
		if (getXMLFile() != null) {
			return true;
		}

		return false;
	}

	public boolean setCurrentPackage(String packageName) {
		// Names not in getPackages are rejected and leave the current package unchanged.
		if (findPackage(packageName) < 0) {
			return false;
		}

		currentPackage = packageName;
		return true;
	}

	public void setFlash(String sizeK) {
		if (sizeK != null) {
			// Strips k or K and reads the rest with Integer.decode, so 64K gives 64*1024 = 65536
			// bytes and 0x40k gives the same; text that cannot be parsed leaves the previous size.
			sizeK = sizeK.replaceAll("[kK]", ""); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				fFlash = Integer.decode(sizeK).intValue() * 1024;
			} catch (Exception ex) {
			}
		}
	}

	public void setParent(ChipVendor parent) {
		this.parent = parent;
	}

	@Override
	public String toString() {
		StringBuilder sb= new StringBuilder();

		sb.append(String.format("vendor=%s, family=%s, chipName=%s, kids=%d, %s\n", vendor, family, chipName, kids.size(), localFile == null ? "" : localFile.toPortableString() )); //$NON-NLS-1$
		return sb.toString();
	}
	
	public Object getLinkerScript(int nature) {
		// This method and the ones below forward to the database given at construction, passing
		// this node as the part.
		return db.getLinkerScript(this, nature);
	} 
	
	public boolean isInstalled() {
		return db.isInstalled(this);
	}

	public void save(IProject project, Object data, Map<String, String> map, ICProjectDescription cachedProjectDescription) {
		db.save(project, data, this, map, cachedProjectDescription);
	}

	public Map<String, String> load(IProject project) {
		return db.load(project, this);
	}

	public IPath getInstallPath() {
		return db.getInstallPath(this);
	}

	public List<IPath> getFlashPath() {
		return db.getFlashPaths(this);
	}

	/**
	 * Get the database where we came from
	 */
	public AbstractChipConfigurationDatabase getDb() {
		return db;
	}

	public String getVendorFamily() {
		return db.getVendorFamily(this);
		
	}

	public String getOverride(String key) {
		return db.getOverride(key, this);
		
	}

	/**
	 * Does this target support multicore projects 
	 */
	public boolean isSDKMulticore() {
		return db.isSDKMulticore(this);
	}
}
