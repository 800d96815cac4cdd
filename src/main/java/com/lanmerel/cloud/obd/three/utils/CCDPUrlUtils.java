/*
 * Reads the key=value pairs that follow the "empty.htm#" marker in a URL into a map. The text
 * after the marker is split on '&', and then each piece is split on '='.
 */
package com.lanmerel.cloud.obd.three.utils;

import com.norroro.commons.assist.Check;

import java.util.HashMap;

public class CCDPUrlUtils {

    public static final String  PARAM_BEGIN     = "empty.htm#";
    private static int          PARAM_BEGIN_LEN = PARAM_BEGIN.length();
    public static final String  FunctionID      = "FunctionID";

    public static HashMap<String, String> urlMap(String strUrl) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        
        int pos = strUrl.indexOf(PARAM_BEGIN);
        
        // no parameter marker in the url
        if (pos < 0) {return hashMap;}
        
        // The parameters start right after the marker. For example, "a/empty.htm#x=1&y&k=a=b"
        // yields only {x=1}: "y" splits into one part and "k=a=b" splits into three, so both are
        // skipped.
        String param = strUrl.substring(PARAM_BEGIN_LEN + pos);
        
        if (Check.isEmpty(param)) {return hashMap;}

        String[] filter_one = param.split("&");
        String[] filter_two;

        for (String filter : filter_one){
            
            filter_two = filter.split("=");
            
            if (Check.isEmpty(filter_two) || filter_two.length != 2) {
                continue;
            }

            // A repeated key keeps the last value seen.
            hashMap.put(filter_two[0], filter_two[1]);
        }
        
        return hashMap;
    }
}
