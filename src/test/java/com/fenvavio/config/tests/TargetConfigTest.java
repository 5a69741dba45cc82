/*
 * Tests how a project's target configuration is saved to and loaded from workspace files, on
 * projects built by Projects.cProject. Each test calls WorkspaceTrackingTest.idle after creating
 * its project, before building a TargetConfig. The first test runs a failed save, a workspace save
 * and a reload, then checks cloning. The second covers a stored part the database lacks and
 * projects that must give no target. The third reads the older separate settings file.
 */
package com.fenvavio.config.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvavio.config.Activator;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;

import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class TargetConfigTest {

	private static String regions(TargetConfig tc) {
		// Serialising the memory configuration yields one string that compares whole region lists
		// in a single assertEquals and can be searched for a region name.
		return ConfigMemory.toXML(tc.getInfolistDB().getConfigInfo().getConfigMemory());
	}

	/** An edited target goes into .cproject on workspace save and comes back after it is dropped, multicore config included (also through a clone). */
	@Test
	public void savedWithWorkspaceAndLoadedBack() throws Exception {
		IProject p = Projects.cProject("tcSaved", false, Projects.NO_OPTIONS);
		WorkspaceTrackingTest.idle();
		TargetConfig tc = new TargetConfig(p.getName());
		tc.setVendorPackage(PartSupportConfiguration.getInstance().findChipVendor("NXP", "LPC54114", p));
		// Deleting a region makes the layout differ from the part's default, so the reload check
		// proves the edited layout was stored.
		tc.getInfolistDB().getConfigInfo().deleteMemory("RamX_32");
		tc.setFlashDriver("LPC5411x_256K.cfx");
		tc.setMulticoreConfig("Master");
		// a save that cannot write .cproject leaves the target to be saved later
		IFile file = p.getFile(".cproject");
		// .cproject is made read-only for one save so that save cannot write; the workspace save
		// below is then expected to write the target anyway.
		ResourceAttributes attributes = file.getResourceAttributes();
		attributes.setReadOnly(true);
		file.setResourceAttributes(attributes);
		tc.save(null, null);
		// The flag is cleared before the workspace save, which would otherwise hit the same
		// read-only file.
		attributes.setReadOnly(false);
		file.setResourceAttributes(attributes);
		ResourcesPlugin.getWorkspace().save(true, null);
		String cproject = Projects.read(p.getFile(".cproject"));
		// The (?s) flag lets .* cross line breaks, so the pattern finds the plug-in's storage
		// module with projectStorage and the chosen part anywhere after it.
		assertTrue(cproject, cproject.matches("(?s).*<storageModule moduleId=\"com.fenvavio.config\">\\s*<projectStorage>.*LPC54114.*"));
		// Disposing drops the in-memory target, so findTargetConfig must build a new one from
		// .cproject, which assertNotSame confirms.
		tc.dispose();
		TargetConfig back = TargetConfig.findTargetConfig(p.getName());
		assertNotSame(tc, back);
		assertEquals("LPC54114", back.getVendorPackage().getChip());
		assertEquals(regions(tc), regions(back));
		assertFalse(regions(back).contains("RamX_32"));
		assertEquals("LPC5411x_256K.cfx", back.getFlashDriver());
		assertEquals("Master", back.getMulticoreConfig());
		// Changing a copy and copying it back checks that copyFromClone carries the multicore
		// setting over.
		TargetConfig clone = new TargetConfig(back);
		assertEquals("Master", clone.getMulticoreConfig());
		clone.setMulticoreConfig("Slave");
		back.copyFromClone(clone);
		assertEquals("Slave", back.getMulticoreConfig());
	}

	/** A stored part missing from the database gives a problem marker and the generic part of the core; no target without C nature or .cproject. */
	@Test
	public void unknownPartAndProjectsWithoutTarget() throws Exception {
		IProject p = Projects.cProject("tcUnknown", false, Projects.NO_OPTIONS);
		WorkspaceTrackingTest.idle();
		TargetConfig tc = new TargetConfig(p.getName());
		tc.getMap().put("core", "cm3");
		tc.save(null, null);
		tc.dispose();
		IFile f = p.getFile(".cproject");
		String saved = Projects.read(f);
		// The saved part name is swapped for one the database does not hold.
		Projects.write(f, saved.replace(tc.getVendorPackage().getChip(), "LPC9999"));
		assertNull(TargetConfig.findTargetConfig(p.getName()));
		IMarker marker = null;
		// The marker is polled up to 100 times at 100 ms, about 10 seconds; only problem markers
		// carrying the target-error attribute count.
		for (int i = 0; i < 100 && marker == null; i++) {
			Thread.sleep(100);
			marker = Arrays.stream(p.findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO))
					.filter(m -> m.getAttribute(TargetConfig.MARKER_TARGET_CONFIG_ERROR, false)).findFirst().orElse(null);
		}
		assertTrue(marker.getAttribute(IMarker.MESSAGE, "").contains("LPC9999"));
		p.close(null);
		p.open(null); // the update job fails on the unknown part
		WorkspaceTrackingTest.idle();
		assertTrue("autobuild back on after the failed update", ResourcesPlugin.getWorkspace().isAutoBuilding());
		// Built from the project itself, the target falls back to the generic part of the stored
		// core: core cm3 gives Generic-M3.
		TargetConfig generic = new TargetConfig(p);
		assertTrue(generic.isGeneric());
		assertEquals("Generic-M3", generic.getVendorPackage().getChip());
		f.delete(true, null);
		assertNull(TargetConfig.loadTargetConfig(p));
		// The plain project gets the same .cproject text but no C nature, so a target still must
		// not load.
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("tcPlain");
		if (plain.exists()) {
			plain.delete(true, null);
		}
		plain.create(null);
		plain.open(null);
		Projects.write(plain.getFile(".cproject"), saved);
		assertNull(TargetConfig.loadTargetConfig(plain));
	}

	/** A target in the old settings file whose part (and the preferred default part) is not installed still loads, and saves. */
	@Test
	public void oldSettingsFileWithUnknownPart() throws Exception {
		IProject p = Projects.cProject("tcOldFile", false, Projects.NO_OPTIONS);
		WorkspaceTrackingTest.idle();
		// The bare text is kept so the target can be removed from .cproject later, leaving the old
		// settings file as its only source.
		String bare = Projects.read(p.getFile(".cproject"));
		TargetConfig tc = new TargetConfig(p.getName());
		tc.setVendorPackage(PartSupportConfiguration.getInstance().findChipVendor("NXP", "LPC1768", p));
		tc.save(null, null);
		String stored = (String) TargetConfig.getProjectStorage(p, false);
		tc.dispose();
		Projects.write(p.getFile(".cproject"), bare);
		Projects.write(p.getFile(TargetConfig.S_PROJECT_XML), stored.replace("LPC1768", "LPC9999"));
		WorkspaceTrackingTest.idle();
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		// With the default part set to the same unknown part, neither the stored nor the default
		// part can be used when loading.
		prefs.setValue("package", "LPC9999");
		try {
			TargetConfig old = TargetConfig.loadTargetConfig(p);
			assertTrue(regions(old).contains("MFlash512"));
			assertEquals(regions(old), regions(new TargetConfig(old)));
		} finally {
			prefs.setToDefault("package");
		}
	}
}
