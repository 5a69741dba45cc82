package com.fenvavio.config;

/**
 * Changing the part (MCU) of a project.
 */
public class ChangeChipUtils {

	/** Result of a part support's change of the MCU of a project. */
	public enum ChangeChipStatus {
		/**
		 * Reordering these constants changes their ordinal() values.
		 */
		OK, CANCELLED, FAILED, NOT_SUPPORTED
	}
}
