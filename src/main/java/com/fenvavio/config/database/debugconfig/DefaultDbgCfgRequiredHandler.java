package com.fenvavio.config.database.debugconfig;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.utils.general.Reporter;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** Default implementation of the IDbgCfgRequiredHandler interface
 * 
 * The default implementation displays a message in a dialog about the missing debug options
 * and, if the user confirms, opens the debug launch configuration dialog so the user can
 * correct the problem manually.
 * 
 * We return true, reporting the launch attempt as cancelled.
 * 
 * <p>
 * If a part-specific handler needs user interaction, it can implement its own version of IDbgCfgRequiredHandler.
 * This would be specified by the <debugCfg> element in the part-specific XML file.
 * The new handler must implement the handleMissingRequired method in IDbgCfgRequiredHandler.
 *
 */
public class DefaultDbgCfgRequiredHandler implements com.fenvavio.config.database.partssupport.IDbgCfgRequiredHandler {

    protected Shell getShell() {
        return DebugUIPlugin.getShell();
    }

    /** Get the TargetConfiguration that corresponds to the project in the launch configuration */
    protected TargetConfig getTargetConfig(ILaunchConfiguration configuration) {
        // Get the ProjectName from the configuration
        String projectName = null;
        try {
            // A missing or unreadable project attribute leaves projectName null, and that null is
            // passed on to findTargetConfig.
            projectName = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", (String)null);
        } catch (CoreException e) {
        }

        // Get the associated TargetConfig from the ProjectName 
        return TargetConfig.findTargetConfig(projectName);    
    }

    /** Indicate that we cannot use this config to launch.
     * 
     * Open an message dialog, which displays missing options,  that alerts the user.
     * If user clicks OK, open the debug launch configuration dialog after a short delay.
     * <p>
     * Always returns true to report the launch as cancelled.
     */
    @Override
    public boolean handleMissingRequired(ILaunchConfiguration configuration, ArrayList<Properties> missingList) {
        boolean cancel = false;
        
        // determine the chip name from the TargetConfig and use that to build the message.
        TargetConfig tc = getTargetConfig(configuration);
        // When no TargetConfig is found, both vendor and chip read "Unknown".
        String vendor = (tc==null) ? "Unknown" : tc.getVendorPackage().getVendor();
        String chip = (tc == null) ? "Unknown" : tc.getVendorPackage().getChip();
        
        // assemble list of missing entries.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < missingList.size(); i++) {
            Properties props = missingList.get(i);
            sb.append("-   ");
            // Each entry's "name" property becomes one bulleted line; an entry without it prints
            // as "null".
            sb.append(props.getProperty("name"));
            sb.append('\n');
        }
        
        // format the error message
        String msg = String.format("Missing debug options for %s %s. " +
                        "The following options must be correctly configured in the Launch configuration settings:" 
                        + "\n%s\n\n" +
                        "Select OK to open the Launch configuration settings"
                        , vendor, chip, sb.toString());
        
        // ask user so we can open dialog Properties>RunDebug Launch configs
        if (Reporter.showMessageBox(configuration.getName(), msg, SWT.NONE)) {
            // The dialog opens about 500 ms later on a timer thread, after this method has
            // returned, so the launch attempt is already over by then.
            openLaunchConfigDialog(500, configuration);
        }
        // Report the launch as cancelled.
        
        cancel = true;
        return cancel;
    }

    /** Open the run configs properties dialog for this configuration.
     * The run configs dialog is a singleton. We open it and set it to 
     * display the indicated configuration.
     * @param configuration
     */
    protected void openLaunchConfigDialog(ILaunchConfiguration configuration) {
        final Shell shell = getShell();
        Display display = shell.getDisplay();
        // Bring up dialog in UI thread
        display.syncExec(new Runnable() {
            @Override 
            public void run() {
                DebugUITools.openLaunchConfigurationDialogOnGroup(shell, new StructuredSelection(configuration),
                        "org.eclipse.debug.ui.launchGroup.debug");        
            }
        });
    }

    /** Wait some time then open the dialog.
     * We need to give time for the handleMissingRequires(...) method to terminate so we don't get tied up with a modal dialog.
     * @param delaymS
     * @param configuration
     */
    protected void openLaunchConfigDialog(int delaymS, final ILaunchConfiguration configuration) {
        // Schedule a background task that brings up the launch config dialog.
        Timer refreshTimer;
        // A daemon timer, so a pending task does not keep the JVM alive; each call starts its own
        // timer thread.
        refreshTimer = new Timer(true);
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    openLaunchConfigDialog(configuration);
                } catch (Exception e) {
                    Reporter.log(e);
                }
            }
        }, delaymS);
    }
}
