package com.fenvavio.config.database;

/**
 * Listener definition for a vendor selection change
 *
 */
public interface IVendorPackageListener {

    /**
     * Called when a selection has occurred
     *
     * @param chip the selected chip vendor
     */
    public void selectionChanged(ChipVendor chip);
}
