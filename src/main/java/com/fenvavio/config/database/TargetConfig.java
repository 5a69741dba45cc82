/*
 * Keeps one project's target setup: a chip vendor package found through PartSupportConfiguration,
 * an InfolistDB with flash and memory data, a multicore setting and a key-value map loaded from
 * the package. Objects are built from persisted storage (the CDT project storage string or the
 * older per-project XML file), from a five-slot property array, or as a copy of another object.
 * Non-cloning inits register the object with TargetConfigDatabase, where the static finders look
 * it up. save writes an XML memento of the properties and the serialized info into the CDT project
 * description, gated by the fNeedsSaving flag that the setters raise. The config dialog always
 * edits a copy, which is copied back only when OK is pressed.
 */
package com.fenvavio.config.database;

import com.fenvavio.config.Activator;
import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.config.info.InfolistDB;
import com.fenvavio.config.wizard.TargetConfigDialog;
import com.fenvavio.utils.general.KeyValuePair;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;
import com.nxp.mcuxpresso.core.models.cortex.ICortex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.ui.newui.CDTPropertyManager;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;

/**
 * Building an object through most constructors adds it to TargetConfigDatabase.getDefault() as a
 * side effect; copies made for the dialog are kept out of it, and dispose removes an object again.
 */
public class TargetConfig
{
    /**
	 * Classes that contain objects related to Target setting get added to the XML file.
	 * This object contains the database for all target configuration information.
	 * 
	 * If new classes are added, add code in this class to load, save and display the new objects.
	 */
	
    boolean requireRefresh = false;
	
	/**
	 * Messages of lookup failures that were already turned into markers, shared across all
	 * projects, so each distinct message is reported once while the class is loaded; the list only
	 * grows.
	 */
	private static List<String> alreadyReported = new ArrayList<String>();
    
	/**
	 * Looks the project up with creation allowed and turns any failure into a problem marker
	 * instead of an exception; a null or empty name returns null without any lookup.
	 */
	public static TargetConfig findTargetConfig( final String projectName)
	{
		if( projectName == null || projectName.isEmpty())
		{ return null; }
		
		try
		{ 
			return TargetConfigDatabase.getDefault().findTargetConfig( projectName, true);
		}
		catch(Exception e)
		{ 
			String message = e.getMessage();
        	// A message seen before skips both the marker and the database removal, so repeated
        	// failures just return null.
        	if( ! alreadyReported.contains(message)){
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		        final IProject project = root.getProject( projectName );
		        // The marker is written from a background job rather than inline; the job returns
		        // OK even when creating the marker fails, and that failure is only logged.
		        Job op = new Job(message) {
					
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						
						IMarker marker;
						try {
							marker = project.createMarker(IMarker.PROBLEM);
							// The MARKER_TARGET_CONFIG_ERROR attribute tags the marker as coming
							// from this lookup.
							marker.setAttribute(MARKER_TARGET_CONFIG_ERROR, true);
							marker.setAttribute(IMarker.MESSAGE, message);
							marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
	        				// Headless runs get a warning, interactive runs an error.
	        				if (Utils.isCDTHeadless() || Utils.isMCUXHeadless()) {
			        			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
	        				} else {
			        			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
	        				}

						} catch (CoreException e) {
							Reporter.log(e);
						}
						
						
						return Status.OK_STATUS;
					}
				};
				op.schedule();
				
			// The project's entry is removed and the message recorded together, before null is
			// returned.
			TargetConfigDatabase.getDefault().remove( project);
        		alreadyReported.add(message);
        	}
		 	
		}
		return null;
	}
	
    /**
     * Maps each CDT configuration description of the project to its managed build configuration,
     * in description order; a project without a description gives an empty array, not null.
     */
    public static IConfiguration[] getBuildConfigurations(final IProject project) {
        final ArrayList<IConfiguration> list = new ArrayList<IConfiguration>();
        final ICProjectDescription projectDescription = CDTPropertyManager.getProjectDescription(project);
        
        if (projectDescription == null) {
            return list.toArray(new IConfiguration[list.size()]);
        }
        
        ICConfigurationDescription[] cfgDesc = projectDescription.getConfigurations();
        
        for (final ICConfigurationDescription element : cfgDesc) {
            final IConfiguration config = ManagedBuildManager.getConfigurationForDescription(element);        
            list.add(config);            
        }    
        
        return list.toArray(new IConfiguration[list.size()]);
    }

	/**
	 * Decides whether a missing config may be created: always yes when extended tools support is
	 * off; otherwise only for an existing project with at least one build configuration whose id
	 * starts with the fixed prefix. A name that is not a project, or a project without such a
	 * configuration, gives false.
	 */
	public static boolean createTargetConfig(String projectName)
	{
		if (!Utils.getExtendedToolsSupport()){
			return true;
		}
		
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IResource resource = root.findMember(projectName);

        if (resource instanceof IProject)
        {
        	IProject project = (IProject)resource;
            IConfiguration[] configs = getBuildConfigurations(project);
            for (IConfiguration config : configs) {
            	String configID = config.getId();
            	if ( configID.startsWith("com.fenvavio") ) {
            		return true;
            	}
            }
            return false;
        }

        return false;
	}
	
	/**
	 * Unlike the one-argument form, exceptions from the database propagate. With create set and
	 * nothing found, a new object is built from defaults, which registers it, and the wizard opens
	 * without a parent shell and without cancel, so the user has to confirm a target.
	 */
	public static TargetConfig findTargetConfig(String projectName, boolean create) throws Exception
	{
		TargetConfig targetConfig = TargetConfigDatabase.getDefault().findTargetConfig( projectName, create);
		if (create)
		{
			if (targetConfig == null && createTargetConfig(projectName) ) {
				targetConfig = new TargetConfig( projectName );

				String title = String.format("Missing target configuration for project %s", projectName);
            	targetConfig.showConfigWizard( null, title, false);
			}
		}
		return targetConfig;
	}

	public static String getDataDirectory()
	{
		return sDataDirectory;
	}
	
    /**
     * With a known core, picks the generic part of the fixed vendor named "Generic-" plus the
     * core's short name; a core whose cortex lookup fails ends up as "Generic-M0". Without a core
     * it falls back to the vendor and package stored in the preferences.
     */
    private ChipVendor getDefaultVendorPackage(String core) {
        if (core != null) {
            String generic = "Generic-" + adaptCore(core);
            return PartSupportConfiguration.getInstance().findDefaultChipVendor(
                    "NXP", generic); //$NON-NLS-1$	
        }
        return getDefaultVendorPackage();
    }

    

    private static ChipVendor getDefaultVendorPackage() {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        String vendor = store.getString( "vendor"); //$NON-NLS-1$
        String pkg = store.getString( "package"); //$NON-NLS-1$
        // The preference values are passed as they are, empty strings included.
        return PartSupportConfiguration.getInstance().findDefaultChipVendor( vendor, pkg);
    }
    
	public static ChipVendor[] getMatchingParts(String vendorPattern, String chipPattern)
	{
		return PartSupportConfiguration.getInstance().getMatchingParts( vendorPattern, chipPattern);
	}
	
	private static IFile getMementoFile(IProject project)
	{
		return project != null ? getMementoFile( project.getName()) : null;
	}

	/**
	 * Resolves the older per-project file S_PROJECT_XML at the project root; when the name does
	 * not resolve to an existing container, an error is reported and null is returned.
	 */
	private static IFile getMementoFile(String projectName)
	{
		IFile file = null;
		
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember( new Path( projectName));
        if (resource != null && resource.exists() && (resource instanceof IContainer))
        {
        	file = ((IContainer)resource).getFile( new Path( S_PROJECT_XML));
        }
        else
        {
        	Activator.getDefault().reportError( String.format( ERR_NO_PROJECT, projectName));
        }
        
        return file;
	}


	public static String[] getPackageNames(String vendor)
	{
		return PartSupportConfiguration.getInstance().getPackages( vendor);
	}

	public static String getPackagePref()
	{
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		return store.getString( "package"); //$NON-NLS-1$
	}

	private static String getPluginID()
	{
		return Activator.getDefault().getPluginID();
	}
	
	/**
	 * Returns what init can load: the CDT storage string when present, otherwise the older XML
	 * file as an IFile when it exists. An inaccessible project gives null.
	 */
	public static Object getProjectStorage(IProject project, boolean write)
	{
		Object storage = null;
		if (project.isAccessible())
		{
			storage = getProjectStorageData( project);
			//	this is for backward compatibility 
			if (storage == null){
				IFile oldStorage = getMementoFile( project);
	        	 if (oldStorage.exists()) {
	        		 storage =  oldStorage;
	        	 }
				else {
					storage = getProjectStorageData(project);
				}
			}
		}
		
		return storage;
	}

	private static String getProjectStorageData(IProject project)
	 {
		// Yields the string value of the storage element, or null when there is no element.
		return Optional.ofNullable(readProjectStorageElement(project)).map(ICStorageElement::getValue).orElse(null);
	 }
	
	public static String getVendorPref()
	{
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		return store.getString( "vendor"); //$NON-NLS-1$
	}

	/**
	 * Only open projects with the C or C++ nature count; a failing nature check is logged and
	 * treated as not CDT. A config already in the database wins; otherwise one is built from
	 * storage, which also registers it. No storage gives null.
	 */
	public static TargetConfig loadTargetConfig(IProject project) throws Exception
	{
		TargetConfig loaded = null;
		
		boolean isCDTProject = false;
		try
		{ isCDTProject = project.isOpen() && (project.hasNature( "org.eclipse.cdt.core.ccnature") || project.hasNature( "org.eclipse.cdt.core.cnature")); } //$NON-NLS-1$ //$NON-NLS-2$
		catch (CoreException ce)
		{ Reporter.log( ce); }
		if (isCDTProject)
		{
			Object storage = getProjectStorage( project, false);
			loaded = TargetConfig.findTargetConfig( project.getName(), false);
			if (loaded == null && storage != null)
			{
				loaded = new TargetConfig( project, storage);
			}
		}
		
		return loaded;
	}

	/**
	 * Turns a core name into the cortex short name used in generic part names. A null core or a
	 * failed lookup logs a warning naming the project, when one is set, and falls back to "M0".
	 */
	private String adaptCore(String core)
	{
		if (core != null)
		{
			try
			{
				ICortex cortex = com.nxp.mcuxpresso.core.models.cortex.CortexDatabase.getInstance().getCortex(core);
				return cortex.getShortName();
			}
			catch (Exception e)
			{
				Reporter.log( e);
			}

		}
		if (fProject != null) {
			String msg = NLS.bind("Unable to match closest generic part for ''{0}'', setting to M0.", fProject);
			Reporter.log(new Status(IStatus.WARNING, Activator.getDefault().getPluginID(), msg));
		}
		return "M0";
	}
	
	/**
	 * Scans the children of this plugin's storage from last to first, so when several children
	 * have the sPROJECT_STORAGE name the last one is used. No description, no plugin storage, or
	 * an exception (reported) gives null; storage is never created here.
	 */
	private static ICStorageElement readProjectStorageElement(IProject project)
	{
	    ICProjectDescriptionManager manager = CoreModel.getDefault().getProjectDescriptionManager();
	    ICProjectDescription des = manager.getProjectDescription(project, false);    
	    if (des != null)
	    {
	        try
	        {
	            ICStorageElement storage = des.getStorage(getPluginID(), false);

	            if (storage != null)
	            {
	                ICStorageElement[] kids = storage.getChildren();

	                for (int i = kids.length; i > 0; i--)
	                {
	                    if ( kids[i - 1].getName().equals( sPROJECT_STORAGE) )
	                    {
	                        return kids[i-1];
	                    }
	                }
	                return null;
	            }
	        }
	        catch (Exception e)
	        { Activator.getDefault().reportException( e); }
	    }
	    return null;
	}
	
	public static void saveProjects()
	{
		// Saving of the registered configs is left to TargetConfigDatabase.
		TargetConfigDatabase.getDefault().saveAll();
	}

	
	private static final String ERR_NO_PROJECT = Messages.getString("TargetConfig.1"); //$NON-NLS-1$


	/**
	 * Slot indices into the five-entry property array saved as property_0 to property_4: 0
	 * multicore config, 1 local chip file, 2 flash driver, 3 vendor name, 4 package name. I_S_INFO
	 * is not a slot but the index of "info" in settingNames.
	 */
	private static final int I_S_INFO						= 0;
	private static final int iFLASH_DRIVER_PROP     		= 2;
	private static final int iLOCAL_CHIP_FILE_PROP  		= 1;
	
	public static final int  iPACKAGE_NAME_PROP     		= 4;
	private static final int iMULTICORE_CONFIG_PROP      = 0;
	public static final int  iVENDOR_NAME_PROP      		= 3;
	/**
	 * Stub mappings are split into entries on ';', and each entry into name and value on ','.
	 */
	private static final String MAPPING_SEPARATOR			= ";"; //$NON-NLS-1$
	private static final String MAPPING_SUB_SEPARATOR	= ","; //$NON-NLS-1$
	public static final String S_MEMENTO_PROPS	= "Properties"; //$NON-NLS-1$
	/**
	 * Root element name of the memento written by save.
	 */
	private static final String S_MEMENTO_ROOT 				= "TargetConfig"; //$NON-NLS-1$
	public static final String S_PROJECT_PROPERTY			= "saveFile"; //$NON-NLS-1$
	/**
	 * Name of the older per-project XML file, read when CDT storage has no entry.
	 */
	public static final String S_PROJECT_XML					= ".targetcfg"; //$NON-NLS-1$
	public static final String S_PROPERTY 					= "property_"; //$NON-NLS-1$

	public static final String S_PROPERTY_COUNT			= "property_count"; //$NON-NLS-1$
	
	public static final String S_PROPERTY_VERSION			= "version"; //$NON-NLS-1$
	
	/**
	 * save calls saveSettings once per name here; only "info" is handled, by serializing
	 * fInfolistDB.
	 */
	private static final String[] settingNames	= new String[] {"info"	};	 //$NON-NLS-1$
	/**
	 * Name of the child element under this plugin's CDT storage that holds the saved XML string.
	 */
	private static final String sPROJECT_STORAGE			= "projectStorage"; //$NON-NLS-1$
	/**
	 * Template whose proc and vendor variables getStubCommand fills in.
	 */
	private static final String STUB_COMMAND_MACRO = "crt_emu${proc}${vendor}"; //$NON-NLS-1$
	/**
	 * LMI and TI both map to "_lmi"; any other vendor gets "_" plus its own name.
	 */
	private static final String STUB_VENDOR_MAPPING = "LMI,_lmi;TI,_lmi;"; //$NON-NLS-1$

	private static String sDataDirectory;
	
	/**
	 * Version written by every save; loaded properties without a version count as 0 and are
	 * converted, and string loads below this value trigger refreshTargetCache.
	 */
	public static final int CRT_CURRENT_TARGET_VERSION = 100300;
	
	/**
	 * Set only by the copy constructor; lets a copy of a copy reach the grandparent's project.
	 */
	private TargetConfig	fCloneParent = null;

	private InfolistDB		fInfolistDB = null;
	
	private IProject		fProject = null;
	
	/**
	 * Raised by every setter and init and cleared only by a successful newSave; save does nothing
	 * while it is false.
	 */
	private boolean			fNeedsSaving = true;
	
	/**
	 * Blocks re-entrant save calls on the same object; reset in save's finally block.
	 */
	private boolean			fSavingInProgress = false;
	
	private ChipVendor 		fVendorPackage = null;

    /**
     * Set when loading from storage failed and the default vendor package was chosen instead;
     * genericException keeps the cause.
     */
    private boolean generic;

    private Exception genericException;

    private String multicoreConfig;

	/**
	 * Boolean attribute key on the problem markers created by findTargetConfig.
	 */
	public static final String MARKER_TARGET_CONFIG_ERROR  = "target.config.error"; //$NON-NLS-1$;

    public boolean isGeneric()
    {
        return generic;
    }

    public Exception getGenericException()
    {
        return genericException;
    }

    /**
     * Builds a config from default properties with no project; it is still registered with the
     * database.
     */
    public TargetConfig()
    {
        init( null, getProperties( null, null), false);
    }
	
	/**
	 * Loads from the project's storage; any failure is swallowed, the default vendor package for
	 * the project's core is chosen, and the object is marked generic with the cause kept.
	 */
	public TargetConfig(IProject project) throws Exception
	{
        try
        {
            Object storage = getProjectStorage( project, false);
            init( project, storage, false);
        }
        catch (Exception e)
        {
            fVendorPackage = getDefaultVendorPackage( getCore( project));
            generic = true;
            genericException = e;
        }
    } 
    
	
	
	/**
	 * Loads from the given storage (a String, IFile or OutputStream); exceptions propagate to the
	 * caller.
	 */
	public TargetConfig(IProject project, Object storage) throws Exception
	{
		init( project, storage, false);
	}
	
	/**
	 * Builds from the default properties for the named project's core; a name that is not an
	 * existing project leaves the project null, and init failures are only printed.
	 */
	public TargetConfig( String projectName) 
	{
		IProject project = null;
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IResource resource = root.findMember(new Path( projectName));
        if (resource != null && resource.exists() && (resource instanceof IProject))
        {
        	project = (IProject)resource;
        }
        try {
            init( project, getProperties( null, getCore(project)), false);
        } catch (Exception e) {
            e.printStackTrace();
        } 
	}
    
    /**
     * Returns the first non-null "core" entry that any chip vendor database stores for the
     * project, in the order of the database list; a null project or no entry gives null.
     */
    private String getCore(IProject project) {
        if (project == null) {
            return null;
        }
        return PartSupportConfiguration.getInstance()
                .getChipVendorDatabases().stream()
                .map(db -> db.getEntry(project, "core"))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }
	
	/**
	 * Makes an unregistered copy for editing. The parent is saved first. The copy then loads from
	 * the older XML file when that exists, and otherwise from the parent's properties with a copy
	 * of the parent's info. Errors are reported, not thrown.
	 */
	public TargetConfig( TargetConfig parent)
	{
		fCloneParent = parent;
		parent.save( null, null);
		IProject parentProject = parent.getProject();
		// A parent that is itself a copy without a project borrows the grandparent's project.
		if (parentProject == null)
		{
			TargetConfig grandParent = parent.getCloneParent();
			if (grandParent != null)
			{
				parentProject = grandParent.getProject();
			}
		}
		IFile loadFile = getMementoFile( parentProject);
    	try
    	{
        	if (loadFile != null && loadFile.exists())
	        {
	        	init( parentProject,  loadFile, true);
	        }
	        else
	        {
	    		init( parentProject, getProperties( parent, getCore(parentProject)), parent.fInfolistDB, true);
	        }
        }
        catch (Exception e)
        { Activator.getDefault().reportException( e); }
	}
	
	/**
	 * Registers a local chip file with PartSupportConfiguration for this project and returns the
	 * added path; a null or empty name, or a failure (reported with the file name), gives null.
	 */
	public IPath addChipEntry(String filename)
	{
		IPath added = null;
		
		if (filename != null && !filename.isEmpty())
		{
			try
			{ added = PartSupportConfiguration.getInstance().addChipEntry( getProject(), new Path(filename)); }
			catch (Exception e)
			{ Activator.getDefault().reportException( e, String.format( "While loading %s", filename)); }
		}
		
		return added;
	}
 	
	/**
	 * Registration failures are reported but do not stop construction.
	 */
	private void addTargetConfig()
	{
		try
		{ TargetConfigDatabase.getDefault().add( this); }
		catch (Exception e)
		{ Activator.getDefault().reportException( e); }
	}

	/**
	 * Did user modify the config
	 * @return true if the info database was edited
	 */
	public boolean configEdited()
	{
	    if (fInfolistDB != null)
	    {
	        return fInfolistDB.wasEdited();
	    }
	    return false;
	}
	
	/**
	 * Does this config need a local copy of part file
	 * @return
	 */
	public boolean needLocalCopy() {
		// The copy is skipped only when the info is unedited, no local chip file is set and the
		// package is not an SDK multicore part; any one of these makes the result true.
		if (!configEdited() && getLocalChipFile() == null && !fVendorPackage.isSDKMulticore()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Upgrades properties read from an older memento in place, so the returned array is the same
	 * one. Only version 0 is handled: slots 0 to 2 stay, and vendor and package are replaced by
	 * the default package for the core when one is found. Any other version leaves the array
	 * untouched.
	 */
	private String[] convertProperties(
		String[] properties,
		int version,
		String core /* Target core or null */)
	{
		String[] newProperties = properties;
		ChipVendor vp;
		switch( version)
		{
			case 0:
				vp = getDefaultVendorPackage( core);
				newProperties[0] = properties[0];
				newProperties[1] = properties[1];
				newProperties[2] = properties[2];
				if (vp != null)
				{
					newProperties[3] = vp.getVendor();
					newProperties[4] = vp.getChip();
				}
		}
		return newProperties;
	}	

	/**
	 * Re-inits this object from the clone's properties and a copy of the clone's info, keeping
	 * this object's project; cloning is passed as true so the object is not registered a second
	 * time. Errors are reported.
	 */
	public void copyFromClone(TargetConfig clone)
	{
		try
		{
			init( getProject(), getProperties( clone, getCore(getProject())), clone.fInfolistDB, true);
		}
		catch (Exception e)
		{
			Activator.getDefault().reportException( e);
		}
	}
	
	public void dispose()
	{
		// Only removes the object from the database; nothing else is released.
		removeTargetConfig();
	}
	
    /**
     * Linear search returning the first index of an equal entry, or -1 when there is none; entries
     * must not be null.
     */
    private int findIndex(String[] list, String name) {
        int setting = -1;
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(name)) {
                setting = i;
                break;
            }
        }
        return setting;
    }
    
    private TargetConfig getCloneParent( )
    {
    	return fCloneParent;
    } 
    
    public String getConnectScript()
    {
        // Null until an info database is loaded, as in getFlashDriver below.
        if (getInfolistDB() != null)
        {
            return getInfolistDB().getConfigInfo().getConnectScript();
        }
        return null;
    }
    
    public String getFlashDriver()
	{
    	if (getInfolistDB() != null)
    	{
    		return getInfolistDB().getConfigInfo().getFlashDriver();
    	}
    	return null;
	}
    
    private InfolistDB getInfoFromCommand(String command)
    {
    	// The info is returned even when building it from the command failed; the failure is only
    	// reported.
    	InfolistDB infoMgr = new InfolistDB( getProject(), this);
    	
    	try
    	{ infoMgr.createFromCommand( command); }
    	catch (Exception e)
		{ Activator.getDefault().reportException( e); }
		
		return infoMgr;
    }

    /**
     * Parses the whole file as info XML and closes the stream; when reading fails an empty
     * InfolistDB is returned, so callers never get null.
     */
    private InfolistDB getInfoFromFile(IProject project, IFile loadFile)
    {
        try (InputStream in = loadFile.getContents()) {
            return getInfoFromStream(project, in, loadFile.toString());
        }
        catch (CoreException | IOException e) {
            Activator.getDefault().reportException(e);
        }
        return new InfolistDB(getProject(), this);
    }
    
    /**
     * Chooses the info source: the package's XML part file when it has one; otherwise a copy of
     * the current info renamed to the package's vendor and chip, or an empty info when there is
     * none yet. A null package or a logged failure returns the info as built so far, never null.
     */
    private InfolistDB getInfoFromPackage(ChipVendor vendorPackage)
    {
    	InfolistDB	infoMgr = new InfolistDB( getProject(), this);
        if (null != vendorPackage) {
            try {
                File file = null;
                if (null != vendorPackage)
                {
                    file = vendorPackage.getXMLFile();
                }
                if (file != null) {
                    infoMgr.createFromURL(Utils.toURL(file), vendorPackage.getChip());
                } else {
                    if (fInfolistDB == null) {
                        infoMgr.createFromNull(null, null); // Could set vendor and chip
                    } else {
                        infoMgr = fInfolistDB.clone(vendorPackage.getVendor(), vendorPackage.getChip(),
                                getProject(), this);
                    }
                }
            } catch (Exception e) {
                Reporter.log(e);
            }
        }

        return infoMgr;
    }
    
    
    
    private InfolistDB getInfoFromStream(IProject project, InputStream stream, String title)
    {
        // Parse failures are reported and the possibly empty info is still returned.
        InfolistDB infodb = new InfolistDB(project, this);
        try {
            infodb.createFromStream(stream, title);
        } catch (Exception e) {
            Activator.getDefault().reportException(e);
        }
        return infodb;
    }
    
    public InfolistDB getInfolistDB()
	{
		return fInfolistDB;
	}
    
    /**
     * Portable form of the package's local file path, or null when there is no package or no local
     * file.
     */
    public String getLocalChipFile()
	{
		if (fVendorPackage != null)
		{
			IPath lcf = fVendorPackage.getLocalFile();
			if (lcf != null)
			{
				return lcf.toPortableString();
			}
		}
		return null;
	}
    
    /**
     * Null when the file does not exist or cannot be parsed; the stream is closed either way.
     */
    private IMemento getMemento(IFile file)
    {
    	IMemento memento = null;
    	if (file.exists())
    	{
	        try (InputStream in = file.getContents())
	        { memento = getMemento( in); }
	        catch (Exception e)
	        { Activator.getDefault().reportException( e); }
    	}
    	
    	return memento;
    }
	
	/**
	 * Reads the stream as UTF-8 XML; a parse failure is reported and null is returned.
	 */
	public static IMemento getMemento(InputStream stream)
	{
		XMLMemento memento = null;
		try
		{
			final InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
			memento = XMLMemento.createReadRoot(reader);
		}
		catch (Exception e)
		{
			Activator.getDefault().reportException( e);
		}
		
		return memento;
	}
	
    /**
     * Prefers the "core" entry of the package's project map, converted to a GCC name; otherwise
     * asks the info database, where any failure gives "unknown". A vendor package is needed, since
     * it is read before the try.
     */
    public String getCore() {
        Map<String, String> map = getVendorPackage().load(getProject());
        String key = "core"; //$NON-NLS-1$
        String ret;
        if (map.containsKey(key)) {
            ret = getGCCName(map.get(key));
        } else {
            try {
                ret = getInfolistDB().getConfigInfo().getProcessorGCCName();
            } catch (Exception e) {
                ret = "unknown"; //$NON-NLS-1$
            }
        }
        return ret;
    }
    
    /**
     * Key-value data loaded from the vendor package for the project; replaced on each load and
     * handed back to the package on save. getMap returns this live map.
     */
    private Map<String, String> map = new HashMap<String, String>();

	public Map<String, String> getMap() {
		return map;
	}

	/**
     * getNumberHardwareBreakpoints
     * 
     * @return number of HW breakpoints available for the specified part.
     * @throws Exception
     */
    public int getNumberHardwareBreakpoints() throws Exception
    {
        // Looks up the cortex by the GCC core name from getCore(); lookup errors propagate to the
        // caller.
        ICortex cortex = com.nxp.mcuxpresso.core.models.cortex.CortexDatabase.getInstance().getCortex(getCore());
        return cortex.getNumberHardwareBreakpoints();
    }
 
    public IProject getProject()
	{
		return fProject;
	}
    
    public String getProjectName()
    {
    	if (fProject != null)
    	{
    		return fProject.getName();
    	}
    	return null;
    }
	/**
	 * Template of five empty strings, one per property slot; it is always cloned before use, so
	 * callers can fill slots without touching it.
	 */
	private static final String[] defaultProperties = new String[5];
	private static final int defaultPropertiesSize = defaultProperties.length;  // Needs to be last value number of settings.
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$

	static {
		for (int i = 0; i < defaultProperties.length; i++) {
			defaultProperties[i] = EMPTY_STRING;
		}
	}

    
    /**
	 * @param object a TargetConfig, an IMemento or null
	 * @param core target core or null if unknown
	 * @return the properties
	 */
	private String[] getProperties(Object object, String core /* target core or null if unknown*/)
	{
		// Starts from empty slots. A TargetConfig supplies its package names (or the default
		// package's names when it has no package), flash driver, local chip file and multicore
		// config; a memento is parsed by loadProperties; null gives only the default package names
		// and this object's multicore config. Any other type returns the empty slots.
		String[] properties = defaultProperties.clone();
	
		if (object instanceof TargetConfig)
		{
		    TargetConfig tc = (TargetConfig)object;
		    ChipVendor vp = tc.fVendorPackage;
		    if (vp == null) {
		        vp = getDefaultVendorPackage( core);
		    }
		    if (vp != null) {
		        properties[iVENDOR_NAME_PROP] = vp.getVendor();
		        properties[iPACKAGE_NAME_PROP] = vp.getChip();
		    }
		    properties[iFLASH_DRIVER_PROP] = tc.getFlashDriver();
	    	properties[iLOCAL_CHIP_FILE_PROP] = tc.getLocalChipFile();
	    	properties[iMULTICORE_CONFIG_PROP] = tc.getMulticoreConfig();
		}
		else if (object instanceof IMemento)
		{
		    IMemento memento = (IMemento)object;
		    properties = loadProperties( memento, core);
		} else if (object == null) {
			ChipVendor vp = getDefaultVendorPackage( core);
			if (vp != null) {
				properties[iVENDOR_NAME_PROP] = vp.getVendor();
				properties[iPACKAGE_NAME_PROP] = vp.getChip();
				properties[iMULTICORE_CONFIG_PROP] = getMulticoreConfig();
			} 
		}
		
		return properties;
	}
	
    
    public String getResetScript() {
        // Needs a loaded info database, as do getStubBasename and hasFlash.
        return getInfolistDB().getConfigInfo().getResetScript();
    }
    
    public String getStubBasename() {
        return getStubCommand(getInfolistDB().getConfigInfo().getStubBasename());
    }
    
    /**
     * Uses the stub base name from the part info when it is non-empty. Otherwise it builds one
     * from STUB_COMMAND_MACRO, taking proc from the cortex's stub mapping for the core (empty when
     * unmapped) and vendor from STUB_VENDOR_MAPPING, both lowercased. Any failure is logged and
     * the original base name, possibly null or empty, is returned.
     */
    private String getStubCommand(String stubBasename) {
        String command;
    	if (stubBasename != null && !stubBasename.isEmpty()) {
    	    command = stubBasename;
    	} else  {
    	    try {
    	    	// Get the target core
    	        String core = getCore();
    	        // Get the cortex from the core
    	        ICortex cortex = com.nxp.mcuxpresso.core.models.cortex.CortexDatabase.getInstance().getCortex(core);
    	        // Get the vendor from the package
                String vendor = fVendorPackage.getVendor();
                // Map the target core to the stub processor 
                String shortProc = getStubMapping( core, cortex.getStubProcMapping(), EMPTY_STRING);
                // Map the vendor to the stub vendor
                String vendorname = getStubMapping( vendor, STUB_VENDOR_MAPPING, "_" + vendor); //$NON-NLS-1$ 
                // Replace proc and vendor macros in stub command
                KeyValuePair[] replace = { new KeyValuePair( "proc", shortProc.toLowerCase()), //$NON-NLS-1$
                		                     new KeyValuePair( "vendor", vendorname.toLowerCase())}; //$NON-NLS-1$
                // For vendor "TI" the vendor value is "_lmi"; for a vendor "Acme" it is "_acme"
                // after lowercasing.
                command = Utils.replaceVariables( STUB_COMMAND_MACRO, replace, false);
    	    } catch (Exception e) {
    	    	Reporter.log( e);
    	    	command = stubBasename;
    	    }
    	}       
        return command;
    }
    /**
     * Look up 'match' in a list of name,value pairs separated by ';'
     * and return the value of the first matching name.
     * 
     * Return default if 'match' is not found
     * 
     *   
     * @param match  name to be mapped
     * @param mapping list of name,value pairs separated by ';'
     * @param def value returned when no name matches
     * @return
     */
    private String getStubMapping( String match, String mapping, String def)
    {
    	// With STUB_VENDOR_MAPPING and match "ti", the split gives "LMI,_lmi" and "TI,_lmi"; the
    	// second matches when case is ignored, so "_lmi" is returned. An entry without a comma
    	// yields an empty string on a match, and mapping must not be null.
    	String value = def;
    	String[] maps = mapping.split( MAPPING_SEPARATOR);
    	for( String entry : maps)
    	{
    		String[] name_value = entry.split( MAPPING_SUB_SEPARATOR);
    		if( match.equalsIgnoreCase( name_value[0]))
    		{
    			value = name_value.length > 1 ? name_value[1] : EMPTY_STRING;
    			break; // Could catch accidental duplicates
    		}
    	}
    	return value;
    }
    
    public boolean hasFlash()
	{
		return getInfolistDB().getConfigInfo().hasFlash();
	}
    
	/**
	 * Dispatches on the storage type: a String holds CDT storage XML, an IFile is the older file,
	 * and an OutputStream receives the exported memory of the stored config. Any other value, null
	 * included, only marks the object as needing saving. The String and IFile loaders register the
	 * object with the database themselves.
	 */
	private void init(IProject project, Object storage, boolean cloning) throws Exception
	{
    	fNeedsSaving = true;
	    
		if (storage instanceof String)
		{
            initFromString(project, (String)storage);
		}
		else if (storage instanceof IFile)
		{
            initFromFile(project, (IFile)storage);
		}
        else if (storage instanceof OutputStream)
        {
            initFromString(project, (OutputStream)storage);
        }
	}

	/**
	 * Resolves the package from the vendor and package slots, loads its map, builds info from the
	 * package, then attaches the project. The flash driver, local file and multicore slots are not
	 * applied here.
	 */
	private void init(IProject project, String[] properties, boolean cloning)
	{
		fNeedsSaving = true;
		
	    // Identify chip package in case there is no data available and for requested projects
	    fVendorPackage = PartSupportConfiguration.getInstance().findChipVendor( properties[iVENDOR_NAME_PROP], 
	                                                                            properties[iPACKAGE_NAME_PROP], project);
	    
        if (fVendorPackage != null)
        	map = fVendorPackage.load( project);

        
	    fInfolistDB = getInfoFromPackage(fVendorPackage);
	    
		// fInfolistDB is already set at this point, so setProject only passes the project on
		// instead of reloading from storage.
		setProject( project, false);
	    if (!cloning)
	    {
	    	addTargetConfig();
	    }
	}
    
	/**
	 * Like the other property init, but the info is copied from the given one under the vendor and
	 * package names in the properties (an empty one is made when null), and the flash driver and
	 * multicore slots are applied to it. Used for copies and for copying a copy back.
	 */
	private void init( IProject project, String[] properties, InfolistDB info, boolean cloning) throws Exception
	{
    	fNeedsSaving = true;
	    
	    // Identify chip package in case there is no data available and for requested projects
        fVendorPackage = PartSupportConfiguration.getInstance().findChipVendor( 
        	properties[iVENDOR_NAME_PROP], properties[iPACKAGE_NAME_PROP], project);
        
        if (fVendorPackage != null)
        	map = fVendorPackage.load( project);
        
        if (info == null){ info = new InfolistDB( project, this); }
        fInfolistDB = info.clone( properties[iVENDOR_NAME_PROP], 
        	               properties[iPACKAGE_NAME_PROP], project, this);
	    // Has to follow the info assignment, since setFlashDriver writes into fInfolistDB.
	    setFlashDriver(properties[iFLASH_DRIVER_PROP]);
	    setMulticoreConfig(properties[iMULTICORE_CONFIG_PROP]);
		
		setProject( project, false);
	    if (!cloning)
	    {
	    	addTargetConfig();
	    }
	}

	/**
	 * Older-file load: properties from the file's memento pick the package, and the whole file is
	 * parsed again as info. The flash driver and multicore slots are not applied, and no version
	 * refresh runs.
	 */
	private void initFromFile(IProject project, IFile loadFile) throws Exception
    {
        IMemento memento = getMemento(loadFile);
        
        // Identify chip package in case there is no data available and for requested projects
        String[] properties = getProperties( memento, getCore(project));
        fVendorPackage = PartSupportConfiguration.getInstance().findChipVendor( 
                properties[iVENDOR_NAME_PROP], properties[iPACKAGE_NAME_PROP], project);
        if (fVendorPackage != null)
        	map = fVendorPackage.load( project);
        
        fInfolistDB = getInfoFromFile(project, loadFile);
        
        setProject( project, false);
        addTargetConfig();
    }
    
    /**
     * Reads the project's current CDT storage, expected as an XML string, into fInfolistDB and
     * exports its memory configuration to the stream; the stream is the output, not a source.
     * Failures while reading are ignored and leave the previous info in place.
     */
    private void initFromString(IProject project, OutputStream stream) throws Exception {
        
        Object storage = getProjectStorage( project, false);
        
        try {
            final ByteArrayInputStream XMLin;
            XMLin = new ByteArrayInputStream(((String) storage).getBytes(StandardCharsets.UTF_8));
            fInfolistDB = getInfoFromStream(project, XMLin, project.getName());
        } catch (Exception e) {
        }
            
            fInfolistDB.getConfigInfo().exportMemory(stream);
    }

	/**
	 * Main load for CDT storage XML. If the package lookup fails while both names are set, the
	 * default generic package for the project's core is loaded and an exception is thrown;
	 * constructors that catch it mark the object generic. If either name is empty, a missing
	 * package is accepted without error.
	 */
	private void initFromString(IProject project, String XML) throws Exception
	{
		InputStream XMLin = new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8));
		IMemento memento = getMemento( XMLin);
	    
	    IMemento[] children = memento.getChildren( S_MEMENTO_PROPS);
	    // Stays 0 when there is no Properties child, so such data is always refreshed at the end.
	    Integer propVersion = 0;
		if (children.length != 0)
    	{
    	    propVersion = children[0].getInteger( S_PROPERTY_VERSION);
    	    if (propVersion == null) { propVersion = 0; }
    	}
 
	    // Identify chip package in case there is no data available and for previous projects that have no info
	    // Use default vendor sdk
	    String[] properties = getProperties( memento, getCore(project));
        
		// Done before findChipVendor, so a part described by a local chip file can be among the
		// candidates.
		addChipEntry(properties[iLOCAL_CHIP_FILE_PROP]);  
		
        fVendorPackage = PartSupportConfiguration.getInstance().findChipVendor( 
                        properties[iVENDOR_NAME_PROP], properties[iPACKAGE_NAME_PROP], project);
        
        if (fVendorPackage == null && properties[iVENDOR_NAME_PROP].length() != 0 && properties[iPACKAGE_NAME_PROP].length() != 0)  {
        	fVendorPackage = getDefaultVendorPackage( getCore(project));
        	if( fVendorPackage != null) map = fVendorPackage.load( project);

            fInfolistDB = getInfoFromPackage(fVendorPackage);
        	if (fInfolistDB.isEmpty()) 
        		fInfolistDB = getInfoFromPackage( fVendorPackage);

            setFlashDriver(properties[iFLASH_DRIVER_PROP]);

            throw new Exception("Unable to find part support for " + properties[iVENDOR_NAME_PROP] +" "  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + properties[iPACKAGE_NAME_PROP] + " in project " + project.getName()  //$NON-NLS-1$
            		+ " Resetting to generic part for core " + getCore(project) + ".");  //$NON-NLS-1$//$NON-NLS-2$
        }        
        if( fVendorPackage != null) map = fVendorPackage.load( project);
    	// The same XML is parsed a second time, now as info; a new stream is needed because the
    	// memento read used up the first.
    	XMLin = new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8));
    	fInfolistDB = getInfoFromStream( project, XMLin, project.getName());
    	// An empty result falls back to the package's own part data.
    	if (fInfolistDB.isEmpty()) 
    		fInfolistDB = getInfoFromPackage( fVendorPackage);
    	setFlashDriver(properties[iFLASH_DRIVER_PROP]);
    	setMulticoreConfig(properties[iMULTICORE_CONFIG_PROP]);
        setProject( project, false);
        // Data saved with version 0 or any value below 100300 is refreshed, as is any load with
        // requireRefresh set; data written by the current save is not.
        if ((propVersion < CRT_CURRENT_TARGET_VERSION) || requireRefresh)
        {
        	refreshTargetCache();
        }
       addTargetConfig();
	}
	
    
    /** Determined properties from memento or reinitializes it 
     * 
     * @param core target core or null to load default properties
     */
	private String[] loadProperties( IMemento memento, String core /* Target core or null */  )
	{
		// Reads up to five property_i strings from the first Properties child: a count of 3 fills
		// slots 0 to 2 and leaves 3 and 4 empty, and a count of 7 reads only 5. With no Properties
		// child the version counts as current and nothing is converted; a missing version counts
		// as 0 and converts.
		fNeedsSaving = true;
		String[] properties = defaultProperties.clone();
		int version = CRT_CURRENT_TARGET_VERSION;
	    IMemento[] children = memento.getChildren( S_MEMENTO_PROPS);
    	if (children.length != 0)
    	{
    	    Integer propVersion = children[0].getInteger( S_PROPERTY_VERSION);
    	    if (propVersion == null) { propVersion = 0; }
    	    version = propVersion;
    	    Integer numprop = children[0].getInteger( S_PROPERTY_COUNT);
    	    int numProperties = Math.min(numprop, properties.length);
    	    
    		for (int i = 0; i < numProperties; i++)
    	    {
    			properties[i] = children[0].getString( S_PROPERTY + i);
    	    }
    	}
    	properties = convertProperties( properties, version, core);
    	
    	return properties;
	}
	
	/** Reload the info database from the current vendor package.
	 * 
	 */
	private void modifiedVendorPackage()
	{
	    // Any edits in the old info are dropped; refreshTargetCache saves and restores them around
	    // this call.
	    fInfolistDB = getInfoFromPackage(fVendorPackage);
	    fNeedsSaving = true;
	}
	
    /** Save streamed object to CDT 'space'
     * 
     * 
     * @param project
     * @param cachedProjectDescription
     * @param value
     * @return
     */
    private boolean newSave(IProject project, ICProjectDescription cachedProjectDescription, String value)
    {
        // Writes value into the sPROJECT_STORAGE child of this plugin's storage, creating storage
        // and child when missing and reusing the last matching child when there are several, then
        // writes the whole description back. A cached description is written to instead of
        // fetching one. Nothing is written when fNeedsSaving is false or there is no description.
        boolean saved = false;
        ICProjectDescription projectDescription = cachedProjectDescription != null ? cachedProjectDescription : CoreModel.getDefault().getProjectDescription(project);
        
        ICStorageElement settings = null, storage;
        if (fNeedsSaving && projectDescription != null)
        {
            try
            {
                storage = projectDescription.getStorage(getPluginID(), false);
                if (storage == null)
                {
                    storage = projectDescription.getStorage(getPluginID(), true);
                }
                if (storage != null)
                {
                    ICStorageElement[] kids = storage.getChildren();
                    for (int i = kids.length; i > 0; i--) {
                        if (kids[i - 1].getName().equals(sPROJECT_STORAGE)) {
                            settings = kids[i - 1];
                            break;
                        }
                    }
                    // if none, then create
                    if (settings == null) {
                        settings = storage.createChild(sPROJECT_STORAGE);
                    }

                }
                if (settings != null) {
                    settings.setValue(value);
                }
                setProjectDescription(project, projectDescription);
                saved = true;
            }
            catch (Exception e)
            {
                Activator.getDefault().reportException(e, String.format(Messages.getString("TargetConfig.2"), project.getName())); //$NON-NLS-1$
            }
        }

        // Cleared only on success, so a failed write leaves the object marked for a later save.
        fNeedsSaving = !saved;
        return saved;
    }
	
	/**
	 * Re-reads the part data; an edited memory configuration is exported
	 * and imported again so that it is kept.
	 */
	public void refreshTargetCache() {
		// The exported XML is held in memory while the package info is reloaded, then reimported,
		// and its memory configuration and flash driver are set back through the setters, which
		// also mark the object for saving. Failures are only logged.
		if (configEdited()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				getInfolistDB().getConfigInfo().exportMemory(out);  // Write memory model
				modifiedVendorPackage();  // Dispose of original partfile since it does not include modifications
				ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray()); // Wrap with an InputStream
				getInfolistDB().getConfigInfo().importMemory(in, "internalCache");  // Reimport but this time use it so that correct mapping takes place
				
				String mem = ConfigMemory.toXML(getInfolistDB().getConfigInfo().getConfigMemory());
				// A null or empty XML result skips the restore, leaving the imported state.
				if (mem != null && !mem.isEmpty()) {
					String fd = getInfolistDB().getConfigInfo().getFlashDriver();
					setMemoryConfig(mem);  // Set back to original state but in internal format
					if (fd != null && !fd.isEmpty())
						setFlashDriver( fd); // Set back to original state but in internal format
				}
			} catch (Exception ex) {
				Reporter.log(ex);
			}
		} else {
			modifiedVendorPackage();	
		}
	}
	
	private void removeTargetConfig()
	{
       TargetConfigDatabase.getDefault().remove( this);
	}

	/**
	 * Skips when nothing is pending, when a save is already running on this object, or when there
	 * is no project name. Otherwise it clears every other chip vendor database's data for the
	 * project, lets the package save data and map, builds a TargetConfig memento with Properties
	 * and serialized info, and stores its UTF-8 text through newSave.
	 */
	public synchronized void save( ICProjectDescription cachedProjectDescription, Object data)
	{
	    boolean saved = false;
		try
		{
	        if (fNeedsSaving && !fSavingInProgress)
			{
				String projectName = getProjectName();
		        if (projectName != null && projectName.trim().length() != 0)
		        {
		        	fSavingInProgress = true;
		        	IProject project = getProject();
					if (fVendorPackage != null) {
						final List<AbstractChipConfigurationDatabase> cvdbs = PartSupportConfiguration.getInstance()
								.getChipVendorDatabases();

						for (final AbstractChipConfigurationDatabase cvdb : cvdbs) {
							// Only the database owning the current package keeps entries, so after
							// a package switch the other databases hold no leftover data for the
							// project.
							if (!cvdb.equals(fVendorPackage.getDb()))
							{
								/*Clean entries*/
								cvdb.cleanStorage(project, cachedProjectDescription);
							}
						}
						
						fVendorPackage.save(project, data, map, cachedProjectDescription);
					}
		        	XMLMemento memento = (XMLMemento)XMLMemento.createWriteRoot( S_MEMENTO_ROOT);
		        	saveProperties( memento, getCore(project));
		        	String[] settings = new String[settingNames.length];
		        	for (int i = 0; i < settingNames.length; i++)
		        	{ settings[i] = saveSettings( settingNames[i], memento); }
		        	// If writing the memento fails, the error is reported and newSave still runs
		        	// with whatever the buffer holds.
		        	final ByteArrayOutputStream out = new ByteArrayOutputStream( 2048);
		            try
		            { 
		                final Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		                memento.save( writer); 
                    }
		            catch (Exception e)
		            { Activator.getDefault().reportException( e); }
		            saved = newSave( project, cachedProjectDescription, out.toString(StandardCharsets.UTF_8));
		        }
			}
	    }
	    finally
        {
	        fSavingInProgress = false;
        }
			
	}

	/**
	 * Writes the current version, the slot count (always five) and property_0 to property_4 from
	 * this object's own values, so loadProperties reads them back without conversion.
	 */
	private void saveProperties(IMemento memento, String core /* Target core */)
	{
        fNeedsSaving = true;
        IMemento prop = memento.createChild( S_MEMENTO_PROPS);
        prop.putInteger( S_PROPERTY_VERSION, CRT_CURRENT_TARGET_VERSION);
        String[] properties = getProperties( this, core);

    	prop.putInteger( S_PROPERTY_COUNT, properties.length);
        for (int i = 0; i < properties.length; i++)
        {
            prop.putString( S_PROPERTY + i, properties[i]);
        }
	}
	private String saveSettings(String settingName, IMemento memento)
	{
		// Returns the top element name: for "info", the name returned by serializing the info into
		// the memento when it is non-null; otherwise, including an unknown name (index -1) or a
		// missing info, the setting name itself.
		fNeedsSaving = true;
		String topElement = settingName;
		switch( findIndex( settingNames, settingName))
		{
			case I_S_INFO:
			    if (fInfolistDB == null){ break; }
				String te = fInfolistDB.serialize( memento);
				if( te != null){ topElement = te; }
				break;
		}
		
		return topElement;
	}
    
    /**
     * Never shrinks below the shell's computed preferred size: a computed 300x200 with a request
     * of 500x150 gives 500x200.
     */
    private void setDialogSize(Dialog dialog, int width, int height)
    {
    	Point computedSize = dialog.getShell().computeSize( SWT.DEFAULT, SWT.DEFAULT);
    	width = Math.max(computedSize.x, width);
    	height = Math.max(computedSize.y, height);
        dialog.getShell().setSize(width, height);
    }
    
    public void setFlashDriver(String flashDriver)
    {
    	// Needs a loaded info database, as does setMemoryConfig.
    	getInfolistDB().getConfigInfo().setFlashDriver( flashDriver);
        fNeedsSaving = true;
    }

    
    /** Set the memory configuration.
     */
    public void setMemoryConfig(String memoryConfig)
    {
        getInfolistDB().setMemoryConfig(memoryConfig);
        fNeedsSaving = true;
    }
	
    public void setProject(IProject project)
    {
    	setProject( project, true);
    }
    
    /**
     * Attaches the project. With info already loaded it only passes the project on; without it the
     * object is loaded from the project's storage, and on failure it falls back to the default
     * package for the project's core and is marked generic.
     */
    private void setProject(IProject project, boolean saveit)
    {
    	fNeedsSaving = true;
		fProject = project;
		InfolistDB infoListDB = getInfolistDB();
		if( infoListDB != null) { infoListDB.setProject( project); }
    	else
    	{
        	try
        	{
        	    Object storage = getProjectStorage( project, false);
				init( project, storage, false);
			}
    		catch (Exception e)
    		{ 
    		    fVendorPackage = getDefaultVendorPackage( getCore( project)); 
    			generic = true;
    			genericException = e;
    			 Reporter.log(e);
    		}
    	}
    }

    private void setProjectDescription(IProject project, ICProjectDescription projectDescription) throws CoreException
    {
        try
        {
            // A failure is traced when tracing is on and then rethrown unchanged.
            CoreModel.getDefault().setProjectDescription(project, projectDescription);
        }
        catch (CoreException ce)
        {
            if (Activator.getDefault().isTracing()) { Activator.getDefault().trace( ce); }
            throw ce;
        }
    }
    
    /**
     * showConfigWizard
     * 
     * calls the showConfigWizard below with default title and cancel capability
     * 
     * @param shell the parent of the wizard
     * @return true if ok was pressed and false otherwise
     */
    public boolean showConfigWizard(Shell shell)
    {
    	return showConfigWizard( shell, null, true);
    }
    
    /**
     * showConfigWizard
     * 
     * configure a projects target settings in a wizard
     *
     * @param shell the parent of the wizard
     * @param title the title of the dialog
     * @return true if ok was pressed and false otherwise
     */
    public boolean showConfigWizard(Shell shell, String title)
    {
    	return showConfigWizard( shell, title, true);
    }

    /**
     * showConfigWizard
     * 
     * display the configure project dialog and configure the project
     * 
     * @param shell the parent of the wizard
     * @param title the title of the dialog
     * @param canCancel true if cancel is available on the wizard
     * @return true if ok of dialog was pressed
     */
    private boolean showConfigWizard(Shell shell, String title, boolean canCancel)
    {
        // A one-slot array carries the result out of the lambda; it stays false when the dialog
        // fails or an exception is logged.
        final boolean[] result = new boolean[1];
        try
        {
        	// Without a parent shell the dialog runs synchronously on the display thread with the
        	// reporter's shell, so callers need not be on the UI thread.
        	if (shell == null)
        	{
                Display.getDefault().syncExec(() -> {
                    try
                    {
                        result[0] = showWizard(Reporter.getShell(), title, canCancel);
                    }
                    catch (Exception e1)
                    {
                        Reporter.log( e1);
                    } 
                });
        	}
            else
        	{
        		result[0] = showWizard( shell, title, canCancel);
        	}
        }
        catch (Exception e)
        {
            Reporter.log( e);
        }

        return result[0];

    }
    
    /*
	 * Opens the target config dialog on a clone and copies the clone back when ok was pressed.
	 */
    private boolean showWizard(Shell shell, String title, boolean canCancel) throws Exception
    {
        // The copy is not registered with the database, so cancelling leaves no trace; the
        // dialog's fourth argument is the inverse of canCancel.
        TargetConfig clone = new TargetConfig( this);
        
        final TargetConfigDialog dialog = new TargetConfigDialog(shell, clone, title, !canCancel);
        final int status = dialog.open();
    	
    	if( status == Window.OK)
	    {
            copyFromClone( clone);
	    }
        
    	if( status == Window.OK) return true;
    	return false;
    }

	public ChipVendor getVendorPackage()
	{
		return fVendorPackage;
	}

    /**
     * setVendorPackage
     * 
     * Sets the vendor package and reloads fInfolistDB from it.
     * @param fVendorPackage
     */
	public void setVendorPackage(ChipVendor fVendorPackage)
	{
		// The package is replaced first so that modifiedVendorPackage rebuilds the info from the
		// new one, which drops edits held in the current info.
		this.fVendorPackage = fVendorPackage;
		modifiedVendorPackage();
	}
	
	@Override
	public String toString()
	{
		// Project "demo" with edited info, vendor V, chip C and multicore "mc" gives "demo* (V/C)
		// [mc]", then a MemoryConfig: line and the memory XML. Loaded info is needed when a
		// package is set; without a package the Object form is used.
		if (fVendorPackage != null)
		{
			return String.format( "%1$s%4$s (%2$s/%3$s) [%5$s]\nMemoryConfig:\n%6$s", //$NON-NLS-1$
					fProject == null ? "none" : fProject.getName(),  //$NON-NLS-1$
					fVendorPackage.getVendor(), 
					fVendorPackage.getChip(), 
					configEdited() ? "*" : "",getMulticoreConfig() == null ? EMPTY_STRING : getMulticoreConfig(), ConfigMemory.toXML(getInfolistDB().getConfigInfo().getConfigMemory()) ); //$NON-NLS-1$
		}
		
		return super.toString();
	}

    /** Set the multicore configuration of this target.
     * 
     * @param multicoreConfig
     */
    public void setMulticoreConfig(String multicoreConfig)
    {
        this.multicoreConfig = multicoreConfig;
    }
    
    public String getMulticoreConfig()
    {
        return multicoreConfig;
    }



	public Object getLinkerScript(int nature ){
		// This and the package accessors below need a vendor package to be set.
		return fVendorPackage.getLinkerScript(nature);
	}

	public boolean isInstalled()
	{
		return fVendorPackage.isInstalled();
	}

	public IPath getInstallPath()
	{
		return fVendorPackage.getInstallPath();
	}
	
	public List<IPath> getFlashPaths()
	{
		return fVendorPackage.getFlashPath();
	}

	public String getGCCName(String coreName)  {
		try{
		// Asks the cortex for the GCC name of the given core; lookup errors are logged and give
		// null.
		ICortex cortex = com.nxp.mcuxpresso.core.models.cortex.CortexDatabase.getInstance().getCortex(coreName);
		return cortex.getGCCName(coreName);
	} catch (Exception e) {
		Reporter.log(e);
		return null;
	}
	}
}
