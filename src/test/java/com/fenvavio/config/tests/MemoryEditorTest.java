/*
 * Drives the MCU memory editor through real SWT widgets on the workbench UI thread, and tests the
 * memory file import/export of ConfigInfo. Each UI test opens the project's MCU property page
 * without blocking. It reaches the page's table viewer through a private field, presses buttons
 * found by text or tool tip, and reads error messages and the OK button state. Every widget access
 * goes through ui(), which runs the lambda on the UI thread and returns its result. Dialogs are
 * closed in finally blocks so a failed assertion does not leave a shell open for later tests.
 */
package com.fenvavio.config.tests;

import static com.fenvavio.config.tests.PreferencePageTest.button;
import static com.fenvavio.config.tests.PreferencePageTest.close;
import static com.fenvavio.config.tests.PreferencePageTest.controls;
import static com.fenvavio.config.tests.PreferencePageTest.field;
import static com.fenvavio.config.tests.PreferencePageTest.press;
import static com.fenvavio.config.tests.TestWorkbench.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvavio.config.database.ConfigInfo;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.editor.ConfigMemoryEditorDialog;
import com.fenvavio.config.database.editor.ConfigMemoryEditorGadget;
import com.fenvavio.config.database.editor.ConfigMemoryTableViewer;
import com.fenvavio.config.database.editor.MCUPropertyPage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class MemoryEditorTest {
	/**
	 * Id of the MCU property page, so the property dialog opens on that page.
	 */
	private static final String PAGE = "com.fenvavio.advproject.properties.MCUPropertyPage";

	/** The MCU property page shows the part and its regions; the editor's buttons edit them; OK saves into .cproject. */
	@Test
	public void propertyPageEditsRegionsAndSaves() throws Exception {
		// Each test uses a new project so region edits never carry over between tests.
		IProject p = project("McuPage");
		PreferenceDialog d = openPage(p);
		try {
			String log = ui(() -> {
				MCUPropertyPage page = (MCUPropertyPage) d.getSelectedPage();
				ConfigMemoryTableViewer v = viewer(page);
				ConfigInfo ci = v.getConfigInfo();
				// The log starts with the part label and the initial region names, and each step
				// then appends the names in table order.
				StringBuilder b = new StringBuilder(labels(page.getControl()) + names(ci));
				// Split on MFlash512 adds MFlash512_256; Join on the first row then merges the
				// flash back into one region, MFlash512_512.
				click(page.getControl(), v, ci.getConfigMemory()[0], "Split");
				b.append(names(ci));
				click(page.getControl(), v, ci.getConfigMemory()[0], "Join");
				b.append(names(ci));
				// With no selection, Add RAM appends RAM_00 at the end, and the log records its
				// location and size in hex.
				click(page.getControl(), v, null, "Add RAM");
				ConfigMemory added = ci.getConfigMemory()[3];
				b.append(names(ci)).append(String.format("0x%x+0x%x", added.getLocation(), added.getSize()));
				// The up button has no text, only a tool tip, so click matches it by tool tip;
				// RAM_00 moves above RamAHB32.
				click(page.getControl(), v, added, "Move selected memory up in the table");
				b.append(names(ci));
				// Deleting row 1 removes RamLoc32.
				click(page.getControl(), v, ci.getConfigMemory()[1], "Delete");
				b.append(names(ci));
				// OK applies the page, and the result is checked in .cproject after the dialog is
				// closed.
				press(button(d.getShell(), IDialogConstants.OK_ID));
				return b.toString();
			});
			assertEquals("MCU: NXP LPC1768[MFlash512, RamLoc32, RamAHB32]"
					+ "[MFlash512, MFlash512_256, RamLoc32, RamAHB32][MFlash512_512, RamLoc32, RamAHB32]"
					+ "[MFlash512_512, RamLoc32, RamAHB32, RAM_00]0x20084000+0x400"
					+ "[MFlash512_512, RamLoc32, RAM_00, RamAHB32][MFlash512_512, RAM_00, RamAHB32]", log);
		} finally {
			close(d);
		}
		String cproject = Projects.read(p.getFile(".cproject"));
		assertTrue(cproject, cproject.contains("MFlash512_512") && cproject.contains("RAM_00") && !cproject.contains("RamLoc32"));
	}

	/** Overlapping or misaligned regions give an error and disable OK, on the page and in the standalone dialog. */
	@Test
	public void overlapAndAlignmentDisableOk() throws Exception {
		IProject p = project("McuCheck");
		PreferenceDialog d = openPage(p);
		try {
			ConfigMemoryTableViewer v = ui(() -> viewer((MCUPropertyPage) d.getSelectedPage()));
			// Row 2 is RamAHB32; moving it to 0x10000000, where RamLoc32 sits, reports an overlap
			// and disables OK.
			assertEquals("Invalid memory configuration. RamAHB32 overlaps with RamLoc32.\n|false", edit(v, 2, "0x10000000", d));
			// 0x2007c002 is not a multiple of 4, so the alignment error appears.
			assertEquals("Value must be 4-byte aligned (0x2007c002)|false", edit(v, 2, "0x2007c002", d));
			// A valid location clears the message (null) and enables OK again.
			assertEquals("null|true", edit(v, 2, "0x2007c000", d));
		} finally {
			close(d);
		}
		// Finds the target that project() registered, so the standalone dialog edits the same
		// part.
		TargetConfig tc = TargetConfig.findTargetConfig(p.getName());
		ConfigMemoryEditorDialog e = ui(() -> {
			// Opens without blocking so the test can drive it and close it itself.
			ConfigMemoryEditorDialog dlg = new ConfigMemoryEditorDialog(TestWorkbench.window().getShell(), p,
					tc.getInfolistDB().getConfigInfo(), null, tc.getVendorPackage());
			dlg.setBlockOnOpen(false);
			dlg.open();
			return dlg;
		});
		try {
			ConfigMemoryTableViewer v = ui(() -> ((ConfigMemoryEditorGadget) field(e, "gce")).getTableViewer());
			// Moving RamLoc32 (row 1) to 0x0 overlaps the flash at address 0.
			assertEquals("Invalid memory configuration. RamLoc32 overlaps with MFlash512.\n|false", edit(v, 1, "0x0", e));
		} finally {
			close(e);
		}
	}

	/** Import replaces the regions, merge updates same-named ones and adds new ones, export writes the memory file. */
	@Test
	public void importMergeExportMemoryFile() throws Exception {
		// Works directly on ConfigInfo, with no dialog open.
		ConfigInfo ci = new TargetConfig(project("McuFile").getName()).getInfolistDB().getConfigInfo();
		File f = File.createTempFile("memory", ".xml");
		File orig = File.createTempFile("memory", ".xml");
		// Keeps the part's own map so it can be imported back at the end.
		ci.exportMemory(orig);
		// Memory type declarations that each memoryInstance refers to through derived_from.
		String head = "<chip><memory id='Flash' type='Flash'/><memory id='RAM' type='RAM'/>";
		Files.writeString(f.toPath(), head + "<memoryInstance id='F1' derived_from='Flash' location='0x0' size='0x10000'/>"
				+ "<memoryInstance id='R1' derived_from='RAM' location='0x20000000' size='0x4000'/></chip>");
		// With false, import replaces all regions with those in the file.
		ci.importMemory(f, false);
		assertEquals("[F1, R1]", names(ci));
		Files.writeString(f.toPath(), "<info flash_driver='drv.cfx'>" + head
				+ "<memoryInstance id='r1' derived_from='RAM' location='0x20010000' size='0x8000'/>"
				+ "<memoryInstance id='F2' derived_from='Flash' location='0x10000' size='0x10000'/></chip></info>");
		// Merge updates R1 from the file's r1 (the name is matched regardless of case, and R1 is
		// kept), moving it to 0x20010000, and adds F2.
		ci.importMemory(f, true);
		assertEquals("[F1, F2, R1]0x20010000", names(ci) + String.format("0x%x", ci.getConfigMemory()[2].getLocation()));
		// Exporting into the merged file keeps its outer info element with the flash driver, and
		// marks F2 as edited.
		ci.exportMemory(f);
		String text = Files.readString(f.toPath());
		assertTrue(text, text.startsWith("<info flash_driver='drv.cfx'>")
				&& text.contains("<memoryInstance id='F2' derived_from='Flash' location='0x10000' size='0x10000'   edited='true'"));
		String exported = Files.readString(orig.toPath());
		// The plain export starts with the chip element and lists RamLoc32 at 0x10000000 with size
		// 0x8000.
		assertTrue(exported, exported.startsWith(" <chip>")
				&& exported.contains("<memoryInstance id='RamLoc32' derived_from='RAM' location='0x10000000' size='0x8000' "));
		// Importing the saved export restores the three original regions.
		ci.importMemory(orig);
		assertEquals("[MFlash512, RamLoc32, RamAHB32]", names(ci));
		f.delete();
		orig.delete();
	}

	private static IProject project(String prefix) throws Exception {
		// nanoTime makes the project name unique within the shared workspace.
		IProject p = Projects.cProject(prefix + System.nanoTime(), false, Projects.NO_OPTIONS);
		// The instance is discarded; creating it is what lets findTargetConfig find this project
		// later.
		new TargetConfig(p.getName());
		return p;
	}

	/**
	 * Opens the project's property dialog on PAGE alone, without blocking, so the caller must
	 * close it.
	 */
	static PreferenceDialog openPage(IProject p) throws Exception {
		return ui(() -> {
			PreferenceDialog d = PreferencesUtil.createPropertyDialogOn(TestWorkbench.window().getShell(), p, PAGE, null, null);
			d.setBlockOnOpen(false);
			d.open();
			return d;
		});
	}

	private static ConfigMemoryTableViewer viewer(MCUPropertyPage page) throws Exception {
		return ((ConfigMemoryEditorGadget) field(page, "gce")).getTableViewer();
	}

	/** Selects the region in the table and presses the button with the text or tool tip. */
	private static void click(Control root, ConfigMemoryTableViewer v, ConfigMemory region, String button) {
		// With a null region, the current selection is left as it is.
		if (region != null)
			v.getTableViewer().setSelection(new StructuredSelection(region));
		// Presses every button under root whose text or tool tip matches, not just the first.
		for (Button b : controls(root, Button.class))
			if (button.equals(b.getText()) || button.equals(b.getToolTipText()))
				press(b);
	}

	/** Types a location into the row as the cell editor does; @return the error message and the OK state */
	private static String edit(ConfigMemoryTableViewer v, int row, String location, Object dialog) throws Exception {
		ui(() -> {
			// Calls the cell modifier directly with the location property, skipping the cell
			// editor widget.
			v.getTableViewer().getCellModifier().modify(v.getTableViewer().getTable().getItem(row), "location", location);
			return null;
		});
		// Waits 500 ms before reading the message and OK state.
		TestWorkbench.settle(500);
		return ui(() -> {
			// The standalone dialog has its own message and OK button; the property dialog gets
			// them from the selected page and its shell.
			if (dialog instanceof ConfigMemoryEditorDialog)
				return ((ConfigMemoryEditorDialog) dialog).getErrorMessage() + "|" + ((ConfigMemoryEditorDialog) dialog).getOKButton().isEnabled();
			PreferenceDialog d = (PreferenceDialog) dialog;
			return ((MCUPropertyPage) d.getSelectedPage()).getErrorMessage() + "|" + button(d.getShell(), IDialogConstants.OK_ID).isEnabled();
		});
	}

	/**
	 * Returns the first label that starts with MCU:, or an empty string if there is none.
	 */
	private static String labels(Control root) {
		for (Label l : controls(root, Label.class))
			if (l.getText().startsWith("MCU:"))
				return l.getText();
		return "";
	}

	/**
	 * Region names in table order, formatted as [a, b, c] to match the expected logs.
	 */
	private static String names(ConfigInfo ci) {
		List<String> names = new ArrayList<>();
		for (ConfigMemory m : ci.getConfigMemory())
			names.add(m.getName());
		return names.toString();
	}
}
