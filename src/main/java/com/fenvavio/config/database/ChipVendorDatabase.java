package com.fenvavio.config.database;

import com.fenvavio.config.Activator;
import com.fenvavio.config.directory.DirElement;
import com.fenvavio.config.directory.DirElementManager;
import com.fenvavio.utils.xmlparser.IXMLElement;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * Builds and maintains a database of elements from the chip directory
 */	 
public class ChipVendorDatabase {

	private List<ChipVendor> database;
	private static final String ALL_VENDORS = ".*";

	public ChipVendorDatabase(File primaryChipDirectory, File secondaryChipDirectory) throws Exception {
		super();
		this.database = new ArrayList<ChipVendor>();
		
		if (primaryChipDirectory.getAbsolutePath().contains(" ")) {
			String errorMessage = "FATAL Error:\nProduct installed into a directory path " +
						"containing spaces. Unable to continue.\nReinstall the product to " +
						"fix this problem.";
			Activator.getDefault().reportError(errorMessage);
			System.exit(1);
		}
		
		DirElementManager manager = new DirElementManager();

		// Load the primary chip directory
		database = buildDatabase(manager.parse(primaryChipDirectory), ALL_VENDORS, null);
		if (database.size() == 0) {
			String errorMessage = Messages.getString("ChipVendorDatabase.1");
			if (File.separatorChar == '\\')
				errorMessage += Messages.getString("ChipVendorDatabase.2");
			Activator.getDefault().reportError(errorMessage);
			System.exit(1);
		}
		// Merge in the secondary chip directory
		database = buildDatabase(manager.parse(secondaryChipDirectory), ALL_VENDORS, null);	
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
			resource = project.findMember(configPath);
		}
		
		// try to find it relative to the workspace
		if (resource == null) {
			resource = ResourcesPlugin.getWorkspace().getRoot().findMember(configPath);
		}
		
		// can not find it
		if (resource == null)
			throw new FileNotFoundException (String.format("Cannot find %s", configPath.toOSString()));
		database = buildDatabase(manager.parse(resource.getLocation().toFile()), ALL_VENDORS, 3, resource.getFullPath());
		return resource.getFullPath();	
	}
	
	private List<ChipVendor> buildDatabase(Object[] rawElements, String vendorExpr, IPath ownerPath) {
		rawElements = this.buildDatabase(rawElements, vendorExpr, 1, ownerPath);
		rawElements = this.buildDatabase(rawElements, vendorExpr, 3, ownerPath);
		return this.database;
	}

	private Object[] buildDatabase(Object[] rawElements, String vendorExpr, int type, IPath ownerPath) {
		Object[] elements = IXMLElement.findType(rawElements, type);
		for (int j = 0; j < elements.length; j++) {
			DirElement element = (DirElement)elements[j];
			// Check the <element> has a vendor
			String vendor = element.getProperty("chipvendor");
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
		ChipVendor foundVendor = null;
		// Look for the vendor
		Iterator<ChipVendor> iter = database.iterator();
		while (iter.hasNext()) {
			ChipVendor chipVendor = (ChipVendor)iter.next();
			if (chipVendor.getVendor().equals(element.getProperty("chipvendor")) == true) {
				foundVendor = chipVendor;
				break;
			}
		}
		ChipVendor vendor = foundVendor;
		if (vendor == null) {
			vendor = new ChipVendor(foundVendor, element, ownerPath);
			database.add(vendor);
		} else {
			vendor.addKids(element, ownerPath);
		}
		return vendor;
	}

	private ChipVendor find(ChipVendor root, String vendor, String chip) {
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
		return (ChipVendor [])database.toArray(new ChipVendor[database.size()]);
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
}
