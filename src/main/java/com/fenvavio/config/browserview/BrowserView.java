/*
 * Embeds an SWT browser in a workbench view, with a URL field across the top, a bordered status
 * label at the bottom and the browser filling the space between. Pressing Enter in the URL field
 * and running the Go action both go through setBrowserURL. That method reads the
 * "browser_internal" preference and either loads the page in the embedded browser or hands it to
 * Utils.launch. Three listener classes write to the same status label, so location, progress and
 * status-text events overwrite each other's text. createPartControl builds the widgets and then
 * the actions, and only then adds those actions to the toolbar and menu.
 */
package com.fenvavio.config.browserview;

import com.fenvavio.config.Activator;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;
import com.fenvavio.utils.gui.SWTUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Workbench view embedding a web browser with a URL field, a status line and navigation actions.
 */
public class BrowserView extends ViewPart {
	/**
	 * Closes the whole shell that hosts the browser, not just this view, when a page asks for its
	 * window to be closed.
	 */
	class BrowserCloseWindowListener implements CloseWindowListener {
		@Override
		public void close(final WindowEvent event) {
			((Browser) event.widget).getShell().close();
		}
	}

	class BrowserLocationListener implements LocationListener {
		private Label location;
		/**
		 * Used as a String.format pattern whose single argument is the target address, shown while
		 * navigation is still pending.
		 */
		private final String LOCATION_MESSAGE = Messages.getString("BrowserView.0");

		public BrowserLocationListener(final Label label) {
			this.location = label;
		}

		@Override
		public void changed(final LocationEvent event) {
			// Once navigation has happened, the label shows the bare address, replacing the
			// pending message.
			this.location.setText(event.location);
		}

		@Override
		public void changing(final LocationEvent event) {
			this.location.setText(String.format(this.LOCATION_MESSAGE, event.location));
		}
	}

	class BrowserProgressListener implements ProgressListener {
		private Label progress;

		public BrowserProgressListener(final Label label) {
			this.progress = label;
		}

		@Override
		public void changed(final ProgressEvent event) {
			// A total of zero means the page length is unknown, so the at-rest text is shown
			// instead of dividing by zero.
			if (event.total != 0) {
				// The long cast keeps current * 100 from overflowing int on large transfers; for
				// example, current 30 and total 120 gives 3000 / 120 = 25, shown as "25%".
				final int percent = (int) ((long) event.current * 100 / event.total);
				this.progress.setText(percent + "%"); //$NON-NLS-1$
			} else {
				this.progress.setText(BrowserView.AT_REST);
			}
		}

		@Override
		public void completed(final ProgressEvent event) {
			// Completion always resets the label to the at-rest text, whatever the last progress
			// value was.
			this.progress.setText(BrowserView.AT_REST);
		}
	}

	class BrowserStatusTextListener implements StatusTextListener {
		private Label status;

		public BrowserStatusTextListener(final Label label) {
			this.status = label;
		}

		@Override
		public void changed(final StatusTextEvent event) {
			// Text reported by the page replaces whatever the location or progress listener last
			// wrote.
			this.status.setText(event.text);
		}
	}

	/**
	 * Each label string is resolved once, when the class loads, and reused by every instance.
	 */
	private static final String AT_REST = Messages.getString("BrowserView.2"); //$NON-NLS-1$
	private static final String BACK = Messages.getString("BrowserView.3"); //$NON-NLS-1$
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	private static final String FORWARD = Messages.getString("BrowserView.5"); //$NON-NLS-1$
	private static final String GO = Messages.getString("BrowserView.8"); //$NON-NLS-1$
	private static final String HOME = Messages.getString("BrowserView.4"); //$NON-NLS-1$
	private static final String EXTERNAL = "Open in external browser"; //$NON-NLS-1$
	private static final String REFRESH = Messages.getString("BrowserView.6"); //$NON-NLS-1$
	/**
	 * The home page is read from the plugin configuration once, at class load. It is used by the
	 * Home action and as the fallback for the external browser when the URL field is blank.
	 */
	private static final String sHOME_PAGE = Activator.getDefault().getConfigString("browserview.home"); //$NON-NLS-1$
	private static final String STOP = Messages.getString("BrowserView.7"); //$NON-NLS-1$
	public static final String[] sViewList = Utils.getStandardViewList();

	private Browser browser;
	private Action browserBackAction;
	private Action browserForwardAction;
	private Action browserRefreshAction;
	private Action browserStopAction;
	private Action browserGoAction;
	private Action browserHomeAction;
	private Action browserExternalAction;

	/**
	 * Stays null until createContents runs and is set back to null by dispose. setBrowserURLForce
	 * and openExternalBrowser check it and do nothing when it is null.
	 */
	private Text url = null;

	/**
	 * Hook into global action menu.
	 */
	private void contributeToActionBars() {
		final IActionBars bars = getViewSite().getActionBars();
		this.fillLocalToolBar(bars.getToolBarManager());
		this.fillLocalPullDown(bars.getMenuManager());
	}

	public void createContents(final Composite shell) {
		// The controls strip is attached to the top edge and the status label to the bottom edge.
		// The browser is then attached between those two widgets.
		shell.setLayout(new FormLayout());

		final Composite controls = new Composite(shell, SWT.NONE);
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		controls.setLayoutData(data);
		// A single grid column lets the URL field, with FILL_HORIZONTAL, stretch across the full
		// width.
		final GridLayout controlsLayout = new GridLayout(1, true);
		controls.setLayout(controlsLayout);

		final Label status = new Label(shell, SWT.BORDER);
		status.setText(BrowserView.EMPTY_STRING);
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, 0);
		status.setLayoutData(data);

		this.browser = new Browser(shell, SWT.BORDER);
		data = new FormData();
		// Attaching to the neighbouring widgets rather than to fixed percentages makes the browser
		// grow and shrink with the space they leave.
		data.top = new FormAttachment(controls);
		data.bottom = new FormAttachment(status);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		this.browser.setLayoutData(data);

		this.url = new Text(controls, SWT.BORDER);
		this.url.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.url.setFocus();
		// In a Text widget, DefaultSelection fires on Enter, so pressing Enter does the same as
		// the Go action.
		this.url.addListener(SWT.DefaultSelection, new Listener() {
			@Override
			public void handleEvent(final Event e) {
				BrowserView.this.setBrowserURL(BrowserView.this.url.getText());
			}
		});
		// The location, progress and status-text listeners share one label, so the last event to
		// arrive decides what is shown.
		this.browser.addCloseWindowListener(new BrowserCloseWindowListener());
		this.browser.addLocationListener(new BrowserLocationListener(status));
		this.browser.addProgressListener(new BrowserProgressListener(status));
		this.browser.addStatusTextListener(new BrowserStatusTextListener(status));
	}

	/**
	 * Creates the browser controls and the view's actions.
	 */
	@Override
	public void createPartControl(final Composite parent) {
		final Composite mainComp = SWTUtils.createStandardComposite(parent, 3);
		this.createContents(mainComp);

		// The actions must exist before contributeToActionBars runs, because it adds the action
		// fields to the toolbar and menu.
		this.makeActions();
		this.contributeToActionBars();
	}

	@Override
	public void dispose() {
		// With url null, any later Home, Go or external-browser request that reaches
		// setBrowserURLForce or openExternalBrowser becomes a no-op.
		this.url = null;
		this.browser = null;
		super.dispose();
	}

	private void fillLocalPullDown(final IMenuManager manager) {
		// The pull-down menu and the toolbar list the same actions in the same order: the
		// external-browser action set apart by separators, then the navigation actions.
		manager.add(new Separator("additions")); //$NON-NLS-1$
		manager.add(this.browserExternalAction);
		manager.add(new Separator("additions")); //$NON-NLS-1$
		manager.add(this.browserHomeAction);
		manager.add(this.browserBackAction);
		manager.add(this.browserForwardAction);
		manager.add(this.browserRefreshAction);
		manager.add(this.browserStopAction);
		manager.add(this.browserGoAction);
	}

	private void fillLocalToolBar(final IToolBarManager manager) {
		manager.add(new Separator("additions")); //$NON-NLS-1$
		manager.add(this.browserExternalAction);
		manager.add(new Separator("additions")); //$NON-NLS-1$
		manager.add(this.browserHomeAction);
		manager.add(this.browserBackAction);
		manager.add(this.browserForwardAction);
		manager.add(this.browserRefreshAction);
		manager.add(this.browserStopAction);
		manager.add(this.browserGoAction);
	}

	@Override
	public IViewSite getViewSite() {
		return super.getViewSite();
	}

	/**
	 * Nothing is read from the memento beyond what ViewPart itself does.
	 */
	@Override
	public void init(final IViewSite site, final IMemento memento) throws PartInitException {
		super.init(site, memento);
	}

	/**
	 * Each action wraps a single browser or view call and uses one localized string for both its
	 * text and its tooltip. Icons come from the workbench shared images or from the plugin's own
	 * images.
	 */
	private void makeActions() {
		this.browserBackAction = new Action() {
			@Override
			public void run() {
				BrowserView.this.browser.back();
			}
		};
		this.browserBackAction.setText(BrowserView.BACK);
		this.browserBackAction.setToolTipText(BrowserView.BACK);
		this.browserBackAction
				.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
						.getImageDescriptor("IMG_TOOL_BACK"));

		this.browserExternalAction = new Action() {
			@Override
			public void run() {
				BrowserView.this.openExternalBrowser();
			}
		};
		this.browserExternalAction.setText(BrowserView.EXTERNAL);
		this.browserExternalAction.setToolTipText(BrowserView.EXTERNAL);
		this.browserExternalAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("external_browser")); //$NON-NLS-1$

		this.browserHomeAction = new Action() {
			@Override
			public void run() {
				// Home calls setBrowserURLForce directly, so it skips the internal or external
				// preference and always loads into the embedded browser.
				BrowserView.this.setBrowserURLForce(BrowserView.sHOME_PAGE);
			}
		};
		this.browserHomeAction.setText(BrowserView.HOME);
		this.browserHomeAction.setToolTipText(BrowserView.HOME);
		this.browserHomeAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("home")); //$NON-NLS-1$

		this.browserForwardAction = new Action() {
			@Override
			public void run() {
				BrowserView.this.browser.forward();
			}
		};
		this.browserForwardAction.setText(BrowserView.FORWARD);
		this.browserForwardAction.setToolTipText(BrowserView.FORWARD);
		this.browserForwardAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor("IMG_TOOL_FORWARD"));

		this.browserRefreshAction = new Action() {
			@Override
			public void run() {
				BrowserView.this.browser.refresh();
			}
		};
		this.browserRefreshAction.setText(BrowserView.REFRESH);
		this.browserRefreshAction.setToolTipText(BrowserView.REFRESH);
		this.browserRefreshAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor("IMG_TOOL_REDO"));

		this.browserStopAction = new Action() {
			@Override
			public void run() {
				BrowserView.this.browser.stop();
			}
		};
		this.browserStopAction.setText(BrowserView.STOP);
		this.browserStopAction.setToolTipText(BrowserView.STOP);
		this.browserStopAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor("IMG_TOOL_DELETE"));

		this.browserGoAction = new Action() {
			@Override
			public void run() {
				// The URL field is read when the action runs, so Go uses whatever the user has
				// typed by then.
				BrowserView.this.setBrowserURL(BrowserView.this.url.getText());
			}
		};
		this.browserGoAction.setText(BrowserView.GO);
		this.browserGoAction.setToolTipText(BrowserView.GO);
		this.browserGoAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor("IMG_OPEN_MARKER"));
	}

	private void openExternalBrowser() {
		if (this.url != null) {
			String text = this.url.getText();
			// A blank or whitespace-only field falls back to the home page; for example, "   "
			// trims to length 0, so sHOME_PAGE is launched.
			if (text.trim().length() == 0) {
				text = BrowserView.sHOME_PAGE;
			}
			// If the launch fails, the failure is reported as a status message naming the address
			// that was tried.
			if (!Utils.launch(text, true)) {
				Reporter.statusMessage(String.format("Unable to show %s", text), true); //$NON-NLS-1$
			}
		}
	}

	@Override
	public void saveState(final IMemento memento) {
		super.saveState(memento);
	}

	/**
	 * Returns true only when the page is loaded internally. The external path always returns
	 * false, even when the launch succeeds, and any exception from the launch is ignored.
	 */
	boolean setBrowserURL(final String address) {
		final boolean internal = Activator.getDefault().getPreferenceStore().getBoolean("browser_internal");
		if (internal) {
			return this.setBrowserURLForce(address);
		} else {
			try {
				if (!Utils.launch(address, true)) {
					Reporter.statusMessage(String.format("Unable to show %s", address), true); //$NON-NLS-1$
				}
			} catch (final Exception e) {
				// do nothing
			}
			return false;
		}
	}

	/**
	 * The address is written into the URL field first and then read back for the browser, so the
	 * field and the page stay in step. showView brings this view to the front, and any failure
	 * there is ignored. The method returns true even when url is null and nothing was loaded.
	 */
	private boolean setBrowserURLForce(final String address) {
		if (this.url != null) {
			this.url.setText(address);
			this.browser.setUrl(this.url.getText());
			try {
				this.getViewSite().getPage().showView(this.getViewSite().getId());
			} catch (final Exception e) {
				// do nothing
			}
		}
		return true;
	}

	/**
	 * Passes the focus request to the URL field.
	 */
	@Override
	public void setFocus() {
		this.url.setFocus();
	}
}
