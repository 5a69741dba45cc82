package com.fenvavio.utils.gui;

/**
 * Told when a link of a {@link LinkToolTip} is selected.
 */
public interface ILinkToolTipListener {
	/**
	 * @param link the href of the link, or its text when it has none
	 */
	void linkSelected(String link);
}
