/*
 * Checks debug configuration lookup through the shared default DbgCfgManager inside an OSGi
 * runner. Most tests first create a C project under its own name, whose target configuration
 * points at a chip of the vendor package. They then check which configuration names, files and
 * connections are chosen, how a version range is compared, and that the required handler logs
 * missing options and opens the launch configurations dialog. The last two tests check that one
 * configuration file reads the same through JAXB and through TargetElementDB.
 */
package com.fenvavio.config.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.JAXBContext;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationsDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.debugconfig.DbgCfgExtension;
import com.fenvavio.config.database.debugconfig.DbgCfgManager;
import com.fenvavio.config.database.generated.Config;
import com.fenvavio.config.database.generated.Paramtype;
import com.fenvavio.config.database.generated.ScriptType;
import com.fenvavio.config.database.generated.TargetSettingsEnum;
import com.fenvavio.config.database.generated.Varparam;
import com.fenvavio.config.database.generated.Varparameters;
import com.fenvavio.config.database.partssupport.AbstractDbgCfg.DebugConnection;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.config.target.TargetElementDB;

/** Debug configurations of the shipped parts, their required-handler, their JAXB files and TargetElementDB. */
@RunWith(OsgiRunner.class)
public class DebugConfigTest {
	/**
	 * Display names of the shipped debug configurations; in every per-part lookup below, GENERIC
	 * comes after the part-specific ones.
	 */
	private static final String LPC17 = "LPC17xx (SWD/JTAG)", M4 = "LPC5411x Cortex-M4 (SWD)", M0 = "LPC5411x Cortex-M0+ (SWD)",
			GENERIC = "Generic Cortex-M (SWD)";
	private final DbgCfgManager m = DbgCfgManager.getDefault();

	/** A new C/C++ project whose target configuration (in the database) is the NXP part chip. */
	static TargetConfig target(String name, boolean cpp, String options, String chip) throws Exception {
		// The project must exist before the vendor package is looked up, because the lookup takes
		// the project along with the vendor string and chip.
		TargetConfig tc = new TargetConfig(Projects.cProject(name, cpp, options).getName());
		tc.setVendorPackage(PartSupportConfiguration.getInstance().findChipVendor("NXP", chip, tc.getProject()));
		return tc;
	}

	/**
	 * Names for the target's own vendor, chip, core and multicore configuration, in the manager's
	 * ranking.
	 */
	private String[] names(TargetConfig tc) {
		return m.getDebugConfigNames(tc, "NXP", tc.getVendorPackage().getChip(), tc.getCore(), tc.getMulticoreConfig());
	}

	private String file(TargetConfig tc) {
		// The null name selects the default configuration; only the last path segment is kept, so
		// a path ending in /Generic.xml gives Generic.xml.
		URL url = m.getDebugConfigURL(tc, null);
		return url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
	}

	@Test
	public void namesAndFilesPerPart() throws Exception {
		TargetConfig lpc = target("dbg_lpc1768", false, "", "LPC1768");
		assertArrayEquals(new String[] { LPC17, GENERIC }, names(lpc));
		assertEquals("LPC17xx.xml", file(lpc));
		// A given name selects that configuration rather than the first of the ranked list.
		assertTrue(m.getDebugConfigURL(lpc, GENERIC).getPath().endsWith("/Generic.xml")); // the selected one, not the first
		assertEquals(DebugConnection.SWD_JTAG, m.getDebugConfig(lpc, null).getDebugConnection());
		// no vendor: every configuration, sorted, the first match first
		assertArrayEquals(new String[] { LPC17, GENERIC, M0, M4 }, m.getDebugConfigNames(lpc, null, null, null, null));

		// A generic chip matches only the generic configuration.
		TargetConfig generic = target("dbg_generic", false, "", "Generic-M3");
		assertArrayEquals(new String[] { GENERIC }, names(generic));
		assertEquals("Generic.xml", file(generic));

		TargetConfig mc = target("dbg_lpc54114", false, "", "LPC54114");
		// With the slave multicore setting and the chip's default core, the M4 configuration ranks
		// first.
		mc.setMulticoreConfig("slave");
		assertArrayEquals(new String[] { M4, GENERIC }, names(mc));
		assertEquals("LPC5411x_M4.xml", file(mc));
		// Saving core cm0plus changes getCore to cortex-m0plus, and both the names and the file
		// then follow the new core.
		mc.getVendorPackage().save(mc.getProject(), null, Map.of("core", "cm0plus"), null);
		assertEquals("cortex-m0plus", mc.getCore());
		assertArrayEquals(new String[] { M0, GENERIC }, names(mc));
		assertEquals("LPC5411x_M0.xml", file(mc));
	}

	/** The version range of a debug configuration is checked against the whole version in the product's version string. */
	@Test
	public void versionRangeWithTwoDigitMajor() throws Exception {
		Map<String, String> attributes = Map.of("name", "ranged", "version_min", "10.0.0");
		// The proxy answers getAttribute from the map and returns null for every other call. It
		// throws CoreException for createExecutableExtension, so no executable extension can come
		// from this element.
		IConfigurationElement element = (IConfigurationElement) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IConfigurationElement.class }, (proxy, method, args) -> {
					if (method.getName().equals("createExecutableExtension"))
						throw new CoreException(Status.CANCEL_STATUS);
					return method.getName().equals("getAttribute") ? attributes.get(args[0]) : null;
				});
		DbgCfgExtension ranged = new DbgCfgExtension(element);
		// Compared as whole numbers, 11.2.0 is at least 10.0.0 and 9.2.0 is not; a plain string
		// comparison would put 9.2.0 after 10.0.0.
		assertTrue(ranged.matchesVersion("IDE v11.2.0"));
		assertFalse(ranged.matchesVersion("IDE v9.2.0"));
	}

	@Test
	public void requiredHandlerReportsAndOpensLaunchDialog() throws Exception {
		TargetConfig tc = target("dbg_required", false, "", "LPC1768");
		// A saved group launch configuration whose PROJECT_ATTR names the test project, so the
		// handler can find it.
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("org.eclipse.debug.core.groups.GroupLaunchConfigurationType").newInstance(null, "dbg_required");
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "dbg_required");
		ILaunchConfiguration cfg = wc.doSave();
		// One missing option, described by its name property.
		Properties missing = new Properties();
		missing.setProperty("name", "Probe serial number");
		List<String> logged = new CopyOnWriteArrayList<>();
		// Collects every logged message so the handler's report can be searched afterwards.
		ILogListener log = (status, plugin) -> logged.add(status.getMessage());
		Platform.addLogListener(log);
		// Lets message dialogs return without waiting for a user; it is reset in finally so later
		// tests see normal dialogs.
		MessageDialog.AUTOMATED_MODE = true;
		try {
			assertTrue(m.invokeRequiredhandler(LPC17, cfg, new ArrayList<>(List.of(missing)), tc));
			assertTrue(logged.stream().anyMatch(s -> s.contains("Missing debug options for NXP LPC1768") && s.contains("-   Probe serial number")));
			Window dialog = null;
			// The dialog may appear only after the call returns, so this polls up to 250 rounds,
			// letting the workbench settle before each look on the UI thread.
			for (int i = 0; i < 250 && dialog == null; i++) {
				TestWorkbench.settle(40);
				dialog = TestWorkbench.ui(() -> (Window) LaunchConfigurationsDialog.getCurrentlyVisibleLaunchConfigurationDialog());
			}
			assertNotNull("launch configuration dialog opened", dialog);
			// Closing the dialog on the UI thread keeps it from staying open for later tests.
			TestWorkbench.ui(dialog::close);
		} finally {
			MessageDialog.AUTOMATED_MODE = false;
			Platform.removeLogListener(log);
			// The saved launch configuration is deleted even when an assertion fails.
			cfg.delete();
		}
	}

	@Test
	public void configFileReadThroughJaxb() throws Exception {
		URL url = m.getDebugConfigURL(target("dbg_jaxb", false, "", "LPC1768"), null);
		// During unmarshalling the context class loader is the loader of the generated classes,
		// and the thread's own loader is restored afterwards.
		ClassLoader cl = Config.class.getClassLoader(), old = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(cl);
		Config c;
		try (InputStream in = url.openStream()) {
			c = (Config) JAXBContext.newInstance("com.fenvavio.config.database.generated", cl).createUnmarshaller().unmarshal(in);
		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}
		assertEquals("LPC17xx/NXP", c.getId() + "/" + c.getChipVendor());
		// The first parameters block is the file's own; its first param is the wire type with
		// exactly the values SWD and JTAG.
		Varparameters own = c.getParameters().get(0);
		Varparam wire = own.getParam().get(0);
		assertEquals(TargetSettingsEnum.INTERNAL_WIRETYPE, wire.getVar());
		assertEquals("SWD,JTAG", wire.getEnum().get(0).getValue() + "," + wire.getEnum().get(1).getValue());
		assertEquals(TargetSettingsEnum.INTERNAL_CORE_INDEX, own.getInitvalue().get(0).getVar());
		assertEquals("0", own.getInitvalue().get(0).getValue());
		// parameters of common_params.xml, through xi:include
		Varparam port = c.getInclude().get(0).getParam().get(2);
		// The third param of the first included block is the gdbserver port, an integer whose
		// default is 3333.
		assertEquals(TargetSettingsEnum.GDBSERVER_PORT, port.getVar());
		assertEquals(Paramtype.INTEGER, port.getType());
		assertEquals("3333", port.getDefault());
		assertEquals(ScriptType.INIT, c.getScript().get(0).getType());
		assertTrue(c.getScript().get(1).getValue().contains("load"));
	}

	@Test
	public void configFileReadThroughTargetElementDb() throws Exception {
		TargetElementDB db = new TargetElementDB();
		// Reads the configuration file from a bundle resource.
		db.parseConfig(TargetElementDB.class.getResource("/dbgcfg/LPC17xx.xml"), null);
		assertEquals("LPC17xx", db.getName());
		assertArrayEquals(new String[] { "target extended-remote localhost:${gdbserver.port}", "monitor reset halt" }, db.getScript("init"));
		// The third and fifth replace properties carry the port default and the wire type.
		assertEquals("3333,SWD", db.getReplaceProperties()[2].getProperty("value") + "," + db.getReplaceProperties()[4].getProperty("value"));
		// Parsing a string replaces the earlier content, and the third argument becomes the name.
		// debug.level keeps its default of 2, while the port's initvalue of 2331 overrides its
		// default of 3333.
		db.parseConfig("<config id='X'><parameters><param var='debug.level' default='2'/><param var='gdbserver.port' default='3333'/>"
				+ "<initvalue var='gdbserver.port' value='2331'/></parameters></config>", "test", "LPC1768");
		assertEquals("LPC1768", db.getName());
		assertEquals("2,2331", db.getReplaceProperties()[0].getProperty("value") + "," + db.getReplaceProperties()[1].getProperty("value"));
	}
}
