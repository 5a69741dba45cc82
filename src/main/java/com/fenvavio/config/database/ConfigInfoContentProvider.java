package com.fenvavio.config.database;

import java.util.Arrays;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/** 
 * Content provider for the list view of the ConfigInfo
 */
public class ConfigInfoContentProvider implements IStructuredContentProvider {

	@Override
	public void dispose() {
	}

	/** 
	 * @return the list of keys in the ConfigInfo database
	 */
	@Override
	public Object[] getElements(final Object inputElement) {
		// Property names are sorted for display. Any other input gives an empty list.
		if (inputElement instanceof ConfigInfo) {
			ConfigInfo info = (ConfigInfo) inputElement;
			Object[] infos = info.getPropertyNames();
			Arrays.sort(infos);
			return infos;
		}
		return new Object[0];
	}

	@Override
	public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
	}
}
