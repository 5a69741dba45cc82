// Stand-in for CDT's org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager, written from the plug-in's callers.
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;

public interface ICProjectDescriptionManager {
	ICProjectDescription getProjectDescription(IProject project, boolean write);
}
