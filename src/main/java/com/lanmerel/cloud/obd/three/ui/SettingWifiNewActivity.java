/*
 * Shows nearby Wi-Fi access points in a list and keeps their order and status text current while
 * the system reports scan results, network and supplicant state changes, and connect or disconnect
 * actions. Each callback copies the current rows into a Callable and submits it through a
 * CompletionService backed by a single-thread executor. A consumer thread takes each finished
 * list, stores it in innerInfos and posts an adapter refresh to the main thread. Every handler
 * marks the row whose SSID matches the connection with a status text and the CONNECT sort level,
 * then sortDatas flags the stored default network and sorts. onCreate starts the executor and
 * consumer before registering for callbacks, and onDestroy stops both.
 */
package com.lanmerel.cloud.obd.three.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norroro.commons.assist.Check;
import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.three.adapter.WifiNewAdapter;
import com.lanmerel.cloud.obd.three.datakeeper.YhCCDPSetting;
import com.lanmerel.cloud.obd.three.model.InnerInfo;
import com.lanmerel.cloud.obd.three.wifi.INetworkActionListen;
import com.lanmerel.cloud.obd.three.wifi.WifiConnDialog;
import com.lanmerel.cloud.obd.three.wifi.WifiStatusDialog;
import com.lanmerel.cloud.obd.three.wifi.WifiUtils;
import com.lanmerel.cloud.obd.three.wifi.YhWifiInfo;
import com.lanmerel.cloud.obd.three.wifi.YhWifiManager;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.db.log.WifiDBManager;
import com.lanmerel.cloud.obd.two.modelmanager.ClassHardinfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingWifiNewActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, YhWifiManager.NotifyRefresh, INetworkActionListen {
    private Context mContext = null;
    /**
     * Rows currently shown. The consumer thread replaces this reference, and the callbacks on the
     * main thread copy whatever it holds at that moment into new tasks.
     */
    private List<InnerInfo> innerInfos = new ArrayList<>();
    private ListView mListview;
    private WifiNewAdapter mAdapter;
    private YhWifiInfo defaultWifi = null;
    private WifiManager mWifiManager;
    private ToggleButton toggleButton = null;
    private ToggleButton tgbWifiSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.setting_wifi_new_activity);
        // Used to read and change the Wi-Fi radio state for the toggle and to decide whether the
        // scan spinner is shown.
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Must run before the list view is used below and before InitDatas, because it looks up
        // mListview and creates the shared progress dialog.
        initView();
        // Runs before this activity registers as the refresh listener, so any callback already
        // finds exec and completionService created.
        InitConcurrentTask();
        // 初始化
        YhWifiManager.getInstance().setNotifyRefreshListenner(this);
        // The adapter starts on the empty list; rows appear once InitDatas or a task result
        // supplies them.
        mAdapter = new WifiNewAdapter(mContext, innerInfos);
        mListview.setOnItemClickListener(this);
        mListview.setAdapter(mAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // which the catch absorbs.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        new YhCCDPSetting().get("WIFI_CONNECT_AUTOMATICALLY", false);
        // Only the first resume scans with a spinner. Later resumes rely on callbacks.
        if (!isInitDatas) {
            InitDatas(true);
            isInitDatas = true;
        }
        // onPause unregisters the receiver, so every resume registers it again.
        IntentFilter filter = new IntentFilter("STATUS_ACTION");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shutdown stops new submissions. The interrupt ends the consumer's wait for the next take.
        exec.shutdown();
        // Set together with the interrupt so the consumer loop exits after its current pass
        // instead of waiting for another take.
        stop = true;
        customerThread.interrupt();
    }

    /**
     * showPd only raises the spinner when Wi-Fi is on and the dialog is not already up, so with
     * the radio off the list fills silently.
     */
    public void InitDatas(boolean showPd) {
        if (showPd) {
            if (mWifiManager.isWifiEnabled()) {
                if (mDialog != null && !mDialog.isShowing()) {
                    mDialog.setMessage("正在扫描热点列表");
                    mDialog.show();
                }
            }
        }
        // Cached scan results are shown right away, while startScan asks for fresh ones that
        // come back through onNotifyScanResult.
        List<ScanResult> scanResultList = YhWifiManager.getInstance().getScanResult();
        // An empty cached list leaves the adapter as it is, and only the startScan answer can fill
        // it.
        if (!Check.isEmpty(scanResultList)) {
            // Unlike the callback path, this builds the rows synchronously on the main thread and
            // replaces innerInfos directly.
            innerInfos = handlerScanResult(scanResultList, null, null);
            mAdapter.updateData(innerInfos);
        }
        YhWifiManager.getInstance().startScan();
        // 超时取消加载框。
        new Thread(new Runnable() {
            @Override
            public void run() {
                mhandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }
                }, 5000);
            }
        }).start();
    }

    private void initView() {
        toggleButton = (ToggleButton) findViewById(R.id.wifi_switch);
        // Calls setWifiEnabled only when the requested state differs from the current one.
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    if (!mWifiManager.isWifiEnabled()) {
                        mWifiManager.setWifiEnabled(true);
                    }
                } else {
                    if (mWifiManager.isWifiEnabled()) {
                        mWifiManager.setWifiEnabled(false);
                    }
                    Log.e("sss", "ssss11");
                }
            }
        });
        // 初始化状态
        if (mWifiManager.isWifiEnabled()) {
            toggleButton.setChecked(true);
        } else {
            toggleButton.setChecked(false);
        }
        ((TextView) findViewById(R.id.setting_title_tx)).setText(getResources().getString(R.string.ac_setting_wifi_title));
        findViewById(R.id.setting_back).setOnClickListener(this);
        View reflesh = findViewById(R.id.setting_rflesh);
        // The refresh button is hidden, and its clicks reach onClick, which has no case for its id
        // and falls to default.
        reflesh.setVisibility(View.INVISIBLE);
        reflesh.setOnClickListener(this);
        findViewById(R.id.setting_title_tx).setOnClickListener(this);
        mListview = (ListView) findViewById(R.id.freelook_listview);
        // The dialog is non-cancelable by default; show3GDialog later makes it cancelable and
        // nothing here sets it back.
        if (mDialog == null) {
            mDialog = new ProgressDialog(this);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.setCancelable(false);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        boolean isChecked;
        switch (v.getId()) {
            case R.id.setting_back: {
                finish();
            }
            break;
            // Flips the toggle, then asks for confirmation with the inverse. For example, with the
            // toggle unchecked isChecked is false, the toggle becomes checked and showDialog(true)
            // is called.
            case R.id.wifi_switch: {
                isChecked = toggleButton.isChecked();
                toggleButton.setChecked(!isChecked);
                showDialog(isChecked ? false : true);
            }
            break;
            default:
                break;
        }
    }

    /**
     * isChecked true shows the prompt to stop monitoring; confirming unchecks the toggle, stores
     * false under WIFI_CONNECT_AUTOMATICALLY and passes false to YhWifiManager. Cancel only closes
     * the prompt and leaves the toggle as the caller set it.
     */
    private void showDialog(final boolean isChecked) {
        String message = null;
        if (isChecked) {
            message = "系统将会关闭监控CCDP设备WIFI，需要用户自行选择连接默认WIFI，是否确定关闭？";
        } else {
            message = "系统将会监控CCDP设备WIFI，并自动尝试连接，是否开启？";
        }
        StringBuffer sb = new StringBuffer(message);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("提示")
                .setMessage(sb.toString())
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @SuppressLint("NewApi")
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                toggleButton.setChecked(!isChecked);
                                YhCCDPSetting mCCDPSetting = new YhCCDPSetting();
                                mCCDPSetting
                                        .put("WIFI_CONNECT_AUTOMATICALLY",
                                                !isChecked);
                                YhWifiManager.getInstance().setConnect_Automatically(
                                        !isChecked);
                            }
                        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    /**
     * check true asks to turn the external 3G mode off and sends byte 10 to set3gMode on confirm;
     * false asks to turn it on and sends 11. The spinner then stays up until cancelled, for
     * example by the STATUS_CANCONN broadcast.
     */
    private void show3GDialog(final boolean check) {
        String message = null;
        if (check) {
            message = "是否关闭外置3G模式？";
        } else {
            message = "是否启用外置3G模式？";
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                String message = "";
                                if (check) {
                                    message = "正在关闭外置3G模式";
                                } else {
                                    message = "正在开启外置3G模式";
                                }
                                mDialog.setMessage(message);
                                mDialog.setCancelable(true);
                                mDialog.show();
                                byte cmd = check ? (byte) 10 : (byte) 11;
                                ClassHardinfo.getInstance().set3gMode(cmd);
                            }
                        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    /**
     * One progress dialog shared by the scan spinner, the 3G operation and the broadcast receiver,
     * which cancels it.
     */
    private ProgressDialog mDialog = null;
    /**
     * An instance field, so a recreated activity scans with the spinner again on its first resume.
     */
    boolean isInitDatas = false;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's rows. innerInfos may already hold the consumer thread's
        // newer list, which the posted update has not shown yet.
        YhWifiInfo yhWifiInfo = mAdapter.getItem(position).getYhWifiInfo();
        final String descOri = yhWifiInfo.getScanResult().capabilities;
        if (descOri.toUpperCase().contains("WPA-PSK")) {
        }

        if (descOri.toUpperCase().contains("WPA2-PSK")) {
        }

        if (descOri.toUpperCase().contains("WPA-PSK")
                && descOri.toUpperCase().contains("WPA2-PSK")) {
        }

        showWifiDialog(yhWifiInfo);
    }

    /**
     * 点击热点处理：已连接则显示状态对话框，否则显示连接对话框。
     */
    private void showWifiDialog(YhWifiInfo yhWifiInfo) {
        ScanResult scanResult = yhWifiInfo.getScanResult();
        // A network already connected opens the status dialog with the current connection info;
        // any other opens the connection dialog.
        if (YhWifiManager.getInstance().isConnected(scanResult)) {
            WifiStatusDialog mStatusDialog = new WifiStatusDialog(SettingWifiNewActivity.this,
                    R.style.PopDialog, scanResult,
                    YhWifiManager.getInstance().getConnectionInfo(), this);
            mStatusDialog.show();
        } else {
            // This local mDialog shadows the progress-dialog field only inside this branch.
            WifiConnDialog mDialog = new WifiConnDialog(SettingWifiNewActivity.this,
                    R.style.PopDialog, yhWifiInfo, this);
            mDialog.show();
        }
    }


    @Override
    public void onActionCallBack(int action, ScanResult scanResult) {
        // Every task gets its own copy of the current list. Handlers change its InnerInfo objects
        // in place and sort that copy.
        ActionNetworkCallBackTask task = new ActionNetworkCallBackTask(action, scanResult, innerInfos);
        // After onDestroy has shut the executor down, late callbacks are dropped here, since
        // submitting to a shut-down executor throws RejectedExecutionException.
        if (!exec.isShutdown()) {
            completionService.submit(task);
        }
    }

    @Override
    public void onNotifyScanResult(boolean ok, List<ScanResult> scanResultList, WifiInfo wifiInfo, NetworkInfo networkInfo) {
        // A failed scan submits nothing, so the list keeps its previous rows.
        if (ok) {
            ScanResultTask task = new ScanResultTask(scanResultList, wifiInfo, networkInfo);
            if (!exec.isShutdown()) {
                completionService.submit(task);
            }
        }
    }

    @Override
    public void onNotifyNetworkStateChange(NetworkInfo.DetailedState detailedState, WifiInfo wifiInfo) {
        // The task copies innerInfos when it is built, so it works on the rows that were current
        // when the state change arrived.
        NetworkStateChangeTask task = new NetworkStateChangeTask(detailedState, wifiInfo, innerInfos);
        if (!exec.isShutdown()) {
            completionService.submit(task);
        }
    }

    @Override
    public void onNotifySupplicantStateChange(SupplicantState supplicantState, WifiInfo wifiInfo, int supplicantStateError) {
        SupplicantStateChangeTask task = new SupplicantStateChangeTask(supplicantState, wifiInfo, supplicantStateError, innerInfos);
        if (!exec.isShutdown()) {
            completionService.submit(task);
        }
    }

    /**
     * Ignores both arguments and returns the same text for any input, so every row reset through
     * it gets identical text.
     */
    private String getDescScanResultInfo(String descOri, String descDef) {
        return "";
    }

    /**
     * Starts from the row's current text, so states not listed here, such as DISCONNECTED or IDLE,
     * leave it unchanged; DISCONNECTING replaces it with the scan-result text.
     */
    private String getDescNetworkStateInfo(NetworkInfo.DetailedState detailedState, InnerInfo innerInfo) {
        String des = innerInfo.desc;
        if (detailedState == NetworkInfo.DetailedState.CONNECTING) {
            des = "正在连接...";
        } else if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
            des = "正在获取ip地址...";
        } else if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
            des = "已连接";
        } else if (detailedState == NetworkInfo.DetailedState.DISCONNECTING) {
            String descOri = innerInfo.getYhWifiInfo().getScanResult().capabilities;
            String descDef = "";
            des = getDescScanResultInfo(descOri, descDef);
        }
        return des;
    }

    /**
     * Error 0 maps the association and handshake states to progress texts and leaves descDef for
     * COMPLETED or other states. Error 1 gives the authentication-problem text whatever the state,
     * and any other code returns descDef. For example, error 0 with FOUR_WAY_HANDSHAKE gives the
     * authenticating text.
     */
    private String getDescSupplicantStateInfo(int supplicantError, SupplicantState supplicantState, String descDef) {
        String des = descDef;
        switch (supplicantError) {
            case 0:
                if (supplicantState == SupplicantState.ASSOCIATING) {//连接
                    des = "正在连接...";
                }
                if (supplicantState == SupplicantState.ASSOCIATED) {
                    des = "正在进行身份验证...";
                }
                if (supplicantState == SupplicantState.GROUP_HANDSHAKE) {
                    des = "正在进行身份验证...";
                }
                if (supplicantState == SupplicantState.FOUR_WAY_HANDSHAKE) {
                    des = "正在进行身份验证...";
                }
                if (supplicantState == SupplicantState.COMPLETED) {
                }
                break;
            case 1://身份验证出现问题
                des = "身份验证出现问题";
                break;
            default:
                break;
        }
        return des;
    }

    /**
     * Registered only between onResume and onPause. Reads the bundle stored under "KEY" and, when
     * its status is STATUS_CANCONN, cancels the shared progress dialog.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("STATUS_ACTION".equals(action)) {
                Bundle b = intent.getBundleExtra("KEY");
                LogUtils.d("SettingWifi收到广播消息：" + b.getString("status"));
                if ("STATUS_CANCONN".equals(b
                        .getString("status"))) {
                    LogUtils.d("存活");
                    if (mDialog != null) {
                        mDialog.cancel();
                    }
                    try {
                        b.getString("str_3gmode");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private ExecutorService exec;
    private CompletionService<List<InnerInfo>> completionService;
    private int cpuCoreNumber;

    /**
     * Created during construction on the main thread, so the no-argument Handler binds to the main
     * looper and every posted Runnable runs on the UI thread.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     初始化并发处理
     */
    private void InitConcurrentTask() {
        cpuCoreNumber = Runtime.getRuntime().availableProcessors();
        // One thread runs the tasks in submission order, so results come back in the order of the
        // callbacks and no two tasks change the same rows at once.
        exec = Executors.newSingleThreadExecutor();
        completionService = new ExecutorCompletionService<>(exec);
        customerThread = new CustomerThread();
        customerThread.start();
    }

    /**
     * Read by the consumer loop at the top of each pass; only onDestroy sets it.
     */
    private boolean stop = false;
    private CustomerThread customerThread;

    // 取出已完成任务的结果并在主线程刷新列表
    private class CustomerThread extends Thread {
        @Override
        public void run() {
            // Starts non-null, and the catch blocks leave it unchanged, so after an interrupt or a
            // failed task the loop posts the last list again before checking stop.
            List<InnerInfo> infos = new ArrayList<>();
            while (!stop) {
                try {
                    sleep(100);
                    // The 100 ms pause before each take caps list refreshes at about ten per
                    // second. Results arrive in submit order, so the list shown is the last
                    // callback's.
                    infos = completionService.take().get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                // A handler that returned null, because of an empty list or missing connection
                // info, produces no refresh and the rows stay as they were.
                if (!Check.isNull(infos)) {
                    LogUtils.d(infos.toString());
                    // The posted Runnable reads the field when it runs, so if a newer result has
                    // replaced it by then the newer rows are shown.
                    innerInfos = infos;
                    mhandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.updateData(innerInfos);
                        }
                    });
                }
            }
        }
    }


    class ScanResultTask implements Callable<List<InnerInfo>> {
        private List<ScanResult> scanResults;
        private WifiInfo wifiInfo;
        private NetworkInfo networkInfo;

        ScanResultTask(List<ScanResult> scanResultList, WifiInfo wifiInfo, NetworkInfo networkInfo) {
            // Copies the list, so later changes to the caller's list do not affect this task; the
            // ScanResult objects themselves are shared.
            this.scanResults = new ArrayList<>(scanResultList);
            this.wifiInfo = wifiInfo;
            this.networkInfo = networkInfo;
        }

        @Override
        public List<InnerInfo> call() throws Exception {
            return handlerScanResult(scanResults, wifiInfo, networkInfo);
        }
    }

    class NetworkStateChangeTask implements Callable<List<InnerInfo>> {
        private NetworkInfo.DetailedState detailedState;
        private WifiInfo wifiInfo;
        private List<InnerInfo> innerInfos;

        NetworkStateChangeTask(NetworkInfo.DetailedState detailedState, WifiInfo wifiInfo, List<InnerInfo> innerInfos) {
            this.detailedState = detailedState;
            this.wifiInfo = wifiInfo;
            // Only the list is copied; the InnerInfo objects are the ones on screen, so the
            // handler's edits reach the displayed rows before the sorted copy does.
            this.innerInfos = new ArrayList<>(innerInfos);
        }

        @Override
        public List<InnerInfo> call() throws Exception {
            return handlerNetworkStateChange(detailedState, wifiInfo, innerInfos);
        }
    }

    class SupplicantStateChangeTask implements Callable<List<InnerInfo>> {
        private SupplicantState supplicantState;
        private WifiInfo wifiInfo;
        private int supplicantStateError;
        private List<InnerInfo> innerInfos;

        SupplicantStateChangeTask(SupplicantState supplicantState, WifiInfo wifiInfo, int supplicantStateError, List<InnerInfo> innerInfos) {
            this.supplicantState = supplicantState;
            this.wifiInfo = wifiInfo;
            this.supplicantStateError = supplicantStateError;
            // Same snapshot rule as the network-state task: a new list holding the same InnerInfo
            // objects.
            this.innerInfos = new ArrayList<>(innerInfos);
        }

        @Override
        public List<InnerInfo> call() throws Exception {
            return handlerSupplicantStateChange(supplicantState, wifiInfo, supplicantStateError, innerInfos);
        }
    }

    class ActionNetworkCallBackTask implements Callable<List<InnerInfo>> {
        private int action;
        private ScanResult scanResult;
        private List<InnerInfo> innerInfos;

        public ActionNetworkCallBackTask(int action, ScanResult scanResult, List<InnerInfo> innerInfos) {
            this.action = action;
            this.scanResult = scanResult;
            // The copy is taken on the main thread when the action is reported, so the worker
            // sorts a list that later callbacks cannot resize.
            this.innerInfos = new ArrayList<>(innerInfos);
        }

        @Override
        public List<InnerInfo> call() throws Exception {
            return handlerActionNetworkCallBack(action, scanResult, innerInfos);
        }
    }

    /**
     * Builds a fresh InnerInfo for every scan result, so earlier status texts and sort levels are
     * not carried over. A row whose SSID matches wifiInfo gets its text from networkInfo's
     * detailed state and the CONNECT level; for example, a match in OBTAINING_IPADDR shows the
     * obtaining-IP text.
     */
    private List<InnerInfo> handlerScanResult(List<ScanResult> scanResultsOri, WifiInfo wifiInfo, NetworkInfo networkInfo) {
        if (!Check.isNull(wifiInfo)) {
            LogUtils.d(wifiInfo.toString());
        }
        List<InnerInfo> innerInfos = new ArrayList<>();
        int ScanResultLen = scanResultsOri.size();
        for (int i = 0; i < ScanResultLen; i++) {
            YhWifiInfo yhWifiInfo = new YhWifiInfo();
            ScanResult scanResult = scanResultsOri.get(i);
            yhWifiInfo.setScanResult(scanResult);//热点扫描结果
            String descOri = scanResult.capabilities;
            String descDef = "";
            String desc = getDescScanResultInfo(descOri, descDef);
            InnerInfo innerInfo = new InnerInfo();
            innerInfo.yhWifiInfo = yhWifiInfo;
            if (WifiUtils.checkSsidEqual(yhWifiInfo, wifiInfo)) {
                NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
                desc = getDescNetworkStateInfo(detailedState, innerInfo);
                yhWifiInfo.setSortLevel(YhWifiInfo.YhWifiInfoSortLevel.CONNECT);
            }
            innerInfo.desc = desc;
            innerInfos.add(innerInfo);
        }
        return Check.isNull(innerInfos) ? null : sortDatas(innerInfos);
    }

    /**
     * 根据网络状态变化更新当前连接热点的描述并重新排序
     */
    private List<InnerInfo> handlerNetworkStateChange(NetworkInfo.DetailedState detailedState, WifiInfo wifiInfo, List<InnerInfo> innerInfos) {
        if (!Check.isNull(wifiInfo)) {
            LogUtils.d(wifiInfo.toString());
        }
        List<InnerInfo> result;
        // An empty list or missing connection info returns null, which the consumer skips, leaving
        // the shown list unchanged.
        if (Check.isEmpty(innerInfos) || Check.isNull(wifiInfo)) {
            // wifiInfo may be null here, so reading its SSID for the log is wrapped in a try.
            try {
                LogUtils.d(wifiInfo.getSSID());
            } catch (Exception e) {
                e.printStackTrace();
            }
            result = null;
        } else {
            int len = innerInfos.size();
            for (int i = 0; i < len; i++) {
                InnerInfo innerInfo = innerInfos.get(i);
                if (Check.isNull(innerInfo)) {
                    continue;
                }
                // The loop does not break, so every row with the matching SSID, for example two
                // access points sharing one name, gets the new text and CONNECT level.
                if (WifiUtils.checkSsidEqual(innerInfo.getYhWifiInfo(), wifiInfo)) {
                    innerInfo.desc = getDescNetworkStateInfo(detailedState, innerInfo);
                    innerInfo.getYhWifiInfo().setSortLevel(YhWifiInfo.YhWifiInfoSortLevel.CONNECT);
                }
            }
            result = sortDatas(innerInfos);
        }
        return result;
    }

    /**
     * 根据认证状态变化更新当前连接热点的描述并重新排序
     */
    private List<InnerInfo> handlerSupplicantStateChange(SupplicantState supplicantState, WifiInfo wifiInfo,
                                                         int supplicantStateError, List<InnerInfo> innerInfos) {
        if (!Check.isNull(wifiInfo)) {
            LogUtils.d(wifiInfo.toString());
        }
        List<InnerInfo> result;
        // Also returns null when the reported connection has an empty SSID, since no row could be
        // matched to it.
        if (Check.isEmpty(innerInfos) || Check.isNull(wifiInfo) || Check.isEmpty(wifiInfo.getSSID())) {
            try {
                LogUtils.d(wifiInfo.getSSID());
            } catch (Exception e) {
                e.printStackTrace();
            }
            result = null;
        } else {
            int len = innerInfos.size();
            for (int i = 0; i < len; i++) {
                InnerInfo innerInfo = innerInfos.get(i);
                if (Check.isNull(innerInfo)) {
                    continue;
                }
                if (WifiUtils.checkSsidEqual(innerInfo.getYhWifiInfo(), wifiInfo)) {
                    // The row's current text is passed as the default, so supplicant states with
                    // no mapping keep whatever the network-state handler last wrote.
                    innerInfo.desc = getDescSupplicantStateInfo(supplicantStateError, supplicantState, innerInfo.desc);
                    innerInfo.getYhWifiInfo().setSortLevel(YhWifiInfo.YhWifiInfoSortLevel.CONNECT);
                }
            }
            result = sortDatas(innerInfos);
        }
        return result;
    }

    /**
     * 根据连接/断开操作更新热点列表并重新排序
     */
    private List<InnerInfo> handlerActionNetworkCallBack(int action, ScanResult scanResult, List<InnerInfo> innerInfos) {
        List<InnerInfo> result = null;
        // Needs rows to update and a reported access point with an SSID; otherwise the result
        // stays null and the consumer keeps the current list.
        if (!Check.isEmpty(innerInfos) && !Check.isNull(scanResult) && !Check.isEmpty(scanResult.SSID)) {
            if (!Check.isEmpty(innerInfos)) {
                int len = innerInfos.size();
                for (int i = 0; i < len; i++) {
                    InnerInfo innerInfo = innerInfos.get(i);
                    switch (action) {
                        // For CONNECTING the matching row gets the connecting text, CONNECT level
                        // and default flag, and is passed to WifiDBManager.setOneDefault; every
                        // other row with scan data is reset to the scan text, NONE level and not
                        // default.
                        case CONNECTING:
                            if (!Check.isNull(innerInfo)
                                    && WifiUtils.checkSsidEqual(innerInfo.getYhWifiInfo(), scanResult)) {
                                innerInfo.desc = "正在连接...";
                                innerInfo.getYhWifiInfo().setSortLevel(YhWifiInfo.YhWifiInfoSortLevel.CONNECT);
                                innerInfo.getYhWifiInfo().setIsDefault(true);
                                WifiDBManager.setOneDefault(innerInfo.getYhWifiInfo());
                            } else {
                                // Rows without a YhWifiInfo or ScanResult are skipped rather than
                                // reset.
                                if (Check.isNull(innerInfo.getYhWifiInfo()) || Check.isNull(innerInfo.getYhWifiInfo()
                                        .getScanResult())) {
                                    continue;
                                }
                                String descOri = innerInfo.getYhWifiInfo().getScanResult().capabilities;
                                String descDef = "";
                                innerInfo.desc = getDescScanResultInfo(descOri, descDef);
                                innerInfo.getYhWifiInfo().setSortLevel(YhWifiInfo.YhWifiInfoSortLevel.NONE);
                                innerInfo.getYhWifiInfo().setIsDefault(false);
                            }
                            break;
                        // For DISCONNECTED every row is reset to the scan text and NONE level,
                        // while its default flag is kept.
                        case DISCONNECTED:
                            String descOri = innerInfo.getYhWifiInfo().getScanResult().capabilities;
                            String descDef = "";
                            innerInfo.desc = getDescScanResultInfo(descOri, descDef);
                            innerInfo.getYhWifiInfo().setSortLevel(YhWifiInfo.YhWifiInfoSortLevel.NONE);
                            break;
                        default:
                            break;
                    }
                }
                result = sortDatas(innerInfos);
            }
        } else {
            try {
                LogUtils.d(scanResult.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Marks only the first row whose SSID matches the stored default and stops there; default
     * flags already set on other rows are not cleared. The list is sorted in place by InnerInfo's
     * own compareTo and the same list object is returned.
     */
    private List<InnerInfo> sortDatas(List<InnerInfo> result) {
        int len = result.size();
        LogUtils.d("len = " + len);
        // Runs on the executor thread for callback tasks and on the main thread when InitDatas
        // builds rows directly.
        YhWifiInfo defaultWifiInfo = WifiDBManager.getDefault();
        if (defaultWifiInfo != null) {
            for (int i = 0; i < len; i++) {
                InnerInfo innerInfo = result.get(i);
                if (WifiUtils.checkSsidEqual(innerInfo.getYhWifiInfo(), defaultWifiInfo)) {
                    innerInfo.getYhWifiInfo().setIsDefault(true);
                    LogUtils.d("默认 ：" + innerInfo.getYhWifiInfo().getSSID());
                    break;
                }
            }
        }
        Collections.sort(result);
        return result;
    }
}
