package com.fenvavio.utils.general;

/**
 * A key and its value, e.g. for <code>${key}</code> replacement.
 */
public class KeyValuePair {

	private final String key;
	private final String value;

	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + "=" + value; //$NON-NLS-1$
	}
}
