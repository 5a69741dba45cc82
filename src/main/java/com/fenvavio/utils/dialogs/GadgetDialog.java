package com.fenvavio.utils.dialogs;

import com.fenvavio.utils.gui.SWTUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog laying out {@link GadgetData} rows in a grid. A parentable gadget (a {@link GadgetGroup}) holds the
 * gadgets that follow it. The validators run on every change; an error message disables OK.
 */
public class GadgetDialog extends TitleAreaDialog {
	private final String title;
	private final String message;
	private String dialogTitle;
	private GadgetData[] data;
	private int columns = 1;
	private final List<IGadgetValidator> validators = new ArrayList<>();

	public GadgetDialog(Shell parentShell) {
		this(parentShell, null, null);
	}

	public GadgetDialog(Shell parentShell, String title, String message) {
		super(parentShell);
		this.title = title;
		this.message = message;
	}

	public void setData(GadgetData[] data) {
		this.data = data;
	}

	/**
	 * @return the gadgets to show when none were set with {@link #setData(GadgetData[])}
	 */
	protected GadgetData[] getDialogData() {
		return new GadgetData[0];
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	/** Sets the title of the dialog window. */
	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	public void addValidator(IGadgetValidator validator) {
		validators.add(validator);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// The window title falls back to the title shown in the title area.
		String text = dialogTitle != null ? dialogTitle : title;
		if (text != null)
			shell.setText(text);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		if (title != null)
			setTitle(title);
		if (message != null)
			setMessage(message);
		Composite area = (Composite) super.createDialogArea(parent);
		Composite main = SWTUtils.createStandardComposite(area, columns);
		// Data given to setData wins; getDialogData is asked only once.
		if (data == null)
			data = getDialogData();
		Composite container = main;
		for (GadgetData gadget : data) {
			gadget.dialog = this;
			if (gadget.isParentable()) {
				Control c = gadget.createControl(main, gadget.getColumns() > 0 ? gadget.getColumns() : columns);
				// Gadgets after a parentable one go into its composite until the next parentable
				// gadget. A control that is not a Composite sends them back to main.
				container = c instanceof Composite ? (Composite) c : main;
			} else {
				// Span 0 fills the container's row, so a 3-column group gives span 3. The
				// container must use a GridLayout.
				int span = gadget.getColumns() > 0 ? gadget.getColumns() : ((GridLayout) container.getLayout()).numColumns;
				gadget.createControl(container, span);
				// Runs after createControl, so the holder's column count matches the controls just
				// made.
				gadget.fitHolder();
			}
		}
		return area;
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		// Runs after super.createContents, once the buttons exist, so an invalid first state
		// disables OK.
		validateGadgets();
		return contents;
	}

	/** Runs the validators: the first error becomes the error message and disables OK. */
	void validateGadgets() {
		String error = null;
		for (IGadgetValidator validator : validators) {
			error = validator.validate(data);
			// The first error wins, and later validators are not run.
			if (error != null)
				break;
		}
		setErrorMessage(error);
		Button ok = getButton(IDialogConstants.OK_ID);
		// getButton returns null before the button bar exists.
		if (ok != null)
			ok.setEnabled(error == null);
	}

	@Override
	protected void okPressed() {
		// Gadgets take their values before the dialog closes.
		for (GadgetData gadget : data)
			gadget.okPressed();
		super.okPressed();
	}
}
