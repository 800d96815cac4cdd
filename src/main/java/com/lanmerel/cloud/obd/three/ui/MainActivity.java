/*
 * Home screen of the app. It wires the menu buttons, starts the hardware, config, storage and
 * database modules, and connects to the device five seconds after creation. One Handler runs all
 * UI work posted from callbacks and background threads. It also closes the search spinner after 15
 * seconds. A registered receiver turns device-status and Wi-Fi broadcasts into icon and dialog
 * changes, and a device status carrying its firmware version feeds StmUpdate. Updates run as a
 * chain: the app version check answers in hasNewVersion. If there is no new app version, or the
 * user turns it down, a resource check follows, whose prompt, download progress and result come
 * back through OnCheckResult, OnUpdataProgress and OnUpdataResult.
 */
package com.lanmerel.cloud.obd.three.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.common.ClassStorageDirectory;
import com.common.LocalProtocol;
import com.common.SendCommon;
import com.common.dlginterface.AcInterface;
import com.norroro.commons.assist.Check;
import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.three.HardwareManager;
import com.lanmerel.cloud.obd.three.adapter.WifiNewAdapter;
import com.lanmerel.cloud.obd.three.dev.connect.status.DevConnectStatus;
import com.lanmerel.cloud.obd.three.myview.CirclePageIndicator;
import com.lanmerel.cloud.obd.three.myview.HeadViewPager;
import com.lanmerel.cloud.obd.three.net.http.StartFlow;
import com.lanmerel.cloud.obd.three.stm.update.StmUpdate;
import com.lanmerel.cloud.obd.three.update.IUpdateCallBack;
import com.lanmerel.cloud.obd.three.update.UpdateManager;
import com.lanmerel.cloud.obd.three.update.resource.BaseUpdate;
import com.lanmerel.cloud.obd.three.update.resource.UpdateBean;
import com.lanmerel.cloud.obd.three.update.resource.WebResourceUpdate;
import com.lanmerel.cloud.obd.three.wifi.YhWifiInfo;
import com.lanmerel.cloud.obd.three.wifi.YhWifiManager;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.base.MainApplication;
import com.lanmerel.cloud.obd.two.db.DatabaseOptManager;
import com.lanmerel.cloud.obd.two.db.log.ServerConfig;
import com.lanmerel.cloud.obd.two.db.log.WifiDBManager;
import com.lanmerel.cloud.obd.two.modelmanager.ClassCheckWifi;
import com.lanmerel.cloud.obd.two.modelmanager.ClassHardinfo;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;
import com.lanmerel.cloud.obd.two.ui.diyview.MyListView;

import java.util.Random;

public class MainActivity extends Activity implements SendCommon, AcInterface,
		View.OnClickListener ,IUpdateCallBack,StmUpdate.I_StmUpdateCallback ,BaseUpdate.UpdataResult{

	/**
	 * Simple class name; isTopActivity also matches it as a substring of the top activity's class
	 * name.
	 */
	private String TAG = MainActivity.class.getSimpleName();

	private HeadViewPager mPager;
	private WifiNewAdapter mAdapter;
	private CirclePageIndicator mIndicator;

	private CheckedTextView mNetConnect;
	private CheckedTextView mCheckTextView;
	private WifiManager mWifiManager;

	private ProgressDialog mDialog;

	// 版本更新
	private UpdateManager mUpdateManager = null;

	/**
	 * Created anew in every onResume and stopped in onPause, so onPause relies on the resume that
	 * came before it.
	 */
	private ClassCheckWifi wifi = null;

	private StmUpdate stmUpdate = null;
	/**
	 * Set by doNewVersionResult and hasNewVersion; volatile so a write made on one thread is seen
	 * on others.
	 */
	public volatile boolean isDoAppUpdata = false;
	public volatile boolean isAppUpdatable = false;

	/**
	 * Work server entry read in startCheckWork; its lcid picks the interface language.
	 */
	private ServerConfig.SAddr addr;
	private TextView tv_network_sign;
	
	private ImageButton main_connect;
	private ImageButton ll_network_sign;
	private ImageView img_network_sign;
	private ImageView img_network_connected;
	private float netConectRightMargin;
	private float netConectSite;

	/**
	 * The layout must be set before init, because init looks up views in it. The delayed connect
	 * runs on a plain thread, so initConnectDev starts off the UI thread, five seconds after
	 * creation.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_view_new);
		init();
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		initEvent();

		initBroadcast();
		startCheckWork();

		// If a default Wi-Fi entry is stored, it becomes the target network and a scan starts.
		YhWifiInfo yhWifiInfo = WifiDBManager.getDefault();
		if (!Check.isNull(yhWifiInfo)) {
			YhWifiManager.getInstance().setConnectWifi(yhWifiInfo);
			YhWifiManager.getInstance().startScan();
		}

		// 延时后再连接设备
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(5*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				initConnectDev();
			}
		}).start();
	}

	/**
	 * Runs only while the resource updater has not yet checked. It waits one second on a worker
	 * thread, then posts checkNewVersion to the UI thread; the answer comes back through
	 * OnCheckResult.
	 */
	private void checkResourceUpdata(){
		if(!WebResourceUpdate.get().isCheckOk){
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.post(new Runnable(){
						@Override
						public void run() {
							WebResourceUpdate.get().checkNewVersion();
						}
					});
				}
			}).start();
		}
	}

	private void initByOtherThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
			}
		}).start();
	}

	/**
	 * Cached prompt: if it exists and is hidden, it is shown again with its first message. A null
	 * or currently showing dialog leads to a new one built from the current obj.
	 */
	private volatile Dialog doNewVersionDialog = null;
	public void showResourceNewVersionUpdate(final UpdateBean.JsToApp obj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (doNewVersionDialog != null && !doNewVersionDialog.isShowing()) {
					doNewVersionDialog.show();
				} else {
					// Message layout: header, blank line, the server's Message and a blank line
					// when it is not empty, then the question.
					StringBuffer sb = new StringBuffer("检测到有新资源文件更新");
					sb.append("\r\n");
					sb.append("\r\n");

					if(!Check.isEmpty(obj.Message)){
						sb.append(obj.Message);
						sb.append("\r\n");
						sb.append("\r\n");
					}
					sb.append("是否需要马上更新？");
					sb.append("\r\n");
					doNewVersionDialog = new AlertDialog.Builder(MainActivity.this)
							.setTitle("提示")
							.setMessage(sb.toString())
							.setPositiveButton(MainActivity.this.getResources().getString(R.string.soft_update_btn_yes),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Progress runs from 0 to 100 and is fed as a
											// percentage by OnUpdataProgress. Back cancels it but
											// an outside touch does not. The download starts only
											// after the dialog is shown.
											ResourceUpdata_PD = new ProgressDialog(MainActivity.this);
											ResourceUpdata_PD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
											ResourceUpdata_PD.setCancelable(true);
											// 点击外围不消失
											ResourceUpdata_PD.setCanceledOnTouchOutside(false);
											ResourceUpdata_PD.setProgress(0);
											ResourceUpdata_PD.setMax(100);// 最大值默认100
											ResourceUpdata_PD.setTitle("下载资源文件中");
											ResourceUpdata_PD.show();
											WebResourceUpdate.get().RequestUpdata();
										}
									})
							.setNegativeButton(MainActivity.this.getResources().getString(R.string.soft_update_btn_no),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
										}
									}).create();

					doNewVersionDialog.show();
				}
			}
		});
	}

	/**
	 * Reads the top activity of the first running task and tests whether its class name contains
	 * TAG. Example: "com.lanmerel.cloud.obd.three.ui.MainActivity" contains "MainActivity", so it
	 * returns true.
	 */
	private boolean isTopActivity() {
		boolean isTop = false;
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		LogUtils.d("isTopActivity = " + cn.getClassName());
		if (cn.getClassName().contains(TAG)) {
			isTop = true;
		}
		LogUtils.d("isTop = " + isTop);
		return isTop;
	}

	@Override
	public void OnCheckResult(final UpdateBean.JsToApp obj) {
		// A null result is ignored; the switch is posted so the dialog code runs on the handler's
		// thread.
		if(obj != null){
			LogUtils.d("result = " + obj.Resault);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Results 1 and 3 (needs update, as BaseUpdate reads them) prompt. The prompt
					// appears only while this screen is on top.
					switch (obj.Resault) {
						case 1:
						case 3:
							if(isTopActivity()) {
								showResourceNewVersionUpdate(obj);
							}
							break;
						default:
							break;
					}
				}
			});
		}
	}

	private ProgressDialog ResourceUpdata_PD = null;
	@Override
	public void OnUpdataProgress(int index, int total) {
		// The multiply is done in long so index*100 cannot overflow int, and total must be
		// nonzero. Example: index 37, total 148 gives 3700/148 = 25.
		long pro = index*100L/total;
		// ResourceUpdata_PD is created by the "yes" button of the resource prompt; a download that
		// About started reports here too once this screen has taken the listener back.
		if (ResourceUpdata_PD != null) {
			ResourceUpdata_PD.setProgress((int) pro);
		}
	}

	@Override
	public void OnUpdataResult(int result) {
		// A result of -1 shows the failure toast; any other value shows success.
		if (ResourceUpdata_PD != null && ResourceUpdata_PD.isShowing()) {
			ResourceUpdata_PD.dismiss();
		}
		Toast.makeText(this, (result != -1) ? "资源文件更新成功" : "资源文件更新失败", Toast.LENGTH_SHORT).show();
	}

    /**
     * The non-short-circuit & needs both getConn() and DevConnectStatus.isConnect to be true to
     * skip the heartbeat; if either is false, the heartbeat starts. Called from the delayed thread
     * in onCreate and from every onResume.
     */
    private void initConnectDev() {
        if (!(HardwareManager.getInstance().getConn() & DevConnectStatus.isConnect)) {
            HardwareManager.getInstance().startHeartbeat();
        }
    }

	protected void onPause() {
		super.onPause();
		wifi.exit();
	}

	@SuppressLint("NewApi")
	protected void onResume() {
		wifi = new ClassCheckWifi(this);
		wifi.start();
		// About takes the resource updater's listener; taken back here
		WebResourceUpdate.get().setListenner(this);

		// Icon state follows the hardware manager's own flag each time the screen comes back.
		setConnectView(HardwareManager.getInstance().getConn());
		super.onResume();

		initConnectDev();
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if(wifiInfo != null && wifiInfo.getSSID() != null){
			// Only an SSID that, upper-cased, contains the marker text switches the network icon
			// to connected; other networks leave it unchanged.
			if(wifiInfo.getSSID().toUpperCase().contains("CCDP") || wifiInfo.getSSID().toUpperCase().contains("YH_CCDP")){
				ll_network_sign.setBackgroundResource(R.drawable.ccdp_net_connect);
			}
		}
	}
	/**
	 * Posted so it can be called from any thread. DevConnectStatus.isConnect is written when the
	 * runnable runs, not at call time, so code that reads the flag right after the call still sees
	 * the old value.
	 */
	private void setConnectView(final boolean status){
		handler.post(new Runnable() {
			@Override
			public void run() {
				DevConnectStatus.isConnect = status;
				if (status) {
					main_connect.setBackgroundResource(R.drawable.ccdp_device_connect);
				} else {
					main_connect.setBackgroundResource(R.drawable.ccdp_device_down);
				}
			}
		});
	}

	/**
	 * All four actions reach the same receiver, but only the custom status action and STATE_CHANGE
	 * have branches there. RSSI and Wi-Fi enable/disable events fall through with no effect.
	 * Unregistered in onDestroy.
	 */
	private void initBroadcast() {
		IntentFilter filter = new IntentFilter("STATUS_ACTION");
		filter.addAction("android.net.wifi.RSSI_CHANGED");
		filter.addAction("android.net.wifi.STATE_CHANGE");
		filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		registerReceiver(receiver, filter);
	}

	@SuppressLint("NewApi")
	private void init() {
		ImageButton btn = (ImageButton) this.findViewById(R.id.main_setting);
		btn.setOnClickListener(this);
		findViewById(R.id.main_view_program).setOnClickListener(this);
		findViewById(R.id.main_view_notic).setOnClickListener(this);
		findViewById(R.id.main_view_upkeep).setOnClickListener(this);// maintenance
		findViewById(R.id.main_view_configuration).setOnClickListener(this);
		findViewById(R.id.main_view_setting).setOnClickListener(this);
		findViewById(R.id.main_view_demo).setOnClickListener(this);
		main_connect = (ImageButton)findViewById(R.id.main_connect);
		main_connect.setOnClickListener(this);
		ll_network_sign = (ImageButton)findViewById(R.id.ll_network_sign);
		ll_network_sign.setOnClickListener(this);
		mDialog = new ProgressDialog(this);

		// Version
		mUpdateManager = new UpdateManager(this);
		mUpdateManager.doCheckUpdate();

		stmUpdate = new StmUpdate(this);
	}

	private volatile boolean bstart = false;

	/**
	 * Flips bstart and shows its new state. While bstart is true, TestThread keeps calling
	 * SelectHard.
	 */
	private void TestDeviceConn() {
		if(bstart){
			bstart = false;
		}else{
			bstart = true;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
			Toast.makeText(MainActivity.this, (bstart ? "工作中" : "挂起中"), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Uses the same two-flag test as initConnectDev. A search shows a spinner that a status
	 * broadcast, or the 15-second message, closes.
	 */
	private void DeviceConn() {
		if (!(HardwareManager.getInstance().getConn() & DevConnectStatus.isConnect)) {
			HardwareManager.getInstance().SelectHard();
			showProgress("正在搜索，请稍后");
		} else {
			Toast.makeText(this, "设备已连接", Toast.LENGTH_SHORT).show();
		}
	}

	private void showConnView(View view) {
		Intent mIntent = new Intent(MainActivity.this, SettingWifiNewActivity.class);
		startActivity(mIntent);
	}

	/**
	 * Each call queues its own delayed cancel. The handler cancels only while the dialog is
	 * showing, so a message that arrives after it has closed does nothing.
	 */
	private void showProgress(String message) {
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setMessage(message);
		mDialog.setIndeterminate(false);
		mDialog.setCancelable(true);
		mDialog.show();
		handler.sendEmptyMessageDelayed(cancelDialog, 15000);
	}

	/**
	 * Message code used only for the delayed spinner cancel.
	 */
	private final int cancelDialog = 1;

	/**
	 * A Handler built with no Looper binds to the thread that builds the activity, the main
	 * thread. It serves both posted runnables and the cancel message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case cancelDialog:
				if (mDialog.isShowing()) {
					mDialog.cancel();
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	private MyListView myListView = null;

	/**
	 * The status action carries a Bundle under "KEY" whose "status" picks the branch. Binding and
	 * bind only change the spinner text, and disconnect does nothing. A live status marks the
	 * device connected, closes the spinner and passes "str_stm8" to the firmware check. An
	 * unreachable status marks it disconnected.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context paramContext, Intent intent) {
			String action = intent.getAction();

			if ("STATUS_ACTION".equals(action)) {
				Bundle bundle = intent.getBundleExtra("KEY");
				LogUtils.d("Main收到广播消息：" + bundle.getString("status"));
				if ("STATUS_BINDING".equals(bundle.getString("status"))) {// 绑定
					mDialog.setMessage("正在绑定，请稍后");
				} else if ("STATUS_BIND".equals(bundle.getString("status")))// 连接
				{
					mDialog.setMessage("正在连接，请稍后");
				} else if ("STATUS_DISCONNECT".equals(bundle.getString("status"))) // 断开
				{
				} else if ("STATUS_CANCONN".equals(bundle.getString("status"))) // 存活
				{
					LogUtils.d("存活");
					setConnectView(true);
					mDialog.cancel();
					final String str_stm8 = bundle.getString("str_stm8");

					// 检查STM
					if(!Check.isEmpty(str_stm8)){
						LogUtils.d("stm8版本：" + str_stm8);
					}

					if(stmUpdate != null){
						stmUpdate.checkVersion(str_stm8);
					}

				} else if ("STATUS_UNABLECONN".equals(bundle.getString("status"))) // 不可联
				{
					setConnectView(false);
					mDialog.cancel();
				}
			}
			// Checked separately from the status branch. DISCONNECTED sets the down icon.
			// CONNECTED sets the connected icon only for a matching SSID. Other states leave the
			// icon as it is.
			if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
			{
				System.out.println("网络状态改变");
				NetworkInfo info=intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if(info.getState().equals(NetworkInfo.State.DISCONNECTED))
				{
					ll_network_sign.setBackgroundResource(R.drawable.ccdp_net_dowm);
				}
				else if(info.getState().equals(NetworkInfo.State.CONNECTED))
				{
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if(wifiInfo != null){
						if(wifiInfo.getSSID().toUpperCase().contains("CCDP") || wifiInfo.getSSID().toUpperCase().contains("YH_CCDP")){
							ll_network_sign.setBackgroundResource(R.drawable.ccdp_net_connect);
						}
						System.out.println("连接到网络 " + wifiInfo.getSSID());
					}
				}
			}

		}
	};



	private void initEvent() {
	}

	/**
	 * HardwareManager.init must come first, because initConnectDev and the click handlers use its
	 * instance. A failed ClassHardinfo init (any return but 1) is only logged, and startup goes
	 * on.
	 */
	private void startCheckWork() {
		// 设备管理模块
		HardwareManager.init(this);
		addr = ModelManager.GetClassConfig().GetWorkServer();
		ModelManager.GetClassConfig().SwitchLanguage(this, addr.lcid);
		if (1 != ClassHardinfo.getInstance().Init())
			LogUtils.d("设备管理模块初始化失败");

		getStorageDirectory();
        ClassCheckWifi.checkNetworkInfo(this);
        DatabaseOptManager.initDatabaseOpt(getApplicationContext());
	}

	/**
	 * Back asks for confirmation, and on OK runs SafeExit before killing the process, so saving
	 * finishes first. The else-if test reduces to keyCode != KEYCODE_SEARCH, so back and search
	 * both return true.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String messge = this.getString(R.string.main_box_info_asktoexit);
			new AlertDialog.Builder(this).setTitle(this.getString(R.string.main_box_title))
					.setMessage(messge).setPositiveButton(this.getString(R.string.main_box_button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									/* User clicked OK */
									MainActivity.this.SafeExit();
									android.os.Process.killProcess(android.os.Process.myPid());
									System.exit(0);
								}
							})
					.setNegativeButton(this.getString(R.string.main_box_button_clance),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									/* User clicked No */
								}
							}).show();
		} else if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode != KeyEvent.KEYCODE_SEARCH)) {
			// the search key is consumed here
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Always returns 0, whatever the command.
	 */
	public int SendCommand(int what, Object obj) {
		// The high 16 bits pick the command group. Example: MAIN_SHOW_MSGBOX & 0xFFFF0000 = MAIN_MASK.
		final int common_mask = 0xFFFF0000;
		LogUtils.d("cmd = " + what);
		switch (what & common_mask) {
		// This group returns at once. Only WIFI_BREAK (device lost) changes state: it clears the
		// connection flag and the icon.
		case LocalProtocol.common.COMMON_MASK:
			switch (what) {
			case LocalProtocol.common.WIFI_BREAK: // 设备断开
				HardwareManager.getInstance().setConn(false);
				this.setConnectView(false);
				break;
			default:
				LogUtils.e("未处理" + "LocalProtocol.common.COMMON_MASK");
				break;
			}
			return 0;
		// Every known main command is only logged; none changes state.
		case LocalProtocol.Main.MAIN_MASK:
			switch (what) {

			case LocalProtocol.Main.MAIN_REGISTER_TO_MAIN:
				LogUtils.e("未处理" + "MAIN_REGISTER_TO_MAIN");
				break;
			case LocalProtocol.Main.MAIN_UNNORMAL_UNREGISTER:
				LogUtils.e("未处理" + "MAIN_UNNORMAL_UNREGISTER");
				break;
			case LocalProtocol.Main.MAIN_SHOW_MSGBOX:
				LogUtils.e("未处理" + "MAIN_SHOW_MSGBOX");
				break;
			case LocalProtocol.Main.MAIN_GO_WORKING:
				LogUtils.e("未处理" + "MAIN_SHOW_MSGBOX");
				break;
			case LocalProtocol.Main.MAIN_KILL_PROCESS:
				LogUtils.e("未处理" + "MAIN_GO_INITMAIN");
				break;
			case LocalProtocol.Main.MAIN_GO_INITMAIN:
				LogUtils.e("未处理" + "MAIN_GO_INITMAIN");
				break;
			case LocalProtocol.Main.MAIN_DISPLAY_IMAGE:
				LogUtils.e("未处理" + "MAIN_DISPLAY_IMAGE");
				break;
			case LocalProtocol.Main.MAIN_SAFT_EXIT:
				LogUtils.e("未处理" + "MAIN_GO_INITMAIN");
				break;
			default:
				break;

			}
			break;
		case LocalProtocol.YHHardwareSet.YHHARDWARESET_MASK:
			switch (what) {
			case LocalProtocol.YHHardwareSet.SET_DONE:
				LogUtils.e("null," + "未处理" + "SET_DONE");

				break;

			case LocalProtocol.YHHardwareSet.SET_FALSE:
				LogUtils.e("null," + "未处理" + "SET_FALSE");
				// Re-enters SendCommand with MAIN_SHOW_MSGBOX, which is only logged.
				SendCommand(LocalProtocol.Main.MAIN_SHOW_MSGBOX, obj);
				break;
			default:
				break;
			}
			break;
		// This group is only logged.
		case 0x01040000:
			LogUtils.e("交给webview界面处理吧");

			break;
		default:
			LogUtils.e("null," + "收到未处理的事件");
			break;
		}
		return 0;
	}

	/**
	 * The minimum free block is 10 * 1024 * 1024 = 10,485,760 bytes. minBlockSize is only the
	 * number put into the warning text.
	 */
	private boolean getStorageDirectory() {
		// ///////////////////////////////////////////////////////////////////////////
		// Acquire the storage space
		// ///////////////////////////////////////////////////////////////////////////

		int minBlockSize = 10;
		ClassStorageDirectory cStorageDirectory = ClassStorageDirectory.getClassStorageDirectory(false);
		cStorageDirectory.setMinBlockSize(10 * 1024 * 1024);
		if (!cStorageDirectory.hasAvailableDirectory()) {
			Toast.makeText(this, this.getString(R.string.main_info_nostoragedirectory, minBlockSize),
					Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	/**
	 * Saves the image cache to the database under "image_cache", closes the network group, then
	 * shuts down the hardware info module.
	 */
	private void SafeExit() {

		MainApplication.IMAGE_CACHE.saveDataToDb(getApplicationContext(), "image_cache");
		ModelManager.GetNetModel().CloseNet(LocalProtocol.Net.NET_MASK);

		ClassHardinfo.getInstance().Exit();
	}

	@Override
	public void onClick(View v) {
		// Both setting buttons open the same screen. Every web button opens NavigationActivity
		// with a relative page in "subURL"; the notice page also gets a false flag keyed by
		// NavigationActivity's simple name.
		switch (v.getId()) {
		case R.id.main_setting:
		case R.id.main_view_setting:
			Intent i = new Intent();
			i.setClass(this, SettingNewActivity.class);
			startActivity(i);
			break;
		case R.id.main_connect:
			DeviceConn();
			break;
		case R.id.ll_network_sign:
			Intent mIntent = new Intent(MainActivity.this, SettingWifiNewActivity.class);
			startActivity(mIntent);
			break;
		case R.id.main_view_program:
			Intent intentProgram = new Intent();
			intentProgram.putExtra("subURL", diagnosisUrl);
			intentProgram.setClass(this, NavigationActivity.class);
			startActivity(intentProgram);
			break;
		case R.id.main_view_upkeep:
			Intent intentMaintenance = new Intent();
			intentMaintenance.putExtra("subURL", maintenanceUrl);
			intentMaintenance.setClass(this, NavigationActivity.class);
			startActivity(intentMaintenance);
			break;

		case R.id.main_view_configuration:
			Intent intentcode = new Intent();
			intentcode.putExtra("subURL", codeconfigurationUrl);
			intentcode.setClass(this, NavigationActivity.class);
			startActivity(intentcode);
			break;
		case R.id.main_view_notic:
			Intent intentNotice = new Intent();
			intentNotice.putExtra(NavigationActivity.class.getSimpleName(), false);
			intentNotice.putExtra("subURL", noticeUrl);
			intentNotice.setClass(this, NavigationActivity.class);
			startActivity(intentNotice);
			break;
		case R.id.main_view_demo:
			Intent intentProgram1 = new Intent();
			intentProgram1.putExtra("subURL", demoUrl);
			intentProgram1.setClass(this, NavigationActivity.class);
			startActivity(intentProgram1);
			break;

		default:
			break;
		}
	}

	private final String noticeUrl = "notice.html";
	private final String diagnosisUrl = "pages/Diagnosis_Program.html";
	private final String maintenanceUrl = "pages/Maintenance_reset.html";
	private final String codeconfigurationUrl = "pages/code_configuration.html";
	private final String demoUrl = "pages/demo.html";

	@Override
	public int SetRefreshFace(int cmd, Object[] data) {
		return 0;
	}


	/**
	 * Runs the application-wide exit before releasing the receiver registered in onCreate.
	 */
	protected void onDestroy() {
		MainApplication.getInstance().SafeExit();
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private  View popupWindowsView = null;  //被弹出的窗口
	private  PopupWindow mPopupWindow = null;

	@Override
	public void hasNewVersion(final boolean newOne) {
		isAppUpdatable = newOne;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(newOne){
					mUpdateManager.doNewVersionUpdate();
				}else{
					checkResourceUpdata();
				}
			}
		});
	}

	@Override
	public void updateSafeExit(int exitCode) {

	}

	@Override
	public void doNewVersionResult(boolean result) {
		isDoAppUpdata = result;
		if(!isDoAppUpdata){
			checkResourceUpdata();
		}
	}

	/**
	 * The isConnect argument is not read. Five seconds later, if the hardware manager reports no
	 * connection, a device search starts.
	 */
	public void onWifiConnectStatus(boolean isConnect){
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!HardwareManager.getInstance().getConn()) {
					HardwareManager.getInstance().SelectHard();
				}
			}
		},5000);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStmCallback(boolean updateable, String hexLocalVersion, String hexServerVersion) {

		if(updateable){
			showSTM8Update(hexLocalVersion,hexServerVersion);
		}
	}
	AlertDialog.Builder stmBuilder = null;
	/**
	 * The builder is made only once, so the firmware prompt shows at most once per activity
	 * instance. Declining calls setNoCallback, and accepting starts the update flow.
	 */
	private void  showSTM8Update(String hexLocalVersion,String hexServerVersion){
		if(stmBuilder == null){
			stmBuilder = new AlertDialog.Builder(this);
			stmBuilder.setMessage("当前版本："+hexLocalVersion+"\r\n最新版本："+hexServerVersion);
			stmBuilder.setTitle("stm8版本升级提示");
			stmBuilder.setPositiveButton("确定升级", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					startSTM8Update();
				}
			});

			stmBuilder.setNegativeButton("暂不升级", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					stmUpdate.setNoCallback();
				}
			});

			stmBuilder.create().show();
		}
	}

	/**
	 * Hands a fixed page address to StartFlow, which runs the firmware update flow.
	 */
	private void startSTM8Update(){
		new StartFlow(this).doInSubclass("empty.htm#ID=A081&INDEX=1&PROCEDURE='stm8'&TLMAX=5&CARCODE=01&ServerType=-1&FunctionID=CCDP_Web\\zh-cn\\Business\\A081.html");
	}

	/**
	 * Polls every 10 ms. While bstart is true, it calls SelectHard after random pauses of 50 to
	 * 149 ms (nextInt(100) gives 0 to 99, plus 50).
	 */
	private class TestThread extends Thread{
		@Override
		public void run() {
			Random mRandom = new Random();
			while (true) {
			 try {
			 sleep(10);
			 }catch (InterruptedException e){
			 	e.printStackTrace();
			 }
			 while (bstart) {
			 try {
			 int iSleep = mRandom.nextInt(100)+50;
			 LogUtils.d("iSleep = " + iSleep);
			 sleep(iSleep);
			 } catch (Exception e) {
			 LogUtils.e("Exception - TestThread");
			 }
			 HardwareManager.getInstance().SelectHard();
			 }
			}
		}
	}
}
