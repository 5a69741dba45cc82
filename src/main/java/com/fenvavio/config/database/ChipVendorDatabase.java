package com.fenvavio.config.database;

import com.fenvavio.config.Activator;
import com.fenvavio.config.ChangeChipUtils;
import com.fenvavio.config.database.debugconfig.DbgCfgExtension;
import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;
import com.fenvavio.config.database.partssupport.AbstractDbgCfg;
import com.fenvavio.config.database.partssupport.AbstractLinkerScriptHandler;
import com.fenvavio.config.database.partssupport.DirLinkerScriptHandler;
import com.fenvavio.config.directory.DirElement;
import com.fenvavio.config.directory.DirElementManager;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.xmlparser.IXMLElement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.FrameworkUtil;

/**
 * Builds and maintains a database of elements from the chip directory
 * (the parts shipped in the plug-in's data folder: the primary directory and
 * the secondary one with the generic parts).
 */	 
public class ChipVendorDatabase extends AbstractChipConfigurationDatabase {

	/**
	 * Regular expression that matches every vendor name.
	 */
	private static final String ALL_VENDORS = ".*";
	/**
	 * Name of the project storage child that holds the per-part settings.
	 */
	private static final String SETTINGS = "partSettings"; //$NON-NLS-1$
	private final File dataDirectory;
	private final File primaryChipDirectory;
	private final File secondaryChipDirectory;
	/**
	 * Keyed by the fixed-up vendor, a '/', and the chip name. Cleared on every refresh.
	 */
	private final Map<String, DirElement> parts = new HashMap<String, DirElement>();
	private List<AbstractLinkerScriptHandler> linkerScripts;
	private List<AbstractDbgCfg> configurations;

	public ChipVendorDatabase() throws Exception {
		super();
		this.database = new ArrayList<ChipVendor>();
		dataDirectory = new File(FileLocator.toFileURL(FrameworkUtil.getBundle(getClass()).getEntry("data/")).getPath()); //$NON-NLS-1$
		primaryChipDirectory = new File(dataDirectory, "chipdir.xml"); //$NON-NLS-1$
		secondaryChipDirectory = new File(dataDirectory, "generic_chipdir.xml"); //$NON-NLS-1$
		
		// A space anywhere in the install path reports an error and ends the process.
		if (primaryChipDirectory.getAbsolutePath().contains(" ")) {
			String errorMessage = "FATAL Error:\nProduct installed into a directory path " +
						"containing spaces. Unable to continue.\nReinstall the product to " +
						"fix this problem.";
			Activator.getDefault().reportError(errorMessage);
			System.exit(1);
		}
		
		// Load the primary chip directory (refresh merges in the secondary one)
		refresh(false, null);
		// An empty database also ends the process. The extra message is added when the file
		// separator is a backslash.
		if (database.size() == 0) {
			String errorMessage = Messages.getString("ChipVendorDatabase.1");
			if (File.separatorChar == '\\')
				errorMessage += Messages.getString("ChipVendorDatabase.2");
			Activator.getDefault().reportError(errorMessage);
			System.exit(1);
		}
	}

	/**
	 * Adds the contents of the specified config file to the database
	 * 
	 * @param project the project the path is relative to, or null
	 * @param configPath
	 * @return the full workspace path of the config file
	 * @throws Exception
	 */
	public IPath addChipEntry(IProject project, IPath configPath) throws Exception {
		DirElementManager manager = new DirElementManager();
		IResource resource = null;
		
		// the path is relative to the project, if provided
		if (project != null) {
			// Looks in the project first, then falls back to the workspace root.
			resource = project.findMember(configPath);
		}
		
		// try to find it relative to the workspace
		if (resource == null) {
			resource = ResourcesPlugin.getWorkspace().getRoot().findMember(configPath);
		}
		
		// can not find it
		if (resource == null)
			throw new FileNotFoundException (String.format("Cannot find %s", configPath.toOSString()));
		// Every vendor is accepted. The file's full workspace path is recorded as the owner of its
		// entries.
		buildDatabase(manager.parse(resource.getLocation().toFile()), ALL_VENDORS, 3, resource.getFullPath());
		return resource.getFullPath();	
	}
	
	/**
	 * Two passes over the same input, type 1 elements first and then type 3. The private overload
	 * returns its input unchanged.
	 */
	protected void buildDatabase(Object[] rawElements, String vendorExpr, IPath ownerPath) {
		rawElements = this.buildDatabase(rawElements, vendorExpr, 1, ownerPath);
		rawElements = this.buildDatabase(rawElements, vendorExpr, 3, ownerPath);
	}

	private Object[] buildDatabase(Object[] rawElements, String vendorExpr, int type, IPath ownerPath) {
		Object[] elements = IXMLElement.findType(rawElements, type);
		for (int j = 0; j < elements.length; j++) {
			DirElement element = (DirElement)elements[j];
			// Check the <element> has a vendor
			String vendor = element.getProperty("chipvendor");
			// Elements without a chipvendor attribute are skipped. String.matches requires the
			// whole vendor name to match vendorExpr.
			if (vendor != null) {
				// Check the element meets the filter 
				if (vendor.matches(vendorExpr)) {
					buildDatabaseEntry(element, ownerPath);
				}
			}
		}		
		return rawElements;
	}
	
	private ChipVendor buildDatabaseEntry(DirElement element, IPath ownerPath) {
		// Keep the chip entries: their attributes are the per-part overrides
		for (Object kid : element.getChildren()) {
			DirElement chip = (DirElement)kid;
			String name = chip.getProperty("chip") != null ? chip.getProperty("chip") : chip.getProperty("name"); //$NON-NLS-1$ //$NON-NLS-2$
			parts.put(ChipVendor.fixupVendor(element.getProperty("chipvendor")) + '/' + name, chip); //$NON-NLS-1$
		}
		ChipVendor foundVendor = null;
		// Look for the vendor
		Iterator<ChipVendor> iter = database.iterator();
		while (iter.hasNext()) {
			ChipVendor chipVendor = iter.next();
			// Compares the raw chipvendor attribute, and the first vendor found wins.
			if (chipVendor.getVendor().equals(element.getProperty("chipvendor"))) {
				foundVendor = chipVendor;
				break;
			}
		}
		ChipVendor vendor = foundVendor;
		if (vendor == null) {
			vendor = new ChipVendor(foundVendor, element, ownerPath, this);
			database.add(vendor);
		} else {
			// An existing vendor gets the element's children merged in, so no duplicate vendor
			// entry is created.
			vendor.addKids(element, ownerPath, this);
		}
		return vendor;
	}

	/**
	 * Depth-first search that returns the first node matching both vendor and chip. A null chip
	 * returns null before vendor is used, but vendor itself must not be null.
	 */
	protected ChipVendor find(ChipVendor root, String vendor, String chip) {
		if (chip == null) return null;

		if (vendor.equals(root.getVendor()) && chip.equals(root.getChip())) 
			return root;
		// Look for the parts
		ChipVendor vendors[] = root.getChildren();
		for (int j = 0; j < vendors.length; j++) {
			ChipVendor found = find(vendors[j], vendor, chip);
			if (found != null)
				return found;
		}
		return null;
	}
	
	/**
	 * Find the ChipVendor objects for the specified vendor.
	 * @param vendorName 
	 * @return ChipVendor objects found, empty when none match.
	 */
	public ChipVendor[] findChipVendor(String vendorName){
		// Exact, case-sensitive comparison. A null name gives an empty array.
		ArrayList<ChipVendor> results = new ArrayList<ChipVendor>();
		
		if (vendorName != null){
			for(ChipVendor cv : database){
				if (vendorName.compareTo(cv.getVendor()) == 0){
					results.add(cv);
				}
			}
		}
		
		return results.toArray(new ChipVendor[results.size()]);
	}
	
	/**
	 * Find the ChipVendor object for the specified part and vendor.
	 * @param vendor
	 * @param chip
	 * @return ChipVendor object when found otherwise null.
	 */
	public ChipVendor findChipVendor(String vendor, String chip){
		// A null vendor returns null. The first top-level vendor containing a match wins.
		if (vendor != null){
			for(ChipVendor cv : database){
				ChipVendor result = find(cv, vendor, chip);
				if (result != null){
					return result;
				}
			}
		}
		
		return null;
	}

	public ChipVendor[] getDatabase() {
		return database.toArray(new ChipVendor[database.size()]);
	}
	
	/**
	 * Get all package names for specified vendor.
	 * @param vendor 
	 * @return String [] containing package names for all corresponding vendors found.
	 */
	public String [] getPackages(String vendor){
		ArrayList<String> packages = new ArrayList<String>();
		ChipVendor cvs[] = findChipVendor(vendor);
		for(int i = 0; i < cvs.length; ++i){
			packages.addAll(Arrays.asList(cvs[i].getPackages()));
		}
		
		return packages.toArray(new String[packages.size()]);
	}

	public String getName() {
		return "Preinstalled MCUs"; //$NON-NLS-1$
	}

	public String getDescription() {
		return "Parts supported by the part data installed with the IDE"; //$NON-NLS-1$
	}

	public boolean isInstalled(ChipVendor chip) {
		return chip.isEnabled();
	}

	public boolean isInstalled() {
		return !database.isEmpty();
	}

	public File getDataDirectory(String name) {
		// With a null name the data directory is always returned. Otherwise it is returned only
		// when some part matches the name taken literally.
		return name == null || getMatchingParts(null, Pattern.quote(name)).length > 0 ? dataDirectory : null;
	}

	public File getFile(ChipVendor chip, String fileName) {
		// Only chips owned by this database get a file; all others get null.
		return chip.getDb() == this ? new File(dataDirectory, fileName) : null;
	}

	public AbstractLinkerScriptHandler getLinkerScript(ChipVendor entry, int nature) {
		// The first handler with the same nature wins, where the vendor and chip match the
		// handler's patterns as regular expressions.
		for (AbstractLinkerScriptHandler handler : linkerScripts) {
			if (handler.getNature() == nature && entry.getVendor().matches(handler.getVendor()) && entry.getChip().matches(handler.getPart()))
				return handler;
		}
		return null;
	}

	public List<AbstractLinkerScriptHandler> getLinkerScripts() {
		return linkerScripts;
	}

	public List<AbstractDbgCfg> getConfigurations() {
		return configurations;
	}

	public void refresh(boolean updateMode, IProgressMonitor monitor) throws Exception {
		// updateMode and monitor are not used. The overrides are cleared before the directories
		// are reloaded.
		parts.clear();
		buildEntries(primaryChipDirectory, secondaryChipDirectory);
		linkerScripts = DirLinkerScriptHandler.load(new File(dataDirectory, "linkscripts.xml")); //$NON-NLS-1$
		configurations = Arrays.<AbstractDbgCfg>asList(DbgCfgExtension.getEntries());
	}

	public IPath getInstallPath(ChipVendor entry) {
		return IPath.fromFile(dataDirectory);
	}

	public List<IPath> getFlashPaths(ChipVendor entry) {
		return List.of(getInstallPath(entry));
	}

	public String getVendorFamily(ChipVendor chipVendor) {
		return chipVendor.getFamily();
	}

	/** @return the per-part settings of the project, kept in its CDT storage */
	public Map<String, String> load(IProject ref, ChipVendor chip) {
		// Empty for a null project or when there is no description or storage. On CoreException
		// whatever was read so far is returned. Several settings children are merged, and later
		// keys win.
		Map<String, String> map = new HashMap<String, String>();
		try {
			ICProjectDescription des = ref == null ? null : CoreModel.getDefault().getProjectDescription(ref, false);
			ICStorageElement storage = des == null ? null : des.getStorage(CONFIG_STORAGE_ID, false);
			if (storage != null) {
				for (ICStorageElement settings : storage.getChildrenByName(SETTINGS)) {
					for (ICStorageElement kid : settings.getChildren())
						map.put(kid.getName(), kid.getValue());
				}
			}
		} catch (CoreException e) {
			Reporter.log(e);
		}
		return map;
	}

	public void save(IProject ref, Object oldSettings, ChipVendor chip, Map<String, String> settings, ICProjectDescription description) {
		store(ref, description, settings);
	}

	public void cleanStorage(IProject ref, ICProjectDescription description) {
		store(ref, description, null);
	}

	/** Replaces the settings of the project; the description is written when the caller has none. */
	private void store(IProject ref, ICProjectDescription description, Map<String, String> settings) {
		// When the caller passes a description, the caller writes it. Otherwise it is fetched here
		// and written at the end.
		ICProjectDescription des = description != null ? description : CoreModel.getDefault().getProjectDescription(ref);
		// Null or empty settings only remove the old ones and never create storage.
		boolean create = settings != null && !settings.isEmpty();
		try {
			ICStorageElement storage = des == null ? null : des.getStorage(CONFIG_STORAGE_ID, create);
			ICStorageElement[] old = storage == null ? new ICStorageElement[0] : storage.getChildrenByName(SETTINGS);
			// Nothing to do when there is no storage, or when nothing is stored and nothing is to
			// be written.
			if (storage == null || old.length == 0 && !create)
				return;
			// All old settings are removed first, so keys missing from the new map are dropped.
			for (ICStorageElement kid : old)
				storage.removeChild(kid);
			if (create) {
				ICStorageElement kids = storage.createChild(SETTINGS);
				for (Map.Entry<String, String> setting : settings.entrySet())
					addEntry(setting.getValue(), kids, setting.getKey());
			}
			if (description == null)
				CoreModel.getDefault().setProjectDescription(ref, des);
		} catch (CoreException e) {
			Reporter.log(e);
		}
	}

	public String getEntry(IProject project, String key) {
		// load does not use the chip, so null is passed.
		return load(project, null).get(key);
	}

	public boolean isSDKMulticore(ChipVendor vp) {
		return false;
	}

	/** @return the cores of the part, from its "cores" attribute in the directory */
	public List<String> getCores(ChipVendor entry) {
		String cores = getOverride("cores", entry); //$NON-NLS-1$
		// "cm4,cm7" gives ["cm4", "cm7"]. Items are not trimmed, and the list from Arrays.asList
		// cannot grow.
		return cores == null ? new ArrayList<String>() : Arrays.asList(cores.split(",")); //$NON-NLS-1$
	}

	public String getCoreId(IProject project, ChipVendor entry) {
		String coreId = getEntry(project, ELEM_DEVICE_CORE_ID);
		List<String> cores = getCores(entry);
		// The stored core id wins, then the first listed core. Null when there is neither.
		return coreId != null || cores.isEmpty() ? coreId : cores.get(0);
	}

	public boolean matchPart(IProject project, ChipVendor entry) {
		return entry.isEnabled();
	}

	/** @return the attribute of the part's entry in the directory */
	public String getOverride(String key, ChipVendor entry) {
		DirElement part = parts.get(entry.getVendor() + '/' + entry.getChip());
		// The key is lowercased. The lookup uses getVendor as returned, without fixupVendor.
		return part == null ? null : part.getProperty(key.toLowerCase());
	}

	public Class getProjectClass(IProject project) {
		return getClass();
	}

	public String adaptCommand(ChipVendor entry, String command) {
		return command;
	}

	public void updateLaunch(IConfiguration config, ChipVendor entry, ILaunchConfigurationWorkingCopy cfg, IProject project) throws CoreException {
	}

	public void refreshProjects() {
	}

	public InputStream getPeripheralsModel(ChipVendor entry, String coreId) throws Exception {
		return null;
	}

	public boolean isFreeRTOS(IProject project) {
		return false;
	}

	public boolean isAzureRTOS(IProject project) {
		return false;
	}

	public ImageDescriptor getChipCategoryLogo() {
		return null;
	}

	public ChangeChipUtils.ChangeChipStatus changeChipInProject(IProject project, ChipVendor oldChipVendor, ChipVendor newChipVendor,
			Map<String, String> oldSettings, Map<String, String> newSettings) {
		// the chip of a project is its target configuration
		TargetConfig tc = TargetConfig.findTargetConfig(project.getName());
		// FAILED when the project has no target configuration or there is no new chip.
		if (tc == null || newChipVendor == null)
			return ChangeChipUtils.ChangeChipStatus.FAILED;
		tc.setVendorPackage(newChipVendor);
		// Cleared so settings of the old chip do not carry over.
		tc.getMap().clear();
		if (newSettings != null)
			tc.getMap().putAll(newSettings);
		// writes the target into .cproject and its settings through save(...)
		tc.save(null, oldSettings);
		return ChangeChipUtils.ChangeChipStatus.OK;
	}

	public List<String> getBoardAliases(IProject project, String boardId) {
		return new ArrayList<String>();
	}

	public List<String> getDeviceAliases(IProject project, String deviceId) {
		return new ArrayList<String>();
	}
}
