/*
 * Read-only table cell editor that picks a flash driver through a CRTFlashBrowserDialog built for
 * the given project and chip.
 */
package com.fenvavio.config.database.editor;

import com.fenvavio.config.database.ChipVendor;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class FlashDriverComboCellEditor extends DialogCellEditor {

    private IProject project;
    private ChipVendor chip;

    public FlashDriverComboCellEditor(Composite parent, IProject project, ChipVendor chip) {
        super(parent, SWT.READ_ONLY | SWT.BORDER);
        this.project = project;
        this.chip = chip;
    }


    protected Object openDialogBox(Control cellEditorWindow) {
		// A null cell value is passed to the dialog as an empty string. The dialog's path becomes
		// the new value only on OK; any other result returns null.
		CRTFlashBrowserDialog dlg = new CRTFlashBrowserDialog(cellEditorWindow.getShell(), getValue() != null ? getValue().toString() : "", this.project, this.chip);
        if (dlg.open() == IDialogConstants.OK_ID) {
        	return dlg.getPath();
        }
        return null;
    }
}
