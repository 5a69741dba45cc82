/*
 * Supplies the text for each column of a memory table from a ConfigMemory row, with no images. The
 * column constants below are the indices getColumnText switches on, so column setup must use the
 * same numbers.
 */
package com.fenvavio.config.database;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class ConfigMemoryLabelProvider implements ITableLabelProvider {

    /*
     * Each of the columns in the table has an index, these are referenced when configuring the columns
     */
    public static final int TYPE = 0;
    public static final int NAME = 1;
    public static final int ALIAS = 2;
    public static final int LOCATION = 3;
    public static final int SIZE = 4;
    public static final int DRIVER = 5;

    private static final String EMPTY_STRING = ""; //$NON-NLS-1$
    private static final String HEX_PREFIX = "0x"; //$NON-NLS-1$

    @Override
    public void addListener(ILabelProviderListener listener) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
        String text = EMPTY_STRING;
        ConfigMemory cm = (ConfigMemory) element;

        switch (columnIndex) {
        case TYPE:
            text = cm.getMemoryName();
            break;
        case NAME:
            text = String.format("%s", cm.getName()); //$NON-NLS-1$
            break;
        case ALIAS:
            text = String.format("%s", cm.getAlias()); //$NON-NLS-1$
            break;
        case LOCATION:
            text = HEX_PREFIX + Long.toHexString(cm.getLocation());
            break;
        case SIZE:
            text = HEX_PREFIX + Long.toHexString(cm.getSize());
            break;
        case DRIVER:
            text = cm.getDriver();
            break;
        default:
            break;
        }
        return text;
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
    }

}
