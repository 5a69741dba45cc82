// Implementation behind the stand-ins for CDT's project natures org.eclipse.cdt.core.cnature and ccnature.
package com.fenvavio.stubs;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class Nature implements IProjectNature {
	private IProject project;

	@Override
	public void configure() {
	}

	@Override
	public void deconfigure() {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
