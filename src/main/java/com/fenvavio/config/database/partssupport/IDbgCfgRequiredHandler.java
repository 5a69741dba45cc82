/*
 * Callback that receives a launch configuration plus property sets for missing required entries,
 * and returns a boolean.
 */
package com.fenvavio.config.database.partssupport;

import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.debug.core.ILaunchConfiguration;

public interface IDbgCfgRequiredHandler {

	boolean handleMissingRequired(ILaunchConfiguration configuration, ArrayList<Properties> missingList);

}
