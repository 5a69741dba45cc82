// Stand-in for the maker's com.nxp.mcuxpresso.core.datamodels.interfaces.IConfigMemory, written from the plug-in's callers.
package com.nxp.mcuxpresso.core.datamodels.interfaces;

public interface IConfigMemory {
	String getName();

	String getMemoryName();

	int getType();

	long getLocation();

	long getSize();

	boolean isOptionSet(int option, Object... params);
}
