/*
 * Shows a gadget row made of a label and an editable drop-down combo listing the value array. The
 * combo's text is the gadget's value, and each edit reports back through changed().
 */
package com.fenvavio.utils.dialogs;

import com.fenvavio.utils.gui.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A label and an editable combo offering the value array.
 */
public class GadgetCombo extends GadgetData {
	private String[] values = new String[0];
	private Combo combo;

	public GadgetCombo(String id, int flags, String label, String toolTip, String value) {
		super(id, flags, label, toolTip, value);
	}

	public void setValueArray(String[] values) {
		// This must be called before createControl, because the items are copied into the combo
		// only there.
		this.values = values;
	}

	@Override
	public Control createControl(Composite parent, int columns) {
		new Label(parent, SWT.NONE).setText(getLabel());
		combo = new Combo(parent, getFlags() | SWT.DROP_DOWN);
		combo.setItems(values);
		SWTUtils.setLayoutData(combo, Math.max(1, columns - 1));
		setControl(combo);
		// The initial text is set before the listener is added, so it does not trigger validation.
		refresh();
		combo.addModifyListener(e -> changed());
		return combo;
	}

	@Override
	public String getWidgetValue() {
		return combo.getText();
	}

	@Override
	public void refresh() {
		// A null value shows as empty text; nothing is done before the combo exists or after it is
		// disposed.
		if (combo != null && !combo.isDisposed())
			combo.setText(getValue() == null ? "" : getValue()); //$NON-NLS-1$
	}
}
