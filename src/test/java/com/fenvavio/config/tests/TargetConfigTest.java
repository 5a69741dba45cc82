package com.fenvavio.config.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;

import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class TargetConfigTest {

	private static String regions(TargetConfig tc) {
		return ConfigMemory.toXML(tc.getInfolistDB().getConfigInfo().getConfigMemory());
	}

	/** Job 6, issue 8.2: an edited target goes into .cproject on workspace save and comes back after it is dropped, multicore config included (also through a clone). */
	@Test
	public void savedWithWorkspaceAndLoadedBack() throws Exception {
		IProject p = Projects.cProject("tcSaved", false, Projects.NO_OPTIONS);
		WorkspaceTrackingTest.idle();
		TargetConfig tc = new TargetConfig(p.getName());
		tc.setVendorPackage(PartSupportConfiguration.getInstance().findChipVendor("NXP", "LPC54114", p));
		tc.getInfolistDB().getConfigInfo().deleteMemory("RamX_32");
		tc.setFlashDriver("LPC5411x_256K.cfx");
		tc.setMulticoreConfig("Master");
		ResourcesPlugin.getWorkspace().save(true, null);
		String cproject = Projects.read(p.getFile(".cproject"));
		assertTrue(cproject, cproject.matches("(?s).*<storageModule moduleId=\"com.fenvavio.config\">\\s*<projectStorage>.*LPC54114.*"));
		tc.dispose();
		TargetConfig back = TargetConfig.findTargetConfig(p.getName());
		assertNotSame(tc, back);
		assertEquals("LPC54114", back.getVendorPackage().getChip());
		assertEquals(regions(tc), regions(back));
		assertFalse(regions(back).contains("RamX_32"));
		assertEquals("LPC5411x_256K.cfx", back.getFlashDriver());
		assertEquals("Master", back.getMulticoreConfig());
		TargetConfig clone = new TargetConfig(back);
		assertEquals("Master", clone.getMulticoreConfig());
		clone.setMulticoreConfig("Slave");
		back.copyFromClone(clone);
		assertEquals("Slave", back.getMulticoreConfig());
	}

	/** J11/J19: a stored part missing from the database gives a problem marker and the generic part of the core; no target without C nature or .cproject. */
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
		Projects.write(f, saved.replace(tc.getVendorPackage().getChip(), "LPC9999"));
		assertNull(TargetConfig.findTargetConfig(p.getName()));
		IMarker marker = null;
		for (int i = 0; i < 100 && marker == null; i++) {
			Thread.sleep(100);
			marker = Arrays.stream(p.findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO))
					.filter(m -> m.getAttribute(TargetConfig.MARKER_TARGET_CONFIG_ERROR, false)).findFirst().orElse(null);
		}
		assertTrue(marker.getAttribute(IMarker.MESSAGE, "").contains("LPC9999"));
		TargetConfig generic = new TargetConfig(p);
		assertTrue(generic.isGeneric());
		assertEquals("Generic-M3", generic.getVendorPackage().getChip());
		f.delete(true, null);
		assertNull(TargetConfig.loadTargetConfig(p));
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("tcPlain");
		if (plain.exists()) {
			plain.delete(true, null);
		}
		plain.create(null);
		plain.open(null);
		Projects.write(plain.getFile(".cproject"), saved);
		assertNull(TargetConfig.loadTargetConfig(plain));
	}
}
