/*
 * Shows a browser view, on Windows only, whose page comes from the remote configuration in
 * RedInfoDetails, or from a local file when the server can't be reached. createContents loads the
 * home page and may start a RepeatingUIJob that calls refresh periodically; refresh reopens or
 * raises the view and reloads or switches its page. getHomePage records currentHomePage, and the
 * location listener sends every other link to the external browser. The job is stopped when the
 * browser window closes or the view is disposed.
 */
package com.fenvavio.config.browserview;

import com.fenvavio.config.Activator;
import com.fenvavio.utils.config.ProductConfiguration;
import com.fenvavio.utils.general.Utils;
import com.fenvavio.utils.gui.SWTUtils;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;

public class RedInfoView extends ViewPart {

	public static String RED_INFO_VIEW_ID = "com.fenvavio.config.browserview.RedInfoView";
	
	private static final int NO_RESCHEDULE_TIME = 0;
	private static final int DEFAULT_REGULAR_RESCEHDULE_TIME = 10;
	private RepeatingUIJob runningJob  = null;
	private static final String LOCAL_HOME_PAGE_FORMAT;
	
	static {
		// %2$s takes the second format argument, the license type, so a type of trial loads
		// pages/RedChannel/trial.htm under the install home. The product name and expiry days go
		// unused here.
		IPath path = Utils.getInstallHome().append("pages/RedChannel/%2$s.htm");
		LOCAL_HOME_PAGE_FORMAT = String.format("file://%s", path.toPortableString());
	}
	
	private Browser browser;
	private RedInfoDetails redInfoDetails = RedInfoDetails.getDefault();
	/**
	 * Set once this view has chosen the urgent page, so later home-page lookups use the regular
	 * format; bringToFront is set at the same moment.
	 */
	private boolean urgentDisplayed = false;
	private boolean bringToFront = false;
	private String currentHomePage;
	
	class BrowserCloseWindowListener implements CloseWindowListener {
		
		@Override
		public void close(WindowEvent event) {

			// Stopping the job first keeps it from scheduling another refresh for a browser whose
			// shell is closing.
			if (runningJob != null)
				runningJob.stop();
			
			runningJob = null;				
			Browser browser = (Browser)event.widget;
			browser.getShell().close();
		}
	
	}

	class BrowserLocationListener implements LocationListener {

		@Override
		public void changed(LocationEvent event) {
			// No action required
		}

		@Override
		public void changing(LocationEvent event) {

			// Links away from the home page open in the external browser
			if (!currentHomePage.equals(event.location)) {
				// The in-view navigation is cancelled and the link is opened with the system's
				// default program instead. This relies on currentHomePage having been set before
				// any page loads.
				Program.launch(event.location);
				event.doit = false;
			}
		}

	}

	public RedInfoView() {
	}

	/**
	 * Create contents of the view part.
	 * @param parent
	 */
	@Override
	public void createPartControl(Composite parent) {
		
		Composite container = SWTUtils.createStandardComposite(parent, 3);
		this.createContents(container);
				
		makeActions();
		contributeToActionBars();		
	}

	public void createContents(Composite container) {
		
		// Only Windows gets a browser. Elsewhere browser stays null, no refresh job starts and
		// setFocus does nothing.
		if (Utils.isWindows()) {
			container.setLayout(new FormLayout());
			
			browser = new Browser(container, SWT.BORDER);
			container.setLayout(new FillLayout());
			
			// getHomePage sets currentHomePage here, before the location listener that compares
			// against it is added.
			browser.setUrl(getHomePage());
			setRegularRefresh();
			
			browser.addCloseWindowListener(new BrowserCloseWindowListener());
			browser.addLocationListener(new BrowserLocationListener());			
		}
	}

	@Override
	public void dispose() {
		if (runningJob != null)
			runningJob.stop();
		browser
		  = null;
		super.dispose();
	}

	/**
	 * Initialize the toolbar.
	 */
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
		fillLocalPullDown(bars.getMenuManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
	}

	private void fillLocalToolBar(IToolBarManager manager) {
	}

	public static String getProductName() {

		// Strip whitespace and punctuation so the name can be used in a file name
		return ProductConfiguration.getProductName().replaceAll("[\\s\\p{Punct}]", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	private String getHomePage() {

		// The reachability ping runs on every call, so any refresh can fall back to the local page
		// while the server is down.
		if (redInfoDetails.isInternetReachable()) {

			String format = redInfoDetails.getConfigProperty(RedInfoDetails.URL_FORMAT_KEY, RedInfoView.LOCAL_HOME_PAGE_FORMAT);
			String urgentUrl = redInfoDetails.getConfigProperty(RedInfoDetails.URGENT_KEY, null); //$NON-NLS-1$

			// The urgent page is only displayed once
			if (urgentUrl != null && !urgentDisplayed) {

				format = urgentUrl;
				urgentDisplayed = true;
				bringToFront = true;
			}

			// The chosen format receives product name, license type and expiry days as arguments 1
			// to 3, so a remote format may use any of them by position.
			currentHomePage = String.format(format, getProductName(), ProductConfiguration.getLicenseType(), ProductConfiguration.getLicenseExpiryDays());

		} else {
			
			currentHomePage = String.format(RedInfoView.LOCAL_HOME_PAGE_FORMAT, getProductName(), ProductConfiguration.getLicenseType(), ProductConfiguration.getLicenseExpiryDays());
		}
		
		Activator.getDefault().trace(currentHomePage);
		
		return currentHomePage;
	}

	private long getRescheduleTime() {
	
		// The default is 10 minutes while the license is expired, otherwise 0. A REFRESH value in
		// the remote file overrides it, and a non-number gives 0, meaning no refresh. For example,
		// 10 becomes 10 * 1000 * 60 = 600000 ms.
		String refreshTime = "" +  ((RedInfoDetails.isNaggingLicense()) ? DEFAULT_REGULAR_RESCEHDULE_TIME : NO_RESCHEDULE_TIME);

		refreshTime = redInfoDetails.getConfigProperty(RedInfoDetails.REFRESH_KEY, refreshTime);		
		long rescheduleTime;
		
		try {			
			rescheduleTime = Long.parseLong(refreshTime);
		} catch (NumberFormatException nfe) {
			rescheduleTime = NO_RESCHEDULE_TIME;
		}
		
		// Convert minutes to milliseconds
		return rescheduleTime * 1000 * 60;
	}
	
	private boolean isEnabled() {
		return Boolean.parseBoolean(redInfoDetails.getConfigProperty(RedInfoDetails.ENABLED_KEY, null)); //$NON-NLS-1$	
	}

	public IViewSite getViewSite() {
		return super.getViewSite();
	}
	
	private void makeActions() {
	}	
	
	private IStatus refresh() {
		
		// Reopen the view if its browser is gone, otherwise bring it to the top when requested
		try {
		// A null browser means the view was disposed or never had one, so the view is opened again
		// instead.
		if (this.browser != null) {
			if (bringToFront) {
				// Raises the view once after the urgent page was chosen, then clears the flag.
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().bringToTop(this);
				bringToFront = false;
			}
		} else
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(RED_INFO_VIEW_ID);
		} catch (PartInitException pie) { }
		
		if (this.browser != null) {
	
			String homePage = getHomePage();
			
			// A changed home page is loaded and the view shown. An unchanged page is reloaded in
			// place.
			if (!homePage.equals(browser.getUrl()))
				setBrowserURL(homePage);
			else {
				// This causes the display to refresh without user activity 
				Cursor currentCursor = browser.getCursor(); 
				browser.setCursor(currentCursor);
				
				browser.refresh();
			}
		}
		
		return Status.OK_STATUS;
	}
	
	@Override
	public void saveState(IMemento memento) {
		super.saveState(memento);
	}
		
	/**
	 * Loads the page and shows this view. A failure to show is ignored, and the result is true in
	 * every case.
	 */
	private boolean setBrowserURL(String url) {
		
		browser.setUrl(url);
		
		try {
			
			// Bring the view into focus
			getViewSite().getPage().showView(getViewSite().getId());

		} catch (Exception e) {}
		
		return true;
	}	
	
	public void setFocus() {
		if (this.browser != null)
			this.browser.setFocus();
	}
	
	/**
	 * Schedules a regular page refresh when the page is enabled and a refresh time is set.
	 */
	private void setRegularRefresh() {

		// Nothing repeats unless ENABLED is true in the remote file and the refresh time is above
		// zero.
		if (this.isEnabled()) {
			
			long delay = getRescheduleTime();
			
			if (delay > NO_RESCHEDULE_TIME) {
				
				this.runningJob = new RepeatingUIJob(delay) {
			
					@Override
					public IStatus executeInUIThread(IProgressMonitor monitor) {
						
						return RedInfoView.this.refresh();
					}
		
				};
				
				this.runningJob.schedule();
				
			}
		}
	}
	
	/**
	 * A UIJob that runs again every delay milliseconds until stop is called.
	 */
	abstract class RepeatingUIJob extends UIJob {
		private boolean running;
		private long    delay;
		public RepeatingUIJob( long delay) {
		super( "Repeating Job" );
		this.running = true;
		this.delay = delay;
		}
		public abstract IStatus executeInUIThread( IProgressMonitor monitor );
		@Override
		public final IStatus runInUIThread( IProgressMonitor monitor ) {
		// Rescheduling before running the body keeps the cycle going even if the body returns an
		// error or throws.
		schedule(this.delay);
		return executeInUIThread(monitor);
		}
		@Override
		public boolean shouldSchedule() {
		return running;
		}
		public void stop() {
		running = false;
		// cancel drops a run that is still waiting.
		cancel();
		}
	}
	
}
