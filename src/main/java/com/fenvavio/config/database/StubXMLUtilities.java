/*
 * Builds a debug-server command string for a project's TargetConfig and exports the chip XML files
 * that the command refers to. The constructor makes sure a workspace variable named
 * project.flashdriver.dir exists. configureFlashAndMemory first appends the flash driver option
 * and then calls configureMemory. configureMemory exports XML only when the active configuration's
 * linker links to RAM or the config asks for a local copy. The export writes a root directory XML
 * pointing to a part XML with its attribute variables resolved, copies DTD files unless identical
 * copies already exist, and appends -x with the export directory.
 */
package com.fenvavio.config.database;

import com.fenvavio.config.Activator;
import com.fenvavio.utils.bfutils.BinConverter;
import com.fenvavio.utils.general.ProjectUtils;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.cdtvariables.IStorableCdtVariables;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;

public class StubXMLUtilities {
	
	/**
	 * Same project as targetConfig.getProject(); substituteVariablesInXmlNode reads it to find the
	 * active configuration.
	 */
	IProject project;
	TargetConfig targetConfig;

	/**
	 * Every line is formatted with the same arguments: 1 is the vendor, 2 the part name and 3 the
	 * part file name.
	 */
	private static final String []xmlRoot =  {
		"<directory>",
		" <chips chipVendor='%1$s' >",
		"  <chip name='%2$s' xml_file='%3$s' />",
		" </chips>",
		"</directory> "
	};

	/**
	 * Superclass ids of the linker's boolean link-to-RAM option, chosen by isLinkToRAM for C and
	 * C++ projects.
	 */
	public static final String ID_C_TORAM = "com.fenvavio.advproject.link.toram"; //$NON-NLS-1$
	public static final String ID_CPP_TORAM = "com.fenvavio.advproject.link.cpp.toram"; //$NON-NLS-1$
	private static final String XML_EXT = "xml"; //$NON-NLS-1$
	private static final String LINE_SEPERATOR = System.getProperty("line.separator");
	private static final String FLASH_DRIVER = "--flash-driver";
	private static final String AP_LIMIT = "--apindex";
	private static final String FLASH_DIR = "--flash-dir";
	private static final String XML_OPTION = "-x";
	private static final String PART_OPTION = "-p";
	private static final String SPACE = " ";
	private static final String QUOTE = "\"";
	private static final String PART = "_part";
	private static final String CRT_INFOLIST_DTD = "crt_infolist.dtd";
	private static final String CRT_PERIPHERAL_DEFS_DTD = "crt_peripheral_defs.dtd";
	
	/**
	 * DTD files copied from the install directory into the launch home, next to the XML files that
	 * use them.
	 */
	private static final String []STARTUP_COPY_FILES =
		{
			CRT_INFOLIST_DTD,
			CRT_PERIPHERAL_DEFS_DTD
		};
	
	public StubXMLUtilities(String projectName) {
		this(TargetConfig.findTargetConfig(projectName));
	}
	
	/**
	 * If the workspace variable does not exist yet, it is created with an empty value and stored.
	 * A CoreException is only logged, so construction still succeeds without the variable.
	 */
	public StubXMLUtilities(TargetConfig targetConfig) {
		this.targetConfig = targetConfig;
		project = targetConfig.getProject();
		try {
			boolean addNewMacro = true;
			IStorableCdtVariables macros = CCorePlugin.getUserVarSupplier().getWorkspaceVariablesCopy();
			for( ICdtVariable macro: macros.getMacros() ) {
				if( "project.flashdriver.dir".equals(macro.getName())){
					addNewMacro = false;
					break;
				}
			}
			if( addNewMacro ) {
				macros.createMacro("project.flashdriver.dir", 5, "");
				CCorePlugin.getUserVarSupplier().setWorkspaceVariables(macros);
				CCorePlugin.getUserVarSupplier().storeWorkspaceVariables(true);
			}
		} catch (CoreException e) {
			Reporter.log(e);
		}
	}

	/**
	 * Uses the config's default flash driver and a no-op monitor; unlike the three-argument
	 * overload it does not add part support options.
	 */
	public String configureFlashAndMemory(IPath launchHome, String command) throws Exception{
		return configureFlashAndMemory(launchHome, command, null, new NullProgressMonitor());
	}
	
	/**
	 * Null gives false; an empty string gives true because the loop never runs.
	 */
	public static boolean isPrintable(String str) {
		if (str == null) {
			return false;
		}
		final int sz = str.length();
		for (int i = 0; i < sz; i++) {
			if (!isPrintable(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Only printable ASCII, 32 to 126, passes; tab, newline and any non-ASCII character fail.
	 */
	public static boolean isPrintable(char ch) {
		if (ch >= 32 && ch < 127) {
			return true;
		}
		return false;
	}
	
	/**
	 * An empty string is quoted so that it still appears on the command line as an argument ("").
	 */
	private boolean needQuoting( String string ) {
		if(string.contains( SPACE ) ) {
			return true;
		}
		if(string.isEmpty()) {
			return true;
		}
		if(!isPrintable(string)) {
			return true;
		}
		return false;
	}
	
	private String sanitize(String command) {
		String string = command;
		string = string.replace("\\", "\\\\");
		string = string.replace("\\", "/");
		string = string.replace("//", "/");
		return string;
	}
	
	/**
	 * -x with the vendor install path is added only when the command does not already contain the
	 * substring -x. When the vendor package is not installed, one --flash-dir is added per flash
	 * path, and --apindex is added if the server.APLimit override is non-empty.
	 */
	public String addPartSupportOptions(String command, TargetConfig targetConfig) {
		ChipVendor chip = targetConfig.getVendorPackage();
		if( !command.contains(XML_OPTION)) {
			String string = chip.getInstallPath().toOSString();
			// The quoting decision is made on the sanitized text, which is the same text appended
			// below.
			boolean doQuote = needQuoting( sanitize(string) );
			command = command.concat( SPACE );
			command = command.concat( XML_OPTION );
			command = command.concat( SPACE );
			if( doQuote )
				command = command.concat( QUOTE );
			command = command.concat( sanitize(string) );
			if( doQuote )
				command = command.concat( QUOTE );
			command = command.concat( SPACE );
		}
		if( ! chip.isInstalled() ) {
			for(IPath path : targetConfig.getFlashPaths() ) {
				String string = path.toOSString();
				// Project variables in the flash path are replaced before it is sanitized and
				// quoted.
				string = Utils.replaceVariables(string, targetConfig.getProject());
				boolean doQuote = needQuoting(  sanitize(string ) );
				command = command.concat( SPACE );
				command = command.concat( FLASH_DIR );
				command = command.concat( SPACE );
				if( doQuote )
					command = command.concat( QUOTE );
				command = command.concat( sanitize(string) );
				if( doQuote )
					command = command.concat( QUOTE );
				command = command.concat( SPACE );
			}
			String apLimit = chip.getOverride( "server.APLimit" );
			// The AP index value is appended as is, with no quoting and no trailing space.
			if( apLimit != null && !apLimit.isEmpty() ) {
				command = command.concat( SPACE );
				command = command.concat( AP_LIMIT );
				command = command.concat( SPACE );
				command = command.concat( apLimit );
			}
		}
		return command;
	}
	
	public String configureFlashAndMemory(IPath launchHome, String command, IProgressMonitor monitor) throws Exception {
		command = configureFlashAndMemory(launchHome, command, null, monitor);
		// Part support options come last, after any -x already added by the memory export;
		// addPartSupportOptions then skips its own -x.
		return addPartSupportOptions(command, targetConfig);
	}
		
	public String configureFlashAndMemory(IPath launchHome, String command, String flashDriver, IProgressMonitor monitor) throws Exception{
		// The flash driver goes first; configureMemory may then append -x with the export
		// directory.
		command = configureFlashDriver(command, flashDriver);
		return configureMemory(launchHome, command, monitor);
	}

	public String configureFlashDriver(String command) {
		return configureFlashDriver(command, null);
	}
	
	public String configureFlashDriver(String command, String flashDriver) {
	
		//
		// If the flash driver is not provided, then use the default.
		//
		if( flashDriver == null || flashDriver.isEmpty() ) {
			// An empty driver is treated like null, so the config's default is used in both cases.
			flashDriver = targetConfig.getFlashDriver();
		}
    	
        boolean isCppProject = ProjectUtils.isCppProject(targetConfig.getProject());
        boolean linkToRAM = isLinkToRAM(isCppProject, getLinker());
        
        //
        // If configured for link to ram, then no flash driver
        //
        if( linkToRAM )
        	return command;
		
        // Example: "srv" with driver "my drv.axf" becomes srv --flash-driver "my drv.axf". An
        // existing --flash-driver in the command is kept.
        if( flashDriver != null && !flashDriver.isEmpty() ) {
			if( !command.contains( FLASH_DRIVER ) ) {
				command = command.concat( SPACE );
				command = command.concat( FLASH_DRIVER );
				command = command.concat( SPACE );
				boolean doQuote = needQuoting( flashDriver );
				if( doQuote )
					command = command.concat( QUOTE );
				command = command.concat( flashDriver );
				if( doQuote )
					command = command.concat( QUOTE );
			}
		} else if( !command.contains( FLASH_DRIVER )) {
			command = command.concat( SPACE );
			command = command.concat( FLASH_DRIVER );
			command = command.concat( "=" );
		}
		return command;
	}
	
	private String configureMemory(IPath launchHome, String command, IProgressMonitor monitor) throws Exception, CoreException {
		
        boolean isCppProject = ProjectUtils.isCppProject(targetConfig.getProject());
        boolean linkToRAM = isLinkToRAM(isCppProject, getLinker());
		// For either reason the XML files are written into launchHome and -x is added to the
		// command.
		if( linkToRAM || targetConfig.needLocalCopy() ) {
			command = exportXMLFiles(targetConfig, launchHome, command, linkToRAM);
			// Refreshes the project so that files written under it appear in the workspace.
			targetConfig.getProject().refreshLocal(IResource.DEPTH_INFINITE, monitor);
		}
		return command;
	}
	
	/**
	 * Reads the target tool of the project's active managed build configuration. This expects the
	 * project to have a CDT project description.
	 */
	public ITool getLinker() {
		IConfiguration config = getConfiguration();
		
		//
		// Get the target tool of the active configuration
		//
		return config.calculateTargetTool();
	}
	
	private IConfiguration getConfiguration() {
		IProject project = this.targetConfig.getProject();
		ICProjectDescription prjd = CoreModel.getDefault().getProjectDescription(project, false);
		ICConfigurationDescription activeCfg = prjd.getActiveConfiguration();
		return ManagedBuildManager.getConfigurationForDescription(activeCfg);
	}
	
	/**
	 * Gives false when the tool has no such option or reading its value throws a BuildException.
	 */
	public boolean isLinkToRAM(boolean isCppProject, ITool targetTool) {
		boolean linkToRam = false;
		String id = ID_C_TORAM;
		if( isCppProject )
            id = ID_CPP_TORAM;	
		IOption manageOpt = targetTool.getOptionBySuperClassId(id);
		if( manageOpt != null ) {
			try {
				linkToRam = manageOpt.getBooleanValue();
			} catch (BuildException e) {
			}
		}
		return linkToRam;
	}
	
	/**
	 * Reads the whole file through a SHA-256 digest stream and converts the digest with
	 * BinConverter. Gives null on an IO or algorithm error.
	 */
	private String getSHA2(File f) {
		String sha2 = null;
		try {
			MessageDigest md = MessageDigest.getInstance( "SHA-256" );
			try (DigestInputStream dis = new DigestInputStream(new FileInputStream(f), md)) {
				byte[] buf = new byte[4096];
				while(dis.read(buf) > 0);
			}
			sha2 = BinConverter.convert(md.digest());
		} catch (NoSuchAlgorithmException|IOException e) {
		}
		return sha2;
	}
	
	/**
	 * Gives false when either file is missing or cannot be hashed, so the caller copies in those
	 * cases.
	 */
	private boolean compareSHA2(File f1, File f2) {
		if( f1.exists() && f2.exists() ) {
			String sha2_1 = getSHA2(f1);
			String sha2_2 = getSHA2(f2);
			if( sha2_1 != null && sha2_2 != null ) {
				return sha2_1.equals(sha2_2);
			}
		}
		return false;
	}		
	
	/**
	 * Copying is skipped only when the destination already has the same SHA-256. Otherwise the
	 * destination is overwritten, and its parent directory must already exist.
	 */
	private void copyfile(File f1, File f2) throws Exception{
		
		if( compareSHA2(f1, f2) ) {
			return;
		}
		
		try (InputStream in = new FileInputStream(f1); OutputStream out = new FileOutputStream(f2)) {
			byte[] buf = new byte[4096];
			int len;
			while((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
		}
	}	
	
	public void generateXMLFiles(IPath exportLocation) throws Exception {
		// The command built by the export is discarded; only the written files matter here.
		exportXMLFiles(targetConfig, exportLocation, "", false);
	}
	
	private String exportXMLFiles(TargetConfig targetConfig, IPath launchHome, String command, boolean linkToRAM) throws Exception{
		//
		// Without a launch home, fall back to the temporary directory.
		//
		if( launchHome == null ) {
			// If the temp directory property is missing, a temp file is created only to learn the
			// default temp directory and is then deleted.
			String tmp = System.getProperty("java.io.tmpdir");
			if( tmp == null ) {
				File temp = File.createTempFile("export",".xml");
				launchHome = new Path(temp.getAbsolutePath()).removeLastSegments(1);
				temp.delete();
			} else {
				launchHome = new Path(tmp);
			}
		}
		IPath installBin = targetConfig.getInstallPath();
		
		//
		// Check for a local chip file.
		//
		String localChipFile = targetConfig.getLocalChipFile();
		// With a local chip file nothing is generated; the directory holding that workspace file
		// becomes the launch home.
		if (localChipFile == null) {

			//
			// If there is a peripheral XML file, then copy it.
			//
			String peripheralXML = targetConfig.getInfolistDB().getConfigInfo().getLinkHREF();
			// The peripheral file is copied from the install directory to the same relative path
			// under launchHome.
			if( peripheralXML != null ) {
				File peripheralXMLSource = installBin.append(peripheralXML).toFile();
				File peripheralXMLDest = launchHome.append(peripheralXML).toFile();
				copyfile(peripheralXMLSource, peripheralXMLDest);
			}
		
			String vendor = targetConfig.getVendorPackage().getVendor();
			String basePart = targetConfig.getVendorPackage().getChip();
			// Slashes and whitespace become underscores: "ABC 12/34" becomes "ABC_12_34".
			String part = basePart.replaceAll("[/\\s]", "_");
			
			

			// Rewrites -pABC 12/34 in the command to -pABC_12_34. This only matches when the part
			// name directly follows -p, with no space.
			if( !basePart.equals(part) ) {
				String partOption = PART_OPTION + basePart;
				String newPartOption = PART_OPTION + part;
				command = command.replace(partOption, newPartOption);
			}
			
			File xmlRootFile = launchHome.append(part).addFileExtension(XML_EXT).toFile();
			// Creates part.xml and part_part.xml side by side; the root file names the part file
			// without a directory.
			File xmlPartFile = launchHome.append(	part + PART).addFileExtension(XML_EXT).toFile();		
			
			//
			// write out the xml root file
			//
			try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xmlRootFile),StandardCharsets.UTF_8))) {
				writeLines(writer, xmlRoot, vendor, part, xmlPartFile.getName());
			}
			
			//
			// write out the part xml file
			//
			String xmlInfo = targetConfig.getInfolistDB().toXML(linkToRAM);
			// Variables are resolved before the part name is replaced. The replace affects every
			// occurrence of the raw part name in the XML text.
			xmlInfo = substituteVariablesInXmlData(xmlInfo);
			if (!basePart.equals( part )) {
				xmlInfo = xmlInfo.replace(basePart, part);
			}
			
			try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xmlPartFile), StandardCharsets.UTF_8))) {
				// The XML is passed as an argument to "%s" so that any % in it is not read as a
				// format code.
				writeLine(writer, "%s", xmlInfo);
			}
		} else {
			IResource peripheralXML = ResourcesPlugin.getWorkspace().getRoot().findMember(localChipFile);
			if (peripheralXML == null) {
				throw new Exception(String.format("Unable to find local chip file: %s", localChipFile));
			}
			launchHome = peripheralXML.getLocation().removeLastSegments(1);
		}
		
		// DTDs are copied only if present in the install directory, and they also go into a local
		// chip file's directory.
		for( String copy : STARTUP_COPY_FILES ) {
			File copySource = installBin.append( copy ).toFile();
			if( copySource.exists() ) {
				File copyDest = launchHome.append( copy ).toFile();
				copyfile(copySource, copyDest);
			}
		}
		
		command = command.concat( SPACE );
		command = command.concat( XML_OPTION );
		command = command.concat( SPACE );
		String home = launchHome.toPortableString();
		// Unlike needQuoting, this checks only for spaces. toPortableString writes the path with
		// forward slashes.
		boolean doQuote = home.contains( SPACE );
		if( doQuote )
			command = command.concat( QUOTE );
		command = command.concat( home );
		if( doQuote )
			command = command.concat( QUOTE );
		
		return command;
	}

	
	/**
	 * A null line writes nothing. Arguments not used by the template are ignored by String.format.
	 */
	private void writeLine(BufferedWriter writer, String line, Object ...args) throws Exception{
		if( line != null ) {
			writer.write(String.format(line, args));
			writer.write(LINE_SEPERATOR);
		}
	}
	
	private void writeLines(BufferedWriter writer, String []strings, Object ...args) throws Exception{
		for (String string : strings) {
			writeLine(writer, string, args);
		}
	}
	
	/**
	 * Run through the given XML and replace any variables found with corresponding values.
	 *
	 * @param xmlData Original XML data in string format
	 * @return Updated XML data with variables substituted in string format
	 */
	private String substituteVariablesInXmlData(String xmlData) {
		// On any parse or substitution error the exception is reported and the original XML is
		// returned unchanged.
		String updatedXmlData = xmlData;

		try {
			// Setup the XML memento so we can scan through it
			InputStream xmlStream = new ByteArrayInputStream(xmlData.getBytes(StandardCharsets.UTF_8));
			InputStreamReader xmlReader = new InputStreamReader(xmlStream, StandardCharsets.UTF_8);
			XMLMemento xmlMemento = XMLMemento.createReadRoot(xmlReader);

			// Perform the individual nodes one at a time
			substituteVariablesInXmlNode(xmlMemento);

			// Store the updated memento data back as a string
			updatedXmlData = xmlMemento.toString();
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
		}

		return updatedXmlData;
	}

	/**
	 * Recursive function to go through every node of the memento and replace variables with their
	 * appropriate values, if needed
	 *
	 * @param xmlMemento XML memento to process
	 */
	private void substituteVariablesInXmlNode(IMemento xmlMemento) {
		// Replace the attribute values
		ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project);
		// The project description and active configuration are looked up again for every node
		// visited by the recursion.
		ICConfigurationDescription config = projectDescription.getActiveConfiguration();
		ICdtVariableManager varManager = CCorePlugin.getDefault().getCdtVariableManager();
		for (String key : xmlMemento.getAttributeKeys()) {
			String propertyValue = xmlMemento.getString(key);
			// System variables are replaced first, then CDT variables are resolved against the
			// active configuration. If resolving fails, the system-replaced value is still stored.
			propertyValue = Utils.replaceSystemVariables(propertyValue);

			try {
				propertyValue = varManager.resolveValue(propertyValue, "", null, config);
			} catch (Exception e) {
				Activator.getDefault().reportException(e);
			}
			xmlMemento.putString(key, propertyValue);
		}

		// Dig into the children
		for (IMemento childNode : xmlMemento.getChildren()) {
			substituteVariablesInXmlNode(childNode);
		}
	}
}
