/*
 * Runs the device's Wi-Fi settings screen. It lists scanned hotspots, each with a security or
 * connection-state text; tapping a row opens a connect or status dialog; one switch turns
 * automatic connection to the device Wi-Fi on or off; another asks ClassHardinfo for a 3G mode
 * change and shows the mode reported back by a STATUS_ACTION broadcast. Each Wi-Fi callback
 * becomes a Callable that copies the current innerInfos and runs on a single-thread executor. A
 * consumer thread takes each sorted result, stores it back into innerInfos and posts it to the
 * adapter through mhandler. onCreate must start the executor before registering with
 * YhWifiManager, and onDestroy shuts it down and stops the consumer.
 */
package com.lanmerel.cloud.obd.three.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norroro.commons.assist.Check;
import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.three.adapter.WifiAdapter;
import com.lanmerel.cloud.obd.three.datakeeper.YhCCDPSetting;
import com.lanmerel.cloud.obd.three.wifi.INetworkActionListen;
import com.lanmerel.cloud.obd.three.wifi.WifiConnDialog;
import com.lanmerel.cloud.obd.three.wifi.WifiStatusDialog;
import com.lanmerel.cloud.obd.three.wifi.WifiUtils;
import com.lanmerel.cloud.obd.three.wifi.YhWifiInfo;
import com.lanmerel.cloud.obd.three.wifi.YhWifiManager;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.db.log.WifiDBManager;
import com.lanmerel.cloud.obd.two.modelmanager.ClassHardinfo;
import com.lanmerel.cloud.obd.two.ui.diyview.MyListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is its own listener for clicks, list taps, YhWifiManager refresh callbacks and the
 * connect and status dialogs' actions, so every event comes back into the handlers below.
 */
public class SettingWifiActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener, YhWifiManager.NotifyRefresh, INetworkActionListen {

	private Context mContext = null;

	/**
	 * Built in onCreate over innerInfos and only updated on the main thread, from InitDatas or
	 * from a runnable posted by the consumer.
	 */
	private WifiAdapter mAdapter;
	private ToggleButton tgbWifiSwitch;
	private MyListView mListview;

	/* 本地线程池等 */
	private ExecutorService exec;
	//	需要完成的异步输出工作
	private CompletionService<List<WifiAdapter.InnerInfo>> completionService;
	/**
	 * Holds the latest list shown. InitDatas and the consumer replace the reference, and each task
	 * copies it when it is created.
	 */
	private List<WifiAdapter.InnerInfo> innerInfos = new ArrayList<>();
	private int cpuCoreNumber;

	private YhWifiInfo defaultWifi = null;
	private ToggleButton toggleButton = null;
	/**
	 * A single progress dialog shared by the scan wait in InitDatas and the 3G switch wait. The
	 * receiver cancels it when the device reports back.
	 */
	private ProgressDialog mDialog = null;
	/**
	 * Its checked state follows the 3G mode in the last STATUS_CANCONN broadcast: checked for
	 * 000B, unchecked for 000A.
	 */
	private ToggleButton toggleSet3G = null; 

	/**
	 * 首次onResume()时加载数据
	 */
	boolean isInitDatas = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_wifi_activity);
		mContext = this;
		// Must run first, because it creates mListview and mDialog, which the lines below and
		// InitDatas use.
		initView();

		// 异步信息着手处理
		InitConcurrentTask();

		// 注册接口
		YhWifiManager.getInstance().setNotifyRefreshListenner(this);
		mAdapter = new WifiAdapter(this, innerInfos);
		mListview.setOnItemClickListener(this);
		mListview.setAdapter(mAdapter);
		// Pull-down refresh rescans with isFore false, so no progress dialog is shown and the list
		// header is reset 5 seconds later by InitDatas.
		mListview.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				InitDatas(false);
			}
		});
		
		toggleSet3G = (ToggleButton) findViewById(R.id.setting_3g_switch);
		toggleSet3G.setOnClickListener(this);
		textview3gstate = (TextView) findViewById(R.id.textview3gstate);
	}

	//    接受硬件问询，刷新3g状态
	private TextView textview3gstate;
	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
	 * screen is in the foreground.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("STATUS_ACTION".equals(action)){
				Bundle bundle = intent.getBundleExtra("KEY");
				String status = bundle.getString("status");
				LogUtils.d("SettingWifi收到广播消息："+status);

				// Only STATUS_CANCONN changes the screen; any other status is just logged.
				if("STATUS_CANCONN".equals(status)){
					LogUtils.d("存活");
					if(mDialog != null) mDialog.cancel();

					String str_3gmode = "";
					try {
						// 这里还需判断3g模式是什么，显示在界面上
                        str_3gmode = bundle.getString("str_3gmode");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// An empty code or 0000 shows the unknown label and leaves the switch alone. A
					// code other than 000A or 000B also shows 未知, but through the else branch,
					// still without touching the switch.
					if(Check.isEmpty(str_3gmode) || str_3gmode.equalsIgnoreCase("0000")){
						textview3gstate.setText("当前3g模式：未知");

					}else{
						String msg = "未知";
						if(str_3gmode.equalsIgnoreCase("000A")){
							msg = "内置3g卡";
                            toggleSet3G.setChecked(false);

						}else if(str_3gmode.equalsIgnoreCase("000B")){
							msg = "外置3g卡";
                            toggleSet3G.setChecked(true);
						}
						textview3gstate.setText("当前3g模式："+msg);
					}
				}
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();

		try {
			// unregisterReceiver throws IllegalArgumentException if the receiver is not
			// registered, so that case is caught here.
			unregisterReceiver(receiver);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	


	@Override
	protected void onResume() {
		super.onResume();
		// Each resume reloads the stored auto-connect flag, defaulting to false, so the switch
		// matches the saved setting even after the dialog was cancelled.
		boolean flag = new YhCCDPSetting().get("WIFI_CONNECT_AUTOMATICALLY", false);
		toggleButton.setChecked(flag);
		
		// Only the first resume scans with the progress dialog; after that the list is kept
		// current by callbacks and pull-to-refresh.
		if(!isInitDatas){
			InitDatas(true);
			isInitDatas = true;
		}

		// onPause中会注销广播，每次回到前台都需重新注册，否则接受不到广播
		IntentFilter filter = new IntentFilter("STATUS_ACTION");
		registerReceiver(receiver, filter);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After shutdown, the isShutdown checks in the callbacks stop new submits. Setting stop
		// and interrupting the consumer breaks it out of sleep or take so its loop ends.
		exec.shutdown();
		stop = true;
		consumer.interrupt();
	}

	/**
	 * Shows the cached scan results at once, built on the calling thread and passing null wifiInfo
	 * and networkInfo. It then starts a new scan, whose results come back through
	 * onNotifyScanResult and the executor.
	 */
	public void InitDatas(boolean isFore) {
		// 如果需要显示一个加载框
		if(isFore && !Check.isNull(mDialog) && !mDialog.isShowing()){
			mDialog.setMessage("正在扫描热点列表");
			mDialog.show();
		}
		
		// 第一次加载引导
		List<ScanResult> getScanResult = YhWifiManager.getInstance().getScanResult();
		if(!Check.isEmpty(getScanResult)) {
			innerInfos = handlerScanResult(getScanResult, null, null);
			mAdapter.updateData(innerInfos);
		}
		
		// 开启下一轮扫描并设置超时时间
		YhWifiManager.getInstance().startScan();
		
		// The thread only schedules a runnable on mhandler, so the dialog dismiss and
		// onRefreshComplete run on the main thread 5000 ms later, whether or not new results have
		// arrived.
		new Thread(new Runnable() {
			public void run() {
				mhandler.postDelayed(new Runnable() {
					public void run() {
						// 5秒后关闭加载框
						if(mDialog.isShowing()){
							mDialog.dismiss();
						}
						mListview.onRefreshComplete();
					}
				}, 5 * 1000);
			}
		}).start();
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so anything posted to it runs
	 * there; it is used only for post and postDelayed.
	 */
	private Handler mhandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	private void initView() {
		toggleButton = (ToggleButton) findViewById(R.id.toggleButton);
		toggleButton.setOnClickListener(this);
		// This listener only logs; the switch's meaning is handled by the click handling in
		// onClick.
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					Log.e("sss", "ssss");
				}else{
					Log.e("sss", "ssss11");
				}
			}
		});

		TextView titletext = (TextView) findViewById(R.id.setting_title_tx);
		titletext.setText(getResources().getString(
				R.string.ac_setting_wifi_title));
		this.findViewById(R.id.setting_back).setOnClickListener(this);
		View reflesh = this.findViewById(R.id.setting_rflesh);
		// The refresh button is hidden; refreshing is done by pulling the list down.
		reflesh.setVisibility(View.INVISIBLE);
		reflesh.setOnClickListener(this);
		titletext.setOnClickListener(this);
		this.findViewById(R.id.setting_route_mode).setOnClickListener(this);
		mListview = (MyListView) findViewById(R.id.freelook_listview);
		// Not cancelable at first. show3GDialog later makes it cancelable, and it stays cancelable
		// for later scan waits.
		if (Check.isNull(mDialog)) {
			mDialog = new ProgressDialog(SettingWifiActivity.this);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置风格为圆形进度条
			mDialog.setCancelable(false);
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.setting_back:
			SettingWifiActivity.this.finish();
			break;
		case R.id.toggleButton:
			// A ToggleButton has already flipped its state when onClick runs, so isChecked is the
			// new state. The line below restores the old state and the dialog decides. Example:
			// the switch was on, a click makes it off, it is set back on and showDialog(true) is
			// called.
			final boolean isChecked = toggleButton.isChecked();
			toggleButton.setChecked(!isChecked);
			showDialog(!isChecked);
			break;
        case R.id.setting_3g_switch:
            boolean check = toggleSet3G.isChecked();
            toggleSet3G.setChecked(!check);
            show3GDialog(!check);
            break;
		case R.id.setting_route_mode:
			// 切换路由模式
			Uri uri = Uri.parse("http://192.168.10.1/index.asp");
			// Opens the router's configuration page in a browser through an ACTION_VIEW intent.
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void showDialog(final boolean isChecked) {
		
		// isChecked is the state before the click: true means auto-connect is on and the dialog
		// asks to turn it off.
		String msg = isChecked ? "系统将会关闭监控CCDP设备WIFI，需要用户自行选择连接默认WIFI，是否确定关闭？" : "系统将会监控CCDP设备WIFI，并自动尝试连接，是否开启？" ; 
		 StringBuffer buffer = new StringBuffer(msg);
		 
		AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).setTitle("提示").setMessage(buffer.toString())
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Only on confirm is the switch moved to the new state, saved under
				// WIFI_CONNECT_AUTOMATICALLY and pushed to YhWifiManager. Cancel leaves all three
				// at the old state.
				toggleButton.setChecked(!isChecked);
				
				YhCCDPSetting setting = new YhCCDPSetting();
				setting.put("WIFI_CONNECT_AUTOMATICALLY",!isChecked);
				YhWifiManager.getInstance().setConnect_Automatically(!isChecked);
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).create();
		dialog.show();
	}
	
	private void show3GDialog(final boolean check) {
        String msg = check ? "是否关闭外置3G模式？" : "是否启用外置3G模式？" ;
        AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).setTitle("提示").setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        String alertmsg = check ? "正在关闭外置3G模式" : "正在开启外置3G模式";
                        mDialog.setMessage(alertmsg);
                        // Made cancelable because it closes only when a STATUS_CANCONN broadcast
                        // arrives, which may never come.
                        mDialog.setCancelable(true);
                        mDialog.show();
                        
                        // check is the switch state before the click: on sends 0x0A and off sends
                        // 0x0B. The receiver later unchecks the switch for 000A and checks it for
                        // 000B.
                        ClassHardinfo.getInstance().set3gMode(check ? (byte)0x0A :(byte)0x0B);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
	}

	/**
	 * Row n of the list is adapter item n-1, because the pull-to-refresh header sits at position
	 * 0.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 列表首项为下拉刷新头部
		position = position - 1;
		// The adapter holds the rows shown, which the consumer thread's newer list may not be yet.
		YhWifiInfo info = mAdapter.getItem(position).getYhWifiInfo();
		final String desc = info.getScanResult().capabilities;
		boolean isPSK = false;
		if (desc.toUpperCase().contains("WPA-PSK")) {
			isPSK = true;
		}
		if (desc.toUpperCase().contains("WPA2-PSK")) {
			isPSK = true;
		}
	
		if (desc.toUpperCase().contains("WPA-PSK")
				&& desc.toUpperCase().contains("WPA2-PSK")) {
			isPSK = true;
		}
		showWifiDialog(info);
	}


	private void showWifiDialog(YhWifiInfo info) {
		ScanResult scanResult = info.getScanResult();
		// A connected network opens a status dialog with the current connection info; any other
		// opens a connect dialog. Both get this activity as listener, so their actions come back
		// through onActionCallBack.
		boolean iscontain = YhWifiManager.getInstance().isConnected(scanResult);
		if (iscontain) {
			WifiStatusDialog mStatusDialog = new WifiStatusDialog(this,
					R.style.PopDialog,scanResult,YhWifiManager.getInstance().getConnectionInfo(),this);
			mStatusDialog.show();
		} else {
			WifiConnDialog mDialog = new WifiConnDialog(this,
					R.style.PopDialog,info,this);
			mDialog.show();
		}
	}

	@Override
	public void onActionCallBack(int action, ScanResult scanResult) {
		// The task copies innerInfos now, so it works on the list as it is when this callback
		// fires.
		ActionNetworkCallBackTask actionTask = new ActionNetworkCallBackTask(
				action,
				scanResult,
				innerInfos);
		// Submitting to a shut-down executor would throw RejectedExecutionException, so after
		// onDestroy the event is dropped.
		if(!exec.isShutdown()){
			completionService.submit(actionTask);
		}
	}

	@Override
	public void onNotifyScanResult(boolean isScanResultsAvailable,
			List<ScanResult> scanResults, WifiInfo wifiInfo,
			NetworkInfo networkInfo) {

		// A notification with isScanResultsAvailable false is ignored, and the list stays as it
		// is.
		if(isScanResultsAvailable) {
			ScanResultTask scanResultTask = new ScanResultTask(scanResults,
					wifiInfo,
					networkInfo);
			// 提交任务
			if(!exec.isShutdown()){
				completionService.submit(scanResultTask);
			}
		}
	}

	@Override
	public void onNotifyNetworkStateChange(NetworkInfo.DetailedState detailedState,
			WifiInfo wifiInfo){

		NetworkStateChangeTask stateChangeTask = new NetworkStateChangeTask(
				detailedState,
				wifiInfo,
				innerInfos );
		if (!exec.isShutdown()) {
			completionService.submit(stateChangeTask);
		}
	}

	@Override
	public void onNotifySupplicantStateChange(SupplicantState supplicantState,
			WifiInfo wifiInfo, int supplicantStateError) {

		SupplicantStateChangeTask stateChangeTask = new SupplicantStateChangeTask(
				supplicantState,
				wifiInfo,
				supplicantStateError,
				innerInfos);
		if (!exec.isShutdown()) {
			completionService.submit(stateChangeTask);
		}
	}

	/**
	 * Later matches override earlier ones. Example: "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" gives WPA,
	 * then WPA2, then WPA/WPA2, returning "通过 WPA/WPA2 进行保护". "[ESS]" with previousDesc "" gives
	 * "未受保护的网络".
	 */
	private String getDescScanResultInfo(final String descOri,
			final String previousDesc) {
		String desc = previousDesc;

		if (descOri.toUpperCase().contains("WEP")) {
			desc = "WEP";
		}
		if (descOri.toUpperCase().contains("WPA-PSK")) {
			desc = "WPA";
		}
		if (descOri.toUpperCase().contains("WPA2-PSK")) {
			desc = "WPA2";
		}
		if (descOri.toUpperCase().contains("WPA-PSK")
				&& descOri.toUpperCase().contains("WPA2-PSK")) {
			desc = "WPA/WPA2";
		}

		if (Check.isEmpty(desc)) {
			desc = "未受保护的网络";
		} else {
			desc = "通过 " + desc + " 进行保护";
		}

		return desc;
	}

	/**
	 * Maps CONNECTING, OBTAINING_IPADDR and CONNECTED to fixed texts and DISCONNECTING back to the
	 * security text. Any other state returns previousInfo.desc unchanged.
	 */
	private String getDescNetworkStateInfo(
			final NetworkInfo.DetailedState detailedState, final WifiAdapter.InnerInfo previousInfo) {

		/**
		 * 当前状态未知，获取历史数据
		 */
		String desc = previousInfo.desc;

		if (detailedState == NetworkInfo.DetailedState.CONNECTING) {
			desc = "正在连接...";
		} else if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
			desc = "正在获取ip地址...";
		} else if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
			desc = "已连接";
		} else if (detailedState == NetworkInfo.DetailedState.DISCONNECTING) {
			desc = getDescScanResultInfo(previousInfo.getYhWifiInfo()
					.getScanResult().capabilities, "");
		}

		return desc;
	}

	/**
	 * Error 1 always gives the authentication-problem text. With error 0, the association and
	 * handshake states give progress texts, and COMPLETED or other states keep previousDesc. Any
	 * other error code keeps previousDesc.
	 */
	private String getDescSupplicantStateInfo(int supplicantError,
			SupplicantState supplicantState, String previousDesc) {
		String desc = previousDesc;

		switch (supplicantError) {
		case 0:
			if (supplicantState == SupplicantState.ASSOCIATING) {
				desc = "正在连接...";
			}
			if (supplicantState == SupplicantState.ASSOCIATED) {
				desc = "正在进行身份验证...";
			} else if (supplicantState == SupplicantState.GROUP_HANDSHAKE) {
				desc = "正在进行身份验证...";
			} else if (supplicantState == SupplicantState.FOUR_WAY_HANDSHAKE) {
				desc = "正在进行身份验证...";
			} else if (supplicantState == SupplicantState.COMPLETED) {
			}
			break;
		case 1:
			desc = "身份验证出现问题";
			break;
		default:
			break;
		}

		return desc;
	}

	/**
	 * 初始化并发任务
	 */
	private void InitConcurrentTask() {

		// 此方法取得可用的核数
		cpuCoreNumber = Runtime.getRuntime()
				.availableProcessors();

		// One thread runs the tasks in submission order, so results come back in the order of the
		// callbacks and no two tasks change the same entries at once.
		exec = Executors.newSingleThreadExecutor();

		// The consumer's take() blocks until the next task finishes; with one worker that is the
		// task submitted earliest.
		completionService = new ExecutorCompletionService<List<WifiAdapter.InnerInfo>>(
				exec);

		// 监听Task的返回结果
		consumer = new CustomerThread();
		// The consumer runs until onDestroy sets stop and interrupts it.
		consumer.start();
	}

	/**
	 * Builds a new row for every scan result with its security text. Only the row whose SSID
	 * matches wifiInfo gets the network-state text and the CONNECT sort level. It runs on the
	 * executor thread for ScanResultTask and on the main thread from InitDatas.
	 */
	private List<WifiAdapter.InnerInfo> handlerScanResult(
			List<ScanResult> scanResults,
			WifiInfo wifiInfo, NetworkInfo networkInfo) {

		if(!Check.isNull(wifiInfo))
			LogUtils.d(wifiInfo.toString());
		
		List<WifiAdapter.InnerInfo> innerInfos = new ArrayList<WifiAdapter.InnerInfo>();
		int ScanResultLen = scanResults.size();
		for (int i = 0 ; i < ScanResultLen ; i++) {
			YhWifiInfo yhWifiInfo = new YhWifiInfo();

			ScanResult scanResult = scanResults.get(i);
			yhWifiInfo.setScanResult(scanResult);

			String desc = getDescScanResultInfo(
					scanResult.capabilities,
					"");
			WifiAdapter.InnerInfo innerInfo = new WifiAdapter.InnerInfo();
			innerInfo.yhWifiInfo = yhWifiInfo;

			if(WifiUtils.checkSsidEqual(yhWifiInfo, wifiInfo)){

				// Reached only when an SSID matched, and networkInfo is then used directly.
				final NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();

				// innerInfo is new here, so its desc is still unset when it is passed as the
				// previous value.
				desc = getDescNetworkStateInfo(
						detailedState,
						innerInfo);

				yhWifiInfo
						.setSortLevel(YhWifiInfo.YhWifiInfoSortLevel.CONNECT);
			}
			
			innerInfo.desc = desc;
			innerInfos.add(innerInfo);
		}

		// innerInfos is always a new list here, so the result is always the sorted list.
		return Check.isNull(innerInfos) ? null : sortDatas(innerInfos);
	}

	/**
	 * Returns null when there are no rows or no wifiInfo; the consumer skips null, so the shown
	 * list stays. The copied list holds the same InnerInfo objects as the shown one, so the desc
	 * and level changes below are also seen by those rows.
	 */
	private List<WifiAdapter.InnerInfo> handlerNetworkStateChange(NetworkInfo.DetailedState detailedState,
			WifiInfo wifiInfo,List<WifiAdapter.InnerInfo> previousInfos) {
		
		if(!Check.isNull(wifiInfo))
			LogUtils.d(wifiInfo.toString());

		List<WifiAdapter.InnerInfo> innerInfos = null;
		if(Check.isEmpty(previousInfos) || Check.isNull(wifiInfo)){
			try {
				LogUtils.d(wifiInfo.getSSID());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return innerInfos;
		}
		
		innerInfos = previousInfos;
		
		final int size = innerInfos.size();
		for (int i = 0 ; i < size ;i++) {
			WifiAdapter.InnerInfo info = innerInfos.get(i);

			if(Check.isNull(info))
				continue;

			// Only the row with wifiInfo's SSID changes; the other rows keep their text and sort
			// level.
			boolean isEquals = WifiUtils.checkSsidEqual(info.getYhWifiInfo(), wifiInfo);

			if(isEquals){
				info.desc = getDescNetworkStateInfo(
						detailedState,
						info);

				info.getYhWifiInfo().setSortLevel(YhWifiInfo.YhWifiInfoSortLevel.CONNECT);//设置连接完成，设置level
			}
		}

		return sortDatas(innerInfos);
	}

	private List<WifiAdapter.InnerInfo> handlerSupplicantStateChange(SupplicantState supplicantState,
																	 WifiInfo wifiInfo,
																	 int supplicantStateError,
																	 List<WifiAdapter.InnerInfo> previousInfos) {

		if (!Check.isNull(wifiInfo))
			LogUtils.d(wifiInfo.toString());

		List<WifiAdapter.InnerInfo> innerInfos = null;
		// Unlike the network-state handler, an empty SSID also returns null.
		if (Check.isEmpty(previousInfos) || Check.isNull(wifiInfo) || Check.isEmpty(wifiInfo.getSSID())) {
			try {
				LogUtils.d(wifiInfo.getSSID());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return innerInfos;
		}

		innerInfos = previousInfos;

		final int size = innerInfos.size();
		for (int i = 0; i < size; i++) {
			WifiAdapter.InnerInfo info = innerInfos.get(i);

			if (Check.isNull(info))
				continue;

			final boolean isEquals = WifiUtils.checkSsidEqual(info.getYhWifiInfo(), wifiInfo);

			if (isEquals) {
				// The current desc is passed in so that states without their own text keep what
				// the row already shows.
				info.desc = getDescSupplicantStateInfo(supplicantStateError, supplicantState, info.desc);

				info.getYhWifiInfo().setSortLevel(YhWifiInfo.YhWifiInfoSortLevel.CONNECT);//设置连接完成，设置level
			}
		}

		return sortDatas(innerInfos);
	}

	/**
	 * 处理UI界面按钮回调事件
	 */
	private List<WifiAdapter.InnerInfo> handlerActionNetworkCallBack(int action,
			ScanResult scanResult,
			List<WifiAdapter.InnerInfo> previousInfos) {

		// CONNECTING marks the chosen row as connecting and default, saves it, and resets every
		// other row to its security text with no default. DISCONNECTED resets the text and sort
		// level of every row, not only the chosen one.
		List<WifiAdapter.InnerInfo> innerInfos = null;
		if (Check.isEmpty(previousInfos) || Check.isNull(scanResult) || Check.isEmpty(scanResult.SSID)) {
			try {
				LogUtils.d(scanResult.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return innerInfos;
		}

		if (!Check.isEmpty(previousInfos)) {
			innerInfos = previousInfos;

			final int size = innerInfos.size();
			for (int i = 0; i < size; i++) {
				WifiAdapter.InnerInfo info = innerInfos.get(i);

				switch (action) {
					case CONNECTING:
						if (!Check.isNull(info) && (WifiUtils.checkSsidEqual(info.getYhWifiInfo(), scanResult))) {
							/**
							 * 刷新状态设置当前WIFI正在连接中
							 */
							info.desc = "正在连接...";
							/**
							 * 设置当前WIFI状态为连接中
							 */
							info.getYhWifiInfo().setSortLevel(YhWifiInfo.YhWifiInfoSortLevel.CONNECT);

							/**
							 * 点击连接立即被置为默认
							 */
							info.getYhWifiInfo().setIsDefault(true);
							// Saves the chosen network as the default in the database, so later
							// sortDatas calls mark its row.
							WifiDBManager.setOneDefault(info.getYhWifiInfo());

						} else {
							if (!Check.isNull(info.getYhWifiInfo()) && !Check.isNull(info.getYhWifiInfo().getScanResult())) {
								/**
								 * 恢复为加密方式描述
								 */
								info.desc = getDescScanResultInfo(info.getYhWifiInfo().getScanResult().capabilities, "");
								/**
								 * 取消连接排序级别
								 */
								info.getYhWifiInfo().setSortLevel(YhWifiInfo.YhWifiInfoSortLevel.NONE);
								/**
								 * 其他WIFI取消默认
								 */
								info.getYhWifiInfo().setIsDefault(false);
							}
						}
						break;
					case DISCONNECTED:
						/**
						 * 恢复为加密方式描述
						 */
						info.desc = getDescScanResultInfo(info.getYhWifiInfo().getScanResult().capabilities, "");
						/**
						 * 取消连接排序级别
						 */
						info.getYhWifiInfo().setSortLevel(YhWifiInfo.YhWifiInfoSortLevel.NONE);
						break;
				default:
					break;
				}
			}

			return sortDatas(innerInfos);
		}

		return innerInfos;
	}

	/**
	 * Sets isDefault on the first row whose SSID matches the stored default, then sorts the given
	 * list in place by InnerInfo's natural order and returns that same list. Rows already marked
	 * default keep their mark.
	 */
	private List<WifiAdapter.InnerInfo> sortDatas(List<WifiAdapter.InnerInfo> previousInfos){

		int len = previousInfos.size();
		LogUtils.d("len = " + len);
		// Read from WifiDBManager on every call, so a default saved by a CONNECTING action is seen
		// by the next sort.
		YhWifiInfo defaultWifi = WifiDBManager.getDefault();
		
		if(defaultWifi != null){
			for (int i = 0 ; i < len; i++) {
				WifiAdapter.InnerInfo innerInfo = previousInfos.get(i);
				if(WifiUtils.checkSsidEqual(innerInfo.getYhWifiInfo(), defaultWifi)){
					innerInfo.getYhWifiInfo().setIsDefault(true);
					LogUtils.d("默认 ："+innerInfo.getYhWifiInfo().getSSID());
					break;
				}
			}
		}

		Collections.sort(previousInfos);
		return previousInfos;
	}

	/**
	 * 网络适配器线程任务
	 */
	class ScanResultTask implements
			Callable<List<WifiAdapter.InnerInfo>> {

		private List<ScanResult> scanResults;
		private WifiInfo wifiInfo;
		private NetworkInfo networkInfo;

		ScanResultTask(List<ScanResult> scanResults,
				WifiInfo wifiInfo, NetworkInfo networkInfo) {
			// Copies the list so later changes to the caller's list do not reach the task.
			this.scanResults = new ArrayList<ScanResult>(scanResults);
			this.wifiInfo = wifiInfo;
			this.networkInfo = networkInfo;
		}

		@Override
		public List<WifiAdapter.InnerInfo> call()
				throws Exception {
			return SettingWifiActivity.this.handlerScanResult(
					this.scanResults, 
					this.wifiInfo,
					this.networkInfo);
		}

	}

	/**
	 * 网络适配器线程任务
	 */
	class NetworkStateChangeTask implements
			Callable<List<WifiAdapter.InnerInfo>> {

		private NetworkInfo.DetailedState detailedState;
		private WifiInfo wifiInfo;
		private List<WifiAdapter.InnerInfo> innerInfos;

		NetworkStateChangeTask(NetworkInfo.DetailedState detailedState,
				WifiInfo wifiInfo,
				List<WifiAdapter.InnerInfo> innerInfos) {
			this.detailedState = detailedState;
			this.wifiInfo = wifiInfo;
			// Copies the list but not its elements, so the InnerInfo objects stay shared with the
			// shown list.
			this.innerInfos = new ArrayList<WifiAdapter.InnerInfo>(innerInfos);
		}

		@Override
		public List<WifiAdapter.InnerInfo> call()
				throws Exception {
			return SettingWifiActivity.this.handlerNetworkStateChange(
					this.detailedState,
					this.wifiInfo,
					this.innerInfos);
		}

	}

	/**
	 * 网络适配器线程任务
	 */
	class SupplicantStateChangeTask implements
			Callable<List<WifiAdapter.InnerInfo>> {

		private SupplicantState supplicantState;
		private WifiInfo wifiInfo;
		private int supplicantStateError;
		private List<WifiAdapter.InnerInfo> innerInfos;

		SupplicantStateChangeTask(SupplicantState supplicantState,
				WifiInfo wifiInfo,
				int supplicantStateError,
				List<WifiAdapter.InnerInfo> innerInfos) {
			this.supplicantState = supplicantState;
			this.wifiInfo = wifiInfo;
			this.supplicantStateError = supplicantStateError;
			this.innerInfos = new ArrayList<WifiAdapter.InnerInfo>(innerInfos);
		}

		@Override
		public List<WifiAdapter.InnerInfo> call()
				throws Exception {
			return SettingWifiActivity.this.handlerSupplicantStateChange(
					this.supplicantState,
					this.wifiInfo,
					this.supplicantStateError,
					this.innerInfos);
		}

	}

	/**
	 * 网络适配器线程任务
	 */
	class ActionNetworkCallBackTask implements
			Callable<List<WifiAdapter.InnerInfo>> {

		private int action;
		private ScanResult scanResult;
		private List<WifiAdapter.InnerInfo> innerInfos;

		public ActionNetworkCallBackTask(int action,
				ScanResult scanResult, List<WifiAdapter.InnerInfo> innerInfos) {
			this.action = action;
			this.scanResult = scanResult;
			this.innerInfos = new ArrayList<WifiAdapter.InnerInfo>(innerInfos);
		}

		@Override
		public List<WifiAdapter.InnerInfo> call()
				throws Exception {
			return SettingWifiActivity.this.handlerActionNetworkCallBack(this.action,
					this.scanResult,
					this.innerInfos);
		}

	}
	
	/**
	 * Set only in onDestroy; the consumer checks it before each loop.
	 */
	private boolean stop = false;
	private CustomerThread consumer;
	
	private class CustomerThread extends Thread {

		@Override
		public void run() {
			// Starts as an empty list. If take() or get() throws, infos still holds the previous
			// result, and that result is stored and posted again.
			List<WifiAdapter.InnerInfo> infos = new ArrayList<WifiAdapter.InnerInfo>();
			// onDestroy sets the stop flag and interrupts the thread, so a wait in sleep() or take()
			// ends at once and the flag is checked straight away.
			while (!stop) {
				try {
					// Waits 100 ms before each take.
					sleep(100);

					// 取出下一个已完成任务的结果
					infos = completionService.take().get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}

				// A null result from a handler skips the update, so the list shown stays as it
				// was.
				if (!Check.isNull(infos)) {
					LogUtils.d(infos.toString());
					
					// Results arrive in submission order, so the last callback decides the shown
					// list. New tasks each copy this field and edit and sort their own copy.
					SettingWifiActivity.this.innerInfos = infos;
					// The runnable reads innerInfos when it runs on the main thread, so if a newer
					// result has replaced it by then, the newer list is shown.
					mhandler.post(new Runnable() {
						public void run() {
							mAdapter.updateData(innerInfos);
						}
					});
					
				}
			}
		}

	}
}
