/*
 * Shows a memory-configuration editor gadget between two groups. The dialog registers itself as
 * the gadget's notifier and as a validator that reports no errors. gadgetNotify turns gadget
 * messages into the dialog's error message and enables OK only when there is none. Both
 * constructors must set configInfo, project and chip before getDialogData, which hands them to the
 * gadget.
 */
package com.fenvavio.config.database.editor;

import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.ConfigInfo;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;
import com.fenvavio.utils.dialogs.GadgetGroup;
import com.fenvavio.utils.dialogs.IGadgetNotifier;
import com.fenvavio.utils.dialogs.IGadgetValidator;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

public class ConfigMemoryEditorDialog extends GadgetDialog implements IGadgetValidator, IGadgetNotifier {
	//
	// Basic dialog parameters
	//
	public static final String TITLE = "Memory configuration editor";
	public static final String MESSAGE = "Edit configuration for %s";

	//
	// Members
	//
	private ConfigMemoryEditorGadget gce;
	private final ConfigInfo configInfo;
	private final IProject project;
	private boolean enableGenerate = true;
	private ChipVendor chip;
	
	public ConfigMemoryEditorDialog(Shell parentShell, IProject project, final ConfigInfo configInfo, String flashDriver) {
		// Here chip stays null, so the gadget receives null for it.
		super(parentShell, TITLE, String.format(MESSAGE, configInfo.getChipName()));

		this.configInfo = configInfo;
		this.project = project;
		addValidator(this);

		GadgetData[] data = getDialogData();

		setData(data);
	}
	
	public ConfigMemoryEditorDialog(Shell parentShell, IProject project, final ConfigInfo configInfo,  String flashDriver, ChipVendor chip) {
		super(parentShell, TITLE, String.format(MESSAGE, configInfo.getChipName()));

		this.configInfo = configInfo;
		this.project = project;
		this.chip=chip;
		addValidator(this);

		GadgetData[] data = getDialogData();

		setData(data);
	}

	@Override
	public void gadgetNotify(GadgetData gadget, Object ... args) {
		// Each argument replaces the message: the last one wins, and a non-String argument clears
		// it. With no arguments the message is left unchanged.
		for (Object object : args) {
			String errmsg = null;
			if (object instanceof String) {
				errmsg = (String)object;
			}
			setErrorMessage(errmsg);
		}
		Button ok = getButton(IDialogConstants.OK_ID);
		// getButton gives null until the button bar has been created, hence the check.
		if (ok != null) {
			ok.setEnabled(getErrorMessage() == null );
		}
	}

	public ConfigInfo getConfigInfo() {
		// Reads the ConfigInfo held by the gadget, whereas getFlashDriver reads the field passed
		// to the constructor.
		return gce.getConfigInfo();
	}

	/**
	 * Create the data to be displayed in the dialog.
	 */
	protected GadgetData[] getDialogData() {
		gce = new ConfigMemoryEditorGadget(null, project, configInfo,chip, this);

		return new GadgetData[] { new GadgetGroup("Memory configuration"), gce, new GadgetGroup() };
	}

	public String getFlashDriver() {
		return configInfo.getFlashDriver();
	}
	@Override
	public String validate(GadgetData[] dialogData) {
		// Always null, so errors reach the dialog only through gadgetNotify.
		return null;
	}
	
	public void setEnableGenerate(boolean enable){
		// Only stored here; callers read it back through isEnableGenerate.
		this.enableGenerate=enable;
	}
	
	public boolean isEnableGenerate(){
		return this.enableGenerate;
	}
	
	public Button getOKButton(){
		return super.getButton(IDialogConstants.OK_ID);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
}
