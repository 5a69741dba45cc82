/*
 * Orders ChipVendor entries so that any whose family starts with "generic" (in any case) come
 * after all the others. Pairs in the same group, or pairs with a null family, fall back to
 * ChipVendor's own compareTo.
 */
package com.fenvavio.config.database.editor;

import com.fenvavio.config.database.ChipVendor;

import java.util.Comparator;

public class ChipVendorComparator implements Comparator<ChipVendor> {

    private static final String GENERIC_PREFIX = "generic";

    @Override
    public int compare(ChipVendor o1, ChipVendor o2) {

        String f1 = o1.getFamily();
        String f2 = o2.getFamily();

        if (f1 != null && f2 != null) {
            if (f1.toLowerCase().startsWith(GENERIC_PREFIX) && !f2.toLowerCase().startsWith(GENERIC_PREFIX)) {
                return +1;
            } else if (!f1.toLowerCase().startsWith(GENERIC_PREFIX) && f2.toLowerCase().startsWith(GENERIC_PREFIX)) {
                return -1;
            }
        }

        return o1.compareTo(o2);
    }
}
