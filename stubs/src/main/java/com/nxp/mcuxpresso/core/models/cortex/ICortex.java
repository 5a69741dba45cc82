// Stand-in for the maker's com.nxp.mcuxpresso.core.models.cortex.ICortex, written from the plug-in's callers.
package com.nxp.mcuxpresso.core.models.cortex;

public interface ICortex {
	/** @return the short core name, e.g. "M3", "M0+" */
	String getShortName();

	/** @return the gcc -mcpu value for the named processor of this core, e.g. "cortex-m3" */
	String getGCCName(String processor);

	int getNumberHardwareBreakpoints();

	/** @return "name,value;..." pairs mapping this core's names to the processor part of the debug stub name */
	String getStubProcMapping();
}
