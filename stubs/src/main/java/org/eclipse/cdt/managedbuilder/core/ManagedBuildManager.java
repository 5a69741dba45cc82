// Stand-in for CDT's org.eclipse.cdt.managedbuilder.core.ManagedBuildManager, written from the plug-in's callers.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

import com.fenvavio.stubs.XmlConfiguration;

public class ManagedBuildManager {
	/** @return the build configuration, null when the configuration has no cdtBuildSystem part */
	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription cfg) {
		return cfg instanceof XmlConfiguration c && c.isManaged() ? c : null;
	}

	/** Sets the option's value in the description the configuration came from. */
	public static IOption setOption(IConfiguration config, ITool tool, IOption option, String value) throws BuildException {
		((XmlConfiguration.Option) option).setValue(value);
		return option;
	}
}
