/*
 * Checks the toolbar link that shows the selected project's target, and the plug-in's
 * registrations in the running workbench. The first test selects a new project in the Project
 * Explorer, polls for a Link in the window whose text names the project, and sends it the
 * mouse-down and selection events of a click. A Ctrl-click on the vendor must open a property
 * dialog on the MCU page, and a plain click on the part must open the internal browser view. The
 * second test reads preference defaults, evaluates a property test, runs a command and loads an
 * image.
 */
package com.fenvavio.config.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvavio.config.Activator;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.editor.MCUPropertyPage;

import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Element;

@RunWith(OsgiRunner.class)
public class ToolbarTest {
	/** The toolbar link shows vendor, part and project of the selected C project; Ctrl-click on the vendor opens the MCU property page, a click on the part its web page. */
	@Test
	public void toolbarShowsTargetAndOpensMcuPage() throws Exception {
		IProject p = Projects.cProject("tbProj", false, Projects.NO_OPTIONS);
		// Creating the target gives the project the default part that the link text below expects.
		new TargetConfig(p.getName());
		TestWorkbench.settle(500);
		TestWorkbench.ui(() -> {
			((ISetSelectionTarget) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView("org.eclipse.ui.navigator.ProjectExplorer")).selectReveal(new StructuredSelection(p));
			return null;
		});
		Link link = null;
		// The link appears only after the selection is handled, so it is polled up to 50 times,
		// with 100 ms of event processing each.
		for (int i = 0; i < 50 && link == null; i++) {
			TestWorkbench.settle(100);
			link = TestWorkbench.ui(() -> PreferencePageTest.controls(TestWorkbench.window().getShell(), Link.class).stream().filter(k -> k.getText().contains("tbProj")).findFirst().orElse(null));
		}
		assertNotNull("no toolbar link for the project", link);
		Link l = link;
		String text = TestWorkbench.ui(l::getText);
		// Each href joins a field number, a value and the project name with colons; 1 marks the
		// vendor link and 2 the part link.
		assertTrue(text, text.contains("<a href=\"1:NXP:tbProj\">NXP</a> <a href=\"2:LPC1768:tbProj\">LPC1768</a>")
				&& text.contains(">tbProj</a>"));
		// Posted because the click opens a modal dialog; the mouse-down carries the Ctrl state
		// that the following selection with the vendor href acts on.
		l.getDisplay().asyncExec(() -> {
			Event e = new Event();
			e.stateMask = SWT.CTRL;
			l.notifyListeners(SWT.MouseDown, e);
			e = new Event();
			e.text = "1:NXP:tbProj";
			l.notifyListeners(SWT.Selection, e);
		});
		PreferenceDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			TestWorkbench.settle(100);
			dialog = TestWorkbench.ui(() -> (PreferenceDialog) Arrays.stream(l.getDisplay().getShells()).map(Shell::getData)
					.filter(PreferenceDialog.class::isInstance).findFirst().orElse(null));
		}
		assertNotNull("no property dialog", dialog);
		PreferenceDialog d = dialog;
		try {
			assertTrue(TestWorkbench.ui(d::getSelectedPage) instanceof MCUPropertyPage);
		} finally {
			// Closed here so the modal dialog does not block the next click.
			TestWorkbench.ui(d::close);
		}
		InstanceScope.INSTANCE.getNode("org.eclipse.ui.browser").putInt("browser-choice", 0); // the user's choice: internal web browser
		l.getDisplay().asyncExec(() -> {
			// This mouse-down has no Ctrl state, so the selection that follows is a plain click.
			l.notifyListeners(SWT.MouseDown, new Event());
			Event e = new Event();
			e.text = "2:LPC1768:tbProj";
			l.notifyListeners(SWT.Selection, e);
		});
		boolean browser = false;
		for (int i = 0; i < 50 && !browser; i++) {
			TestWorkbench.settle(100);
			browser = TestWorkbench.ui(() -> Arrays.stream(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.getViewReferences()).anyMatch(r -> r.getId().equals("org.eclipse.ui.browser.view")));
		}
		assertTrue("part page not shown in the internal browser", browser);
	}

	/** The plug-in's extension points and contributions are joined in the workbench. */
	@Test
	public void registrationsJoined() throws Exception {
		IPreferenceStore s = Activator.getDefault().getPreferenceStore();
		// Joined so one assertion checks the defaults of both the vendor and the part key.
		assertEquals("NXP/LPC1768", s.getDefaultString("vendor") + "/" + s.getDefaultString("package"));
		// A core expressions test element is built in memory so the plug-in's property tester can
		// be evaluated directly.
		Element t = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("test");
		t.setAttribute("property", "com.fenvavio.config.EclipseVersion");
		t.setAttribute("value", "'4.37'");
		// One value must give true and another false, so the tester compares the value rather than
		// always answering true.
		assertEquals(EvaluationResult.TRUE, ExpressionConverter.getDefault().perform(t).evaluate(new EvaluationContext(null, this)));
		t.setAttribute("value", "'3'");
		assertEquals(EvaluationResult.FALSE, ExpressionConverter.getDefault().perform(t).evaluate(new EvaluationContext(null, this)));
		// executeCommand returns the handler's result, which must be null; an undefined or
		// unhandled command would throw instead.
		assertNull(TestWorkbench.ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.fenvavio.config.commands.art107891", null)));
		assertNotNull(TestWorkbench.ui(() -> Activator.getDefault().getImage("external_browser")));
	}
}
