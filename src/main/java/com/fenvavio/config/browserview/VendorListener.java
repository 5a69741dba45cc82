/*
 * Toolbar listener for clicks on the package or vendor text. With the platform's primary modifier
 * held, it opens the project's MCU property page. Otherwise it builds a URL for the project's chip
 * or vendor and opens it either with the system program (Shift held) or in a workbench browser
 * view. The URL is the preference base string if one is set, or else the chip vendor's own URL,
 * with chip and vendor variables filled in. initTBListener registers the listener with the toolbar
 * contribution, and dispose removes it.
 */
package com.fenvavio.config.browserview;

import com.fenvavio.config.Activator;
import com.fenvavio.config.constants.IConfigConstants;
import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.config.toolbar.ICRTToolbarListener;
import com.fenvavio.config.toolbar.TargetInfoContribution;
import com.fenvavio.utils.general.KeyValuePair;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;

import java.net.URL;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class VendorListener implements ICRTToolbarListener {

	/**
	 * Command on Mac OS X and Ctrl elsewhere, so the property-page shortcut follows each
	 * platform's primary modifier.
	 */
	private static final int ctrlKeyModifier = Utils.isMacOSX() ? SWT.COMMAND : SWT.CTRL;
	private TargetInfoContribution targetInfoContribution;
	
	private static final String MCU_SETTINGS = "com.fenvavio.advproject.properties.MCUPropertyPage"; //$NON-NLS-1$
	
	public static final String BROWSER_VIEW_ID = "com.fenvavio.config.browserview.BrowserView"; //$NON-NLS-1$

	public 	void dispose() {
		if (targetInfoContribution != null) {
			targetInfoContribution.removeListener(this);
		}
	}	
	
	private IWebBrowser getBrowser() {
		int style = IWorkbenchBrowserSupport.AS_VIEW | IWorkbenchBrowserSupport.LOCATION_BAR | 
    									IWorkbenchBrowserSupport.NAVIGATION_BAR | IWorkbenchBrowserSupport.STATUS;
    	

    	
    	try {
			// Requests a browser shown as a view with location bar, navigation bar and status
			// line, keyed by BROWSER_VIEW_ID; on failure the error goes to the status line and
			// null is returned.
			return PlatformUI.getWorkbench().getBrowserSupport().createBrowser(style, BROWSER_VIEW_ID, null, null);
		} catch (PartInitException e) {
			Reporter.statusMessage(e.getMessage(), true);
		}
    	
    	return null;
	}


	public Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	private String getURL(int type, String name, IProject project) {
		String url = null;
		KeyValuePair[] replace = null;
		// Returns null when there is no project, no target configuration for it, or no matching
		// chip vendor.
		if (project == null) {
			return null;
		}

		TargetConfig tc = TargetConfig.findTargetConfig(project.getName());

		if (tc != null) {
			IPreferenceStore store = Activator.getDefault().getPreferenceStore();
			ChipVendor cv = PartSupportConfiguration.getInstance().findChipVendor(tc.getVendorPackage().getVendor(), tc.getVendorPackage().getChip(), project);
			
			if (cv == null) {
				return url;
			}
			replace = new KeyValuePair[] {
				new KeyValuePair("chipname", tc.getVendorPackage().getChip()),
				new KeyValuePair("vendorname", tc.getVendorPackage().getVendor()),
				new KeyValuePair("TargetChip", tc.getVendorPackage().getChip()),
				new KeyValuePair("TargetVendor", tc.getVendorPackage().getVendor())
			};
			
			// A non-empty preference base URL takes priority; only when it is empty does PACKAGE
			// pick the chip URL and VENDOR the vendor URL, and ChipVendor inherits either URL from
			// its parents when a node lacks one.
			url = store.getString(IConfigConstants.P_DEF_URL_BASE);
			
			if (url == null || url.isEmpty()) {
				url = null;
				
				// 2 = chip, 1 = vendor
				if (type == ICRTToolbarListener.PACKAGE) {
					url = cv.getChipURL();
				} else if (type == ICRTToolbarListener.VENDOR) {
					url = cv.getVendorURL();
				}
			}
		}
		
		if (url != null && replace != null) {
			// Fills in chipname, vendorname, TargetChip and TargetVendor; for a chip X1 from
			// vendor V, both chipname and TargetChip become X1.
			url = Utils.replaceVariables(url, replace, true);

		}
		return url;
	}

	@Override
	public void initTBListener(TargetInfoContribution tic) {
		targetInfoContribution = tic;
		tic.addListener(this);
	}

	@Override
	public void toolbarTextSelected(int stateMask, int type, String name, IProject project) {
		if (type == ICRTToolbarListener.PACKAGE || type == ICRTToolbarListener.VENDOR) {
			
			
			// Requires only the modifier bit, so the property page also opens when other keys are
			// held together with it.
			if ((stateMask & ctrlKeyModifier) == ctrlKeyModifier) {
				PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(getShell(), project, MCU_SETTINGS, null, null);
				
				if (dialog != null) {
					dialog.open();
				}
			} else {				
				String address = getURL(type, name, project);
	
				if (address != null) {
					// Shift sends the address to the system's program for it instead of the
					// workbench browser.
					if ((stateMask & SWT.SHIFT) == SWT.SHIFT) {
						Program.launch(address);
					} else {
						IWebBrowser browserView = getBrowser();
						
						if (browserView != null) {
				    		try {
								// A malformed address makes the URL constructor throw, and that
								// failure, like any failure to open the page, is reported on the
								// status line.
								browserView.openURL(new URL(address));
							} catch (Exception e) {
								Reporter.statusMessage(String.format("Unable to show %s", address), true);
							}
						}
						
					}
				}
			}
		}
	}
}
