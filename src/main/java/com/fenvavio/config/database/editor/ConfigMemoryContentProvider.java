/*
 * Supplies a JFace structured viewer with the config memory array of a ConfigInfo input; the other
 * hooks are empty because nothing is held between inputs.
 */
package com.fenvavio.config.database.editor;

import com.fenvavio.config.database.ConfigInfo;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Provides memory regions for the table viewer
 */

public class ConfigMemoryContentProvider implements IStructuredContentProvider {

	public void dispose() {
	}

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof ConfigInfo) {
			return ((ConfigInfo) inputElement).getConfigMemory();
		}
		// Any other input, including null, yields null rather than an empty array.
		return null;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
