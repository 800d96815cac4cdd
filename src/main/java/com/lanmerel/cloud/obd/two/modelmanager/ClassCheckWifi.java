/*
 * Turns system Wi-Fi broadcasts into connect and disconnect calls on MainActivity, reporting only
 * transitions from the last known state held in m_connected. start seeds that state from
 * checkNetworkInfo and registers m_receiver for three actions, and exit unregisters it.
 * m_registered makes both calls idempotent, so a repeated start or exit does nothing extra.
 */
package com.lanmerel.cloud.obd.two.modelmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.common.LocalProtocol;
import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.three.ui.MainActivity;

/**
 * 监视手机的 Wi-Fi 连接：连上时通知主界面（稍后自动搜索设备），断开时通知主界面设备断开（WIFI_BREAK = 6）。
 * start 时记下当前状态，之后只在状态改变时通知；start 注册广播，exit 注销。
 */
public class ClassCheckWifi
{
	private static final String TAG = ClassCheckWifi.class.getSimpleName();

	private MainActivity m_activity = null;
	private boolean m_registered = false;
	private boolean m_connected = false;

	public ClassCheckWifi(MainActivity activity)
	{
		m_activity = activity;
	}

	public void start()
	{
		if (m_registered)
		{
			return;
		}
		// Seeding the state first means a phone already on Wi-Fi at start produces no notification
		// until the state actually changes.
		m_connected = checkNetworkInfo(m_activity);
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		m_activity.registerReceiver(m_receiver, filter);
		m_registered = true;
	}

	public void exit()
	{
		if (m_registered)
		{
			// The flag is cleared before unregistering, and the check guards against
			// unregisterReceiver throwing IllegalArgumentException for a receiver that was never
			// registered.
			m_registered = false;
			m_activity.unregisterReceiver(m_receiver);
		}
	}

	/**
	 * @return true 手机 Wi-Fi 已连接
	 */
	public static boolean checkNetworkInfo(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both a missing ConnectivityManager and a null NetworkInfo count as not connected.
		NetworkInfo info = (cm == null) ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean connected = info != null && info.isConnected();
		LogUtils.d(TAG, "Wi-Fi " + (connected ? "已连接" : "未连接"));
		return connected;
	}

	private BroadcastReceiver m_receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// NETWORK_STATE_CHANGED carries its own NetworkInfo, and WIFI_STATE_CHANGED to any
			// state other than enabled means disconnected without a query. Every other case,
			// including CONNECTIVITY_ACTION and Wi-Fi becoming enabled, asks ConnectivityManager.
			boolean connected;
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()))
			{
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				connected = info != null && info.isConnected();
			}
			else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())
					&& WifiManager.WIFI_STATE_ENABLED != intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN))
			{
				connected = false;
			}
			else
			{
				connected = checkNetworkInfo(context);
			}
			// Several registered actions can arrive for one change, so comparing with m_connected
			// sends each transition only once.
			if (connected == m_connected)
			{
				return;
			}
			m_connected = connected;
			LogUtils.d(TAG, "Wi-Fi状态改变:" + connected);
			if (connected)
			{
				m_activity.onWifiConnectStatus(true);
			}
			else
			{
				//设备断开
				m_activity.SendCommand(LocalProtocol.common.WIFI_BREAK, null);
			}
		}
	};
}
