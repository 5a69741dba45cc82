/*
 * Checks the command line and files produced when the debug server is set up for a target. Each
 * test builds a target with DebugConfigTest.target and calls configureFlashAndMemory with the
 * fixed CMD and a fresh temp directory. It then compares the returned command line and lists what
 * was written to that directory. When linking to flash, the command only gains flash-driver and
 * install-path options. When linking to RAM, the command points -x at the directory, and the
 * directory holds generated part XML without flash.
 */
package com.fenvavio.config.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenvavio.config.database.StubXMLUtilities;
import com.fenvavio.config.database.TargetConfig;

/** The debug server's command line and the part files it reads. */
@RunWith(OsgiRunner.class)
public class DebugServerTest {
	/**
	 * Base command that every expected command line starts with; the tests only check what
	 * configureFlashAndMemory appends to it.
	 */
	private static final String CMD = "crt_emu_cm3_nxp -pLPC1768";
	/**
	 * Template for a boolean option set to true whose superClass is a to-RAM option id; passed as
	 * extra project options to make the target link to RAM.
	 */
	private static final String TORAM = "<option id=\"o1\" superClass=\"%s\" value=\"true\" valueType=\"boolean\"/>";

	private static String toRam(String id) {
		return String.format(TORAM, id);
	}

	/**
	 * Builds the stub from the project name alone and uses the given directory as the place for
	 * generated part files.
	 */
	private static String run(TargetConfig tc, Path home) throws Exception {
		return new StubXMLUtilities(tc.getProjectName()).configureFlashAndMemory(IPath.fromPath(home), CMD, new NullProgressMonitor());
	}

	@Test
	public void flashCommandLine() throws Exception {
		TargetConfig tc = DebugConfigTest.target("srv_flash", false, "", "LPC1768");
		Path home = Files.createTempDirectory("srv");
		String install = tc.getInstallPath().toPortableString();
		// Flash linking appends an empty --flash-driver= and -x with the install path, ending in a
		// space.
		assertEquals(CMD + " --flash-driver= -x " + install + " ", run(tc, home));
		// Setup also defines the workspace variable project.flashdriver.dir, looked up here by
		// name.
		assertTrue(Arrays.stream(CCorePlugin.getUserVarSupplier().getWorkspaceVariablesCopy().getMacros())
				.anyMatch(v -> "project.flashdriver.dir".equals(v.getName())));
		// In the flash case nothing is written to the temp directory.
		assertEquals(0, home.toFile().list().length);
		StubXMLUtilities stub = new StubXMLUtilities(tc);
		// A driver name containing a space is quoted; a command that already has --flash-driver is
		// returned unchanged.
		assertEquals("x --flash-driver \"My Driver.cfx\"", stub.configureFlashDriver("x", "My Driver.cfx"));
		assertEquals("x --flash-driver=y", stub.configureFlashDriver("x --flash-driver=y"));
		// an installed part: no --flash-dir / --apindex, and no second -x
		assertTrue(tc.isInstalled());
		assertEquals("y -x z", stub.addPartSupportOptions("y -x z", tc));
		// C++ project: the C option is not its linker's
		assertTrue(run(DebugConfigTest.target("srv_cppflash", true, toRam(StubXMLUtilities.ID_C_TORAM), "LPC1768"), home).contains("--flash-driver="));
	}

	@Test
	public void ramCommandLineWritesPartFiles() throws Exception {
		// Runs the RAM case once for a C project and once for a C++ project; the second pair makes
		// target() build a C++ project with the C++ option id.
		for (String[] c : new String[][] { { "srv_ram", StubXMLUtilities.ID_C_TORAM }, { "srv_cppram", StubXMLUtilities.ID_CPP_TORAM } }) {
			TargetConfig tc = DebugConfigTest.target(c[0], c[1].equals(StubXMLUtilities.ID_CPP_TORAM), toRam(c[1]), "LPC1768");
			Path home = Files.createTempDirectory("srv");
			// RAM linking points -x at the temp directory, with no trailing space and no
			// flash-driver option.
			assertEquals(CMD + " -x " + IPath.fromPath(home).toPortableString(), run(tc, home));
			// The top-level LPC1768.xml names the generated part file, and that part file keeps
			// the RAM region but not the flash region.
			assertTrue(Files.readString(home.resolve("LPC1768.xml")).contains("xml_file='LPC1768_part.xml'"));
			String part = Files.readString(home.resolve("LPC1768_part.xml"));
			assertTrue(part.contains("RamLoc32"));
			assertFalse(part.contains("MFlash512"));
			assertTrue(Files.exists(home.resolve("crt_infolist.dtd")) && Files.exists(home.resolve("crt_peripheral_defs.dtd")));
		}
	}

	@Test
	public void generateXmlFilesKeepsFlash() throws Exception {
		TargetConfig tc = DebugConfigTest.target("srv_generate", false, "", "LPC1768");
		Path dir = Files.createTempDirectory("gen");
		// Unlike the RAM command-line path, generateXMLFiles writes a part file that still has the
		// flash region.
		new StubXMLUtilities(tc).generateXMLFiles(IPath.fromPath(dir));
		assertTrue(Files.readString(dir.resolve("LPC1768_part.xml")).contains("MFlash512"));
		assertTrue(Files.exists(dir.resolve("crt_infolist.dtd")));
	}
}
