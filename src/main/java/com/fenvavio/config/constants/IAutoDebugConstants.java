package com.fenvavio.config.constants;

/**
 * Constants for auto-debug
 */
public interface IAutoDebugConstants {
    /**
     * Debug controls for multicore debugging.
     */
    public static final String P_ENABLE_MULTICORE_AUTODEBUG = "autodebug.enable"; //$NON-NLS-1$
    /**
     * List of cores to exclude from auto attaching
     */
    public static final String P_AUTODEBUG_EXCLUDE_LIST = "autodebug.exclude.list"; //$NON-NLS-1$
    /**
     * Delay between when secondary cores are attached.
     */
    public static final String P_DELAY_MULTICORE_AUTODEBUG = "autodebug.delay"; //$NON-NLS-1$
}
