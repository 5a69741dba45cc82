package com.fenvavio.utils.config;

import com.fenvavio.utils.general.Reporter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Name, version, settings and licence state of the running product.
 * No licence data is shipped, so the product reports no valid licence.
 */
public class ProductConfiguration {

	private static final ProductConfiguration SETTINGS = new ProductConfiguration();

	public static ProductConfiguration getConfigurationSettings() {
		return SETTINGS;
	}

	/** The shipped product.properties, read once */
	private static Properties shipped;

	/** @return the product configuration string for key (the running product's, else the shipped product.properties), or null */
	public static String getConfigString(String key) {
		IProduct p = Platform.getProduct();
		String value = p == null ? null : p.getProperty(key);
		return value != null ? value : shipped().getProperty(key);
	}

	private static synchronized Properties shipped() {
		// Loaded lazily once under the class lock. A read error is logged, and the set as loaded
		// so far is kept for later calls.
		if (shipped == null) {
			shipped = new Properties();
			try (InputStream in = ProductConfiguration.class.getResourceAsStream("product.properties")) { //$NON-NLS-1$
				shipped.load(in);
			} catch (IOException e) {
				Reporter.log(e);
			}
		}
		return shipped;
	}

	public static String getProductName() {
		IProduct p = Platform.getProduct();
		// Falls back to a fixed name when there is no product or it has no name.
		return p != null && p.getName() != null ? p.getName() : "Eclipse Platform"; //$NON-NLS-1$
	}

	/** @return the product name, followed by the version when withVersion */
	public static String getProductName(boolean withVersion) {
		return withVersion ? getProductName() + " " + getVersionString() : getProductName(); //$NON-NLS-1$
	}

	/** @return the version of the product's defining bundle, else of the platform */
	public static String getVersionString() {
		IProduct p = Platform.getProduct();
		// Uses the product's defining bundle, else org.eclipse.platform, else the runtime bundle.
		Bundle b = p != null && p.getDefiningBundle() != null ? p.getDefiningBundle() : Platform.getBundle("org.eclipse.platform"); //$NON-NLS-1$
		return (b != null ? b : Platform.getBundle(Platform.PI_RUNTIME)).getVersion().toString();
	}

	public static String getLicenseType() {
		return "Unlicensed"; //$NON-NLS-1$
	}

	public static int getLicenseExpiryDays() {
		// Always 0, in line with the missing licence.
		return 0;
	}

	/** @return true: there is no valid licence */
	public boolean isLicenseExpired() {
		return true;
	}
}
