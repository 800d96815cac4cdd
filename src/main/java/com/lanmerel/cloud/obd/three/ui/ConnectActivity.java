/*
 * Shows nearby Wi-Fi networks in a small window pinned to the top right of the screen, with a
 * footer holding a Wi-Fi switch, a router-page link and a "more" link. Wi-Fi events from
 * YhWifiManager arrive as callbacks. Each one becomes a Callable that one executor thread runs,
 * updating a snapshot of the current list and sorting it. CustomerThread takes each finished list,
 * makes it the new innerInfos and posts an adapter update to the main thread, showing only five
 * rows while more than six exist and "more" has not been tapped. A receiver registered on each
 * resume enables the router link while a CCDP network is connected, and tapping a row opens a
 * status or connection dialog.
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
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norroro.commons.assist.Check;
import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.three.adapter.DialogWifiAdapter;
import com.lanmerel.cloud.obd.three.datakeeper.YhCCDPSetting;
import com.lanmerel.cloud.obd.three.model.InnerInfo;
import com.lanmerel.cloud.obd.three.wifi.INetworkActionListen;
import com.lanmerel.cloud.obd.three.wifi.WifiConnDialog;
import com.lanmerel.cloud.obd.three.wifi.WifiStatusDialog;
import com.lanmerel.cloud.obd.three.wifi.WifiUtils;
import com.lanmerel.cloud.obd.three.wifi.YhWifiInfo;
import com.lanmerel.cloud.obd.three.wifi.YhWifiInfo.YhWifiInfoSortLevel;
import com.lanmerel.cloud.obd.three.wifi.YhWifiManager;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.db.log.WifiDBManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener,
		YhWifiManager.NotifyRefresh, INetworkActionListen {

	private ListView mListview;
	private DialogWifiAdapter mAdapter;
	private Context mContext = null;
	/**
	 * The list the worker tasks copy and the consumer thread replaces. It is read on the main
	 * thread and written on the consumer thread.
	 */
	private List<InnerInfo> innerInfos = new ArrayList<InnerInfo>();
	private YhWifiInfo defaultWifi = null;
	private ToggleButton toggleButton = null;
	private WifiManager mWifiManager;
	private ProgressDialog mDialog = null;
	private View footview;
	private TextView tv_route, tv_more;

	/**
	 * Stays true until the "more" link is tapped, and while true the consumer shows only the first
	 * five entries of lists longer than six.
	 */
	private boolean tag_more = true;

	private List<InnerInfo> info = new ArrayList<InnerInfo>();

	private ToggleButton tgbWifiSwitch;

	private int cpuCoreNumber;
	private ExecutorService exec;
	/**
	 * Hands each task's result, in completion order, to CustomerThread.take().
	 */
	private CompletionService<List<InnerInfo>> completionService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// 这里是设置宽度的代码
		lp.width = (int) (display.getWidth() * 0.7); // 宽度为屏幕的0.7
		// 这里是设置高度的代码
		lp.height = (int) (display.getHeight() * 0.5); // 高度为屏幕的0.5

		// The caller passes the vertical position as a float extra, and without it the window sits
		// at y 0.
		lp.y = (int) getIntent().getFloatExtra("netConectSite", 0);

		// x is the display width less the right-margin extra, which is 50 when absent. On a
		// 1280-pixel-wide display that gives 1230.
		lp.x = (int) (display.getWidth() - getIntent().getFloatExtra(
				"netConectRightMargin", 50));

		getWindow().setAttributes(lp);
		this.getWindow().setGravity(Gravity.RIGHT | Gravity.TOP);

		setContentView(R.layout.connect_view_in_main_activity);

		mWifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		// The footer must exist before initView, which looks up the switch and both links inside
		// it.
		footview = getLayoutInflater().inflate(R.layout.list_footerview, null);
		initView();

		// Runs before the refresh listener is set, so exec and completionService exist before any
		// callback tries to submit to them.
		InitConcurrentTask();

		YhWifiManager.getInstance().setNotifyRefreshListenner(this);
		// The adapter starts with the current list, and later changes reach it only through
		// updateData.
		mAdapter = new DialogWifiAdapter(mContext, innerInfos);

		mListview.setOnItemClickListener(this);
		mListview.setAdapter(mAdapter);

	}

	@Override
	protected void onPause() {
		super.onPause();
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
		YhCCDPSetting setting = new YhCCDPSetting();
		setting.get("WIFI_CONNECT_AUTOMATICALLY", false);

		// Only the first resume loads the list. onPause unregisters the receiver, so every resume
		// registers it again.
		if (!isInitDatas) {
			InitDatas(true);
			isInitDatas = true;
		}
		// Combines the app's own status broadcast with Wi-Fi signal, connection and switch
		// changes, all handled by one receiver.
		IntentFilter mFilter = new IntentFilter("STATUS_ACTION");
		/**
		 * 接受signal强度改变、连接状态改变和WIFI开关状态改变的广播
		 */
		mFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(receiver, mFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After shutdown the callbacks' isShutdown checks skip new tasks. A task already queued
		// still runs, and its result is dropped once the consumer stops.
		exec.shutdown();

		stop = true;
		customerThread.interrupt();
	}

	/**
	 * Set after the first resume loads the list, so later resumes rely on the worker tasks for
	 * updates.
	 */
	boolean isInitDatas = false;

	public void InitDatas(boolean showPd) {

		// Cached scan results fill the list at once, while the fresh scan started below reports
		// through onNotifyScanResult.
		List<ScanResult> scanResultList = YhWifiManager.getInstance().getScanResult();

		if (!Check.isEmpty(scanResultList)) {
			innerInfos = handlerScanResult(scanResultList, null, null);
			mAdapter.updateData(innerInfos);
		}
		YhWifiManager.getInstance().startScan();
		// The thread only posts to mhandler, so the dismiss itself runs on the main thread five
		// seconds later.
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

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The status broadcast carries its fields in a bundle under "KEY", and the
			// "STATUS_CANCONN" status closes the progress dialog.
			if ("STATUS_ACTION".equals(action)) {

				Bundle bundle = intent.getBundleExtra("KEY");
				LogUtils.d("SettingWifi收到广播消息：" + bundle.getString("status"));
				if ("STATUS_CANCONN".equals(bundle.getString("status"))) {
					LogUtils.d("存活");
					if (mDialog != null) {
						mDialog.cancel();
					}

					try {
						bundle.getString("str_3gmode");
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
			if (intent.getAction().equals(
					WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				System.out.println("网络状态改变");
				NetworkInfo info = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// While Wi-Fi is disconnected, the router link is disabled and drawn in a light
				// colour.
				if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
					tv_route.setClickable(false);
					tv_route.setTextColor(Color.parseColor("#F3F3F3"));
				} else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
					WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					// The SSID is upper-cased before the test, so a network named "yh_ccdp_01"
					// enables the link, and any other connected network leaves it as it was.
					if (wifiInfo != null && (wifiInfo.getSSID().toUpperCase().contains("CCDP")
							|| wifiInfo.getSSID().toUpperCase().contains("YH_CCDP"))) {
						tv_route.setClickable(true);
						tv_route.setTextColor(Color.parseColor("#000000"));
					}
				}
			}

		}
	};

	/**
	 * Built while the activity is constructed on the main thread, so it posts to the main looper,
	 * and CustomerThread routes every adapter and view change through it.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	private void initView() {
		toggleButton = (ToggleButton) footview.findViewById(R.id.wifi_switch);

		// The listener changes the Wi-Fi state only when it differs from the switch, so setting
		// the switch to match the current state below triggers no change.
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button,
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

		if (mWifiManager.isWifiEnabled()) {
			toggleButton.setChecked(true);
		} else {
			toggleButton.setChecked(false);
		}

		mListview = (ListView) findViewById(R.id.freelook_listview);
		// The footer is added before onCreate sets the adapter, because older Android versions
		// accept footers only before setAdapter.
		mListview.addFooterView(footview);

		// The spinner cannot be dismissed by the user. Only the five-second timer or the
		// "STATUS_CANCONN" broadcast closes it.
		if (mDialog == null) {
			mDialog = new ProgressDialog(this);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.setCancelable(false);
		}
		tv_route = (TextView) footview.findViewById(R.id.route);
		tv_route.setOnClickListener(this);
		tv_more = (TextView) footview.findViewById(R.id.more);
		tv_more.setOnClickListener(this);
		// Hidden until CustomerThread receives a list of more than six entries.
		tv_more.setVisibility(View.GONE);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back:
			finish();
			break;
		case R.id.wifi_switch:
			boolean isChecked = toggleButton.isChecked();
			toggleButton.setChecked(!isChecked);
			showDialog(!isChecked);
			break;
		// Opens the router's admin page in a browser and closes this window.
		case R.id.route:
			Uri uri = Uri.parse("http://192.168.10.1/index.asp");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
			finish();
			break;
		// Clearing tag_more makes CustomerThread post full lists from now on, and the current full
		// list is shown right away.
		case R.id.more:
			tag_more = false;
			tv_more.setVisibility(View.GONE);
			mAdapter.updateData(innerInfos);
			break;
		}
	}

	/**
	 * Asks for confirmation before changing automatic connection. When isChecked is false, the
	 * prompt asks to start monitoring CCDP device Wi-Fi and connect automatically, and when true,
	 * to stop. Confirming with isChecked true stores false and tells YhWifiManager to stop
	 * connecting automatically.
	 */
	private void showDialog(final boolean isChecked) {
		String s = "系统将会监控CCDP设备WIFI，并自动尝试连接，是否开启？";

		if (isChecked) {
			s = "系统将会关闭监控CCDP设备WIFI，需要用户自行选择连接默认WIFI，是否确定关闭？";
		}

		final StringBuffer sb = new StringBuffer(s);

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setCancelable(false).setTitle("提示").setMessage(sb.toString())
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int whichButton) {
						// The setting is saved and sent to YhWifiManager only on confirmation, and
						// cancelling leaves both unchanged.
						toggleButton.setChecked(!isChecked);
						YhCCDPSetting yhsetting = new YhCCDPSetting();
						yhsetting.put("WIFI_CONNECT_AUTOMATICALLY",
								!isChecked);
						YhWifiManager.getInstance().setConnect_Automatically(
								!isChecked);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The entry is read from the adapter, so the tap opens the row that is shown, truncated or
		// not, even when the worker thread has already swapped innerInfos for a newer list.
		// The footer row (switch and links) has no entry.
		if (position >= mAdapter.getCount()) {
			return;
		}
		YhWifiInfo yhWifiInfo = mAdapter.getItem(position).getYhWifiInfo();

		String descOri = yhWifiInfo.getScanResult().capabilities;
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
	 * 已连接时显示状态弹窗，否则显示连接弹窗
	 */
	private void showWifiDialog(YhWifiInfo yhWifiInfo) {

		ScanResult scanResult = yhWifiInfo.getScanResult();
		// A network YhWifiManager reports as connected gets the status dialog with the current
		// connection info, and any other network gets the connect dialog.
		if (YhWifiManager.getInstance().isConnected(scanResult)) {

			WifiStatusDialog mStatusDialog = new WifiStatusDialog(this,
					R.style.PopDialog, scanResult, YhWifiManager.getInstance()
							.getConnectionInfo(), this);

			mStatusDialog.show();
		} else {
			WifiConnDialog mDialog = new WifiConnDialog(this, R.style.PopDialog,
					yhWifiInfo, this);

			mDialog.show();
		}
	}

	@Override
	public void onActionCallBack(int action, ScanResult scanResult) {

		// The task copies innerInfos now, on the caller's thread, so it works from the list as it
		// was when the event arrived.
		ActionNetworkCallBackTask task = new ActionNetworkCallBackTask(action,
				scanResult, innerInfos);
		// submit on a shut-down executor throws RejectedExecutionException, so events after
		// onDestroy are dropped.
		if (!exec.isShutdown()) {
			completionService.submit(task);
		}

	}

	@Override
	public void onNotifyScanResult(boolean ok, List<ScanResult> list,
			WifiInfo wifiInfo, NetworkInfo networkInfo) {
		// A failed scan submits nothing. A scan task builds its list from the scan results alone,
		// not from innerInfos.
		if (ok) {
			ScanResultTask task = new ScanResultTask(list, wifiInfo,
					networkInfo);
			if (!exec.isShutdown()) {
				completionService.submit(task);
			}

		}

	}

	@Override
	public void onNotifyNetworkStateChange(DetailedState detailedState,
			WifiInfo wifiInfo) {
		NetworkStateChangeTask task = new NetworkStateChangeTask(
				detailedState, wifiInfo, innerInfos);
		if (!exec.isShutdown()) {
			completionService.submit(task);
		}
	}

	@Override
	public void onNotifySupplicantStateChange(
			SupplicantState supplicantState, WifiInfo wifiInfo,
			int supplicantStateError) {

		SupplicantStateChangeTask task = new SupplicantStateChangeTask(
				supplicantState, wifiInfo, supplicantStateError, innerInfos);

		if (!exec.isShutdown()) {
			completionService.submit(task);
		}

	}

	private boolean stop = false;
	private CustomerThread customerThread;

	/**
	 * Consumer loop that publishes each task result. It pauses 100 ms before each take(), so at
	 * most about ten results per second reach the adapter.
	 */
	private class CustomerThread extends Thread {
		public void run() {
			List<InnerInfo> infos = new ArrayList<InnerInfo>();
			// The stop flag is read between results. onDestroy also interrupts the thread, so a
			// wait in sleep() or take() ends at once and the loop stops.
			while (!stop) {
				Log.e("**********************", "==============================");
				try {
					Thread.sleep(100);
					// take() blocks until a task finishes. If it or get() throws, infos keeps the
					// previous result and that list is posted again.
					infos = completionService.take().get();
					Log.e("%%%%%%%%%%%%IHI", "==============================");
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} catch (ExecutionException e1) {
					e1.printStackTrace();
				}
				
				// Handlers return null when they have nothing to update, and such results leave
				// innerInfos and the adapter untouched.
				if (!Check.isNull(infos)) {
					LogUtils.d(infos.toString());
					// Each task receives its own copy of the list that innerInfos held when it was
					// submitted, changes its entries in place and sorts it. The result then becomes
					// the list that later tasks copy.
					innerInfos = infos;
					// With nine networks, for example, the "more" link appears and rows 0 to 4 are
					// shown. With six or fewer, or once "more" was tapped, every entry is shown.
					if (infos.size() > 6 && tag_more) {
						mhandler.post(new Runnable() {
							@Override
							public void run() {
								if (tv_more != null) {
									tv_more.setVisibility(View.VISIBLE);
								}
							}
						});

						// A new list each time, so the consumer never refills a list that a posted
						// update has not copied yet.
						final List<InnerInfo> info = new ArrayList<InnerInfo>();
						for (int i = 0; i < 5; i++) {
							info.add(infos.get(i));
						}

						mhandler.post(new Runnable() {
							@Override
							public void run() {
								mAdapter.updateData(info);
							}
						});
					} else {
						// This runnable reads innerInfos when it runs, not when it is posted, so
						// it shows the newest list at that moment.
						mhandler.post(new Runnable() {

							@Override
							public void run() {
								if (tv_more != null) {
									tv_more.setVisibility(View.GONE);
								}
								mAdapter.updateData(innerInfos);
							}
						});
					}
				}
			}
			Log.e("******123********", "==============================");
		}

	}

	/**
	 * The four task classes share one pattern: the constructor snapshots its inputs, and call()
	 * hands them to the matching handler method on the executor thread.
	 */
	class SupplicantStateChangeTask implements Callable<List<InnerInfo>> {

		SupplicantStateChangeTask(SupplicantState supplicantState,
				WifiInfo wifiInfo, int supplicantStateError,
				List<InnerInfo> innerInfos) {
			super();
			this.supplicantState = supplicantState;
			this.wifiInfo = wifiInfo;
			this.supplicantStateError = supplicantStateError;
			// Only the list is copied, so its InnerInfo entries are the same objects other lists
			// hold, and the handler changes them in place.
			this.innerInfos = new ArrayList<InnerInfo>(innerInfos);
		}

		private SupplicantState supplicantState;
		private WifiInfo wifiInfo;
		private int supplicantStateError;
		private List<InnerInfo> innerInfos;

		@Override
		public List<InnerInfo> call() throws Exception {

			return handlerSupplicantStateChange(supplicantState, wifiInfo,
					supplicantStateError, innerInfos);
		}

	}

	class NetworkStateChangeTask implements Callable<List<InnerInfo>> {

		NetworkStateChangeTask(DetailedState detailedState, WifiInfo wifiInfo,
				List<InnerInfo> innerInfos) {
			super();
			this.detailedState = detailedState;
			this.wifiInfo = wifiInfo;
			this.innerInfos = new ArrayList<InnerInfo>(innerInfos);
		}

		private DetailedState detailedState;
		private WifiInfo wifiInfo;
		private List<InnerInfo> innerInfos;

		@Override
		public List<InnerInfo> call() throws Exception {

			return handlerNetworkStateChange(detailedState, wifiInfo,
					innerInfos);
		}

	}

	class ScanResultTask implements Callable<List<InnerInfo>> {
		ScanResultTask(List<ScanResult> scanResults, WifiInfo wifiInfo,
				NetworkInfo networkInfo) {
			super();
			// Copying the scan list keeps the task's input fixed even if the caller reuses or
			// changes its list later.
			this.scanResults = new ArrayList<ScanResult>(scanResults);
			this.wifiInfo = wifiInfo;
			this.networkInfo = networkInfo;
		}

		private List<ScanResult> scanResults;
		private WifiInfo wifiInfo;
		private NetworkInfo networkInfo;

		@Override
		public List<InnerInfo> call() throws Exception {
			return handlerScanResult(scanResults, wifiInfo, networkInfo);
		}
	}

	class ActionNetworkCallBackTask implements Callable<List<InnerInfo>> {

		public ActionNetworkCallBackTask(int action, ScanResult scanResult,
				List<InnerInfo> innerInfos) {
			super();
			this.action = action;
			this.scanResult = scanResult;
			this.innerInfos = new ArrayList<InnerInfo>(innerInfos);
		}

		private int action;
		private ScanResult scanResult;
		private List<InnerInfo> innerInfos;

		@Override
		public List<InnerInfo> call() throws Exception {

			return handlerActionNetworkCallBack(action, scanResult, innerInfos);
		}
	}

	private void InitConcurrentTask() {
		cpuCoreNumber = Runtime.getRuntime().availableProcessors();
		// One thread runs the tasks in submission order, so results come back in the order of the
		// wifi events and no two tasks change the same entries at once.
		exec = Executors.newSingleThreadExecutor();
		completionService = new ExecutorCompletionService<List<InnerInfo>>(
				exec);

		// The consumer thread starts in onCreate and runs until onDestroy sets stop and interrupts
		// it.
		customerThread = new CustomerThread();
		customerThread.start();

	}

	/**
	 * Returns the same empty description for every input, so entries without a connection state
	 * carry no status text.
	 */
	private String getDescScanResultInfo(String capabilities,
			String currentDesc) {
		return "";
	}

	/**
	 * Maps a connection stage to row text: CONNECTING, OBTAINING_IPADDR and CONNECTED get their
	 * own messages, and DISCONNECTING falls back to the scan description. Any other state keeps
	 * the entry's current text, so a DISCONNECTED event leaves "已连接" in place.
	 */
	private String getDescNetworkStateInfo(DetailedState detailedState,
			InnerInfo innerInfo) {
		String desc = innerInfo.desc;
		if (detailedState == DetailedState.CONNECTING) {
			desc = "正在连接...";
		} else if (detailedState == DetailedState.OBTAINING_IPADDR) {
			desc = "正在获取ip地址...";
		} else if (detailedState == DetailedState.CONNECTED) {
			desc = "已连接";
		} else if (detailedState == DetailedState.DISCONNECTING) {
			desc = getDescScanResultInfo(innerInfo.getYhWifiInfo()
					.getScanResult().capabilities, "");
		}
		return desc;
	}

	/**
	 * With error code 0, the association and handshake states set "connecting" or "authenticating"
	 * text, and other states keep currentDesc. Code 1 always sets the authentication-problem text,
	 * and any other code keeps currentDesc.
	 */
	private String getDescSupplicantStateInfo(int supplicantError,
			SupplicantState supplicantState, String currentDesc) {

		String desc = currentDesc;
		switch (supplicantError) {
		case 0:
			if (supplicantState == SupplicantState.ASSOCIATING) {
				desc = "正在连接...";
			}
			if (supplicantState == SupplicantState.ASSOCIATED) {
				desc = "正在进行身份验证...";
			}
			if (supplicantState == SupplicantState.GROUP_HANDSHAKE) {
				desc = "正在进行身份验证...";
			}
			if (supplicantState == SupplicantState.FOUR_WAY_HANDSHAKE) {
				desc = "正在进行身份验证...";
			}
			if (supplicantState == SupplicantState.COMPLETED) {
			}
			break;

		case 1:
			desc = "身份验证出现问题";
			break;
		}

		return desc;
	}

	/**
	 * Builds a new entry for each scan result, so earlier sort levels and texts are not carried
	 * over. The entry whose SSID matches wifiInfo takes its text from networkInfo's detailed state
	 * and the CONNECT sort level.
	 */
	private List<InnerInfo> handlerScanResult(List<ScanResult> scanResults,
			WifiInfo wifiInfo, NetworkInfo networkInfo) {
		if (!Check.isNull(wifiInfo)) {
			LogUtils.d(wifiInfo.toString());
		}

		List<InnerInfo> innerInfos = new ArrayList<InnerInfo>();

		int ScanResultLen = scanResults.size();
		for (int i = 0; i < ScanResultLen; i++) {

			YhWifiInfo yhWifiInfo = new YhWifiInfo();
			ScanResult scanResult = scanResults.get(i);
			yhWifiInfo.setScanResult(scanResult);
			String desc = getDescScanResultInfo(scanResult.capabilities, "");

			InnerInfo innerInfo = new InnerInfo();
			innerInfo.yhWifiInfo = yhWifiInfo;

			if (WifiUtils.checkSsidEqual(yhWifiInfo, wifiInfo)) {
				// networkInfo is read only for the matching entry, so a call with a matching
				// wifiInfo needs a non-null networkInfo.
				DetailedState detailedState = networkInfo.getDetailedState();
				desc = getDescNetworkStateInfo(detailedState, innerInfo);
				yhWifiInfo.setSortLevel(YhWifiInfoSortLevel.CONNECT);
			}
			innerInfo.desc = desc;

			innerInfos.add(innerInfo);

		}
		// An empty scan list yields an empty, sorted list rather than null.
		return Check.isNull(innerInfos) ? null : sortDatas(innerInfos);
	}

	private List<InnerInfo> handlerNetworkStateChange(
			DetailedState detailedState, WifiInfo wifiInfo,
			List<InnerInfo> innerInfos) {
		if (!Check.isNull(wifiInfo)) {
			LogUtils.d(wifiInfo.toString());
		}
		List<InnerInfo> sortDatas = null;

		// Without entries or a WifiInfo the method returns null, which the consumer ignores.
		if (!Check.isEmpty(innerInfos) && !Check.isNull(wifiInfo)) {

			int len = innerInfos.size();
			for (int i = 0; i < len; i++) {
				InnerInfo innerInfo = innerInfos.get(i);
				if (!Check.isNull(innerInfo)) {
					if (WifiUtils.checkSsidEqual(innerInfo.getYhWifiInfo(),
							wifiInfo)) {
						innerInfo.desc = getDescNetworkStateInfo(detailedState,
								innerInfo);
						innerInfo.getYhWifiInfo().setSortLevel(
								YhWifiInfoSortLevel.CONNECT);
					}
				}
			}

			sortDatas = sortDatas(innerInfos);

		} else {

			// wifiInfo may be null here, and the catch keeps that logging call from ending the
			// task.
			try {
				LogUtils.d(wifiInfo.getSSID());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return sortDatas;
	}

	private List<InnerInfo> handlerSupplicantStateChange(
			SupplicantState supplicantState, WifiInfo wifiInfo,
			int supplicantStateError, List<InnerInfo> innerInfos) {

		if (!Check.isNull(wifiInfo)) {
			LogUtils.d(wifiInfo.toString());
		}
		List<InnerInfo> sortDatas = null;
		// Also needs a non-empty SSID before any entry is matched, and otherwise returns null.
		if (!Check.isEmpty(innerInfos) && !Check.isNull(wifiInfo)
				&& !Check.isEmpty(wifiInfo.getSSID())) {
			int len = innerInfos.size();
			for (int i = 0; i < len; i++) {
				InnerInfo innerInfo = innerInfos.get(i);
				if (!Check.isNull(innerInfo)) {
					if (WifiUtils.checkSsidEqual(innerInfo.getYhWifiInfo(),
							wifiInfo)) {

						// The current text is passed in so that states the mapping ignores keep
						// what the entry already shows.
						innerInfo.desc = getDescSupplicantStateInfo(
								supplicantStateError, supplicantState,
								innerInfo.desc);
						innerInfo.getYhWifiInfo().setSortLevel(
								YhWifiInfoSortLevel.CONNECT);
					}
				}
			}

			sortDatas = sortDatas(innerInfos);

		} else {
			try {
				LogUtils.d(wifiInfo.getSSID());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return sortDatas;
	}

	/**
	 * Applies a dialog action to every entry. For CONNECTING, the chosen network becomes the only
	 * default, both in the list and in WifiDBManager. For DISCONNECTED, every entry is reset.
	 */
	private List<InnerInfo> handlerActionNetworkCallBack(int action,
			ScanResult scanResult, List<InnerInfo> innerInfos) {

		List<InnerInfo> sortDatas = null;

		if (!Check.isEmpty(innerInfos) && !Check.isNull(scanResult)
				&& !Check.isEmpty(scanResult.SSID)) {

			if (!Check.isEmpty(innerInfos)) {
				int len = innerInfos.size();
				for (int i = 0; i < len; i++) {
					InnerInfo innerInfo = innerInfos.get(i);
					switch (action) {
					// The matching entry gets the connecting text, CONNECT level and default flag,
					// and every other entry is cleared to NONE and not default, so only one row
					// ranks as connected.
					case CONNECTING:
						if (!Check.isNull(innerInfo)
								&& WifiUtils.checkSsidEqual(
										innerInfo.getYhWifiInfo(), scanResult)) {
							innerInfo.desc = "正在连接...";
							innerInfo.getYhWifiInfo().setSortLevel(
									YhWifiInfoSortLevel.CONNECT);

							innerInfo.getYhWifiInfo().setIsDefault(true);
							WifiDBManager.setOneDefault(innerInfo
									.getYhWifiInfo());
						} else if (!Check.isNull(innerInfo.getYhWifiInfo())
								&& !Check.isNull(innerInfo
										.getYhWifiInfo()
										.getScanResult())) {
							innerInfo
									.desc = getDescScanResultInfo(
									innerInfo.getYhWifiInfo()
											.getScanResult().capabilities,
									"");
							innerInfo
									.getYhWifiInfo()
									.setSortLevel(
											YhWifiInfoSortLevel.NONE);
							innerInfo.getYhWifiInfo().setIsDefault(
									false);
						}
						break;
					// Resets all entries, not just the one named by scanResult, to the scan
					// description and NONE level.
					case DISCONNECTED:

						innerInfo
								.desc = getDescScanResultInfo(innerInfo
								.getYhWifiInfo().getScanResult().capabilities,
								"");
						innerInfo.getYhWifiInfo().setSortLevel(
								YhWifiInfoSortLevel.NONE);

					default:

						break;
					}
				}

				sortDatas = sortDatas(innerInfos);

			}

		} else {

			try {
				LogUtils.d(scanResult.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return sortDatas;
	}

	/**
	 * Marks the stored default network in the list and sorts the list in place by InnerInfo's
	 * natural order. The same list object is returned.
	 */
	private List<InnerInfo> sortDatas(List<InnerInfo> innerInfos) {
		int len = innerInfos.size();

		LogUtils.d("len = " + len);

		YhWifiInfo yhWifiInfo = WifiDBManager.getDefault();

		if (yhWifiInfo != null) {
			for (int i = 0; i < len; i++) {
				InnerInfo innerInfo = innerInfos.get(i);
				if (WifiUtils.checkSsidEqual(innerInfo.getYhWifiInfo(),
						yhWifiInfo)) {
					innerInfo.getYhWifiInfo().setIsDefault(true);
					LogUtils.d("默认 ："
							+ innerInfo.getYhWifiInfo().getSSID());
					// Only the first entry whose SSID matches the stored default is marked.
					break;
				}
			}
		}

		// Collections.sort reorders the list it is given, so callers get back the same list they
		// passed in.
		Collections.sort(innerInfos);
		return innerInfos;
	}

}
