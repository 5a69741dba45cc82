package com.fenvavio.config.info;

import com.fenvavio.utils.xmlparser.XMLParser;

import java.net.URL;

/**
 * Reads peripheral address map information using the system factory
 *
 */
class SystemDB extends XMLParser {
	
	private Object[] peripherals;		// List of system peripherals
	
	/**
	 * Default constructor
	 */
	public SystemDB() {
	}
	
	/**
	 * Return a reference to the peripheral DB
	 * @return reference to peripheral DB
	 */
	public Object[] getPeripherals() {
		return peripherals;
	}
	
	/** 
	 * Open and parse the given URL
	 * @param url - URL to use
	 */
	public void parse(URL url) throws Exception {
		// Each call replaces the previous array with the one built by a fresh SystemFactory.
		peripherals = super.parseXML(url, new SystemFactory());
	}
	
	/**
	 * Clean any resources from this class
	 */
	public void dispose() {
		if (peripherals != null) {
			// Entries are cleared before the field is dropped, so a caller still holding the array
			// from getPeripherals sees nulls too.
			for (int i = 0; i < peripherals.length; i++)
				peripherals[i] = null;
			peripherals = null;
		}
	}
}
