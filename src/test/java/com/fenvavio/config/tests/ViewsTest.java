/*
 * Exercises the plug-in's browser view and info channel inside the workbench. The channel's
 * address comes from a system property that points at a local server: Python's http.server serving
 * a directory beside the test project, or the in-process serve helper writing a fixed reply.
 * RedInfoDetails keeps settings once read, so forgetChannel clears both the property and that
 * cache by reflection around each use of serve. hideInfoView closes the info view before and after
 * the info tests, so a view left open by one check cannot satisfy another.
 */
package com.fenvavio.config.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvavio.config.browserview.Messages;
import com.fenvavio.config.browserview.RedInfoDetails;
import com.fenvavio.config.browserview.RedInfoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OsgiRunner.class)
public class ViewsTest {
	/** The browser view loads the address typed into its URL field when Go runs, and Home goes to the product's home page. */
	@Test
	public void browserViewOpensUrl() throws Exception {
		// A temporary HTML file gives the browser a file URL that loads without network access.
		File f = File.createTempFile("view", ".html");
		f.deleteOnExit();
		Files.writeString(f.toPath(), "<p>page</p>");
		String url = f.toPath().toUri().toString();
		IViewPart v = TestWorkbench.ui(() -> page().showView("com.fenvavio.config.browserview.BrowserView"));
		Browser b = TestWorkbench.ui(() -> PreferencePageTest.controls(v.getSite().getShell(), Browser.class).stream().findFirst().orElse(null));
		assertNotNull("no SWT browser in the view", b);
		TestWorkbench.ui(() -> {
			// The first text field under the browser's parent is the view's address field.
			PreferencePageTest.controls(b.getParent(), Text.class).get(0).setText(url);
			for (IContributionItem i : v.getViewSite().getActionBars().getToolBarManager().getItems()) {
				// Toolbar actions are matched by their translated labels, so the lookup follows
				// the view's message bundle.
				if (i instanceof ActionContributionItem a && Messages.getString("BrowserView.8").equals(a.getAction().getText())) {
					a.getAction().run();
				}
			}
			return null;
		});
		String at = null;
		// Loading is asynchronous, so the browser's URL is polled up to 50 times with 100 ms of
		// event processing each.
		for (int i = 0; i < 50 && !url.equals(at); i++) {
			TestWorkbench.settle(100);
			at = TestWorkbench.ui(b::getUrl);
		}
		assertEquals(url, at);
		String home = TestWorkbench.ui(() -> {
			for (IContributionItem i : v.getViewSite().getActionBars().getToolBarManager().getItems()) {
				if (i instanceof ActionContributionItem a && Messages.getString("BrowserView.4").equals(a.getAction().getText())) {
					a.getAction().run();
				}
			}
			return PreferencePageTest.controls(b.getParent(), Text.class).get(0).getText();
		});
		assertEquals("https://www.eclipse.org/", home);
	}

	/** The info channel settings come from the channel stand-in; initialise() shows the info view only when the channel says so. */
	@Test
	public void infoChannelFromStandIn() throws Exception {
		RedInfoDetails d = RedInfoDetails.getDefault();
		String key = "com.fenvavio.config.infochannel";
		Process server = null;
		// Binding to port 0 and closing the socket again leaves a port with nothing listening, so
		// the channel is unreachable for the first checks.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty(key, "http://127.0.0.1:" + s.getLocalPort());
		}
		try {
			hideInfoView();
			assertFalse(d.isInternetReachable());
			// With the channel unreachable, the default passed in comes back unchanged.
			assertEquals("local", d.getConfigProperty(RedInfoDetails.URL_FORMAT_KEY, "local"));
			// initialise runs while the channel is unreachable, so no info view may appear.
			d.initialise();
			TestWorkbench.settle(500);
			assertNull(TestWorkbench.ui(() -> page().findView(RedInfoView.RED_INFO_VIEW_ID)));

			// Port 0 lets http.server pick a free port; -u turns off output buffering so the
			// startup line naming the port can be read at once.
			server = new ProcessBuilder("python3", "-u", "-m", "http.server", "--bind", "127.0.0.1", "0", "--directory",
					new File(System.getProperty("user.dir"), "../stubs/infochannel").getCanonicalPath())
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			// String.valueOf turns a null line, when the server exits without output, into text
			// the assertion message can show.
			Matcher m = Pattern.compile("port (\\d+)").matcher(String.valueOf(line));
			assertTrue(line, m.find());
			System.setProperty(key, "http://127.0.0.1:" + m.group(1));
			assertTrue(d.isInternetReachable());
			// The four values are joined so one assertion checks them; null means the urgent key
			// is absent from the served settings.
			assertEquals("1 true 60 null", d.getConfigProperty("VERSION", null) + " " + d.getConfigProperty(RedInfoDetails.ENABLED_KEY, null)
					+ " " + d.getConfigProperty(RedInfoDetails.REFRESH_KEY, null) + " " + d.getConfigProperty(RedInfoDetails.URGENT_KEY, null));
			assertTrue(d.getConfigProperty(RedInfoDetails.URL_FORMAT_KEY, "local").startsWith("data:text/html,<p>%1$s info channel"));
			// With the channel reachable and enabled, initialise must now open the view, polled up
			// to 50 times at 100 ms.
			d.initialise();
			IViewPart view = null;
			for (int i = 0; i < 50 && view == null; i++) {
				TestWorkbench.settle(100);
				view = TestWorkbench.ui(() -> page().findView(RedInfoView.RED_INFO_VIEW_ID));
			}
			assertNotNull("info view not shown", view);
		} finally {
			System.clearProperty(key);
			if (server != null) {
				server.destroy();
			}
			hideInfoView();
		}
	}

	/** Closing the info view stops its refresh job, which would otherwise reopen the view. */
	@Test
	public void closedInfoViewStaysClosed() throws Exception {
		// The served settings enable the channel with a refresh value of 1, and a zero delay sends
		// the body together with the headers.
		try (ServerSocket s = serve("VERSION=1\nENABLED=true\nREFRESH=1\n", 0)) {
			IViewPart v = TestWorkbench.ui(() -> page().showView(RedInfoView.RED_INFO_VIEW_ID));
			// createContents starts the job only with its browser on Windows: start it as it does there
			Method start = RedInfoView.class.getDeclaredMethod("setRegularRefresh");
			start.setAccessible(true);
			TestWorkbench.ui(() -> start.invoke(v));
			TestWorkbench.settle(300);
			// The job is read from the view's private field before the view closes.
			Job job = PreferencePageTest.field(v, "runningJob");
			hideInfoView();
			// wakeUp makes a sleeping job run at once, so a job still running after the close
			// would reopen the view within the following settle.
			job.wakeUp();
			TestWorkbench.settle(500);
			assertNull(TestWorkbench.ui(() -> page().findView(RedInfoView.RED_INFO_VIEW_ID)));
		} finally {
			forgetChannel();
			hideInfoView();
		}
	}

	/** The channel settings are read when their bytes arrive a little after the headers. */
	@Test
	public void infoChannelReadsLateBody() throws Exception {
		try (ServerSocket s = serve("VERSION=1\nURL_FORMAT=late\n", 300)) {
			// The 300 ms delay sends the settings after the headers; reading only up to the
			// headers would give back the default local instead.
			assertEquals("late", RedInfoDetails.getDefault().getConfigProperty(RedInfoDetails.URL_FORMAT_KEY, "local"));
		} finally {
			forgetChannel();
		}
	}

	/** Serves the body on 127.0.0.1 as the info channel, the given milliseconds after the headers. */
	private static ServerSocket serve(String body, long delay) throws Exception {
		// Clearing first keeps an earlier cached result from hiding this server's reply.
		forgetChannel();
		// Port 0 picks a free port; the socket listens only on the loopback address, with a
		// backlog of 50.
		ServerSocket s = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		System.setProperty("com.fenvavio.config.infochannel", "http://127.0.0.1:" + s.getLocalPort());
		Thread t = new Thread(() -> {
			// Serves requests until the socket is closed; closing also ends a blocked accept with
			// an exception, which is dropped.
			while (!s.isClosed()) {
				try (Socket c = s.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
					// Reads and discards the request line and headers up to the blank line that
					// ends them.
					for (String l = in.readLine(); l != null && !l.isEmpty(); l = in.readLine()) {
					}
					OutputStream out = c.getOutputStream();
					// Content-Length counts the body's characters, which equals its byte count for
					// the ASCII settings used here.
					out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length() + "\r\n\r\n").getBytes());
					out.flush();
					// The sleep splits headers and body, so the client sees the body arrive late.
					Thread.sleep(delay);
					out.write(body.getBytes());
				} catch (Exception e) {
				}
			}
		});
		// A daemon thread does not keep the JVM alive once the tests finish.
		t.setDaemon(true);
		t.start();
		return s;
	}

	/** Clears the info channel's address and the settings that RedInfoDetails keeps once read. */
	private static void forgetChannel() throws Exception {
		System.clearProperty("com.fenvavio.config.infochannel");
		// Nulling the kept settings lets a later lookup see whichever channel the property now
		// names, which the serve-based tests rely on.
		Field kept = RedInfoDetails.class.getDeclaredField("configProperties");
		kept.setAccessible(true);
		kept.set(RedInfoDetails.getDefault(), null);
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static void hideInfoView() throws Exception {
		TestWorkbench.ui(() -> {
			// hideView is called only when the view is open.
			if (page().findViewReference(RedInfoView.RED_INFO_VIEW_ID) != null) {
				page().hideView(page().findViewReference(RedInfoView.RED_INFO_VIEW_ID));
			}
			return null;
		});
	}
}
