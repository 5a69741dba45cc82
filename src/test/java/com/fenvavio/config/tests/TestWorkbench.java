package com.fenvavio.config.tests;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.ide.IDE;

/** Runs the Eclipse workbench (resource perspective, main toolbar shown) on its own UI thread for the tests. */
public class TestWorkbench {
	private static Display display;

	public static synchronized void start() throws Exception {
		if (display != null) {
			return;
		}
		Thread t = new Thread(() -> {
			Display d = PlatformUI.createDisplay();
			synchronized (TestWorkbench.class) {
				display = d;
			}
			PlatformUI.createAndRunWorkbench(d, new WorkbenchAdvisor() {
				@Override
				public void initialize(IWorkbenchConfigurer configurer) {
					IDE.registerAdapters();
				}

				@Override
				public String getInitialWindowPerspectiveId() {
					return "org.eclipse.ui.resourcePerspective";
				}

				@Override
				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					configurer.setShowCoolBar(true);
					configurer.setShowStatusLine(true);
					configurer.setInitialSize(new org.eclipse.swt.graphics.Point(1200, 800));
					return new WorkbenchWindowAdvisor(configurer) {
					};
				}
			});
		}, "workbench-ui");
		t.setDaemon(true);
		t.start();
		long end = System.currentTimeMillis() + 120_000;
		while (System.currentTimeMillis() < end) {
			if (PlatformUI.isWorkbenchRunning() && ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow()) != null) {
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
		return ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow());
	}

	/** Lets the UI thread process pending events and jobs for the given time. */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ui(() -> {
				while (display.readAndDispatch()) {
				}
				return null;
			});
			Thread.sleep(20);
		}
	}

	public static Display display() {
		return display;
	}
}
