// Stand-in for CDT's org.eclipse.cdt.managedbuilder.core.ITool, written from the plug-in's callers.
package org.eclipse.cdt.managedbuilder.core;

public interface ITool {
	int FILTER_C = 0;
	int FILTER_CC = 1;
	int FILTER_BOTH = 2;

	/** @return the natureFilter attribute ("cnature", "ccnature", "both"), FILTER_C without one */
	int getNatureFilter();

	IOption[] getOptions();

	/** @return the option with this id, else the one whose superClass is this id */
	IOption getOptionById(String id);

	IOption getOptionBySuperClassId(String id);

	IOption getOptionToSet(IOption option, boolean adjustExtension) throws BuildException;
}
