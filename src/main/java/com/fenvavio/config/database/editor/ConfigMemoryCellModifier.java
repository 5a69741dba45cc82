/*
 * Connects table cell editing to ConfigMemory rows. getValue and modify locate the column by
 * finding the property name in the viewer's column-name list. getValue turns a row field into
 * editor input, and modify writes the edited value back and marks the row edited. After that,
 * modify reloads the viewer from the row's parent and reselects the row. setSelection hands
 * validation and selection to a UI job, so they run later on the UI thread instead of inside the
 * current callback.
 */
package com.fenvavio.config.database.editor;

import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.ConfigMemoryLabelProvider;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.progress.UIJob;

/**
 * Cell modifier used by the table viewer.
 * 
 */
public class ConfigMemoryCellModifier implements ICellModifier {

    //
    // Bottom line: get a string from the user and parse it into a 64-bit long
    // with fancy multiplier suffixes. Examples input: "0x10000", "0x10K"
    // If throwException==false, returns 0 if anything is wrong with the input.
    // Otherwise, rethrows the exception.
    //
    public static long getLong(String string, boolean throwsException) {
        // Stays 0 when parsing fails and the caller asked for no exception; null or empty input
        // ends up here too.
        long ret = 0;
        int radix = 10;
        long multiplier = 1;

        try {
            // Lowercased first, so "0X10" and "10K" are accepted as well.
            string = string.toLowerCase();
            if (string.startsWith("0x")) {
                radix = 16;
                string = string.substring(2);
            }
            // Example "0x10k": radix 16, then "10k", then multiplier 1024 on "10", giving 16 *
            // 1024 = 16384.
            if (string.endsWith("k") || string.endsWith("K")) {
                multiplier = 1024;
                string = string.substring(0, string.length() - 1);
            }
            if (string.endsWith("m") || string.endsWith("M")) {
                // Example "2m": 2 * 1048576 = 2097152.
                multiplier = 1024 * 1024;
                string = string.substring(0, string.length() - 1);
            }
            ret = multiplier * Long.parseLong(string, radix);
        } catch (Exception e) {
            if (throwsException) {
                // Only unchecked exceptions can arise in the try block, so this rethrow compiles
                // without a throws clause.
                throw e;
            }
        }
        return ret;
    }

    private final ConfigMemoryTableViewer tableViewer;

    public ConfigMemoryCellModifier(ConfigMemoryTableViewer parentTableViewer) {
        tableViewer = parentTableViewer;
    }

    @Override
    public boolean canModify(Object element, String property) {
        if (!(element instanceof ConfigMemory)) {
            return false;
        }
        ConfigMemory mem = (ConfigMemory) element;
        setSelection(mem);
        return true;
    }

    @Override
    public Object getValue(Object element, String property) {
        // An unknown property gives index -1 and falls to the default case.
        int columnIndex = tableViewer.getColumnNamesList().indexOf(property);
        Object result = null;
        ConfigMemory mem = (ConfigMemory) element;

        switch (columnIndex) {
        case ConfigMemoryLabelProvider.TYPE: // memory type
            String stringValue = mem.getMemoryName();
            String[] choices = ConfigMemory.getMemoryTypeNames();
            int i;
            // Scans from the end and stops at index 0 without testing it, so an unmatched name
            // yields 0. Example: with choices [A, B, C], "B" gives 1 and "X" gives 0.
            for (i = choices.length - 1; !stringValue.equals(choices[i]) && i > 0; i--)
                ;
            result = Integer.valueOf(i);
            break;
        case ConfigMemoryLabelProvider.NAME: // name
            result = mem.getName();
            break;
        case ConfigMemoryLabelProvider.LOCATION: // location
            // Written as hex so that getLong parses the text back unchanged.
            result = String.format("0x%x", Long.valueOf(mem.getLocation()));
            break;
        case ConfigMemoryLabelProvider.SIZE: // size
            result = String.format("0x%x", Long.valueOf(mem.getSize()));
            break;
        case ConfigMemoryLabelProvider.DRIVER: // flash driver
            result = mem.getDriver();
            break;
        default:
            result = "";
            break;
        }
        return result;
    }

    @Override
    public void modify(final Object element, String property, final Object value) {
        if (element == null) {
            return;
        }
        // Here the element is the TableItem, unlike canModify and getValue, which receive the
        // ConfigMemory itself.
        TableItem item = (TableItem) element;
        ConfigMemory mem = (ConfigMemory) item.getData();
        int columnIndex = tableViewer.getColumnNamesList().indexOf(property);
        switch (columnIndex) {
        case ConfigMemoryLabelProvider.TYPE: // memory type
            mem.setType(((Integer) value).intValue());
            mem.setEdited();
            break;
        case ConfigMemoryLabelProvider.NAME: // name
            mem.setName((String) value);
            mem.setEdited();
            break;
        case ConfigMemoryLabelProvider.LOCATION: // location
            // Text that does not parse is stored as 0 without any error, because getLong is called
            // with false.
            mem.setLocation(getLong((String) value, false));
            mem.setEdited();
            break;
        case ConfigMemoryLabelProvider.SIZE: // size
            mem.setSize(getLong((String) value, false));
            mem.setEdited();
            break;
        case ConfigMemoryLabelProvider.DRIVER: // flash driver
            mem.setDriver((String) value);
            mem.setEdited();
            break;
        default:
            break;
        }
        // Reloads the rows from the memory's parent, then reselects the edited row.
        tableViewer.setInput(mem.getParent());
        setSelection(mem);
    }

    private void setSelection(final ConfigMemory mem) {
        UIJob job = new UIJob("") {
            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                tableViewer.isValidMemoryConfiguration(mem);
                tableViewer.setSelection(mem);
                return Status.OK_STATUS;
            }
        };
        // A system job is kept out of the progress views.
        job.setSystem(true);
        job.schedule();
    }
}
