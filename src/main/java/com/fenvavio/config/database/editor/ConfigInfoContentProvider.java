package com.fenvavio.config.database.editor;

import com.fenvavio.config.database.ConfigInfo;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Defines the methods used by the TableViewer to obtain data to used when
 * populating the table.
 * 
 */
public class ConfigInfoContentProvider implements IStructuredContentProvider {

    /**
     * No resources are held and the input is read afresh on each getElements call, so dispose and
     * inputChanged have nothing to do.
     */
    @Override
    public void dispose() {
    }

    /**
     * Returns the memory regions of a ConfigInfo input, or null for any other
     * input.
     */
    @Override
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof ConfigInfo) {
            ConfigInfo mc = (ConfigInfo) inputElement;
            return mc.getConfigMemory();
        }
        return null;
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
}
