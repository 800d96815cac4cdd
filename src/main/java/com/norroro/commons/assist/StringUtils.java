/*
 * Wraps a string in double quotes unless both ends already are quotes; input Check.isEmpty accepts
 * becomes "".
 */
package com.norroro.commons.assist;

public class StringUtils {
	
	public static String convertToQuotedString(String str) {
	    if (Check.isEmpty(str)) {
	        str = "";
	    } else {
	    	int lastPos = str.length() - 1;
	        if (lastPos >= 0) {
	            // A lone quote counts as both ends, so it is returned unchanged.
	            if (str.charAt(0) != '"' || str.charAt(lastPos) != '"') {
	                str = "\"" + str + "\"";
	            }
	        }
	    }
	    return str;
	}
}
