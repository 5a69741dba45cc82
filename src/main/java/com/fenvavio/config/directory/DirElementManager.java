package com.fenvavio.config.directory;

import com.fenvavio.utils.xmlparser.AbstractXMLElementFactory;
import com.fenvavio.utils.xmlparser.IXMLElement;
import com.fenvavio.utils.xmlparser.XMLParser;

import java.io.File;

/**
 * Reads a chip-directory XML file, with its XIncluded part-directory files, into {@link DirElement}s.
 */
public class DirElementManager extends XMLParser {

	/**
	 * Builds elements only for the names in the DirElement table.
	 */
	private static class Factory extends AbstractXMLElementFactory {
		@Override
		public boolean elementSupported(String elementName) {
			return DirElement.isSupported(elementName);
		}

		@Override
		public String getID() {
			return "com.fenvavio.config.directory"; //$NON-NLS-1$
		}

		@Override
		public IXMLElement newElement(String elementName) {
			return new DirElement(elementName);
		}
	}

	/** @return the root elements of the file */
	public Object[] parse(File file) throws Exception {
		// Each call uses a new factory, so separate parses share no element state.
		return parseXML(file.toURI().toURL(), new Factory());
	}
}
