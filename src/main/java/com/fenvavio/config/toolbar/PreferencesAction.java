/*
 * Toolbar action delegate whose only work is to open the workbench Preferences dialog at one fixed
 * page when run; the init, selection and dispose callbacks do nothing.
 */
package com.fenvavio.config.toolbar;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.dialogs.PreferencesUtil;

/*******************************************************************************
 * Implement action required to invoke prefs dialog from the toolbar
 *******************************************************************************/
public class PreferencesAction implements IWorkbenchWindowActionDelegate
{
    @Override
    public void init(IWorkbenchWindow window)
    {
    }

    @Override
    public void run(IAction action)
    {
        // No parent shell is passed; the page id string picks the page shown on opening.
        PreferencesUtil.createPreferenceDialogOn(null, "com.fenvavio.brand.RootPrefPage", null, null).open();
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection)
    {
    }

    @Override
    public void dispose()
    {
    }
}
