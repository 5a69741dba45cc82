/*
 * Drives the product preference page through its real dialog and checks what reaches the plug-in's
 * preference store. openPage runs the toolbar action asynchronously, so the test thread stays free
 * to poll with dialog until the dialog's shell is visible. All widget work then goes through
 * TestWorkbench.ui. The static helpers controls, button, press and field are package-visible, and
 * other test classes import them to find widgets in creation order, click them by firing events
 * and read private fields. Tests that write the store reset the keys they touch in a finally
 * block.
 */
package com.fenvavio.config.tests;

import static com.fenvavio.config.tests.TestWorkbench.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvavio.config.Activator;
import com.fenvavio.config.database.VendorPackageSelector;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.config.preferences.ConfigPrefPage;
import com.fenvavio.config.toolbar.PreferencesAction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class PreferencePageTest {
	private static final String[] KEYS = { "vendor", "package", "browser_internal", "urlBase", "alignOverridePattern", "alignOverrideValue" };

	@Test
	public void actionOpensPageAndOkStoresValues() throws Exception {
		// The flag is read before the dialog opens because every check box is flipped below, and
		// the stored flag must then be the opposite of this value.
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		boolean internal = store.getBoolean("browser_internal");
		PreferenceDialog d = openPage();
		try {
			String before = ui(() -> {
				ConfigPrefPage page = (ConfigPrefPage) d.getSelectedPage();
				VendorPackageSelector vps = field(page, "vps");
				String chip = vps.getSelectedChip().getVendor() + " " + vps.getSelectedChip().getChip();
				vps.setSelection(PartSupportConfiguration.getInstance().findDefaultChipVendor("NXP", "LPC54114"));
				// The CHECK style picks check boxes out of all buttons under the page, so push and
				// radio buttons are left untouched.
				for (Button b : controls(page.getControl(), Button.class))
					if ((b.getStyle() & SWT.CHECK) != 0)
						b.setSelection(!b.getSelection());
				// The assertions tie index 0 to urlBase, 1 to alignOverridePattern and 2 to
				// alignOverrideValue, so a change in the page's field order breaks this test.
				List<Text> texts = controls(page.getControl(), Text.class);
				// The surrounding spaces are deliberate: the urlBase assertion expects the stored
				// value trimmed.
				texts.get(0).setText(" https://parts.example/${TargetChip}.pdf ");
				texts.get(1).setText("LPC5411.*");
				texts.get(2).setText("8");
				// OK commits the page to the store and closes the dialog, so the later close finds
				// a disposed shell and does nothing.
				press(button(d.getShell(), IDialogConstants.OK_ID));
				return chip;
			});
			assertEquals("NXP LPC1768", before);
			assertEquals("NXP", store.getString("vendor"));
			assertEquals("LPC54114", store.getString("package"));
			assertEquals(!internal, store.getBoolean("browser_internal"));
			assertEquals("https://parts.example/${TargetChip}.pdf", store.getString("urlBase"));
			assertEquals("LPC5411.*", store.getString("alignOverridePattern"));
			assertEquals("8", store.getString("alignOverrideValue"));
		} finally {
			close(d);
			for (String k : KEYS)
				store.setToDefault(k);
		}
	}

	/** Restore Defaults resets the linker field editors too. */
	@Test
	public void restoreDefaultsResetsAllFields() throws Exception {
		PreferenceDialog d = openPage();
		try {
			String values = ui(() -> {
				ConfigPrefPage page = (ConfigPrefPage) d.getSelectedPage();
				VendorPackageSelector vps = field(page, "vps");
				vps.setSelection(PartSupportConfiguration.getInstance().findDefaultChipVendor("NXP", "LPC54114"));
				List<Text> texts = controls(page.getControl(), Text.class);
				texts.get(0).setText("x");
				texts.get(1).setText("LPC.*");
				texts.get(2).setText("16");
				// The button is matched by the JFace resource string rather than a literal label,
				// so the lookup follows the workbench's locale.
				for (Button b : controls(page.getControl(), Button.class))
					if (JFaceResources.getString("defaults").equals(b.getText()))
						press(b);
				return vps.getSelectedChip().getChip() + "|" + texts.get(0).getText() + "|" + texts.get(1).getText() + "|"
						+ texts.get(2).getText();
			});
			assertEquals("LPC1768|||4", values);
		} finally {
			close(d);
		}
	}

	/** Restore Defaults selects the default part, not the stored one. */
	@Test
	public void restoreDefaultsSelectsDefaultPart() throws Exception {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// A non-default stored part lets the test tell a reset to defaults from a reset to stored
		// values.
		store.setValue("package", "LPC54114");
		PreferenceDialog d = openPage();
		try {
			String chip = ui(() -> {
				ConfigPrefPage page = (ConfigPrefPage) d.getSelectedPage();
				for (Button b : controls(page.getControl(), Button.class))
					if (JFaceResources.getString("defaults").equals(b.getText()))
						press(b);
				return PreferencePageTest.<VendorPackageSelector>field(page, "vps").getSelectedChip().getChip();
			});
			assertEquals("LPC1768", chip);
		} finally {
			close(d);
			store.setToDefault("package");
		}
	}

	/** Opens the product preferences as the toolbar action does, without blocking; @return the dialog */
	private static PreferenceDialog openPage() throws Exception {
		PreferencesAction action = new PreferencesAction();
		action.init(TestWorkbench.window());
		// The dialog is modal and run blocks until it closes, so a synchronous call would never
		// reach the polling below.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> action.run(null));
		PreferenceDialog d = dialog(PreferenceDialog.class);
		assertTrue(ui(() -> d.getSelectedPage()) instanceof ConfigPrefPage);
		return d;
	}

	/** Waits for an open dialog of the given type. */
	static <T extends Window> T dialog(Class<T> type) throws Exception {
		// Polls up to 300 times with 50 ms pauses, about 15 seconds, then fails naming the type.
		for (int i = 0; i < 300; i++) {
			T d = ui(() -> {
				// A JFace Window stores itself as its shell's data, which is how a shell is
				// matched to the dialog type; the visibility check skips shells not yet open.
				for (Shell s : PlatformUI.getWorkbench().getDisplay().getShells())
					if (type.isInstance(s.getData()) && s.isVisible())
						return type.cast(s.getData());
				return null;
			});
			if (d != null)
				return d;
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " opened");
	}

	static void close(Window w) throws Exception {
		// The boolean expression is the Callable's result, which lets the lambda fit ui.
		ui(() -> w.getShell() == null || w.getShell().isDisposed() || w.close());
	}

	/** @return the controls of the type under root, in creation order */
	static <T extends Control> List<T> controls(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof Composite)
			for (Control c : ((Composite) root).getChildren())
				found.addAll(controls(c, type));
		return found;
	}

	/** @return the dialog button with the id, or null */
	static Button button(Shell shell, int id) {
		// JFace keeps each dialog button's id as an Integer in its data, so the id is boxed to
		// compare with equals.
		for (Button b : controls(shell, Button.class))
			if (Integer.valueOf(id).equals(b.getData()))
				return b;
		return null;
	}

	/** Presses the button as a click does; it must be enabled. */
	static void press(Button b) {
		// A disabled button would ignore a real click, so the test stops here instead; the message
		// joins text and tooltip to name the button.
		assertTrue(b.getText() + b.getToolTipText() + " enabled", b.isEnabled());
		b.notifyListeners(SWT.Selection, new Event());
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		// Walks from the runtime class up through its superclasses, so a private field of a parent
		// class is found too; the most derived match wins.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return (T) f.get(o);
				}
		throw new NoSuchFieldException(name);
	}
}
