package com.fenvavio.config.database;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 *
 * provide an interface for indicating if a VendorPackageSelection change to a Target can be allowed.
 *
 */
public interface IVendorPackageSelectionChangeValidator {
    /**
     * @return  return true if the selection is allowed and/or false if it is not.
     */
    public boolean allowSelectionChange(ChipVendor targetSelection, IStructuredSelection vendorPackageData);
}
