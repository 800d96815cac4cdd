/*
 * Callback through which WifiAdmin delivers a scan outcome, the results list, the current
 * connection and the last network info; the list may be null.
 */
package com.norroro.common.utils.wifi;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

/**
 * 扫描结果的监听者
 * 
 *
 */
public interface IActionScanListener {
	
	public void onScanResult(boolean blnSuc,int nScanErrorCode,List<ScanResult> scanResultList,WifiInfo connWifiInfo,NetworkInfo networkInfo);

}
