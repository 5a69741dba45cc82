package com.fenvavio.config.tests;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/** Access to the IDE workbench that OsgiRunner starts: waits for its window, runs code on its UI thread. */
public class TestWorkbench {
	/**
	 * Set only by start(); ui() and settle() fail with a NullPointerException until start() has
	 * run.
	 */
	private static Display display;

	public static synchronized void start() throws Exception {
		// Waits up to 120 s for a workbench window, then processes events for 1 s so that startup
		// work settles before tests run.
		long end = System.currentTimeMillis() + 120_000;
		while (System.currentTimeMillis() < end) {
			if (PlatformUI.isWorkbenchRunning() && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
				display = PlatformUI.getWorkbench().getDisplay();
				settle(1000);
				return;
			}
			Thread.sleep(200);
		}
		throw new IllegalStateException("workbench did not start");
	}

	/** Runs the call on the UI thread and returns its result; exceptions are rethrown. */
	public static <T> T ui(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		// syncExec blocks the calling thread; called on the UI thread itself, it runs the call at
		// once.
		display.syncExec(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	public static IWorkbenchWindow window() throws Exception {
		return ui(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0]);
	}

	/** Lets the UI thread process pending events for the given time. */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ui(() -> {
				while (display.readAndDispatch()) {
				}
				return null;
			});
			// Sleeping between passes frees the UI thread, so runnables that tests post with
			// asyncExec can run.
			Thread.sleep(20);
		}
	}
}
