/*
 * Sets the default values of the plugin's preferences, taking the default vendor and package from
 * contributions to the vendor extension point and using fixed values for the rest.
 */
package com.fenvavio.config.preferences;

import com.fenvavio.config.Activator;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer
{
    private static final String EXTENSION_ID = "com.fenvavio.config.vendor"; //$NON-NLS-1$
    private static final String ELEMENT_VENDOR = "vendor"; //$NON-NLS-1$
    private static final String ATTRIBUTE_NAME = "name"; //$NON-NLS-1$
    private static final String ATTRIBUTE_PACKAGE = "package"; //$NON-NLS-1$

    private String vendor = null;
    private String pkg = null;

    /**
     * Scans every configuration element contributed to the extension point. Each vendor element
     * overwrites vendor and package with whichever of those attributes it has, so a later
     * contribution replaces an earlier one's values. If either value is still missing, an internal
     * error is reported, but initialization continues.
     */
    private void initDefaultsFromExtension()
    {
        // Find the default package in the extension
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        for (IConfigurationElement extension : reg.getConfigurationElementsFor(EXTENSION_ID))
        {
            if (ELEMENT_VENDOR.equals(extension.getName()))
            {
                String v = extension.getAttribute(ATTRIBUTE_NAME);
                if (v != null)
                {
                    vendor = v;
                }
                String p = extension.getAttribute(ATTRIBUTE_PACKAGE);
                if (p != null)
                {
                    pkg = p;
                }
            }
        }

        if (vendor == null || pkg == null)
        {
            Activator.getDefault().reportError("Internal: no default vendor or package found"); //$NON-NLS-1$
        }
    }

    @Override
    public void initializeDefaultPreferences()
    {
        initDefaultsFromExtension();
        
        Activator activator = Activator.getDefault();
        IPreferenceStore store = activator.getPreferenceStore();

        // Vendor and package get whatever the extension scan left, which can be null. urlBase and
        // alignOverridePattern start empty, and alignOverrideValue starts at "4".
        store.setDefault("vendor", vendor);
        store.setDefault("package", pkg);
        store.setDefault("browser_internal", true);
        store.setDefault("urlBase", ""); // Start with no URL's
        store.setDefault("alignOverridePattern", "");
        store.setDefault("alignOverrideValue", "4");

    }

}
