/*
 * Integer codes for the Type argument of CreateWifiInfo: no password, WEP, or WPA passphrase.
 */
package com.norroro.common.utils.wifi;

/**
 * 支持的加密方式
 *
 */

public class WifiCipherType {
	public static final int WIFICIPHER_NOPASS = 0;
	public static final int WIFICIPHER_WEP = 1;
	public static final int WIFICIPHER_WPA = 2;
}
