// Stand-in for CDT's org.eclipse.cdt.core.model.CoreModel, written from the plug-in's callers.
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

import com.fenvavio.stubs.XmlDescription;

public class CoreModel {
	private static final CoreModel DEFAULT = new CoreModel();

	public static CoreModel getDefault() {
		return DEFAULT;
	}

	/** @return a writable description read from the project's .cproject, null without one */
	public ICProjectDescription getProjectDescription(IProject project) {
		return getProjectDescription(project, true);
	}

	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		return XmlDescription.load(project, write);
	}

	public ICProjectDescriptionManager getProjectDescriptionManager() {
		return this::getProjectDescription;
	}

	/** Writes the description into the project's .cproject. */
	public void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException {
		((XmlDescription) des).save(project);
	}
}
