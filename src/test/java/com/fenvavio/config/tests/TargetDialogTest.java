/*
 * Tests the target selection dialog as opened from two places: from findTargetConfig for a project
 * without a target, and from the Change... button of the MCU property page. Both open the dialog
 * asynchronously, because it blocks, and find it from the test thread with
 * PreferencePageTest.dialog. choose reaches the dialog's private selector map by reflection, sets
 * the part in every selector and reports the error message and OK state as one string. The last
 * test builds a selector on a throwaway shell to check what a selection change validator receives.
 */
package com.fenvavio.config.tests;

import static com.fenvavio.config.tests.PreferencePageTest.button;
import static com.fenvavio.config.tests.PreferencePageTest.close;
import static com.fenvavio.config.tests.PreferencePageTest.controls;
import static com.fenvavio.config.tests.PreferencePageTest.dialog;
import static com.fenvavio.config.tests.PreferencePageTest.field;
import static com.fenvavio.config.tests.PreferencePageTest.press;
import static com.fenvavio.config.tests.TestWorkbench.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.GadgetVendorSelection;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.VendorPackageSelector;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.config.wizard.TargetConfigDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Section;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class TargetDialogTest {
	/** A project without target gets one through the non-cancellable dialog; OK only once a part is chosen. */
	@Test
	public void missingTargetIsCreatedWithChosenPart() throws Exception {
		// The nanosecond suffix gives each run a fresh project name, so no target from an earlier
		// run exists.
		String name = "TargetDlg" + System.nanoTime();
		Projects.cProject(name, false, Projects.NO_OPTIONS);
		AtomicReference<Object> result = new AtomicReference<>();
		// findTargetConfig with true blocks in the dialog, so it runs asynchronously on the UI
		// thread and hands back its result or exception through the reference.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			try {
				result.set(TargetConfig.findTargetConfig(name, true));
			} catch (Exception e) {
				result.set(e);
			}
		});
		TargetConfigDialog d = dialog(TargetConfigDialog.class);
		try {
			// Before any choice the dialog must show the error, a disabled OK and no Cancel
			// button; button returns null when no button has the id, which prints as null.
			assertEquals("A target must be selected|false|null", ui(() -> d.getErrorMessage() + "|"
					+ button(d.getShell(), IDialogConstants.OK_ID).isEnabled() + "|" + button(d.getShell(), IDialogConstants.CANCEL_ID)));
			// Once a part is chosen the error clears and OK is enabled.
			assertEquals("null|true", choose(d, "LPC54114"));
			ui(() -> {
				press(button(d.getShell(), IDialogConstants.OK_ID));
				return null;
			});
		} finally {
			close(d);
		}
		// Waits for the asynchronous lookup; if it stored an exception, the cast below fails with
		// it as the visible cause.
		await(result);
		assertEquals("LPC54114", ((TargetConfig) result.get()).getVendorPackage().getChip());
		// A second lookup, without the dialog, must give the same part, showing the chosen target
		// was kept.
		assertEquals("LPC54114", TargetConfig.findTargetConfig(name).getVendorPackage().getChip());
	}

	/** The MCU property page's Change... opens the dialog (with Cancel) for the existing target; OK changes the part. */
	@Test
	public void propertyPageChangesPart() throws Exception {
		IProject p = Projects.cProject("TargetChange" + System.nanoTime(), false, Projects.NO_OPTIONS);
		// Creating the TargetConfig gives the project an existing target, so the dialog opens for
		// a change and offers Cancel.
		new TargetConfig(p.getName());
		PreferenceDialog page = MemoryEditorTest.openPage(p);
		ui(() -> {
			for (Button b : controls(page.getShell(), Button.class))
				if ("Change...".equals(b.getText()))
					b.getDisplay().asyncExec(() -> press(b));
			return null;
		});
		try {
			TargetConfigDialog d = dialog(TargetConfigDialog.class);
			try {
				assertEquals("null|true", choose(d, "LPC54114"));
				ui(() -> {
					assertNotNull(button(d.getShell(), IDialogConstants.CANCEL_ID));
					press(button(d.getShell(), IDialogConstants.OK_ID));
					return null;
				});
			} finally {
				close(d);
			}
			// Lets the property page process the change before its label is checked.
			TestWorkbench.settle(200);
			assertTrue(ui(() -> controls(page.getShell(), Label.class).stream().anyMatch(l -> "MCU: NXP LPC54114".equals(l.getText()))));
		} finally {
			close(page);
		}
		assertEquals("LPC54114", TargetConfig.findTargetConfig(p.getName()).getVendorPackage().getChip());
	}

	/** A selection change validator is asked with the part selected so far and the newly clicked one. */
	@Test
	public void validatorGetsPreviousPart() throws Exception {
		List<String> asked = ui(() -> {
			Shell shell = new Shell();
			try {
				VendorPackageSelector vps = new VendorPackageSelector(shell, null);
				vps.setInput(new Object());
				List<String> seen = new ArrayList<>();
				vps.addSelectionChangeValidator((current, selection) -> seen.add(current.getChip() + ">" + ((ChipVendor) selection.getFirstElement()).getChip()));
				// The expected list has one entry, so this first call must not reach the validator
				// while the StructuredSelection call below must.
				vps.setSelection(PartSupportConfiguration.getInstance().findDefaultChipVendor("NXP", "LPC1768"));
				vps.setSelection(new StructuredSelection(PartSupportConfiguration.getInstance().findDefaultChipVendor("NXP", "LPC54114")));
				return seen;
			} finally {
				shell.dispose();
			}
		});
		assertEquals(List.of("LPC1768>LPC54114"), asked);
	}

	private static void await(AtomicReference<?> r) throws Exception {
		// Gives up after 200 polls of 50 ms, about 10 seconds, without failing; the caller's
		// assertions then report the missing result.
		for (int i = 0; i < 200 && r.get() == null; i++)
			Thread.sleep(50);
	}

	/** Picks the part in the dialog's selector as a click does; @return error message and OK state */
	private static String choose(TargetConfigDialog d, String part) throws Exception {
		return ui(() -> {
			// The dialog's gvs field holds the selection widget, whose vpsList maps each selector
			// to its form section.
			Map<VendorPackageSelector, Section> selectors = field((GadgetVendorSelection) field(d, "gvs"), "vpsList");
			for (Map.Entry<VendorPackageSelector, Section> e : selectors.entrySet()) {
				// Each section is expanded and the same part is set in every selector in the map.
				e.getValue().setExpanded(true);
				e.getKey().setSelection(PartSupportConfiguration.getInstance().findDefaultChipVendor("NXP", part));
			}
			return d.getErrorMessage() + "|" + button(d.getShell(), IDialogConstants.OK_ID).isEnabled();
		});
	}
}
