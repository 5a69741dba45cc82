package com.fenvavio.utils.general;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public final class ProjectUtils {

	private static final String CC_NATURE = "org.eclipse.cdt.core.ccnature"; //$NON-NLS-1$

	private ProjectUtils() {
	}

	/** @return true for a C++ project (false when the project is not accessible) */
	public static boolean isCppProject(IProject project) {
		try {
			return project.hasNature(CC_NATURE);
		} catch (CoreException e) {
			return false;
		}
	}

	/** @return the linker (target tool) of the build configuration */
	public static ITool getLinker(IConfiguration cfg, IProject project) {
		return cfg.calculateTargetTool();
	}
}
