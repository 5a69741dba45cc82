package com.fenvavio.config.tests;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * JUnit 4 runner for plain surefire: boots Equinox once in the surefire JVM with the assembled Eclipse runtime
 * (bundle/target/eclipse/plugins), the plug-in (target/classes) and the tests as its fragment (target/test-classes),
 * runs the Eclipse IDE application (org.eclipse.ui.ide.workbench) on its own UI thread and runs the copy of the test class that the fragment loads.
 * Only JUnit and Hamcrest are shared with the surefire class path.
 */
public class OsgiRunner extends Runner {
	/**
	 * The test fragment attaches to this bundle, so test classes must be loaded through it.
	 */
	private static final String HOST = "com.fenvavio.config";
	/**
	 * Set once under the synchronized boot(). Later runners in the same JVM reuse the running
	 * framework.
	 */
	private static Bundle host;
	private final Runner delegate;

	static synchronized Bundle boot() throws Exception {
		if (host != null) {
			return host;
		}
		// A per-process folder keeps parallel surefire JVMs from sharing configuration and
		// workspace.
		String tmp = System.getProperty("fenvavio.tmp") + "/" + ProcessHandle.current().pid();
		Map<String, String> p = new HashMap<>();
		p.put("osgi.configuration.area", tmp + "/configuration");
		p.put("osgi.instance.area", tmp + "/workspace");
		p.put("osgi.install.area", tmp);
		// Discards bundle state cached by an earlier run.
		p.put("osgi.clean", "true");
		p.put("eclipse.application", "org.eclipse.ui.ide.workbench");
		p.put("osgi.noShutdown", "true");
		p.put("osgi.parentClassloader", "app");
		p.put("osgi.compatibility.bootdelegation", "false");
		// JUnit and Hamcrest come from the surefire loader. The fragment's @Test annotations and
		// Assert classes are then the ones BlockJUnit4ClassRunner knows.
		p.put("org.osgi.framework.bootdelegation", "org.junit,org.junit.*,junit.*,org.hamcrest,org.hamcrest.*");
		StringBuilder b = new StringBuilder();
		for (File f : new File(System.getProperty("fenvavio.plugins")).listFiles()) {
			String n = f.getName();
			// Skips the framework jar itself; it already runs from the surefire class path.
			if (!n.endsWith(".jar") || n.startsWith("org.eclipse.osgi-")) {
				continue;
			}
			// felix.scr starts at level 1, equinox.common and event at level 2, core.runtime at
			// the default level. The other jars are only installed.
			String s = n.startsWith("org.apache.felix.scr-") ? "@1:start"
					: n.startsWith("org.eclipse.equinox.common-") || n.startsWith("org.eclipse.equinox.event-") ? "@2:start"
					: n.startsWith("org.eclipse.core.runtime-") ? "@start" : "";
			b.append("reference:file:").append(f.getAbsolutePath()).append(s).append(',');
		}
		// The plug-in and test folders are referenced as directories, hence the trailing "/".
		b.append("reference:file:").append(System.getProperty("fenvavio.bundle")).append("/,");
		b.append("reference:file:").append(System.getProperty("fenvavio.testbundle")).append("/");
		p.put("osgi.bundles", b.toString());
		EclipseStarter.setInitialProperties(p);
		BundleContext ctx = EclipseStarter.startup(new String[] { "-consoleLog" }, null);
		for (Bundle bu : ctx.getBundles()) {
			if (HOST.equals(bu.getSymbolicName())) {
				host = bu;
			}
		}
		if (host == null) {
			throw new IllegalStateException(HOST + " not installed");
		}
		// EclipseStarter.run blocks while the workbench runs, so it gets its own thread, which
		// becomes the UI thread. As a daemon, it does not keep the JVM alive.
		Thread ide = new Thread(() -> {
			try {
				EclipseStarter.run(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "workbench-ui");
		ide.setDaemon(true);
		ide.start();
		// Called reflectively because TestWorkbench on the surefire class path is a different
		// class from the framework's copy.
		host.loadClass("com.fenvavio.config.tests.TestWorkbench").getMethod("start").invoke(null);
		return host;
	}

	public OsgiRunner(Class<?> klass) throws Exception {
		// Runs the framework's copy of the test class, not the one surefire passed in.
		delegate = new BlockJUnit4ClassRunner(boot().loadClass(klass.getName()));
	}

	@Override
	public Description getDescription() {
		return delegate.getDescription();
	}

	@Override
	public void run(RunNotifier notifier) {
		delegate.run(notifier);
	}
}
