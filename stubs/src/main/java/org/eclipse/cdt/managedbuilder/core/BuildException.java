// Stand-in for CDT's org.eclipse.cdt.managedbuilder.core.BuildException, written from the plug-in's callers.
package org.eclipse.cdt.managedbuilder.core;

public class BuildException extends Exception {
	private static final long serialVersionUID = 1L;

	public BuildException(String message) {
		super(message);
	}
}
