/*
 * Builds a push-button gadget whose press first calls the subclass's buttonPushed with the gadget
 * id and then changed().
 */
package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A push button; pressing it calls {@link #buttonPushed(String)} with the gadget id.
 */
public abstract class GadgetPushButton extends GadgetData {

	public GadgetPushButton(String id, String label, String toolTip) {
		// SWT.PUSH is stored as the gadget flags and comes back as the button style in
		// createControl.
		super(id, SWT.PUSH, label, toolTip, null);
	}

	public abstract void buttonPushed(String id);

	@Override
	public Control createControl(Composite parent, int columns) {
		Button button = new Button(parent, getFlags());
		button.setText(getLabel());
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.horizontalSpan = columns;
		button.setLayoutData(gd);
		setControl(button);
		// buttonPushed runs before changed(), so any state the subclass sets on a press is already
		// in place when the change is reported.
		button.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			buttonPushed(id);
			changed();
		}));
		return button;
	}
}
