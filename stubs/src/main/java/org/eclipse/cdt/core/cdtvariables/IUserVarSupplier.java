// Stand-in for CDT's org.eclipse.cdt.core.cdtvariables.IUserVarSupplier, written from the plug-in's callers.
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.core.runtime.CoreException;

public interface IUserVarSupplier {
	IStorableCdtVariables getWorkspaceVariablesCopy();

	boolean setWorkspaceVariables(IStorableCdtVariables vars) throws CoreException;

	void storeWorkspaceVariables(boolean force);
}
