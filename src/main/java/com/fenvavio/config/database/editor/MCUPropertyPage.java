/*
 * Builds a project property page that shows the project's MCU and a memory editor working on a
 * copy of its target configuration. The Change button runs the configuration wizard and rebuilds
 * the page when it is confirmed. The editor reports errors through gadgetNotify, and OK copies the
 * edited copy back and saves it.
 */
package com.fenvavio.config.database.editor;

import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.IGadgetNotifier;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Project property page of the MCU: the part of the project's target configuration and its memory configuration.
 */
public class MCUPropertyPage extends PropertyPage implements IGadgetNotifier {
	private IProject project;
	private TargetConfig tc;
	private TargetConfig clone;
	private ConfigMemoryEditorGadget gce;
	private Composite body;

	@Override
	protected Control createContents(Composite parent) {
		project = getElement().getAdapter(IProject.class);
		// The Restore Defaults button is hidden.
		noDefaultButton();
		body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(2, false));
		fill();
		return body;
	}

	private void fill() {
		// Old controls are disposed so that fill can run again after a change without duplicating
		// rows.
		for (Control c : body.getChildren())
			c.dispose();
		// This is null when the project has no target configuration.
		tc = TargetConfig.findTargetConfig(project.getName());
		Label part = new Label(body, SWT.NONE);
		Button change = new Button(body, SWT.PUSH);
		change.setText("Change..."); //$NON-NLS-1$
		change.addListener(SWT.Selection, e -> {
			boolean confirmed = false;
			try {
				if (tc != null)
					confirmed = tc.showConfigWizard(getShell());
				else
					confirmed = TargetConfig.findTargetConfig(project.getName(), true) != null;
			} catch (Exception ex) {
				// After a failure, confirmed stays false and the page is not rebuilt.
				Reporter.log(ex);
			}
			if (confirmed)
				fill();
		});
		// Reset so that performOk never applies an editor left over from an earlier fill.
		gce = null;
		if (tc == null) {
			part.setText("This project has no MCU target configuration"); //$NON-NLS-1$
		} else {
			// The editor works on a copy, so that leaving without OK leaves tc untouched.
			clone = new TargetConfig(tc);
			ChipVendor cv = clone.getVendorPackage();
			part.setText(String.format("MCU: %s %s", cv.getVendor(), cv.getChip())); //$NON-NLS-1$
			gce = new ConfigMemoryEditorGadget(null, project, clone.getInfolistDB().getConfigInfo(), cv, this);
			gce.createControl(body, 3);
		}
		body.layout(true, true);
	}

	@Override
	public void gadgetNotify(GadgetData gadget, Object... args) {
		// A String argument sets the error, anything else clears it, and the last argument wins:
		// ("bad size") sets it and (null) clears it.
		for (Object object : args)
			setErrorMessage(object instanceof String ? (String) object : null);
		setValid(getErrorMessage() == null);
	}

	@Override
	public boolean performOk() {
		if (gce != null) {
			// The editor's OK runs before the copy back, then the target is saved.
			gce.okPressed();
			tc.copyFromClone(clone);
			tc.save(null, null);
		}
		return true;
	}
}
