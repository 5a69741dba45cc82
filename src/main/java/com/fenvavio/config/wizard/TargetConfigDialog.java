/*
 * Shows a dialog that asks the user to pick a target for a project's configuration and holds a
 * single GadgetVendorSelection gadget built from the given TargetConfig. The dialog registers
 * itself as its own validator, and the dialog stays invalid until an item is selected in that
 * gadget. When hideCancel is true, no Cancel button is created and closing the window does
 * nothing, so OK is the only way out.
 */
package com.fenvavio.config.wizard;

import com.fenvavio.config.database.GadgetVendorSelection;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;
import com.fenvavio.utils.dialogs.IGadgetValidator;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class TargetConfigDialog extends GadgetDialog implements IGadgetValidator
{
	public static final String TITLE = "Target selection";
	public static final String MESSAGE = "Target selection for %s";

	private GadgetVendorSelection gvs;
	public TargetConfig targetConfig;

	private final boolean hideCancel;

	public TargetConfigDialog(Shell parentShell, TargetConfig targetConfig, String msg)
	{
		this(parentShell, targetConfig, msg, false);
	}

	public TargetConfigDialog(Shell parentShell, TargetConfig targetConfig, String msg, boolean hideCancel)
	{
		// With a null msg the project name fills MESSAGE, so project "X" gives "Target selection
		// for X"; in that branch targetConfig must not be null.
		super(parentShell, TITLE, msg == null ? String.format(MESSAGE, targetConfig.getProjectName()) : msg);
		this.hideCancel = hideCancel;
		this.targetConfig = targetConfig;
		addValidator(this);
		// getDialogData assigns gvs, which validate reads, so this must run before any validation.
		GadgetData[] data = getDialogData();
		setData(data);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		if (!hideCancel)
		{
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}
	}

	@Override
	protected GadgetData[] getDialogData()
	{
		gvs = new GadgetVendorSelection(targetConfig);
		return new GadgetData[] {gvs
								};
	}

	@Override
	protected void handleShellCloseEvent()
	{
		// With hideCancel set, the close request is swallowed and the dialog stays open.
		if (!hideCancel)
		{
			setReturnCode(CANCEL);
			close();
		}
	}

	@Override
	public String validate(GadgetData[] dialogData)
	{
		// A non-null string reports an error, and null means the input is valid.
		if (!gvs.itemSelected())
		{
			return "A target must be selected";
		}

		return null;
	}
}
