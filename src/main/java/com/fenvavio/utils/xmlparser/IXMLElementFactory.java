package com.fenvavio.utils.xmlparser;

import java.io.InputStream;

import org.xml.sax.Attributes;

/**
 * Creates the elements of an XML tree read by {@link XMLParser}.
 */
public interface IXMLElementFactory {

	/** @return whether an element of that name is created */
	boolean elementSupported(String elementName);

	/** @return true if the factory took care of the attribute, which is then not set as a property of child */
	boolean expandAttribute(String attributeName, IXMLElement child, IXMLElement parent);

	String getID();

	int getParserFlags();

	Object[] getRoot();

	/** @return true to skip the element and everything inside it */
	boolean ignoreElement(String elementName, Attributes attributes);

	/** @return true to skip an unsupported element with its content; otherwise its content is kept */
	boolean ignoreUnsupported(String elementName);

	String mapElementName(String elementName);

	IXMLElement newElement(String elementName);

	/** Called when an element is complete; the result (null drops it) is added to the tree. */
	IXMLElement postProcess(IXMLElement el);

	/** Receives the root elements when a document is parsed. */
	void setRoot(Object[] el);

	InputStream filterStream(InputStream stream);

	InputStream getStream(String filterName);
}
