/*
 * Tests the linker-script support built from a part's config info and the multicore helpers that
 * read project options and preferences. buildMacrosAndTemplateModel shows that build macros and
 * the FreeMarker model are backed by one map, so a macro added later is visible in the model and
 * changes the regions LinkerScriptUtils reports. The handler tests look up script entries from
 * shipped data. They temporarily override the plug-in's global preferences and restore them in a
 * finally block. The multicore tests build projects with master/slave options, parse the slaves
 * option string, and exercise the auto-debug preferences on a private PreferenceStore.
 */
package com.fenvavio.config.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenvavio.config.Activator;
import com.fenvavio.config.database.ConfigInfo;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.partssupport.AbstractLinkerScriptHandler;
import com.fenvavio.config.database.partssupport.FMPPUtils;
import com.fenvavio.config.database.partssupport.ILinkerInserter;
import com.fenvavio.config.database.partssupport.LinkerBuildMacros;
import com.fenvavio.config.database.partssupport.LinkerScriptUtils;
import com.fenvavio.config.database.partssupport.MemUtils;
import com.fenvavio.config.info.IMulticoreInfo.MulticoreType;
import com.fenvavio.config.info.MulticoreSlavesInfo;
import com.fenvavio.config.info.MulticoreUtils;

/** Linker-script support and multicore info. */
@RunWith(OsgiRunner.class)
public class LinkerTest {

	@Test
	public void buildMacrosAndTemplateModel() throws Exception {
		// Config info of a fresh LPC1768 target, whose regions are MFlash512, RamLoc32 and
		// RamAHB32.
		ConfigInfo info = DebugConfigTest.target("lnk_macros", false, "", "LPC1768").getInfolistDB().getConfigInfo();
		LinkerBuildMacros macros = new LinkerBuildMacros(info);
		Map<String, Object> model = macros.getFreemakerModel();
		MemUtils mem = (MemUtils) model.get(MemUtils.MEM_UTILS_NS);
		// Classification works by name, so generic names such as Flash and RAM2 are accepted
		// alongside the part's own region names.
		assertTrue(mem.isFlash("Flash") && mem.isFlash("MFlash512") && mem.isRAM("RAM2") && !mem.isRAM("Flash"));
		// RamAHB32 is 32 KB, so size returns 0x8000.
		assertEquals(0x8000, mem.size("RamAHB32"));
		assertEquals(0x2007c000L, mem.location("RAM2"));
		assertFalse(mem.exists("RAM3"));
		// Asking for the size of an unknown region throws, while exists returns false.
		try {
			mem.size("RAM3");
			fail();
		} catch (Exception expected) {
		}
		// hex addresses of the whole 32-bit range
		FMPPUtils utils = (FMPPUtils) model.get(FMPPUtils.UTILS_NS);
		// strToInt returns a Java int, so 0x80000000 comes back as Integer.MIN_VALUE and
		// 0xFFFFFFFF as -1; the expected literals are ints too.
		assertEquals(0x80000000, utils.strToInt("0x80000000"));
		assertEquals(-1, utils.strToInt("0xFFFFFFFF"));
		// The 0X prefix is accepted in upper case, and intToHex writes lower-case digits after 0x.
		assertEquals("0x2007c000", utils.intToHex(utils.strToInt("0X2007C000")));
		assertEquals(42, utils.strToInt("42"));

		// getAlignment reads the text alignment back as a string, so 8 becomes "8".
		macros.addBuildMacro(ILinkerInserter.VAR_TEXT_ALIGNMENT, 8);
		macros.addBuildMacro("CHIP", null, "LPC1768");
		LinkerScriptUtils lsu = new LinkerScriptUtils(macros, info.getConfigMemory(), null, false);
		assertEquals("8", lsu.getAlignment());
		assertEquals("CHIP", macros.findKeyForValue("LPC1768"));
		assertEquals("LPC1768", macros.getBuildMacroProperties().getProperty("CHIP"));
		// While linking to flash, all three regions are reported.
		assertEquals(3, lsu.getConfigMemory().length);
		// Adding the link-to-RAM macro also updates the model map and drops the flash region,
		// leaving two regions with RAM first.
		macros.addBuildMacro(ILinkerInserter.VAR_LINK_TO_RAM, true);
		assertEquals(Boolean.TRUE, model.get(ILinkerInserter.VAR_LINK_TO_RAM));
		assertEquals(2, lsu.getConfigMemory().length);
		assertFalse(lsu.getConfigMemory()[0].isFlash());
		// With fresh macros and no memory, the alignment defaults to "4".
		assertEquals("4", new LinkerScriptUtils(new LinkerBuildMacros(info), null, null, false).getAlignment());
	}

	@Test
	public void handlerLookupFromShippedData() throws Exception {
		TargetConfig lpc = DebugConfigTest.target("lnk_lpc", false, "", "LPC1768");
		IProject p = lpc.getProject();
		// Lookup is by the target's part, the project and the tool nature; the C entry for LPC1768
		// gives its script, CRP address and nature.
		AbstractLinkerScriptHandler h = AbstractLinkerScriptHandler.findEntry(lpc, p, ITool.FILTER_C);
		assertEquals("LPC17xx.ld/0x2fc/0", h.getScriptName() + "/" + h.getCrpAddress() + "/" + h.getNature());
		assertEquals(ITool.FILTER_CC, AbstractLinkerScriptHandler.findEntry(lpc, p, ITool.FILTER_CC).getNature());
		// A generic part resolves to the generic script.
		AbstractLinkerScriptHandler generic = AbstractLinkerScriptHandler.findEntry(DebugConfigTest.target("lnk_generic", false, "", "Generic-M3"), p, ITool.FILTER_C);
		assertEquals("generic.ld", generic.getScriptName());
		// no part: second pass by vendor and core
		assertEquals("LPC5411x.ld", AbstractLinkerScriptHandler.findEntry("NXP", "cortex-m4", null, p, ITool.FILTER_C, true).getScriptName());
		assertNull(AbstractLinkerScriptHandler.findEntry("NXP", "cortex-m3", "LPC1768", p, ITool.FILTER_C, false));

		// This is the plug-in's shared store, so the override keys are reset in finally to keep
		// other tests unaffected.
		IPreferenceStore ps = Activator.getDefault().getPreferenceStore();
		assertEquals("4", h.getTextAlign());
		// The pattern LPC17.* matches the LPC1768 handler, which then reports 16, while the
		// generic handler keeps 4.
		ps.setValue("alignOverridePattern", "LPC17.*");
		ps.setValue("alignOverrideValue", "16");
		try {
			assertEquals("16", h.getTextAlign());
			assertEquals("4", generic.getTextAlign());
		} finally {
			ps.setToDefault("alignOverridePattern");
			ps.setToDefault("alignOverrideValue");
		}
	}

	/**
	 * Builds a project with a master option (empty value) and a slave option holding the given
	 * value, and returns its master, slave and standalone flags in that order.
	 */
	private static boolean[] roles(String name, String chip, String slave) throws Exception {
		String opt = "<option id=\"%s\" superClass=\"com.fenvavio.advproject.link.gcc.multicore.%s\" value=\"%s\"/>";
		IProject p = DebugConfigTest.target(name, false, String.format(opt, "m", "master", "") + String.format(opt, "s", "slave", slave), chip).getProject();
		return new boolean[] { MulticoreUtils.isMulticoreProject(p, MulticoreType.MASTER), MulticoreUtils.isMulticoreProject(p, MulticoreType.SLAVE),
				MulticoreUtils.isMulticoreProject(p, MulticoreType.STANDALONE) };
	}

	@Test
	public void multicoreRoles() throws Exception {
		assertArrayEquals(new boolean[] { true, false, false }, roles("lnk_master", "LPC54114", "Master"));
		assertArrayEquals(new boolean[] { false, true, false }, roles("lnk_slave", "LPC54114", "M0SLAVE"));
		assertArrayEquals(new boolean[] { false, false, true }, roles("lnk_alone", "LPC54114", ""));
		// a single-core part is never multicore
		assertArrayEquals(new boolean[3], roles("lnk_single", "LPC1768", "Master"));
	}

	@Test
	public void slavesOptionString() {
		// One slave entry: name, wrapped object path, two memory names and the enabled flag,
		// ending in a semicolon.
		String opt = "M0SLAVE,${workspace_loc:/s/Debug/s.axf},RamX_32,RamX_32,false;";
		// Entries named None or Master are not kept, so only the M0SLAVE entry is parsed.
		MulticoreSlavesInfo[] slaves = MulticoreSlavesInfo.parse(opt + "None,a,b,c;Master,a,b,c");
		assertEquals(1, slaves.length);
		assertFalse(slaves[0].isEnabled());
		// The raw path has the workspace_loc wrapper removed.
		assertEquals("/s/Debug/s.axf", slaves[0].getRawObjectPath());
		// Writing the parsed slave back gives exactly the first entry, including its semicolon.
		assertEquals(opt, MulticoreSlavesInfo.toOptionString(slaves));
	}

	@Test
	public void autoDebugPolicy() throws Exception {
		IProject p = DebugConfigTest.target("lnk_autodebug", false, "", "LPC54114").getProject();
		// A fresh store has no values, so auto-debug starts disabled.
		PreferenceStore store = new PreferenceStore();
		assertFalse(MulticoreUtils.isAutoDebugEnabled(p, store));
		store.setValue("autodebug.enable", true);
		assertTrue(MulticoreUtils.isAutoDebugEnabled(p, store));
		// The exclude list is newline-separated patterns; LPC5411.* matches LPC54114 and disables
		// auto-debug, while lpc17.* alone does not.
		store.setValue("autodebug.exclude.list", "lpc17.*\nLPC5411.*");
		assertFalse(MulticoreUtils.isAutoDebugEnabled(p, store));
		store.setValue("autodebug.exclude.list", "lpc17.*");
		assertTrue(MulticoreUtils.isAutoDebugEnabled(p, store));
		store.setValue("autodebug.delay", 250);
		assertEquals(250, MulticoreUtils.getAutoMulticoreDelay(store));
	}
}
