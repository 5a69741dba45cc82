// Stand-in for CDT's org.eclipse.cdt.core.cdtvariables.CdtVariableException, written from the plug-in's callers.
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

public class CdtVariableException extends CoreException {
	private static final long serialVersionUID = 1L;

	public CdtVariableException(String message) {
		super(Status.error(message));
	}
}
