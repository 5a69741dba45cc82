/*
 * Handles clicks on the project part of the target info toolbar. It registers itself with a
 * TargetInfoContribution, and on a PROJECT event it resolves a directory and either opens a
 * command prompt there or passes the path to Utils.launch, depending on the modifier key held.
 */
package com.fenvavio.config.toolbar;

import com.fenvavio.config.Activator;
import com.fenvavio.utils.general.CommandPrompt;
import com.fenvavio.utils.general.Utils;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.SWT;

public class ProjectListener implements ICRTToolbarListener
{
    /**
     * Command on macOS and Ctrl elsewhere, matching the key named in the toolbar tooltip.
     */
    private static final int ctrlKeyModifier = Utils.isMacOSX() ? SWT.COMMAND : SWT.CTRL;
    TargetInfoContribution targetInfoContribution;

    /**
     * Can be called before initTBListener: the field is then null and nothing is removed.
     */
    public void dispose()
    {
        if (targetInfoContribution != null)
        {
            targetInfoContribution.removeListener(this);
        }
    }
    /***************************************************************************
     * @see com.fenvavio.config.toolbar.ICRTToolbarListener#initTBListener(TargetInfoContribution)
     * @param tic
     **************************************************************************/
    @Override
    public void initTBListener (TargetInfoContribution tic)
    {
        targetInfoContribution = tic;
        tic.addListener(this);
    }

    @Override
    public void toolbarTextSelected(int stateMask, int onWhatCode, String valueText, IProject projIn)
    {
        // Vendor and package events are ignored here.
        if (onWhatCode == ICRTToolbarListener.PROJECT)
        {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

            IPath dir = null;

            if (projIn != null)
            {
                dir = projIn.getLocation();
            }
            // Covers both a null project and a project whose location is null; both fall back to
            // the workspace root.
            if (dir == null)
            {
                dir = root.getLocation();
            }

            String dirName = dir.toOSString();

            try
            {
                // All bits of the modifier must be set; extra keys such as Shift don't change the
                // choice.
                if ((stateMask & ctrlKeyModifier) == ctrlKeyModifier)
                {
                    // Open a terminal in the selected directory
                    new CommandPrompt(dir.toFile());

                }
                else
                {
                    Utils.launch(dirName, true);
                }
            }
            catch (Exception e)
            {
                // Failures are only traced, so they never reach the notifier's exception handler.
                Activator.getDefault().trace(e);
            }
        }

    } // toolbarTextSelected
} // ProjectListener
