/*
 * Converts between int values and decimal or hex text. Any failure is logged through Reporter and
 * then rethrown unchanged.
 */
package com.fenvavio.config.database.partssupport;

import com.fenvavio.utils.general.Reporter;

public class FMPPUtils {

	public final static String UTILS_NS = "Utils";
	
    private final static String HEX_PREFIX_LOWER = "0x";
    private final static String HEX_PREFIX_UPPER = "0X";

    private final static int HEX_BASE = 16;

	public final static int strToInt(String str) throws Exception {
		try {
			if (str == null) 
				throw new Exception("String is null.");
			if (str.length() == 0) 
				throw new Exception("String is empty.");
			
			if (str.startsWith(HEX_PREFIX_LOWER) || str.startsWith(HEX_PREFIX_UPPER)) {
				// Either prefix is two characters, so the digits start at index 2. Parsing as long
				// and then narrowing lets "0xFFFFFFFF" yield -1.
				return (int) Long.parseLong(str.substring(HEX_PREFIX_UPPER.length()), HEX_BASE);
			} else {
				return Integer.parseInt(str);
			}
		} catch (Exception e) {
    		Reporter.log(e);		
			throw e;
		}
	}

	public final static String intToHex(int value) throws Exception {
		try {
			// Output is lowercase with no padding, e.g. 255 gives "0xff".
			return HEX_PREFIX_LOWER + Integer.toHexString(value);
		} catch (Exception e) {
    		Reporter.log(e);		
			throw e;
		}
	}
}
