/*
 * Holds a tree of ChipVendor entries, with one root per vendor, built from parsed directory XML
 * and searched either by exact vendor and chip or by regex patterns, while subclasses supply the
 * part-support specifics through the abstract methods. buildEntries resets the tree and fills it
 * from a directory file and an optional second one. buildDirectoryFile and buildTempDirectoryFile
 * produce such a directory file by XIncluding every dir_part file found in a folder. addChipEntry
 * grafts one more chip file onto the current tree without clearing it. Static helpers read and
 * write single named children of CDT project storage, and the SVD path helpers use them for the
 * project's svdFile entry.
 */
package com.fenvavio.config.database.partssupport;

import com.fenvavio.config.ChangeChipUtils;
import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.editor.ChipVendorComparator;
import com.fenvavio.config.directory.DirElement;
import com.fenvavio.config.directory.DirElementManager;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;
import com.fenvavio.utils.xmlparser.AbstractXMLElement;
import com.nxp.mcuxpresso.core.models.cortex.CortexDatabase;
import com.nxp.mcuxpresso.core.models.cortex.ICortex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This abstract class defines the API for parts support.
 * 
 * Via this class the IDE communicates with the parts support package.
 * 
 * For the IDE parts can be for example:
 * - debug configurations
 * - linker script selections
 * - special handling of SDK managed projects
 * 
 */
public abstract class AbstractChipConfigurationDatabase {

    /**
     * Names of child elements in CDT project storage; of these, this class itself reads and writes
     * only ELEM_SVD_FILE, through the SVD path helpers below.
     */
    public static final String ELEM_DEVICE_CORE = "core", ELEM_DEVICE_CORE_ROLE = "role",
    		ELEM_DEVICE_CORE_ID = "coreId", ELEM_MANIFEST_NAME = "sdkName",
    		ELEM_PACKAGE_NAME = "package", ELEM_MANIFEST_SDK_VERSION = "sdkVersion",
    		ELEM_SDK_EXAMPLE = "sdkExample", ELEM_SVD_FILE = "svdFile";

    public static final String ELEM_PROJECT_BOARD = "boardId";

    public static final String SDK_STORAGE_ID = "com.nxp.mcuxpresso.core.datamodels";
    /**
     * Storage id under which the SVD path helpers look up their storage element in the project
     * description.
     */
    public static final String CONFIG_STORAGE_ID = "com.fenvavio.config";
    
    public static final QualifiedName MANIFEST_NAME_PROPERTY = new QualifiedName("com.nxp.mcuxpresso","project.manifest");
    public static final QualifiedName SDK_VERSION_PROPERTY = new QualifiedName("com.nxp.mcuxpresso","project.sdk.version");

    public static final QualifiedName PROP_RESET = new QualifiedName("com.nxp.mcuxpresso","project.reset");

    public static final String PROJECT_LOCATION = "${ProjName}";
    public static final String WORKSPACE_LOCATION = "${workspace_loc}";

    /**
     * Top-level vendor roots in the order they were first added; buildDatabaseEntry adds a new
     * root only when no existing root's vendor equals the element's chipvendor property, and
     * buildEntries replaces the whole list.
     */
    protected List<ChipVendor> database = new ArrayList<ChipVendor>();
    
    /**
     * Depth-first search of cv and its descendants, parent before children, returning the first
     * node whose vendor and chip both equal the given strings exactly; a null pkg gives null at
     * once, and vendor must be non-null because equals is called on it.
     */
    protected ChipVendor find(final ChipVendor cv, final String vendor, final String pkg) {
        if (null != pkg) {
            if (vendor.equals(cv.getVendor()) && pkg.equals(cv.getChip())) {
                return cv;
            } else {
                for (final ChipVendor kid : cv.getChildren()) {
                    final ChipVendor found = this.find(kid, vendor, pkg);
                    if (null != found) {
                        return found;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Tries each root in list order and returns the first hit from find; a null vendor returns
     * null without searching.
     */
    public ChipVendor findChipVendor(final String vendor, final String pack) {
        if (null != vendor) {
            for (final ChipVendor cv : this.database) {
                final ChipVendor found = this.find(cv, vendor, pack);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the roots sorted by ChipVendorComparator, except that with exactly one root its
     * children are returned instead, so a single-vendor tree shows its chips directly; e.g. one
     * root holding three chips gives those three chips, sorted.
     */
    public ChipVendor[] getDatabase() {
        ChipVendor[] db = this.database.toArray(new ChipVendor[this.database.size()]);
        if (db.length == 1) {
            db = db[0].getChildren();
        }
        Arrays.sort(db, new ChipVendorComparator());
        return db;
    }

    /**
     * Returns a list of ChipVendor matching the given vendor and package patterns.
     * 
     * @param chipVendors
     *            the list to search for matching entries
     * @param vendorPattern
     *            pattern to match against ChipVendor's vendor
     * @param packagePattern
     *            pattern to match against ChipVendor's chip/package
     * @return list of ChipVendors matching the given patterns
     */
    private ChipVendor[] getMatchingParts(final ChipVendor[] chipVendors, final String vendorPattern, final String packagePattern) {
        final ArrayList<ChipVendor> matching = new ArrayList<ChipVendor>();
        
        for (final ChipVendor cv : chipVendors) {
            // Only leaves are candidates: a node with children is never added itself, its subtree
            // is searched instead.
            if (cv.hasChildren()) {
                matching.addAll(Arrays.asList(this.getMatchingParts(cv.getChildren(), vendorPattern, packagePattern)));
            } else {
                // A null pattern matches everything; otherwise String.matches needs the whole
                // value to match, so pattern "AB.*" accepts "AB12" but not "XAB12".
                boolean vendorMatches = true;
                if (null != vendorPattern) {
                    vendorMatches = cv.getVendor().matches(vendorPattern);
                }
                if (vendorMatches) {
                    boolean chipMatches = true;
                    if (null != packagePattern) {
                        // A leaf without a chip fails whenever a package pattern is given, even
                        // ".*".
                        if (null == cv.getChip()) {
                            chipMatches = false;
                        } else {
                            chipMatches = cv.getChip().matches(packagePattern);
                        }
                    }
                    if (chipMatches) {
                        matching.add(cv);
                    }
                }
            }
        }
        return matching.toArray(new ChipVendor[matching.size()]);
    }

    /**
     * Searches the view returned by getDatabase, so with a single root the search starts at its
     * children.
     */
    public ChipVendor[] getMatchingParts(final String vendorPattern, final String packagePattern) {
        return this.getMatchingParts(this.getDatabase(), vendorPattern, packagePattern);
    }

    /**
     * Collects only roots whose vendor equals the given string exactly; children are not searched,
     * and a null vendor yields an empty array.
     */
    private ChipVendor[] findChipVendor(final String vendor) {
        final ArrayList<ChipVendor> list = new ArrayList<ChipVendor>();
        if (null != vendor) {
            for (final ChipVendor cv : this.database) {
                if (vendor.compareTo(cv.getVendor()) == 0) {
                    list.add(cv);
                }
            }
        }
        return list.toArray(new ChipVendor[list.size()]);
    }

    /**
     * Keeps only elements of the given type via AbstractXMLElement.findType, then hands each one
     * whose chipvendor property fully matches vendorFilter to buildDatabaseEntry; elements without
     * that property are skipped, and every kept element must be a DirElement or the cast fails.
     */
    private void buildDatabase(Object[] chips, final String vendorFilter, final int type, final IPath local) {
        chips = AbstractXMLElement.findType(chips, type);

        for (final Object chip : chips) {
            final DirElement el = (DirElement) chip;
            final String vendor = el.getProperty("chipvendor");
            if (null != vendor) {
                if (vendor.matches(vendorFilter)) {
                    this.buildDatabaseEntry(el, local);
                }
            }
        }
    }

    /**
     * Type 1 elements are processed before type 3 ones, so for a vendor not yet in the list a type
     * 1 element creates the root and that vendor's type 3 elements are then added beneath it.
     */
    protected void buildDatabase(final Object[] chips, final String vendorFilter, final IPath local) {
        this.buildDatabase(chips, vendorFilter, 1, local);
        this.buildDatabase(chips, vendorFilter, 3, local);
    }

    /**
     * Finds the first root whose vendor equals the element's chipvendor property; with none, the
     * element becomes a new root (parent is null on that branch), otherwise addKids attaches it
     * under the existing root, and in both cases the root is returned.
     */
    private ChipVendor buildDatabaseEntry(final DirElement el, final IPath local) {
        ChipVendor cv;
        ChipVendor parent = null;

        /*
         * See if we have a parent entry based on vendor
         */
        for (ChipVendor candidate : this.database) {
            if (candidate.getVendor().equals(el.getProperty("chipvendor"))) {
                parent = candidate;
                break;
            }
        }

        cv = parent;
        if (cv == null) {
            cv = new ChipVendor(parent, el, local, this);
            this.database.add(cv);
        } else {
            cv.addKids(el, local, this);
        }
        return cv;
    }

    /**
     * Concatenates getPackages of every root whose vendor equals vendor exactly, in list order; an
     * unknown or null vendor gives an empty array.
     */
    public String[] getPackages(final String vendor) {
        final ArrayList<String> list = new ArrayList<String>();
        final ChipVendor[] chipVendor = this.findChipVendor(vendor);
        for (final ChipVendor element : chipVendor) {
            list.addAll(Arrays.asList(element.getPackages()));
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Resolves chipFile relative to the project first and only then against the workspace root, so
     * a project member with that path is preferred.
     */
    public IPath addChipEntry(final IProject project, final IPath chipFile) throws Exception {
        final DirElementManager dirElementMgr = new DirElementManager();
        IResource chipResource = null;

        if (project != null) {
            chipResource = project.findMember(chipFile);
        }

        if (chipResource == null) {
            // Try global scope
            chipResource = ResourcesPlugin.getWorkspace().getRoot().findMember(chipFile);
        }

        // Neither lookup found the file, so the call fails before anything is parsed or added.
        if (chipResource == null) {
            throw new FileNotFoundException(String.format("Cannot find %s", chipFile.toOSString()));
        }

        // Parses through the file's local file-system location, adds only type 3 elements of any
        // vendor to the current tree, and passes the workspace full path as the entries' local
        // path, which is also what gets returned.
        final Object[] chip = dirElementMgr.parse(chipResource.getLocation().toFile());
        this.buildDatabase(chip, ".*", 3, chipResource.getFullPath());
        return chipResource.getFullPath();
    }

    /**
     * Taken from the JVM's line.separator property, so the written files use the platform's line
     * endings.
     */
    private static final String LINE_SEPERATOR = System.getProperty("line.separator");

    protected static void writeln(final Writer writer, final String[] data) throws IOException {
        for (final String element : data) {
            AbstractChipConfigurationDatabase.writeln(writer, element);
        }
    }

    protected static void writeln(final Writer writer, final String data) throws IOException {
        writer.write(data);
        writer.write(AbstractChipConfigurationDatabase.LINE_SEPERATOR);
    }

    /**
     * Format for one XInclude line; %s receives the file URL of a dir_part file.
     */
    protected static final String DIR_FILE_CONTENT = "   <xi:include href=\"%s\"/>";

    protected static final String[] DIR_FILE_HEADER = new String[] { "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
        "<?debugstack-directory version=\"1.0\"?>",
        "<directory xmlns:xi=\"http://www.w3.org/2001/XInclude\">", };

    protected static final String[] DIR_FILE_FOOTER = new String[] { "</directory>" };

    /**
     * Starts a fresh list, so entries from earlier builds or from addChipEntry are dropped, then
     * adds every vendor from dirFile and after that from altDirFile; a vendor present in both
     * keeps its root from dirFile and gets the second file's elements through addKids.
     */
    protected void buildEntries(final File dirFile, final File altDirFile) throws Exception {
        this.database = new ArrayList<ChipVendor>();
        final DirElementManager dirElementMgr = new DirElementManager();

        Object[] directory = dirElementMgr.parse(dirFile);
        this.buildDatabase(directory, ".*", null);

        if (altDirFile != null) {
            directory = dirElementMgr.parse(altDirFile);
            this.buildDatabase(directory, ".*", null);
        }
    }

    protected static final String ALL_VENDORS = ".*";
    protected static final String DIR_PART_PATTERN = ALL_VENDORS + "dir_part" + ALL_VENDORS + ".xml";

    /**
     * Writes the header, one include line per matching file in the order Utils.findFilesInDirs
     * returns them, and the footer, all as UTF-8, then closes the writer, which also closes
     * stream.
     */
    protected void buildDirectoryFile(final OutputStream stream, final File directory) throws IOException {
        final File[] dirParts = Utils.findFilesInDirs(new String[] { directory.getAbsolutePath() },
                AbstractChipConfigurationDatabase.DIR_PART_PATTERN, false);
        final Writer writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));

        AbstractChipConfigurationDatabase.writeln(writer, AbstractChipConfigurationDatabase.DIR_FILE_HEADER);
        for (final File dirPart : dirParts) {
            final IPath p = new Path(dirPart.getAbsolutePath());
            AbstractChipConfigurationDatabase.writeln(writer,
                    String.format(AbstractChipConfigurationDatabase.DIR_FILE_CONTENT, p.toFile().toURI().toURL()));
        }
        AbstractChipConfigurationDatabase.writeln(writer, AbstractChipConfigurationDatabase.DIR_FILE_FOOTER);
        writer.close();

    }

    protected File buildTempDirectoryFile(final File directory) throws IOException {
        // File.createTempFile needs a prefix of at least three characters, so a directory name
        // shorter than that throws IllegalArgumentException; the file is deleted when the JVM
        // exits.
        final File tempDirFile = File.createTempFile(directory.getName(), ".xml");
        tempDirFile.deleteOnExit();
        this.buildDirectoryFile(new FileOutputStream(tempDirFile), directory);
        return tempDirFile;
    }

    /**
     * Scans the children from last to first, so with several children named entry the last one
     * gets the value; when there is none, a new child is created.
     */
    public static void addEntry(final String value, final ICStorageElement storage, final String entry) {
        ICStorageElement settings = null;
        final ICStorageElement[] kids = storage.getChildren();
        for (int i = kids.length; i > 0; i--) {
            final ICStorageElement element = kids[i - 1];
            if (element.getName().equals(entry)) {
                settings = element;
                break;
            }
        }
        if (settings == null) {
            settings = storage.createChild(entry);
        }
        if (settings != null) {
            settings.setValue(value);
        }
    }

    /**
     * Returns the value of the first child named entry, or null when there is none.
     */
    public static String getEntry(final ICStorageElement storage, final String entry) {
        final ICStorageElement[] settings = storage.getChildrenByName(entry);
        if (settings == null || settings.length == 0) {
            return null;
        }
        return settings[0].getValue();
    }

    private int order;

    public int getOrder() {
        return this.order;
    }

    public void setOrder(final int order) {
        this.order = order;
    }

    /**
     * Looks the processor up in the cortex database and asks that entry for the GCC name; a null
     * processor, an unknown processor or any exception gives null, and exceptions are logged.
     */
    public static String getGCCName(final String processor) {
        try {
            if (null == processor) {
                return null;
            }
            final ICortex cortex = CortexDatabase.getInstance().getCortex(processor);
            if (null == cortex) {
                return null;
            }
            return cortex.getGCCName(processor);
        } catch (final Exception e) {
            Reporter.log(e);
            return null;
        }
    }

    /**
     * Reads a non-writable description (false) and returns the value of the first svdFile child in
     * the CONFIG_STORAGE_ID storage, or null when the project has no description or no such entry.
     */
    public static String getSvdPathFromProject(final IProject project) throws CoreException, FileNotFoundException {
        final ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project, false);
        if (null != projectDescription) {
            final ICStorageElement storage = projectDescription.getStorage(CONFIG_STORAGE_ID, true);
            if (null != storage) {
                final ICStorageElement[] elem = storage.getChildrenByName(ELEM_SVD_FILE);
                if (elem.length > 0) {
                    return elem[0].getValue();
                }
            }
        }
        return null;
    }

    /**
     * An empty svdPath removes the first svdFile child, any other value is stored through
     * addEntry, and the description is then written back with setProjectDescription; the result is
     * false only on a CoreException, and true also when no storage was obtained.
     */
    public static boolean setSvdPathInProject(final IProject project, final String svdPath) {
        final ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project);
        try {
            final ICStorageElement storage = projectDescription.getStorage(CONFIG_STORAGE_ID, true);
            if (null != storage) {
                if (svdPath.isEmpty()) {
                    // An empty path removes the stored entry
                    final ICStorageElement[] elem = storage.getChildrenByName(ELEM_SVD_FILE);
                    if (elem.length > 0) {
                        storage.removeChild(elem[0]);
                    }
                } else {
                    AbstractChipConfigurationDatabase.addEntry(svdPath, storage, ELEM_SVD_FILE);
                }
                CoreModel.getDefault().setProjectDescription(project, projectDescription);
            }
            return true;
        } catch (final CoreException e) {
            Reporter.log(e);
            return false;
        }
    }

    public abstract String getName();

    public abstract String getDescription();

    public abstract boolean isInstalled(ChipVendor chip);

    public abstract File getDataDirectory(String name);

    public abstract File getFile(ChipVendor chip, String fileName);

    public abstract AbstractLinkerScriptHandler getLinkerScript(ChipVendor entry, int nature);

    public abstract List<AbstractLinkerScriptHandler> getLinkerScripts();

    public abstract List<AbstractDbgCfg> getConfigurations();

    public abstract void refresh(boolean updateMode, IProgressMonitor monitor) throws Exception;

    public abstract IPath getInstallPath(ChipVendor entry);

    public abstract List<IPath> getFlashPaths(ChipVendor entry);

    public abstract boolean isInstalled();

    public abstract String getVendorFamily(ChipVendor chipVendor);

    public abstract Map<String, String> load(IProject ref, ChipVendor chip);

    public abstract void save(IProject ref, Object oldSettings, ChipVendor chip, Map<String, String> settings, ICProjectDescription description);

    public abstract boolean isSDKMulticore(ChipVendor vp);

    public abstract List<String> getCores(ChipVendor entry);

    public abstract String getCoreId(IProject project, ChipVendor entry);

    public abstract String getEntry(IProject project, String key);

    public abstract boolean matchPart(IProject project, ChipVendor entry);

    public abstract String getOverride(String key, ChipVendor entry);

    public abstract void cleanStorage(IProject ref, ICProjectDescription description);

    public abstract Class getProjectClass(IProject project);

    public abstract String adaptCommand(ChipVendor entry, String command);

    public abstract void updateLaunch(final IConfiguration config, ChipVendor entry, ILaunchConfigurationWorkingCopy cfg, IProject project)
            throws org.eclipse.core.runtime.CoreException;

    /*
     * Kick off a project refresh
     */
    public abstract void refreshProjects();

    public abstract InputStream getPeripheralsModel(ChipVendor entry, String coreId) throws Exception;

    /**
     * Is the project an SDK Project that uses FreeRTOS
     */
    public abstract boolean isFreeRTOS(IProject project);

    /**
     * Is the project an SDK Project that uses AzureRTOS
     */
    public abstract boolean isAzureRTOS(IProject project);

    /**
     * Return an icon for a chip selection dialog that represents the chip category for this database.
     */
    public abstract ImageDescriptor getChipCategoryLogo();

    /**
     * Change the chip in the project.
     */
    public abstract ChangeChipUtils.ChangeChipStatus changeChipInProject(IProject project, ChipVendor oldChipVendor, ChipVendor newChipVendor,
            Map<String, String> oldSettings, Map<String, String> newSettings);


    public abstract List<String> getBoardAliases(IProject project, String boardId);

    public abstract List<String> getDeviceAliases(IProject project, String deviceId);
}
