/*
 * Callback that table viewers use to report changes and configuration validation messages.
 */
package com.fenvavio.config.database.editor;

import org.eclipse.jface.viewers.TableViewer;

public interface IViewerChangedEvent {
	public void changedEvent(TableViewer viewer, Object...args);
	public void validConfigurationEvent(TableViewer viewer, String errmsg);
}
