package com.fenvavio.config.database.debugconfig;

import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Each entry in missingList is a Properties object describing one missing option; the default
 * handler shows its "name" key to the user.
 */
public interface IDbgCfgRequiredHandler {
    
    /** Part-specific handler to handle missing required options from the launch config.
     * 
     * Normally provided by the <debugCfg> extension point in XML files.
     * 
     * handleMissingRequires will be called if (some) actions in the list of missing actions are taken.
     * It can do anything it can to fix the problem e.g.
     * <ul>
     * <li>ask the user to fix the problem</li>
     * <li>provide correct values</li>
     * <li>edit the configuration</li>
     * <li>create the target</li>
     * </ul>
     * It then determines whether the launch is to continue and returns true or false.
     * <p>
     * If returning true, the code assumes the launch config has been edited such
     * that the missing actions were fixed. A rescan is executed in hopes the one or more of the 
     * actions will have now succeded.
     * <p>
     * If returning false, the launch is aborted.
     * @param configuration The ILaunchConfiguration that is being edited.
     * @param missingList A list of missing options
     * @return true if the caller should rescan the options and missing list. False otehrwise.
     */
    boolean handleMissingRequired(ILaunchConfiguration configuration, ArrayList<Properties> missingList);
}
