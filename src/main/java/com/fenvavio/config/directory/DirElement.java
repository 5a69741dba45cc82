package com.fenvavio.config.directory;

import com.fenvavio.utils.xmlparser.AbstractXMLElement;

import java.util.Locale;

/**
 * An element of the chip-directory XML. Attribute names are kept in lower case.
 */
public class DirElement extends AbstractXMLElement {
	private static final long serialVersionUID = 1L;

	/** Element names; the index is the type code (vendor containers: 1 and 3, chip entries: 4) */
	private static final String[] sTABLE_ELEMENT_TYPES = {
		"directory", //$NON-NLS-1$
		"vendor", //$NON-NLS-1$
		"family", //$NON-NLS-1$
		"chips", //$NON-NLS-1$
		"chip" //$NON-NLS-1$
	};

	public DirElement(String typeString) {
		super(typeString);
	}

	public static boolean isSupported(String type) {
		return isSupported(sTABLE_ELEMENT_TYPES, type);
	}

	@Override
	public int getType() {
		// The type code is the index in sTABLE_ELEMENT_TYPES, so the table order must not change.
		return getType(sTABLE_ELEMENT_TYPES);
	}

	@Override
	public synchronized Object setProperty(String key, String value) {
		// The root locale keeps the lower-casing the same under any default locale, for example
		// the Turkish dotless i.
		return super.setProperty(key.toLowerCase(Locale.ROOT), value);
	}
}
