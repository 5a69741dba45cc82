package com.fenvavio.utils.dialogs;

/**
 * Told by a gadget about changes (e.g. an error message as argument).
 */
public interface IGadgetNotifier {
	void gadgetNotify(GadgetData gadget, Object... args);
}
