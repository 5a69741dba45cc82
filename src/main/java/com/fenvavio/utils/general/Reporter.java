package com.fenvavio.utils.general;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Logging, message boxes and status-line messages.
 */
public final class Reporter {

	private Reporter() {
	}

	private static ILog log() {
		return Platform.getLog(Reporter.class);
	}

	static boolean isTracing(String id) {
		return "true".equalsIgnoreCase(Platform.getDebugOption(id + "/debug")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static void log(Throwable e) {
		log().error(e.toString(), e);
	}

	public static void log(String message) {
		log().warn(message);
	}

	public static void log(IStatus status) {
		log().log(status);
	}

	/** Logs message under id when the platform runs in debug mode. */
	public static void logDebug(String id, String message) {
		if (Platform.inDebugMode()) {
			log(new Status(IStatus.INFO, id, message));
		}
	}

	public static void reportException(String id, Throwable e) {
		log(new Status(IStatus.ERROR, id, e.toString(), e));
	}

	/** Logs the event (and its deltas) when tracing of plug-in id is on. */
	public static void traceResourceEvent(String id, IResourceChangeEvent rce, boolean deltas) {
		if (!isTracing(id)) {
			return;
		}
		StringBuilder sb = new StringBuilder("Resource event ").append(rce.getType()); //$NON-NLS-1$
		if (rce.getResource() != null) {
			sb.append(' ').append(rce.getResource().getFullPath());
		}
		if (deltas && rce.getDelta() != null) {
			try {
				rce.getDelta().accept(d -> {
					sb.append("\n  ").append(d.getKind()).append(' ').append(d.getFullPath()).append(" 0x").append(Integer.toHexString(d.getFlags())); //$NON-NLS-1$ //$NON-NLS-2$
					return true;
				});
			} catch (CoreException e) {
				log(e);
			}
		}
		log(new Status(IStatus.INFO, id, sb.toString()));
	}

	/** @return the active workbench window's shell, else the display's active shell */
	public static Shell getShell() {
		IWorkbenchWindow w = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
		return w != null ? w.getShell() : Display.getDefault().getActiveShell();
	}

	/**
	 * Opens a message dialog on the UI thread.
	 *
	 * @param style a {@link MessageDialog} kind (ERROR, INFORMATION, QUESTION, WARNING ...), or SWT.NONE for an OK/Cancel confirmation
	 * @return true when the user confirmed (OK/Yes)
	 */
	public static boolean showMessageBox(String title, String message, int style) {
		int kind = style == SWT.NONE ? MessageDialog.CONFIRM : style;
		boolean[] ok = new boolean[1];
		Display.getDefault().syncExec(() -> ok[0] = MessageDialog.open(kind, getShell(), title, message, SWT.NONE));
		return ok[0];
	}

	/** Shows text on the status line of the active part's window. */
	public static void statusMessage(String text, boolean isError) {
		Display.getDefault().asyncExec(() -> {
			IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = w == null ? null : w.getActivePage();
			IWorkbenchPart part = page == null ? null : page.getActivePart();
			Object site = part == null ? null : part.getSite();
			IStatusLineManager sl = site instanceof IViewSite v ? v.getActionBars().getStatusLineManager()
					: site instanceof IEditorSite e ? e.getActionBars().getStatusLineManager() : null;
			if (sl != null) {
				if (isError) {
					sl.setErrorMessage(text);
				} else {
					sl.setMessage(text);
				}
			}
		});
	}
}
