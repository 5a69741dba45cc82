// Stand-in for CDT's org.eclipse.cdt.core.settings.model.WriteAccessException, written from the plug-in's callers.
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

public class WriteAccessException extends CoreException {
	private static final long serialVersionUID = 1L;

	public WriteAccessException() {
		super(Status.error("The project description is read-only")); //$NON-NLS-1$
	}
}
