// Stand-in for CDT's org.eclipse.cdt.core.settings.model.ICConfigurationDescription, written from the plug-in's callers.
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {
	String getId();

	String getName();

	ICProjectDescription getProjectDescription();
}
