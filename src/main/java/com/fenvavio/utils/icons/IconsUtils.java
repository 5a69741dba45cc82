package com.fenvavio.utils.icons;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.ResourceLocator;

public final class IconsUtils {

	private IconsUtils() {
	}

	/**
	 * Registers under key the image <code>icons/path</code> of bundle bundleId; nothing is registered when the bundle or file is missing.
	 */
	public static void registerImage(ImageRegistry reg, String key, String bundleId, String path) {
		if (Platform.getBundle(bundleId) != null) {
			ResourceLocator.imageDescriptorFromBundle(bundleId, "icons/" + path).ifPresent(d -> reg.put(key, d)); //$NON-NLS-1$
		}
	}
}
