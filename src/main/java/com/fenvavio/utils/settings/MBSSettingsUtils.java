/*
 * Holds one project's writable CDT description across calls. The constructor fetches it,
 * performRename edits option values in it, and save writes it back. Edits take effect only after
 * save. refreshProjectDescription drops unsaved edits by fetching a fresh copy. setAutoBuild works
 * on its own, on the workspace's auto-build flag, and returns the old value so a caller can
 * restore it.
 */
package com.fenvavio.utils.settings;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * The managed-build settings of a project (its writable CDT description).
 */
public class MBSSettingsUtils {

	private final IProject project;
	/**
	 * Null when the project has no CDT description; performRename and save then do nothing.
	 */
	private ICProjectDescription description;

	public MBSSettingsUtils(IProject project) {
		this.project = project;
		refreshProjectDescription();
	}

	/** @return the previous auto-build state */
	public boolean setAutoBuild(boolean on) throws CoreException {
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription d = ws.getDescription();
		boolean old = d.isAutoBuilding();
		// The workspace description is written only when the flag really changes.
		if (old != on) {
			d.setAutoBuilding(on);
			ws.setDescription(d);
		}
		return old;
	}

	/**
	 * Replaces oldName by macro (e.g. "${ProjName}", which resolves to newName) in the string options of every tool of every build configuration.
	 */
	public void performRename(String oldName, String macro, String newName) throws BuildException {
		// An empty oldName would match every value, so it is rejected along with a missing
		// description.
		if (oldName == null || oldName.isEmpty() || description == null) {
			return;
		}
		for (ICConfigurationDescription cd : description.getConfigurations()) {
			// Configurations with no managed-build counterpart are skipped.
			IConfiguration cfg = ManagedBuildManager.getConfigurationForDescription(cd);
			if (cfg == null) {
				continue;
			}
			for (ITool tool : cfg.getTools()) {
				for (IOption opt : tool.getOptions()) {
					// Only plain string options are changed; list and other option types are left
					// untouched.
					if (opt.getValueType() == IOption.STRING) {
						String v = opt.getStringValue();
						if (v != null && v.contains(oldName)) {
							// Replaces every occurrence, e.g. oldName "demo" and macro
							// "${ProjName}" turn "-o demo.elf" into "-o ${ProjName}.elf".
							ManagedBuildManager.setOption(cfg, tool, opt, v.replace(oldName, macro));
						}
					}
				}
			}
		}
	}

	public void refreshProjectDescription() {
		// true asks for a writable description; this replaces the held one and discards any
		// unsaved edits.
		description = CoreModel.getDefault().getProjectDescription(project, true);
	}

	public void save() throws CoreException {
		if (description != null) {
			// Nothing is persisted until this call.
			CoreModel.getDefault().setProjectDescription(project, description);
		}
	}
}
