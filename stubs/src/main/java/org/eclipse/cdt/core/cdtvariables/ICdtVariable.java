// Stand-in for CDT's org.eclipse.cdt.core.cdtvariables.ICdtVariable, written from the plug-in's callers.
package org.eclipse.cdt.core.cdtvariables;

public interface ICdtVariable {
	String getName();

	String getStringValue();
}
