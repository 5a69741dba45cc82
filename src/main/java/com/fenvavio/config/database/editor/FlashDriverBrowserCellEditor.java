/*
 * Table cell editor whose dialog button opens the shared flash-driver file dialog and returns the
 * chosen file name.
 */
package com.fenvavio.config.database.editor;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class FlashDriverBrowserCellEditor  extends DialogCellEditor  {

    public FlashDriverBrowserCellEditor(Composite parent) {
           super(parent);
    }


    /**
     * The current cell value seeds the dialog's file name; cancelling returns null.
     */
    protected Object openDialogBox(Control cellEditorWindow) {
        String oldName = (String) getValue();
        String title = "Choose flash driver";
        return ConfigMemoryEditorGadget.browseForFlash(cellEditorWindow.getShell(), title, oldName);
    }
}
