package com.fenvavio.utils.gui;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * A combo cell editor (value: the Integer index of the item) whose list drops down as soon as editing starts.
 */
public class CustomActivatedComboBoxCellEditor extends ComboBoxCellEditor {

	public CustomActivatedComboBoxCellEditor(Composite parent, String[] items, int style) {
		super(parent, items, style);
		setActivationStyle(DROP_DOWN_ON_MOUSE_ACTIVATION | DROP_DOWN_ON_KEY_ACTIVATION
				| DROP_DOWN_ON_PROGRAMMATIC_ACTIVATION | DROP_DOWN_ON_TRAVERSE_ACTIVATION);
	}
}
