// Stand-in for CDT's org.eclipse.cdt.core.cdtvariables.IStorableCdtVariables, written from the plug-in's callers.
package org.eclipse.cdt.core.cdtvariables;

public interface IStorableCdtVariables {
	ICdtVariable[] getMacros();

	ICdtVariable createMacro(String name, int type, String value);
}
