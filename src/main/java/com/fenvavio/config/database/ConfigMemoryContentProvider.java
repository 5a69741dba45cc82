package com.fenvavio.config.database;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The input must itself be the element array, e.g. a ConfigMemory[]. Any other input fails the
 * cast in getElements.
 */
public class ConfigMemoryContentProvider implements IStructuredContentProvider {

    @Override
    public void dispose() {
        /* Nothing to dispose */
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
     */
    @Override
    public Object[] getElements(Object inputElement) {
        return (Object[]) inputElement;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers. Viewer,
     * java.lang.Object, java.lang.Object)
     */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        /* No changes to listen for */
    }
}
