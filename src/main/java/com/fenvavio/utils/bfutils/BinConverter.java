/*
 * Encodes bytes as a lower-case hexadecimal string.
 */
package com.fenvavio.utils.bfutils;

public final class BinConverter {

	private BinConverter() {
	}

	/** @return the bytes as lower-case hex */
	public static String convert(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking drops the sign extension: byte -1 gives "ff", and byte 10 gives "0a".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
