/*
 * Tests the part database served by the shared PartSupportConfiguration. It looks parts up from
 * shipped data, maps old part names through this fragment's contribution, and stores per-project
 * part settings and the SVD path. It also reads a chip directory file placed in a project and
 * changes a project's part. The project-based tests create a C project, wait for workspace
 * activity to finish, then attach a TargetConfig and a part. Results are checked through the
 * database API and the project's .cproject. changeChipInProject only succeeds after a target has
 * been saved for the project, which is why changeChipInProject first sees FAILED.
 */
package com.fenvavio.config.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenvavio.config.ChangeChipUtils.ChangeChipStatus;
import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.ChipVendorDatabase;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class PartDatabaseTest {
	/**
	 * One shared instance used by every test here.
	 */
	private static final PartSupportConfiguration PARTS = PartSupportConfiguration.getInstance();

	/** The provider from the extension point reads the shipped directory (xi:include, families, generic parts); lookup, search, packages, overrides. */
	@Test
	public void shippedDirectoryLookupSearchAndPackages() throws Exception {
		// A null project limits the lookup to shipped parts.
		ChipVendor lpc = PARTS.findChipVendor("NXP", "LPC1768", (IProject) null);
		assertTrue(lpc.getDb() instanceof ChipVendorDatabase);
		assertEquals("LPC17xx", lpc.getFamily());
		// The flash size is in bytes: 512 * 1024.
		assertEquals(512 * 1024, lpc.getFlash());
		assertEquals("LPC1768.xml", lpc.getXMLFile().getName());
		assertEquals("Generic", PARTS.findDefaultChipVendor("NXP", "Generic-M4").getFamily());
		// An unknown part gives null rather than an exception.
		assertNull(PARTS.findDefaultChipVendor("NXP", "LPC9999"));
		// The LPC1768 database also answers for LPC54114, listing its cores in the order cm4,
		// cm0plus.
		assertEquals(List.of("cm4", "cm0plus"), lpc.getDb().getCores(PARTS.findChipVendor("NXP", "LPC54114", (IProject) null)));
		// The part name is a regex; both matching parts come back in this order.
		assertEquals(List.of("LPC1768", "LPC54114"), Arrays.stream(TargetConfig.getMatchingParts("NXP", "LPC.*")).map(ChipVendor::getChip).toList());
		// A null vendor searches all vendors.
		assertEquals(1, TargetConfig.getMatchingParts(null, "Generic-M3").length);
		assertTrue(Arrays.asList(TargetConfig.getPackageNames("NXP")).containsAll(List.of("Generic-M0", "Generic-M33", "LPC1768", "LPC54114")));
		// An unknown vendor gives an empty array, not null.
		assertEquals(0, TargetConfig.getPackageNames("NoSuchVendor").length);
	}

	/** The partmapping contributions (this fragment's) map an old part name to the current one. */
	@Test
	public void oldPartNameMappedThroughExtension() throws Exception {
		// The name is mapped through OldPartMapping; unmapped names are returned unchanged.
		assertEquals("LPC1768", ChipVendor.fixupPackage("LPC1768-OLD"));
		assertEquals("LPC1769", ChipVendor.fixupPackage("LPC1769"));
		// A mapped old name needs a cache refresh against its new name.
		assertTrue(ChipVendor.requiresCacheRefresh("LPC1768-OLD", "LPC1768"));
	}

	/** Per-project part settings in the project's CDT storage (core read by TargetConfig.getCore, coreId) and the SVD path. */
	@Test
	public void projectSettingsAndSvdPath() throws Exception {
		IProject p = Projects.cProject("pdSettings", false, Projects.NO_OPTIONS);
		// Waits for the workspace to be idle before the new project is used.
		WorkspaceTrackingTest.idle();
		ChipVendor cv = PARTS.findChipVendor("NXP", "LPC54114", p);
		AbstractChipConfigurationDatabase db = cv.getDb();
		TargetConfig tc = new TargetConfig(p.getName());
		tc.setVendorPackage(cv);
		// With no saved settings, the core comes from the part: cortex-m4.
		assertEquals("cortex-m4", tc.getCore());
		Map<String, String> settings = Map.of("core", "cm0plus", "coreId", "cm0plus");
		// Saving writes a partSettings element into .cproject, and load returns the same map.
		db.save(p, null, cv, settings, null);
		assertTrue(Projects.read(p.getFile(".cproject")).matches("(?s).*<partSettings>.*<core>cm0plus</core>.*"));
		assertEquals(settings, db.load(p, cv));
		assertEquals("cm0plus", db.getEntry(p, "core"));
		// TargetConfig.getCore now uses the saved core, turned into its gcc name cortex-m0plus.
		assertEquals("cortex-m0plus", tc.getCore());
		assertEquals("cm0plus", db.getCoreId(p, cv));
		// Clearing storage removes the entries, and the core id falls back to cm4, the part's
		// first core.
		db.cleanStorage(p, null);
		assertNull(db.getEntry(p, "core"));
		assertEquals("cm4", db.getCoreId(p, cv));
		assertTrue(AbstractChipConfigurationDatabase.setSvdPathInProject(p, "svd/LPC54114.svd"));
		assertEquals("svd/LPC54114.svd", AbstractChipConfigurationDatabase.getSvdPathFromProject(p));
		// Setting an empty path clears it, and reading it then gives null.
		AbstractChipConfigurationDatabase.setSvdPathInProject(p, "");
		assertNull(AbstractChipConfigurationDatabase.getSvdPathFromProject(p));
	}

	/** A chip directory file in a project (vendor attribute in any case) adds its part, whose XML is read beside it. */
	@Test
	public void localChipDirectoryInProject() throws Exception {
		IProject p = Projects.cProject("pdLocal", false, Projects.NO_OPTIONS);
		WorkspaceTrackingTest.idle();
		p.getFolder("chips").create(true, true, null);
		// The directory file gives the vendor through the chipVendor attribute, and the part's XML
		// file name is relative to it.
		Projects.write(p.getFile("chips/local_dir.xml"), "<directory><chips chipVendor='NXP' family='Local'>"
				+ "<chip name='LOCAL-T1' xml_file='LOCAL-T1.xml' flash='64K'/></chips></directory>");
		Projects.write(p.getFile("chips/LOCAL-T1.xml"), "<infoList><info chip='LOCAL-T1' name='LOCAL-T1'><chip><name>LOCAL-T1</name>"
				+ "<memory id='Flash' type='Flash'/><memoryInstance id='MFlash64' derived_from='Flash' location='0x0' size='0x10000'/></chip>"
				+ "<processor><name gcc_name='cortex-m0'>Cortex-M0</name></processor></info></infoList>");
		// A directory file that does not exist throws FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> PARTS.addChipEntry(p, new Path("chips/none.xml")));
		TargetConfig tc = new TargetConfig(p.getName());
		// Returns the file's full workspace path, which the found part then records as its local
		// file.
		IPath added = tc.addChipEntry("chips/local_dir.xml");
		assertEquals(p.getFile("chips/local_dir.xml").getFullPath(), added);
		ChipVendor cv = PARTS.findChipVendor("NXP", "LOCAL-T1", p);
		assertEquals(added, cv.getLocalFile());
		tc.setVendorPackage(cv);
		// The part's XML is read from beside the directory file, giving the chip name LOCAL-T1.
		assertEquals("LOCAL-T1", tc.getInfolistDB().getConfigInfo().getChipName());
		assertEquals(added.toPortableString(), tc.getLocalChipFile());
	}

	/** The provider changes a project's chip: the target gets the new part, its memory map and settings in .cproject; no target or no part fails. */
	@Test
	public void changeChipInProject() throws Exception {
		IProject p = Projects.cProject("pdChange", false, Projects.NO_OPTIONS);
		WorkspaceTrackingTest.idle();
		ChipVendor old = PARTS.findChipVendor("NXP", "LPC1768", p);
		ChipVendor lpc54114 = PARTS.findChipVendor("NXP", "LPC54114", p);
		AbstractChipConfigurationDatabase db = lpc54114.getDb();
		Map<String, String> settings = Map.of("core", "cm0plus");
		// The project has no saved target yet, so the change fails.
		assertEquals(ChangeChipStatus.FAILED, db.changeChipInProject(p, old, lpc54114, Map.of(), settings));
		TargetConfig tc = new TargetConfig(p.getName());
		tc.setVendorPackage(old);
		// Saving the target is what allows the later change to succeed.
		tc.save(null, null);
		// A null new part fails.
		assertEquals(ChangeChipStatus.FAILED, db.changeChipInProject(p, old, null, Map.of(), settings));
		assertEquals(ChangeChipStatus.OK, db.changeChipInProject(p, old, lpc54114, Map.of(), settings));
		// Disposes this instance and looks the target up again, so the checks see the changed
		// state.
		tc.dispose();
		TargetConfig back = TargetConfig.findTargetConfig(p.getName());
		assertEquals("LPC54114", back.getVendorPackage().getChip());
		assertEquals(settings, db.load(p, lpc54114));
		assertEquals("cortex-m0plus", back.getCore());
		String regions = ConfigMemory.toXML(back.getInfolistDB().getConfigInfo().getConfigMemory());
		// The new part's regions replace the old map: MFlash256 and RamX_32 are present, and
		// LPC1768's RamLoc32 is gone.
		assertTrue(regions, regions.contains("MFlash256") && regions.contains("RamX_32") && !regions.contains("RamLoc32"));
	}
}
