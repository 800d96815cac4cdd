/*
 * Callback for connection progress, through which WifiAdmin reports each Wi-Fi detailed network
 * state and each supplicant state change along with its error code.
 */
package com.norroro.common.utils.wifi;

import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;

/**
 * WiFi 连接监听者
 * 
 */
public interface IActionConnectListener {
	public void onNetworkStateChange(NetworkInfo.DetailedState netWorkInfo,WifiInfo wifiInfo);
	public void onSupplicantStateChange(SupplicantState supplicantState,WifiInfo wifiInfo,int err);
}
