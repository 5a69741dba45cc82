// Stand-in for CDT's org.eclipse.cdt.core.settings.model.ICStorageElement, written from the plug-in's callers.
package org.eclipse.cdt.core.settings.model;

/** An XML element of a storage module; the changing methods throw IllegalStateException in a read-only description. */
public interface ICStorageElement {
	String getName();

	/** @return the element's text, null when it has none */
	String getValue();

	void setValue(String value);

	ICStorageElement[] getChildren();

	ICStorageElement[] getChildrenByName(String name);

	ICStorageElement createChild(String name);

	void removeChild(ICStorageElement child);
}
