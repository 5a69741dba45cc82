package com.fenvavio.utils.general;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Version of the running Eclipse platform.
 */
public final class CRTVersion {

	private CRTVersion() {
	}

	/**
	 * @param expected a version prefix such as "4" or "4.37"
	 * @return true when the running platform's version starts with expected
	 */
	public static boolean isVersion(String expected) {
		Bundle b = Platform.getBundle("org.eclipse.platform"); //$NON-NLS-1$
		Version v = (b != null ? b : Platform.getBundle(Platform.PI_RUNTIME)).getVersion();
		return (v.getMajor() + "." + v.getMinor() + "." + v.getMicro() + ".").startsWith(expected.trim() + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
