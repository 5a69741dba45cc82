// Stand-in for the maker's com.nxp.mcuxpresso.core.models.cortex.CortexDatabase, written from the plug-in's callers.
package com.nxp.mcuxpresso.core.models.cortex;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The ARM Cortex-M cores, found by names such as "cm3", "Cortex-M3", "cortex-m0plus", "M0+", "cm33_core0". */
public class CortexDatabase {
	private static final CortexDatabase INSTANCE = new CortexDatabase();
	private static final Pattern NAME = Pattern.compile("(?:cortex-)?c?m(\\d+)(\\+|plus)?(?:[_+].*)?", Pattern.CASE_INSENSITIVE);
	private static final Map<String, Integer> BREAKPOINTS = Map.of("M0", 4, "M0+", 4, "M3", 6, "M4", 6, "M7", 6, "M23", 4, "M33", 8);

	public static CortexDatabase getInstance() {
		return INSTANCE;
	}

	public ICortex getCortex(String name) throws Exception {
		Matcher m = NAME.matcher(String.valueOf(name));
		String shortName = m.matches() ? "M" + m.group(1) + (m.group(2) != null ? "+" : "") : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Integer breakpoints = BREAKPOINTS.get(shortName);
		if (breakpoints == null) {
			throw new Exception("Unknown core: " + name); //$NON-NLS-1$
		}
		return new Cortex(shortName, breakpoints);
	}

	private static final class Cortex implements ICortex {
		private final String shortName, gccName, stubProc;
		private final int breakpoints;

		Cortex(String shortName, int breakpoints) {
			this.shortName = shortName;
			this.breakpoints = breakpoints;
			String core = shortName.toLowerCase().replace("+", "plus"); //$NON-NLS-1$ //$NON-NLS-2$
			gccName = "cortex-" + core; //$NON-NLS-1$
			stubProc = "_c" + core; //$NON-NLS-1$
		}

		@Override
		public String getShortName() {
			return shortName;
		}

		@Override
		public String getGCCName(String processor) {
			return gccName;
		}

		@Override
		public int getNumberHardwareBreakpoints() {
			return breakpoints;
		}

		@Override
		public String getStubProcMapping() {
			String names = gccName + ";" + stubProc.substring(1) + ";" + shortName + ";Cortex-" + shortName + ";"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return names.replace(";", "," + stubProc + ";"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
