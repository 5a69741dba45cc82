package com.fenvavio.utils.gui;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;

/**
 * Tool tips of a column viewer (the label provider's tool-tip text) shown as an SWT {@link Link}: the
 * {@code <a>} parts are links reported to an {@link ILinkToolTipListener}.
 */
public class LinkToolTip extends ColumnViewerToolTipSupport {
	private final ILinkToolTipListener listener;

	protected LinkToolTip(ColumnViewer viewer, int style, ILinkToolTipListener listener) {
		super(viewer, style, false);
		this.listener = listener;
		setHideOnMouseDown(false);
	}

	/**
	 * @param style {@link org.eclipse.jface.window.ToolTip#RECREATE} or {@link org.eclipse.jface.window.ToolTip#NO_RECREATE}
	 */
	public static void enableFor(ColumnViewer viewer, int style, ILinkToolTipListener listener) {
		new LinkToolTip(viewer, style, listener);
	}

	@Override
	protected Composite createViewerToolTipContentArea(Event event, ViewerCell cell, Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new FillLayout());
		Link link = new Link(comp, SWT.NONE);
		link.setText(getText(event));
		link.setForeground(getForegroundColor(event));
		link.setBackground(getBackgroundColor(event));
		comp.setBackground(getBackgroundColor(event));
		link.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			hide();
			listener.linkSelected(e.text);
		}));
		return comp;
	}
}
