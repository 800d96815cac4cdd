/*
 * Converts the ssid and password a settings page sends into a YhWifiInfo, always with cipher type
 * 2; mode is left out of the conversion.
 */
package com.lanmerel.cloud.obd.three.gson.bean;

import com.norroro.commons.assist.Check;
import com.lanmerel.cloud.obd.three.wifi.YhWifiInfo;

public class SettingWifiInfoBean {

	public String ssid="";

	public String password="";

	public int mode=0;

	public YhWifiInfo toYhWifiInfo(){
		YhWifiInfo yhWifiInfo = new YhWifiInfo();
		yhWifiInfo.setSSID(ssid);
		yhWifiInfo.setPassWord(password);
		yhWifiInfo.setUsedDefaultPassWord(Check.isEmpty(password));// 页面给了密码就用它，和 WifiDBManager.getDefault 一样
		yhWifiInfo.setWifiCipherType(2);

		return yhWifiInfo;
	}
}
