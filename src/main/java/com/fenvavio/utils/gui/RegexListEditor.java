package com.fenvavio.utils.gui;

/**
 * A list of regular expressions stored as one string, one expression a line.
 */
public class RegexListEditor {

	/**
	 * @return the expressions of the stored list (separated by line breaks)
	 */
	public static String[] parse(String list) {
		return list.split("\\R"); //$NON-NLS-1$
	}
}
