// Stand-in for CDT's org.eclipse.cdt.core.settings.model.ICProjectDescription, written from the plug-in's callers.
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public interface ICProjectDescription {
	IProject getProject();

	ICConfigurationDescription[] getConfigurations();

	ICConfigurationDescription getActiveConfiguration();

	/**
	 * @return the project-level storage module with this id; null when missing and create is false
	 * @throws WriteAccessException when a missing module is to be created in a read-only description
	 */
	ICStorageElement getStorage(String id, boolean create) throws CoreException;
}
