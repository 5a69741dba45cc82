package com.fenvavio.config.constants;

/**
 * Override keys. Those built on SERVER all begin with "server.", so SERVER_APLIMIT is
 * "server.APLimit".
 */
public interface IOverrideConstants {
    /**
     * Prefix for server overrides.
     */
    public static final String SERVER = "server."; //$NON-NLS-1$
    
    
    /**
     * Overrides for APMULTIPLIER. this is what we actually pass into the server, "APMULTIPLIER" is
     * only a concept in the UI
     */
    public static final String SERVER_APLIMIT = SERVER + "APLimit"; //$NON-NLS-1$
    /**
     * Overrides for server default properties file.
     */
    public static final String SERVER_PROPERTIES = SERVER + "properties"; //$NON-NLS-1$
    /**
     * Force flash driver for target. Note that you also need to force the flash as well by specifying "-defFlash" in the "other options" section
     */ 
    public final static String FLASH_NAME = "flash.driver.override"; //$NON-NLS-1$ 
    /**
     * Disable ISP reset when flashing.
     */
    public static final String DISABLE_ISP_RESET = "disable.isp.reset"; //$NON-NLS-1$
}
