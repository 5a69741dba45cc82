package com.fenvavio.utils.xmlparser;

/**
 * An element of a parsed XML tree, created by an {@link IXMLElementFactory}.
 */
public interface IXMLElement {

	/** Sets an attribute (or the text, key "characters") of this element. */
	Object setProperty(String key, String value);

	/** Appends a child element and makes this element its parent. */
	void addChild(IXMLElement child);

	/** @see AbstractXMLElement#findType(Object[], int) */
	static Object[] findType(Object[] elements, int type) {
		return AbstractXMLElement.findType(elements, type);
	}
}
