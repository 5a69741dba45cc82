/*
 * XML element factory, identified by "com.fenvavio.trueview.element", that accepts the element
 * names XMLPeripheral.isSupported allows and creates an XMLPeripheral for each requested type
 * string.
 */
package com.fenvavio.config.info;

import com.fenvavio.utils.xmlparser.AbstractXMLElement;
import com.fenvavio.utils.xmlparser.AbstractXMLElementFactory;

public class SystemFactory extends AbstractXMLElementFactory {

	/** The factory's identifier */
	private static final String factoryID = "com.fenvavio.trueview.element";
	
	@Override
	public boolean elementSupported(String name) {
		return XMLPeripheral.isSupported(name);
	}

	@Override
	public String getID() {
		 return factoryID;
	}

	@Override
	public AbstractXMLElement newElement(String typeString) {
		return new XMLPeripheral(typeString);
	}

}
