// Stand-in for CDT's org.eclipse.cdt.managedbuilder.core.IOption, written from the plug-in's callers.
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {
	int BOOLEAN = 0;
	int STRING = 1;

	String getId();

	/** @return the index of the valueType attribute in CDT's order (boolean, string, enumerated, ...), STRING without one */
	int getValueType() throws BuildException;

	boolean getBooleanValue() throws BuildException;

	/** @return the value attribute, "" without one */
	String getStringValue() throws BuildException;
}
