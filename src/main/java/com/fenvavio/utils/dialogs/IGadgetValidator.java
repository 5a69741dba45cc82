package com.fenvavio.utils.dialogs;

/**
 * Checks the gadgets of a dialog.
 */
public interface IGadgetValidator {
	/**
	 * @return an error message, or null when the data is valid
	 */
	String validate(GadgetData[] data);
}
