/*
 * Fetches a remote properties file that controls an information view, caches it, and opens that
 * view at start-up when needed. initialise reads the ENABLED and URGENT keys through
 * getConfigProperty, which loads the remote file through getRemoteConfiguration and
 * readRemoteContent. The view class reads the same cache for its page format and refresh time. One
 * shared instance from getDefault holds the cache, and isInternetReachable pings the same base
 * address separately.
 */
package com.fenvavio.config.browserview;

import com.fenvavio.config.Activator;
import com.fenvavio.utils.config.ProductConfiguration;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class RedInfoDetails {

	// Keys into the remote config file
	public static final String REFRESH_KEY = "REFRESH";
	public static final String URL_FORMAT_KEY = "URL_FORMAT";
	public static final String URGENT_KEY = "URGENT";
	public static final String ENABLED_KEY = "ENABLED";
	
	// Remote URLs used to check connectivity and pick up config details
	private static final String REMOTE_PING_PAGE = "%s/ping";
	/**
	 * The first %s is the base and the second is the product name, so base B and product MyTool20
	 * give B/infochannel/MyTool20.txt.
	 */
	private static final String REMOTE_CONFIG_PAGE_FORMAT = "%s/infochannel/%s.txt";
	/**
	 * A fetched file without this key is not cached, so it counts as no configuration.
	 */
	private static final String VERSION_KEY = "VERSION";
	
	private Properties configProperties = null;
	private static RedInfoDetails instance = new RedInfoDetails();
	
	private RedInfoDetails() {		
	}
	
	private static String remoteBase() {
		// The com.fenvavio.config.infochannel system property overrides the base address; both the
		// ping and the config page are built from it.
		return System.getProperty("com.fenvavio.config.infochannel", "http://updates.example");
	}

	public static RedInfoDetails getDefault() {
		return instance;
	}
	
	public static boolean isNaggingLicense() {
		return ProductConfiguration.getConfigurationSettings().isLicenseExpired();
	}
	
	public void initialise() {

		boolean nagLicense = RedInfoDetails.isNaggingLicense();
		boolean pageEnabled = Boolean.parseBoolean(this.getConfigProperty(ENABLED_KEY, null)); //$NON-NLS-1$
		String urgentUrl = this.getConfigProperty(URGENT_KEY, null); //$NON-NLS-1$

		// URGENT page is always displayed, regardless of enabled flag
		if (urgentUrl != null || (pageEnabled && nagLicense)) {
			
			// The view must be opened on the UI thread, so this runs in a UIJob. Failures such as
			// there being no active window are traced, and the job still returns OK.
			UIJob job = new UIJob("") {  //$NON-NLS-1$
	
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
	
					try {	
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(RedInfoView.RED_INFO_VIEW_ID);
	
					} catch (Exception e) {
						Activator.getDefault().trace(e);
					}
					
					return Status.OK_STATUS;					
				}					
			};
	
			job.schedule();
		}		
	}
	
	public String getConfigProperty(String key, String defaultValue) {

		String value = this.getRemoteConfiguration().getProperty(key, defaultValue);
		
		if (value == null)
			value = defaultValue;
		
		return value;
	}
	
	private Properties getRemoteConfiguration() {

		if (this.configProperties == null) {
			
			try {
	
				String pageContent = readRemoteContent(String.format(REMOTE_CONFIG_PAGE_FORMAT, remoteBase(), RedInfoView.getProductName()));
				
				if (pageContent != null) {
					
					Properties props = new Properties();
					props.load(new ByteArrayInputStream(pageContent.getBytes()));
					
					if (props.getProperty(VERSION_KEY) != null)
						this.configProperties = props;
				}
				
			} catch (Exception e) {
				// Ignore - properties file will not be set
			}
			
			// Until a valid file is cached, each call fetches again and returns an empty
			// Properties, so every lookup falls back to its default.
			if (this.configProperties == null)
				return new Properties();
		}
		
		return this.configProperties;
	}
	
	private String readRemoteContent(String fileLoc) throws Exception {

		String pageContent = null;
		URL url = new URL(fileLoc);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		// Ten-second connect and read limits cap how long a slow server can hold up the caller.
		c.setConnectTimeout(10*1000);
		c.setReadTimeout(10*1000);
		try {
			c.connect();

			Object content = c.getContent();

			if (content instanceof InputStream) {

				try (BufferedReader reader = new BufferedReader(new InputStreamReader((InputStream) content))) {
					
					StringBuilder builder = new StringBuilder();
					String aux = "";

					// Each line gets '\n' appended. A response that is not a stream leaves the
					// result null, which getRemoteConfiguration treats as no file.
					while ((aux = reader.readLine()) != null) {
						builder.append(aux);
						builder.append('\n');
					}

					pageContent = builder.toString();
				}
			}
		} finally {
			c.disconnect();
		}
		return pageContent;
	}
	
	public boolean isInternetReachable() {
		
		try {
			
			HttpURLConnection urlc = (HttpURLConnection) new URL(String.format(REMOTE_PING_PAGE, remoteBase())).openConnection();
			// The ping uses one-second limits. Any I/O failure returns false, including an unknown
			// host or an HTTP error status, because getContent then throws.
			urlc.setConnectTimeout(1000);
			urlc.setReadTimeout(1000);
			urlc.connect();
			urlc.getContent();
			urlc.disconnect();
			return true;
			
		} catch (UnknownHostException e) {
			return false;

		} catch (IOException e) {
			return false;
		}
	}
	
}
