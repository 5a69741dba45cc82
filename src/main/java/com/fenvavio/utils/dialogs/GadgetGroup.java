package com.fenvavio.utils.dialogs;

import com.fenvavio.utils.gui.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A titled group holding the gadgets that follow it in a grid of its own columns. A group without title
 * ends the current group: the gadgets that follow go back to the dialog area.
 */
public class GadgetGroup extends GadgetData {
	/**
	 * Columns of the group's own grid; the span it takes in the parent is the columns argument of
	 * createControl.
	 */
	private final int groupColumns;

	public GadgetGroup() {
		this(null);
	}

	public GadgetGroup(String title) {
		this(title, 1);
	}

	public GadgetGroup(String title, int columns) {
		super(null, 0, title);
		groupColumns = columns;
	}

	@Override
	public Control createControl(Composite parent, int columns) {
		// A null title makes no control; such a gadget only ends the current group.
		if (getLabel() == null)
			return null;
		Composite group = SWTUtils.createStandardGroup(parent, getLabel(), groupColumns);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = columns;
		group.setLayoutData(gd);
		return group;
	}

	@Override
	public String getWidgetValue() {
		// A group holds no value of its own.
		return null;
	}

	@Override
	public boolean isParentable() {
		return true;
	}
}
