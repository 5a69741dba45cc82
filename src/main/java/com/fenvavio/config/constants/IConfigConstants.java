package com.fenvavio.config.constants;

/**
 * P_ keys are preference-store keys. The sIMG_ and IMG_ values are keys of images registered in
 * Activator.initializeImageRegistry.
 */
public interface IConfigConstants {
    /**
     * Browser home
     */
    public static final String P_CFG_BROWSER_HOME = "browserview.home"; //$NON-NLS-1$
    /**
     * Discovery options
     */
    public static final String P_CFG_DISCOVERY_PREFIX = "discovery.";        
    /**
     * Return property to use when searching for discovery
     */
    public static final String P_CFG_DISCOVERY_CMD_OPTIONS = P_CFG_DISCOVERY_PREFIX+"options"; //$NON-NLS-1$
    /**
     * Default package
     */
    public static final String P_DEF_PACKAGE = "package"; //$NON-NLS-1$
    /**
     * Default vendor
     */
    public static final String P_DEF_VENDOR = "vendor"; //$NON-NLS-1$
    
    /**
     * Default URL base
     */
    public static final String P_DEF_URL_BASE = "urlBase"; //$NON-NLS-1$
    
    /**
     * Use internal browser instead of external
     */
    public static final String P_USE_INTERNAL_BROWSER = "browser_internal"; //$NON-NLS-1$
    
    /**
     * Image for previous choices
     */
    public static final String sIMG_CHOICE = "choice"; //$NON-NLS-1$
    /**
     * Image for selecting user alternative data
     */
    public static final String sIMG_EDIT = "edit"; //$NON-NLS-1$
    /**
     * Image for home
     */
    public static final String sIMG_HOME = "home"; //$NON-NLS-1$
    /**
     * Image for pinning view
     */
    public static final String sIMG_PIN = "pin_view"; //$NON-NLS-1$
    
    /**
     * Image for down entry
     */
    public static final String IMG_DOWN_ENTRY = "down_entry"; //$NON-NLS-1$
    /**
     * Image for up entry
     */
    public static final String IMG_UP_ENTRY = "up_entry"; //$NON-NLS-1$
    
    /**
     * Pattern to override symbolic addresses when running an LPC program in RAM.
     */
    public static final String P_ALIGN_OVERRIDE_PATTERN = "alignOverridePattern"; //$NON-NLS-1$
    /**
     * Replacement value when symbol will be altered.
     */
    public static final String P_ALIGN_OVERRIDE_VALUE = "alignOverrideValue"; //$NON-NLS-1$
}
