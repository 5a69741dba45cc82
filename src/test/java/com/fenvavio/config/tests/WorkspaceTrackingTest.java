/*
 * Checks, inside a running OSGi workspace, that the target configuration database tracks C
 * projects through workspace events. Each test builds projects with the Projects helper and
 * changes them through the Eclipse resources API. It then calls idle() so the background update
 * jobs finish before it asserts on TargetConfigDatabase entries or on .cproject contents. Both
 * tests rely on the manager having started and on its jobs carrying the name idle() looks for.
 */
package com.fenvavio.config.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.TargetConfigDatabase;
import com.fenvavio.config.database.TargetConfigManager;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;

import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class WorkspaceTrackingTest {

	/** Waits until no job of TargetConfigManager has been pending for half a second. */
	static void idle() throws Exception {
		// Any poll that still finds the job resets the counter to 0, so the loop ends only after
		// five empty polls in a row; there is no timeout, and a job that is always present keeps
		// the test waiting.
		for (int quiet = 0; quiet < 5; Thread.sleep(100)) {
			// A null family makes the job manager return every job it knows, running or waiting.
			quiet = Arrays.stream(Job.getJobManager().find(null)).anyMatch(j -> "Target configuration update".equals(j.getName())) ? 0 : quiet + 1;
		}
	}

	private static String chip(String project) {
		// findTargetConfig gives null for a project the database lacks, so this throws
		// NullPointerException there instead of failing an assertion.
		return TargetConfigDatabase.getDefault().findTargetConfig(project).getVendorPackage().getChip();
	}

	/** The startup hook keeps the database in step when a project is closed, opened, renamed and deleted. */
	@Test
	public void databaseFollowsProjectLifecycle() throws Exception {
		// Polls up to 300 times at 100 ms, about 30 seconds, because the startup hook creates the
		// manager asynchronously.
		for (int i = 0; i < 300 && TargetConfigManager.getDefault() == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(TargetConfigManager.getDefault());
		IProject p = Projects.cProject("wtFirst", false, Projects.NO_OPTIONS);
		idle();
		TargetConfig tc = new TargetConfig(p.getName());
		String part = tc.getVendorPackage().getChip();
		// Saving stores the chip in the project, so reopening has something to restore and the
		// later chip checks compare against a persisted value.
		tc.save(null, null);
		TargetConfigDatabase db = TargetConfigDatabase.getDefault();
		p.close(null);
		idle();
		assertNull(db.findTargetConfig("wtFirst"));
		p.open(null);
		idle();
		// Kept so the rename step can check that this same entry now points at the moved project,
		// which means the entry was updated in place and not rebuilt.
		TargetConfig opened = db.findTargetConfig("wtFirst");
		assertEquals(part, chip("wtFirst"));
		IProjectDescription d = p.getDescription();
		d.setName("wtSecond");
		// After the move, p still names the old project, so the new handle is looked up by its new
		// name.
		p.move(d, true, null);
		idle();
		IProject moved = p.getWorkspace().getRoot().getProject("wtSecond");
		assertEquals(part, chip("wtSecond"));
		assertEquals(moved, opened.getProject());
		moved.delete(true, null);
		idle();
		assertNull(db.findTargetConfig("wtSecond"));
	}

	/** Closing a project writes only its own target; another project's unsaved target (with part settings) waits for the full save. */
	@Test
	public void projectCloseSavesOnlyItsOwnTarget() throws Exception {
		IProject closed = Projects.cProject("wtClosed", false, Projects.NO_OPTIONS);
		IProject other = Projects.cProject("wtOther", false, Projects.NO_OPTIONS);
		idle();
		// This target is never saved here; closing the project has to write it.
		new TargetConfig(closed.getName()).setVendorPackage(PartSupportConfiguration.getInstance().findChipVendor("NXP", "LPC1768", closed));
		TargetConfig tc = new TargetConfig(other.getName());
		tc.setVendorPackage(PartSupportConfiguration.getInstance().findChipVendor("NXP", "LPC54114", other));
		// Adding a part setting leaves this target with unsaved changes that only the full
		// workspace save should write.
		tc.getMap().put("core", "cm0plus");
		String before = Projects.read(other.getFile(".cproject"));
		closed.close(null);
		idle();
		// The project is closed, so its resources are inaccessible and the file is read straight
		// from disk through its location.
		assertTrue(Files.readString(closed.getLocation().append(".cproject").toPath()).contains("LPC1768"));
		assertEquals(before, Projects.read(other.getFile(".cproject")));
		ResourcesPlugin.getWorkspace().save(true, null);
		// The (?s) flag lets .* span line breaks, and the pattern also requires the core element
		// to come before the chip name.
		assertTrue(Projects.read(other.getFile(".cproject")).matches("(?s).*<core>cm0plus</core>.*LPC54114.*"));
	}
}
