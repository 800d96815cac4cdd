/*
 * Wraps the system WifiManager as a process-wide object: init builds it once, its constructor
 * registers a receiver for Wi-Fi, supplicant and connectivity broadcasts, and exit unregisters it.
 * Callers act through openWifi, startScan, CreateWifiInfo followed by addNetwork, and
 * disConnectWifi. Incoming broadcasts go to handleEvent, which routes them to the scan or connect
 * listener set on the instance. Scan results reach the scan listener only after a startScan posted
 * to the Scanner handler has been accepted by the system. After a supplicant DISCONNECTED, later
 * supplicant events arm a 20-second Timer task, which the network states OBTAINING_IPADDR or
 * CONNECTED cancel.
 */
package com.norroro.common.utils.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.norroro.commons.assist.Check;
import com.norroro.commons.log.LogUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * WiFi 管理类
 */
public class WifiAdmin {

    /**
     * Last NetworkInfo taken from a NETWORK_STATE_CHANGED broadcast, of any network type; null
     * until the first such broadcast arrives.
     */
    public NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    /**
     * Double-checked locking on the volatile mInstance means only the first call builds an
     * instance, and later calls with another context keep it. Pass the application context,
     * because the instance holds it and a registered receiver until exit.
     */
    public static void init(Context appContext) {
        if (mInstance == null) {
            synchronized (WifiAdmin.class) {
                if (mInstance == null) {
                    mInstance = new WifiAdmin(appContext);
                }
            }
        }
    }

    /**
     * Throws a RuntimeException until init has run, so init must come first.
     */
    public static WifiAdmin getInstance() {
        if (null != mInstance) {
            return mInstance;
        } else {
            throw new RuntimeException("null Exception!");
        }
    }

    private IActionScanListener actionScanListener = null;
    private IActionConnectListener actionConnectListener = null;
    private Context mContext = null;
    private List<ScanResult> scanResultList = null;
    private WifiInfo connectionInfo = null;

    private NetworkInfo networkInfo = null;
    /**
     * Set when the supplicant reports DISCONNECTED and cleared when the network reaches
     * OBTAINING_IPADDR or CONNECTED; while set, each supplicant event restarts the timeout task.
     */
    private boolean mNeedTimer = false;
    /**
     * Single background thread that runs YhTimerTask; exit cancels it.
     */
    private Timer mTimer = null;
    private YhTimerTask mTimerTask = null;
    /**
     * Becomes true only when the Scanner's startScan call succeeds and is not reset afterwards, so
     * from then on every scan-results broadcast, including scans the system starts itself, is
     * passed to the scan listener.
     */
    private boolean isActionScan = false;
    private Scanner mScanner;

    public WifiInfo getConnectionInfo() {
        // Queries the system on each call and also caches the answer in connectionInfo.
        return this.connectionInfo = mWifiManager.getConnectionInfo();
    }

    /**
     * Latest list fetched from a forwarded scan broadcast; null before the first one.
     */
    public List<ScanResult> getScanResultList() {
        return scanResultList;
    }

    public void setActionScanListener(IActionScanListener _actionScanListener) {
        this.actionScanListener = _actionScanListener;
    }

    public void setActionConnectListener(IActionConnectListener _actionConnectListener) {
        this.actionConnectListener = _actionConnectListener;
    }

    /**
     * Must run on a thread with a Looper, because the Scanner handler built here binds to the
     * current thread's Looper. The receiver registered at the end stays active until exit, and
     * because no handler is given, its callbacks arrive on the main thread.
     */
    public WifiAdmin(Context _context) {
        this.mContext = _context;
        mScanner = new Scanner();
        mWifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
        mWifiLock = mWifiManager.createWifiLock("WifiAdmin");
        mTimer = new Timer(); //全局的定时器
        mFilter = new IntentFilter();
        mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);// Wi-Fi状态发生变化广播
        mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION); //可用wifi列表广播
        mFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION); //wifi认证已经建立
        mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION); //网络连接状态发生变化广播
        mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION); //请求Wi-Fi 网络连接
        mFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION); //用来监视与Supplicant间的连接断开情况
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleEvent(context, intent);
            }
        };
        _context.registerReceiver(mReceiver, mFilter); //注册到到系统中
    }

    /**
     * Dispatches on the intent action, so every listener call made from here happens on the main
     * thread.
     */
    private void handleEvent(Context context, Intent intent) {
        String action = intent.getAction();
        //接收到了wifi的改变事件
        LogUtils.d("action = " + action);
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            // Scan broadcasts that arrive before any accepted startScan are dropped.
            if (isActionScan) {
                scanResultList = mWifiManager.getScanResults();
                WifiInfo connectionInfo1 = mWifiManager.getConnectionInfo();
                // getScanResults can return null, which is reported as failure with code -1; a
                // non-null list, even an empty one, is reported as success with code 0.
                if (scanResultList != null) {
                    for (int i = 0; i < scanResultList.size(); i++) {
                        ScanResult sr = scanResultList.get(i);
                        LogUtils.d("扫描结果：" + sr.toString());
                    }
                    if (null != actionScanListener) {
                        actionScanListener.onScanResult(true, 0, scanResultList, connectionInfo1, networkInfo);
                    }
                } else if (null != actionScanListener) {
                    actionScanListener.onScanResult(false, -1, scanResultList, connectionInfo1, networkInfo);
                }
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) { //网络连接状态发送变化广播
            handlerNetworkStateChangeAction(intent);
        } else if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)) { //wif连接状态变化

        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) { //wifi认证已经建立
            handlerSupplicantStateChangeAction(intent);
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) { //wifi状态变化广播
            int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            switch (wifi_state) {
                case WifiManager.WIFI_STATE_ENABLING: //正在打开
                    break;
                case WifiManager.WIFI_STATE_ENABLED: //已经打开,wifi 成功打开
                    break;
                case WifiManager.WIFI_STATE_DISABLING: //正在关闭
                    break;
                case WifiManager.WIFI_STATE_DISABLED: //关闭
                    // Wi-Fi turning off is reported to the scan listener as a successful scan with
                    // null results and null connection info, so listeners must accept nulls while
                    // blnSuc is true.
                    if (null != actionScanListener) {
                        actionScanListener.onScanResult(true, 0, null, null, networkInfo);
                    }
                    break;
                default: //未知
                    break;
            }
            LogUtils.d("wifi_state ： " + wifi_state);

        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
    }

    /**
     * @param intent network变化
     */
    private void handlerNetworkStateChangeAction(Intent intent) {
        // Stored before the type check, so networkInfo can hold a non-Wi-Fi network, and that
        // value is what the scan callbacks pass along.
        this.networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) { // wifi状态变化
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            DetailedState detailstate = networkInfo.getDetailedState(); //获取WiFi连接状态
            LogUtils.d("," + "detailstate = " + detailstate + "," + networkInfo.toString());

            switch (detailstate) {
                case IDLE:
                    break;
                case SCANNING:
                    break;
                case CONNECTING: //正在连接
                    break;
                case AUTHENTICATING: //正在认证
                    break;
                case OBTAINING_IPADDR: //正在获取IP地址
                    // Reaching the IP stage counts as finished association: the pending timeout is
                    // cancelled, and no new one is armed until the next supplicant DISCONNECTED.
                    stopTimerTask();
                    mNeedTimer = false;
                    LogUtils.d("正在获取ip地址");
                    break;
                case CONNECTED: //已经连接成功
                    LogUtils.d("连接成功");
                    stopTimerTask();
                    mNeedTimer = false;
                    break;
                case SUSPENDED:
                    break;
                case DISCONNECTING: //正在断开连接
                    break;
                case DISCONNECTED: //已经断开连接
                    break;
                case FAILED: //连接失败
                    break;
            }
            // The listener hears every Wi-Fi detailed state, including those the switch ignores.
            if (null != actionConnectListener)
                actionConnectListener.onNetworkStateChange(detailstate, wifiInfo);
        }
    }

    /**
     * Works in a fixed order: it logs, restarts the timer if mNeedTimer was already set, updates
     * mNeedTimer, and then notifies the listener.
     */
    private void handlerSupplicantStateChangeAction(Intent intent) {
        // The value is 0 when the broadcast carries no error extra; otherwise it is an error code
        // such as WifiManager.ERROR_AUTHENTICATING.
        int supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);//获取附加数据失败的原因
        //有密码错误：ERROR_AUTHENTICATING ，是否更新连接密码；如果是忘记了连接，直接超时判断已经连接不上；进入到wifi页面，点连接
        //SSID无效：无广播 ，是否更新SSID，SSID没改变不去更新
        SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE); //获取新状态信息
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        // Maps the supplicant state to a DetailedState, which is used here only in the log line.
        DetailedState state = WifiInfo.getDetailedStateOf(supplicantState); //获取网络连接状态信息

        SupplicantState ss = wifiInfo.getSupplicantState();
        if (ss == SupplicantState.ASSOCIATED) {

        } else if (ss == SupplicantState.COMPLETED) {

        } else if (ss == SupplicantState.FOUR_WAY_HANDSHAKE) {

        } else if (ss == SupplicantState.GROUP_HANDSHAKE) {

        }
        ss = wifiInfo.getSupplicantState();
        LogUtils.i(state.ordinal() + ",连接状态变化SSID =" + (wifiInfo == null ? "null" : wifiInfo.toString()) + ",err =" + supplicantError + ",ss = " + supplicantState.ordinal());
        // Checked before the switch below sets the flag, so the DISCONNECTED event itself arms no
        // timer. Example: DISCONNECTED sets the flag; a following SCANNING event arms a 20-second
        // task; an ASSOCIATING event cancels it and rearms it with its own ordinal; an
        // OBTAINING_IPADDR network broadcast then cancels it and clears the flag.
        if (mNeedTimer) {
            startTimerTask(20, supplicantError, supplicantState.ordinal()); //扫描获取安全类型 时间 timeout
        }

        // Switches on the ordinal rather than the enum, so this depends on DISCONNECTED staying
        // the first constant of SupplicantState.
        switch (supplicantState.ordinal()) {
            case 0: //DISCONNECTED
                mNeedTimer = true;
                break;
            default:
                break;
        }

        if (!Check.isNull(actionConnectListener))
            actionConnectListener.onSupplicantStateChange(supplicantState, wifiInfo, supplicantError);
    }

    /**
     * 启动定时器任务
     *
     * @param iDelay_time timeout
     */
    private void startTimerTask(int iDelay_time, int supplicantError, int supplicantState) {
        // The delay is in seconds, so 20 becomes 20000 ms in schedule. Any earlier task is
        // cancelled first, so at most one task is pending.
        stopTimerTask(); //将之前的定时器关闭
        if (mTimer == null) {
            mTimer = new Timer();
        }
        mTimerTask = new YhTimerTask(supplicantError, supplicantState); //注册一个定时器
        LogUtils.d("启动" + iDelay_time + "秒计时任务");
        mTimer.schedule(mTimerTask, iDelay_time * 1000); //启动定时器
    }

    /**
     * 停止定时器任务
     */
    private void stopTimerTask() {
        // The reference is cleared because a TimerTask cannot be scheduled twice, so the next
        // start must build a new task; cancelling a task that has already run is harmless.
        if (null != mTimerTask) {
            LogUtils.d("关闭计时任务");
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    // timeout后 通过定时器
    private void timeout(int supplicantError, int supplicantState) {
        if (null != actionConnectListener) {
        }
    }

    public void exit() {
        // Unregisters the receiver registered by the constructor and stops the Timer thread
        // together with any pending task.
        mContext.unregisterReceiver(mReceiver);
        if (!Check.isNull(mTimer))
            mTimer.cancel();
    }

    /**
     * Volatile, so the double-checked read in init sees a fully built instance.
     */
    private static volatile WifiAdmin mInstance = null;
    private WifiManager mWifiManager;
    private IntentFilter mFilter;
    private WifiManager.WifiLock mWifiLock;
    private BroadcastReceiver mReceiver;

    /**
     * Returns null when no networks are saved. Saved SSIDs are stored in quotes, so the match is
     * with the quoted SSID.
     */
    public WifiConfiguration IsExsits(String SSID) {
        List<WifiConfiguration> existingConfigs = mWifiManager
                .getConfiguredNetworks();
        if (Check.isEmpty(existingConfigs))
            return null;

        Iterator<WifiConfiguration> iterator = existingConfigs.iterator();
        while (iterator.hasNext()) {
            WifiConfiguration Config = iterator.next();
            LogUtils.d("WifiConfiguration--SSID:" + Config.SSID);
            // Example: for SSID Home the compared string is "Home" with its quotes, and the first
            // match in list order is returned.
            if (("\"" + SSID + "\"").equals(Config.SSID)) {
                return Config;
            }
        }

        return null;
    }

    public void openWifi() {
        // Only requests the change; the actual state arrives later as a WIFI_STATE_CHANGED
        // broadcast.
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    public void closeWifi() {
        if (mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(false);
        }
    }

    /**
     * @brief 主动扫描wifi,所有的扫描结果都会发送到onScanResult
     */
    public void startScan() {
        // The scan request runs on the Scanner's Looper thread, not the caller's, and results come
        // back later through the scan-results broadcast.
        mScanner.sendEmptyMessage(Scanner.MSG_START_SCAN);
    }

    /**
     * @brief 检测wifi，是否已打开
     */
    public int checkState() {
        // Returns one of the WifiManager.WIFI_STATE_* constants, such as WIFI_STATE_ENABLED, not a
        // boolean.
        return mWifiManager.getWifiState();//Wifi 状态
    }

    public void acquireWifiLock() {
        // A WifiLock is reference-counted by default, so each acquire needs a matching release
        // before the lock is dropped.
        mWifiLock.acquire();
    }

    public void releaseWifiLock() {
        // 判断时候锁定
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    public boolean addNetwork(WifiConfiguration wcg) {

        // addNetwork returns -1 when the system rejects the configuration. Calling enableNetwork
        // with true also disables the other networks so that this one is tried. Only
        // enableNetwork's result is returned; the id is only logged.
        int wcgID = mWifiManager.addNetwork(wcg);
        boolean b = mWifiManager.enableNetwork(wcgID, true);
        LogUtils.d("a--" + wcgID);
        LogUtils.d("b--" + b);
        return b;
    }


    public void disConnectWifi(int netId) {
        // Disabling first keeps the system from reconnecting to this network as soon as disconnect
        // drops the link.
        mWifiManager.disableNetwork(netId); //此函数不建议作为完整功能使用，
        // 可以与enableNetwork配对使用。
        mWifiManager.disconnect();
    }

    /**
     * @brief 创建一个wifi配置
     */
    public WifiConfiguration CreateWifiInfo(String SSID, String Password, int Type) {
        // Builds the configuration but does not save it; pass it to addNetwork. Type takes a
        // WifiCipherType constant, and any other value leaves every key-management bit clear.
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        // Saved SSIDs are quoted, matching the form IsExsits compares against.
        config.SSID = "\"" + SSID + "\"";

        // An existing saved network with this SSID is removed right now, before the new one is
        // added, so if a later addNetwork fails, neither configuration is saved.
        WifiConfiguration tempConfig = IsExsits(SSID);
        if (tempConfig != null) {
            mWifiManager.removeNetwork(tempConfig.networkId);
        }

        switch (Type) {
            case WifiCipherType.WIFICIPHER_NOPASS://无密码 0
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case WifiCipherType.WIFICIPHER_WEP: //1
                // Marks the network for directed probing, so it can be found even when its SSID is
                // not broadcast.
                config.hiddenSSID = true;
                // Quoting marks the key as an ASCII passphrase; slot 0 matches the wepTxKeyIndex
                // set below.
                config.wepKeys[0] = "\"" + Password + "\"";
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED); //共享密钥
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.wepTxKeyIndex = 0;
                break;
            case WifiCipherType.WIFICIPHER_WPA: //2
                // A quoted preSharedKey is read as a passphrase rather than as a 64-digit hex key.
                config.preSharedKey = "\"" + Password + "\"";
                config.hiddenSSID = true; //隐藏SSID
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);//公开密钥
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK); //wpa/wpa2
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                config.status = WifiConfiguration.Status.ENABLED;
                break;
            default:
                break;
        }
        LogUtils.d(config.toString());
        return config;
    }

    /**
     * 扫描
     */
    private class Scanner extends Handler {

        /**
         * The only message the handler acts on; all others are ignored.
         */
        private static final int MSG_START_SCAN = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_SCAN:
                    // When the system refuses the request, isActionScan is left unchanged and no
                    // listener is told.
                    boolean result = mWifiManager.startScan(); //WiFi 扫描
                    if (result) {
                        isActionScan = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds the supplicant error and state ordinal from when the timer was armed; run passes them
     * to timeout on the Timer's background thread, not the main thread.
     */
    private class YhTimerTask extends TimerTask {

        private int supplicantError = 0;
        private int supplicantState = 0;

        public YhTimerTask(int error, int state) {
            this.supplicantError = error;
            this.supplicantState = state;
        }

        @Override
        public void run() {
            timeout(supplicantError, supplicantState);
        }
    }

}
