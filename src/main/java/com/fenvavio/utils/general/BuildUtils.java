/*
 * Finds a project's active managed-build configuration through its read-only CDT project
 * description.
 */
package com.fenvavio.utils.general;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;

public final class BuildUtils {

	private BuildUtils() {
	}

	/** @return the active build configuration of the project, or null */
	public static IConfiguration getActiveBuildConfig(IProject project) {
		// Asks for a read-only description (false), since nothing is changed here.
		ICProjectDescription d = CoreModel.getDefault().getProjectDescription(project, false);
		ICConfigurationDescription cfg = d == null ? null : d.getActiveConfiguration();
		// A project without a CDT description, or without an active configuration, gives null
		// rather than an exception.
		return cfg == null ? null : ManagedBuildManager.getConfigurationForDescription(cfg);
	}
}
