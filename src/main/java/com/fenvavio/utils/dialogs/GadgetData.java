package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * One row of controls ("gadget") of a {@link GadgetDialog}, holding a string value.
 */
public abstract class GadgetData {
	protected FormToolkit toolkit;
	protected boolean isForm;
	final String id;
	private final int flags;
	private final String label;
	private final String toolTip;
	private String value;
	/**
	 * 0 means the gadget spans the whole row of its container.
	 */
	private int columns;
	/**
	 * Set by GadgetDialog when it creates the controls; null for gadgets used elsewhere.
	 */
	GadgetDialog dialog;
	private Composite holder;

	public GadgetData(String id, int flags, String label) {
		this(id, flags, label, null, null);
	}

	public GadgetData(String id, int flags, String label, String toolTip, String value) {
		this.id = id;
		this.flags = flags;
		this.label = label;
		this.toolTip = toolTip;
		this.value = value;
	}

	/**
	 * Creates the controls of the gadget in parent, spanning the given number of its grid columns.
	 */
	public abstract Control createControl(Composite parent, int columns);

	/**
	 * @return the value shown by the widget, or null when the gadget keeps its value itself
	 */
	public abstract String getWidgetValue();

	/**
	 * @return true when the gadgets that follow are created inside this one
	 */
	public boolean isParentable() {
		return false;
	}

	public boolean itemSelected() {
		return false;
	}

	public void okPressed() {
	}

	/** Shows the value in the widget. */
	public void refresh() {
	}

	/**
	 * To be called by the gadget when its widget changed: takes over the widget value and
	 * lets the dialog run its validators.
	 */
	protected void changed() {
		String v = getWidgetValue();
		// A null widget value means the gadget keeps its own value, so it is not overwritten.
		if (v != null)
			value = v;
		// Without a GadgetDialog, changes are not validated.
		if (dialog != null)
			dialog.validateGadgets();
	}

	/** Sets the main control of the gadget: it shows the tool tip. */
	protected void setControl(Control control) {
		// Without a tool tip, the control's own tool tip is left as it is.
		if (toolTip != null)
			control.setToolTipText(toolTip);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	protected int getFlags() {
		return flags;
	}

	/**
	 * @param columns the grid columns the gadget spans; 0 (default) for the whole row
	 */
	public void setColumns(int columns) {
		this.columns = columns;
	}

	int getColumns() {
		return columns;
	}

	/**
	 * @return a composite spanning columns of parent for the controls of the row; the dialog puts them in one line
	 */
	protected Composite createHolder(Composite parent, int columns) {
		// Only the last holder made is remembered, and fitHolder sizes that one.
		holder = new Composite(parent, SWT.NONE);
		holder.setLayout(new GridLayout(columns, false));
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalSpan = columns;
		holder.setLayoutData(gd);
		return holder;
	}

	/**
	 * @return the form-toolkit variant of {@link #createHolder(Composite, int)}
	 */
	protected Composite createFormHolder(Composite parent, int columns) {
		// toolkit must be set before this is called.
		holder = toolkit.createComposite(parent);
		TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = columns;
		holder.setLayout(layout);
		TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
		td.colspan = columns;
		holder.setLayoutData(td);
		return holder;
	}

	/** Gives the holder as many columns as it has controls. */
	void fitHolder() {
		// Gadgets without a holder keep their layout.
		if (holder == null)
			return;
		// At least one column: 3 controls give 3 columns, none gives 1.
		int n = Math.max(1, holder.getChildren().length);
		// Any layout other than GridLayout is taken to be a TableWrapLayout.
		if (holder.getLayout() instanceof GridLayout)
			((GridLayout) holder.getLayout()).numColumns = n;
		else
			((TableWrapLayout) holder.getLayout()).numColumns = n;
	}
}
