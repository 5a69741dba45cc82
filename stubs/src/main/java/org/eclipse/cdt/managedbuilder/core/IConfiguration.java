// Stand-in for CDT's org.eclipse.cdt.managedbuilder.core.IConfiguration, written from the plug-in's callers.
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {
	String getId();

	/** @return the tools of the configuration's root folder */
	ITool[] getTools();

	/** @return the linker: the tool whose superClass contains ".link", C++ projects preferring a FILTER_CC one */
	ITool calculateTargetTool();
}
