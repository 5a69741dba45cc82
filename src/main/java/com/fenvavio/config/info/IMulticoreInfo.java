package com.fenvavio.config.info;

/**
 * Multicore information of the parts of a part-support provider.
 */
public interface IMulticoreInfo {

	/** Role of a project in a multicore application */
	enum MulticoreType {
		/**
		 * Reordering these constants changes their ordinal() values.
		 */
		MASTER, SLAVE, STANDALONE
	}

	/** @return the number of cores of the chip */
	int getNumCores(String chip);
}
