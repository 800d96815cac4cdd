/*
 * Opens the CCDP_SETTING preference store through the application context and names its automatic
 * Wi-Fi connect key.
 */
package com.lanmerel.cloud.obd.three.datakeeper;

public class YhCCDPSetting extends YhPreferenceBase {

	private static final String NAME = "CCDP_SETTING";

	public static final String WIFI_CONNECT_AUTOMATICALLY = "WIFI_CONNECT_AUTOMATICALLY";

	public YhCCDPSetting() {
		super(NAME);
	}

}
