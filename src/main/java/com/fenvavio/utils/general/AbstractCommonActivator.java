/*
 * Extends the plug-in lifecycle so each activator restores its state on start and saves it on
 * stop. Both use one file in the plug-in's state location. Subclasses take part through
 * readStateFrom, writeImportantState and post_start, whose bodies here are empty. The remaining
 * methods pass work to Reporter, the platform log, the image registry and ProductConfiguration.
 */
package com.fenvavio.utils.general;

import com.fenvavio.utils.config.ProductConfiguration;

import java.io.File;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Common base of the product's plug-in activators: start/stop hooks, state file, logging, tracing and images.
 */
public abstract class AbstractCommonActivator extends AbstractUIPlugin {

	/**
	 * Used by both start and stop, so state is read back from the same file it was written to.
	 */
	private static final String STATE_FILE = "important.state"; //$NON-NLS-1$

	@Override
	public void start(BundleContext context) throws Exception {
		// readStateFrom runs only after super.start returns; if it throws, post_start is never
		// called.
		super.start(context);
		readStateFrom(getStateFile());
		post_start(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		try {
			// Inside try so super.stop runs even when writing the state throws; that exception
			// still propagates afterwards.
			writeImportantState(getStateFile());
		} finally {
			super.stop(context);
		}
	}

	/**
	 * Builds a new File on each call; nothing is cached, and the file is not checked for
	 * existence.
	 */
	private File getStateFile() {
		return getStateLocation().append(STATE_FILE).toFile();
	}

	/** Called at the end of {@link #start(BundleContext)}. */
	public void post_start(BundleContext context) throws Exception {
	}

	/**
	 * Called on every start, even when no state has been written yet, so overrides must cope with
	 * a missing file.
	 */
	protected void readStateFrom(File target) {
	}

	protected void writeImportantState(File target) {
	}

	/**
	 * Reporter writes nothing unless tracing is enabled for this plug-in's symbolic name.
	 */
	public void traceResourceEvent(IResourceChangeEvent rce, boolean deltas) {
		Reporter.traceResourceEvent(getPluginID(), rce, deltas);
	}

	public String getPluginID() {
		return getBundle().getSymbolicName();
	}

	/** @return the product configuration string for key, or null */
	public String getConfigString(String key) {
		return ProductConfiguration.getConfigString(key);
	}

	public Image getImage(String key) {
		return getImageRegistry().get(key);
	}

	public ImageDescriptor getImageDescriptor(String key) {
		return getImageRegistry().getDescriptor(key);
	}

	public void reportError(String message) {
		getLog().error(message);
	}

	public void reportException(Throwable e) {
		reportException(e, e.toString());
	}

	public void reportException(Throwable e, String message) {
		getLog().error(message, e);
	}

	/**
	 * True when the debug option "<symbolic name>/debug" equals "true", ignoring case.
	 */
	public boolean isTracing() {
		return Reporter.isTracing(getPluginID());
	}

	public void trace(String message) {
		// Trace output goes to the plug-in log at info level, only while tracing is on.
		if (isTracing()) {
			getLog().info(message);
		}
	}

	public void trace(Throwable e) {
		if (isTracing()) {
			getLog().info(e.toString(), e);
		}
	}

	/**
	 * Static, so no activator instance is needed; returns true only when the user confirmed the
	 * dialog.
	 */
	public static boolean showMessageBox(String title, String message, int style) {
		return Reporter.showMessageBox(title, message, style);
	}
}
