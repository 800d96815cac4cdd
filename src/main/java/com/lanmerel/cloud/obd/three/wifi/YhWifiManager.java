/*
 * Keeps one process-wide WifiAdmin wrapper that scans on a timer, keeps only networks whose
 * upper-cased SSID contains a fixed marker, and reconnects to one configured network. WifiAdmin
 * calls back into the three listener methods. Each of them passes the event to the optional
 * NotifyRefresh listener and updates shared state: the attempt counter, the filter flag and the
 * scan interval. Every connection attempt goes through connectEx, which lets at most one attempt
 * through per 15 seconds and caps attempts per reset of tryCount. init must run before
 * getInstance, and a target must be set by setConnectWifi or connect(YhWifiInfo) before
 * reconnection can act.
 */
package com.lanmerel.cloud.obd.three.wifi;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.widget.Toast;

import com.norroro.common.utils.wifi.IActionConnectListener;
import com.norroro.common.utils.wifi.IActionScanListener;
import com.norroro.common.utils.wifi.WifiAdmin;
import com.norroro.commons.assist.Check;
import com.norroro.commons.log.LogUtils;
import com.norroro.commons.timer.TimerTool;
import com.lanmerel.cloud.obd.three.datakeeper.YhCCDPSetting;
import com.lanmerel.cloud.obd.two.base.MainApplication;

import java.util.ArrayList;
import java.util.List;

public class YhWifiManager implements IActionScanListener,
		IActionConnectListener {

	/**
	 * This field is static, so changes made by connect(YhWifiInfo) or by a scan result apply to
	 * the single instance. A new value only takes effect at the next startTimer call, which
	 * happens after each finished scan.
	 */
	private static volatile long time = 1000 * 30;// 自动扫描wifi间隔时间
	private static volatile YhWifiManager mInstance = null;
	/**
	 * connectEx tries while tryCount <= MaxTime, so from a reset value of 0 it makes up to seven
	 * attempts (tryCount 0 through 6) before it stops.
	 */
	private static int MaxTime = 6;// 最大尝试连接次数
	private Context mContext = null;
	private WifiAdmin wifiAdmin = null;// wifi管理

	private YhWifiInfo yhWifiInfo = null;// 配置好的WIFI
	private List<ScanResult> scanResultList = new ArrayList<ScanResult>();// 扫描结果
	/**
	 * The constructor loads this from the stored setting. setConnect_Automatically changes it in
	 * memory only.
	 */
	private volatile boolean connect_Automatically = false;// 不自动连接到WIFI.
	private int tryCount = 0;// 连接次数.
	/**
	 * Each firing starts a scan. The finished-scan callback restarts the timer, and cancels it
	 * while the device is already on the configured network.
	 */
	private final TimerTool timerTool = new TimerTool() {

		@Override
		public void doTask() {
			startScan();
		}
	};
	private boolean isReconnect = false;// 是否重连.
	private boolean isFilterScan = false;// 过滤扫描.

	private volatile long timeTick = 0;
	private NotifyRefresh notifyRefreshListenner = null;

	/**
	 * Double-checked locking on the volatile field, so only the first call's context is kept and
	 * later calls are ignored.
	 */
	static public void init(Context mContext) {
		if (mInstance == null)
			synchronized (YhWifiManager.class) {
				if (mInstance == null)
					mInstance = new YhWifiManager(mContext);
			}
	}

	static public YhWifiManager getInstance() {
		if (mInstance == null)
			throw new RuntimeException("null Exception!");
		return mInstance;
	}

	private YhWifiManager(Context mContext) {
		super();
		this.mContext = mContext;
		wifiAdmin = new WifiAdmin(this.mContext);
		wifiAdmin.setActionScanListener(this);
		wifiAdmin.setActionConnectListener(this);
		timerTool.startTimer(time);
		connect_Automatically = new YhCCDPSetting().get(
				"WIFI_CONNECT_AUTOMATICALLY", false);
	}

	/*
	 * 网络连接状态变化时回调, 更新扫描过滤状态并提示连接状况.
	 */
	@Override
	public void onNetworkStateChange(NetworkInfo.DetailedState id,
			WifiInfo wifiInfo) {
		if (notifyRefreshListenner != null)
			notifyRefreshListenner.onNotifyNetworkStateChange(id, wifiInfo);

		// With the platform's DetailedState order, this range is CONNECTING, AUTHENTICATING and
		// OBTAINING_IPADDR. isFilterScan is raised in that range and cleared on CONNECTED or
		// DISCONNECTED.
		if (id.ordinal() >=NetworkInfo.DetailedState.CONNECTING.ordinal()&& id.ordinal()< NetworkInfo.DetailedState.CONNECTED
				.ordinal()) {
			isFilterScan = true;
		} else if (id == NetworkInfo.DetailedState.CONNECTED
				|| id == NetworkInfo.DetailedState.DISCONNECTED) {
			isFilterScan = false;
		}

		if (id == NetworkInfo.DetailedState.CONNECTED) {
			try {
				showToast("已经连接到WLAN : " + wifiInfo.getSSID());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A successful connection resets the attempt budget, so a later drop can use all of
			// MaxTime again.
			tryCount = 0;
		} else if (id == NetworkInfo.DetailedState.DISCONNECTED) {
			try {
				showToast("WLAN连接已经断开");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// isReconnect stays set through CONNECTED and is cleared only by states other than
			// CONNECTED and DISCONNECTED.
			if (!isReconnect) {
				isReconnect = true;
				if (!Check.isNull(yhWifiInfo)) {
				}
			}
		} else
			isReconnect = false;
	}

	/*
	 * Wi-Fi 请求者状态变化时回调.
	 */
	@Override
	public void onSupplicantStateChange(SupplicantState id, WifiInfo wifiInfo,
			int supError) {
		NetworkInfo netInfo = wifiAdmin.getNetworkInfo();
		if (!Check.isNull(netInfo)) {
			if (id.ordinal() > SupplicantState.SCANNING.ordinal()
					&& netInfo.getDetailedState() != NetworkInfo.DetailedState.CONNECTED)
				isFilterScan = true;
			// While an address is being obtained or the link is up, the method returns here, so
			// the event never reaches the listener or the retry below.
			if (netInfo.getDetailedState() == NetworkInfo.DetailedState.OBTAINING_IPADDR
					|| netInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)
				return;
		}
		if (notifyRefreshListenner != null)
			notifyRefreshListenner.onNotifySupplicantStateChange(id, wifiInfo,
					supError);
		// Supplicant error code 1 triggers another attempt. Because connectEx is throttled,
		// repeated errors within 15 seconds start at most one attempt.
		if (supError == 1 && !Check.isNull(yhWifiInfo)) {// 用户名密码错误.
			connectEx(yhWifiInfo);
		}

	}

	/*
	 * 扫描到wifi结果回调
	 */
	@Override
	public void onScanResult(boolean finish, int length,
			List<ScanResult> scanResults, WifiInfo wifiInfo,
			NetworkInfo networkInfo) {
		// Partial results are ignored. Only a finished scan rebuilds scanResultList, and
		// getScanResult hands out that same list, so callers see it cleared and refilled here.
		if (finish) {// 扫描完成
			timerTool.startTimer(time);// 复位计数器
			scanResultList.clear();
			if (!Check.isEmpty(scanResults)) {
				final int size = scanResults.size();
				for (int i = 0; i < size; i++) {
					ScanResult scanResult = scanResults.get(i);
					LogUtils.d(scanResult.toString());
					if (scanResult.SSID.toUpperCase().contains("CCDP")) {
						scanResultList.add(scanResult);
						LogUtils.d(scanResult.SSID);
					}
					// Reconnect when the configured SSID is in range but the current link is
					// another network. If the device is already on the configured network, the
					// scan timer is cancelled until the next finished scan restarts it.
					if (connect_Automatically
							&& WifiUtils.checkSsidEqual(yhWifiInfo, scanResult)
							&& !WifiUtils.checkSsidEqual(yhWifiInfo, wifiInfo)) {// 发现默认的.
						LogUtils.d("发现默认wifi --"+wifiInfo.toString());
						LogUtils.d(yhWifiInfo.toString());
						tryCount = 0;
						connectEx(yhWifiInfo);
						// After an automatic connect, the interval returns to 30 seconds,
						// replacing the 10 seconds set by connect(YhWifiInfo).
						time = 1000 * 30;
					} else if (WifiUtils.checkSsidEqual(yhWifiInfo, wifiInfo))
						timerTool.cancelTimer();
				}
			}
			if (notifyRefreshListenner != null)
				notifyRefreshListenner.onNotifyScanResult(finish,
						scanResultList, wifiInfo, networkInfo);
		}
	}

	/**
	 * Returns true at most once per 15 seconds and records the time when it does. Example: with
	 * timeTick at 100000, a call at 110000 gives false, and a call at 116000 gives true and stores
	 * 116000.
	 */
	private boolean isTimeout() {
		boolean bR = false;
		long curTime = System.currentTimeMillis();
		if (curTime - timeTick > 15000) {
			timeTick = curTime;
			bR = true;
		}
		return bR;
	}

	/*
	 * 正式连接到WIFI.
	 */
	private void connectEx(YhWifiInfo yhWifiInfo) {
		// The null check runs first, so a missing target does not use up the 15-second window.
		// When isTimeout gives false, the attempt is dropped, not deferred.
		if (Check.isNull(yhWifiInfo) || isTimeout() == false)
			return;
		WifiInfo wifiInfo = wifiAdmin.getConnectionInfo();
		if (Check.isNull(wifiInfo) || Check.isNull(wifiInfo)
				|| !WifiUtils.checkSsidEqual(wifiInfo, yhWifiInfo)) {
			int typeWifi = yhWifiInfo.getWifiCipherType();
			// Once tryCount passes MaxTime, nothing is attempted until connect(YhWifiInfo), a
			// CONNECTED state or a matching scan result sets it back to 0.
			if (tryCount <= MaxTime) {
				tryCount++;
				if (this.yhWifiInfo.isUsedDefaultPassWord())
					connect(this.yhWifiInfo.getSSID(), this.yhWifiInfo.tryNextPWD(),
							typeWifi);
				else
					connect(this.yhWifiInfo.getSSID(), this.yhWifiInfo.getPassWord(),
							typeWifi);
			}
		}
	}

	// 关联连接WIFI.
	public void setConnectWifi(YhWifiInfo yhWifiInfo) {
		this.yhWifiInfo = yhWifiInfo;
	}

	// 关联连接WIFI.tryCount
	public void connect(YhWifiInfo yhWifiInfo) {
		// Shortens the scan interval to 10 seconds and resets the attempt budget, then tries at
		// once. The attempt is still dropped if another one went through less than 15 seconds ago.
		time = 1000 * 10;
		this.yhWifiInfo = yhWifiInfo;
		this.tryCount = 0;
		connectEx(this.yhWifiInfo);
	}

	public void connect(String ssid, String pwd, int wifiTye) {
		WifiConfiguration wfg = wifiAdmin.CreateWifiInfo(ssid, pwd, wifiTye);
		wifiAdmin.addNetwork(wfg);
	}

	public WifiInfo getConnectionInfo() {
		return wifiAdmin.getConnectionInfo();
	}

	public boolean isConnected(ScanResult scanResult) {
		WifiInfo wifiInfo = wifiAdmin.getConnectionInfo();
		return WifiUtils.checkSsidEqual(wifiInfo, scanResult);
	}

	public void disConnectWifi(int NetId) {
		wifiAdmin.disConnectWifi(NetId);
	}

	public List<ScanResult> getScanResult() {
		return scanResultList;
	}

	public void setNotifyRefreshListenner(
			NotifyRefresh notifyRefreshListenner) {
		this.notifyRefreshListenner = notifyRefreshListenner;
	}

	public void startScan() {
		wifiAdmin.startScan();
	}

	public int checkWifiState() {
		return wifiAdmin.checkState();
	}

	/**
	 * Starts a scan immediately, so the new flag is applied to the next finished scan without
	 * waiting for the timer.
	 */
	public void setConnect_Automatically(boolean connect_Automatically) {
		this.connect_Automatically = connect_Automatically;
		startScan();
	}

	/**
	 * 回调接口.
	 */
	public interface NotifyRefresh {
		void onNotifyScanResult(boolean finish, List<ScanResult> scanResults,
				WifiInfo wifiInfo, NetworkInfo networkInfo);

		void onNotifyNetworkStateChange(NetworkInfo.DetailedState id,
				WifiInfo wifiInfo);

		void onNotifySupplicantStateChange(SupplicantState id,
				WifiInfo wifiInfo, int supError);
	}

	private void showToast(String s) {
		Toast.makeText(MainApplication.getInstance().getApplicationContext(),
				s, Toast.LENGTH_SHORT).show();

	}

}
