// Stand-in for CDT's org.eclipse.cdt.core.cdtvariables.ICdtVariableManager, written from the plug-in's callers.
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public interface ICdtVariableManager {
	/**
	 * Expands <code>${name}</code> and <code>${name:argument}</code>; an unknown name becomes
	 * nonexistentMacrosValue, or throws when that is null.
	 */
	String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter, ICConfigurationDescription cfg)
			throws CdtVariableException;
}
