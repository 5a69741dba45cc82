/*
 * Gives factories pass-through defaults. Element names are kept as they are, and nothing is
 * ignored or expanded. postProcess and filterStream return their input unchanged. getRoot returns
 * whatever setRoot last stored.
 */
package com.fenvavio.utils.xmlparser;

import java.io.InputStream;

import org.xml.sax.Attributes;

/**
 * Factory with plain defaults; subclasses give elementSupported, getID and newElement.
 */
public abstract class AbstractXMLElementFactory implements IXMLElementFactory {
	/**
	 * Null until setRoot is called.
	 */
	private Object[] root;

	@Override
	public boolean expandAttribute(String attributeName, IXMLElement child, IXMLElement parent) {
		return false;
	}

	@Override
	public int getParserFlags() {
		return 0;
	}

	@Override
	public Object[] getRoot() {
		return root;
	}

	@Override
	public void setRoot(Object[] el) {
		root = el;
	}

	@Override
	public boolean ignoreElement(String elementName, Attributes attributes) {
		return false;
	}

	@Override
	public boolean ignoreUnsupported(String elementName) {
		return false;
	}

	@Override
	public String mapElementName(String elementName) {
		return elementName;
	}

	@Override
	public IXMLElement postProcess(IXMLElement el) {
		return el;
	}

	@Override
	public InputStream filterStream(InputStream stream) {
		return stream;
	}

	@Override
	public InputStream getStream(String filterName) {
		// No filtered stream exists for any name.
		return null;
	}
}
