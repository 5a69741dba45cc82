package com.fenvavio.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * Standard grid-layout building blocks.
 */
public final class SWTUtils {
	private SWTUtils() {
	}

	/**
	 * @return a composite filling its parent with a grid of the given columns
	 */
	public static Composite createStandardComposite(Composite parent, int columns) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(columns, false));
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		return comp;
	}

	/**
	 * @return a titled group filling its row, with a grid of the given columns
	 */
	public static Composite createStandardGroup(Composite parent, String title, int columns) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayout(new GridLayout(columns, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		return group;
	}

	/**
	 * Lets control fill its grid cell horizontally, spanning horizontalSpan columns.
	 */
	public static void setLayoutData(Control control, int horizontalSpan) {
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalSpan = horizontalSpan;
		control.setLayoutData(gd);
	}
}
