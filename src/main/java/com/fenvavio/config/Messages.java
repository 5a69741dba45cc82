/*
 * Holds localized strings as static fields that NLS fills from the messages bundle when the class
 * loads. Each public field gets the bundle entry whose key matches the field's name.
 */
package com.fenvavio.config;

import org.eclipse.osgi.util.NLS;

/**
 * Message utilities.
 */
public class Messages extends NLS {
    /**
     * Base name of the properties bundle, so renaming a field also means renaming its key in that
     * bundle.
     */
    private static final String BUNDLE_NAME = "com.fenvavio.config.messages"; //$NON-NLS-1$

    public static String ChangeChipUtils_0;

    public static String ChangeChipUtils_1;

    public static String ChangeChipUtils_10;

    public static String ChangeChipUtils_11;

    public static String ChangeChipUtils_12;

    public static String ChangeChipUtils_13;

    public static String ChangeChipUtils_14;

    public static String ChangeChipUtils_15;

    public static String ChangeChipUtils_16;

    public static String ChangeChipUtils_2;

    public static String ChangeChipUtils_3;

    public static String ChangeChipUtils_4;

    public static String ChangeChipUtils_5;

    public static String ChangeChipUtils_6;

    public static String ChangeChipUtils_7;

    public static String ChangeChipUtils_8;

    public static String ChangeChipUtils_9;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The class has no instances and is used only through its static fields.
     */
    private Messages() {
    }
}
