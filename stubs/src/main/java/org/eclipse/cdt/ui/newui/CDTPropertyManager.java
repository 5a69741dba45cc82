// Stand-in for CDT's org.eclipse.cdt.ui.newui.CDTPropertyManager, written from the plug-in's callers.
package org.eclipse.cdt.ui.newui;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;

public class CDTPropertyManager {
	public static ICProjectDescription getProjectDescription(IProject project) {
		return CoreModel.getDefault().getProjectDescription(project);
	}
}
