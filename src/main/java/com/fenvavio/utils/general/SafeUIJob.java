package com.fenvavio.utils.general;

import org.eclipse.swt.widgets.Display;

/**
 * Runs {@link #doUIBit()} on the UI thread, whatever thread calls {@link #run()}.
 */
public abstract class SafeUIJob implements Runnable {

	public abstract int doUIBit();

	@Override
	public void run() {
		Display.getDefault().syncExec(this::doUIBit);
	}
}
