/*
 * Screen for reading and switching a router's work mode, and for choosing the external Wi-Fi
 * network the router joins in the mode numbered 4. onResume shows a progress dialog, asks the
 * router for its mode on a worker thread, and starts a poller that asks again every 10 seconds.
 * All router calls run on short-lived worker threads, which report back by posting numbered
 * messages to mHandler. mHandler updates the three switch labels, the is*Mode flags and the
 * network list on the main thread. Every router action first checks that the phone's current Wi-Fi
 * SSID contains "CCDP" when upper-cased.
 */
package com.lanmerel.cloud.obd.three.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norroro.common.utils.wifi.WifiAdmin;
import com.lanmerel.cloud.obd.three.adapter.ExtranetWifiAdapter;
import com.lanmerel.cloud.obd.three.myview.CustomProgressDialog;
import com.lanmerel.cloud.obd.three.myview.NoScrollListView;
import com.lanmerel.cloud.obd.three.wifi.ConnectWifiDialog;
import com.lanmerel.cloud.obd.three.wifi.ExtranetWifiInfo;
import com.lanmerel.cloud.obd.two.R;
import com.yh.router.api.WifiModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for the mode rows and buttons, its own item listener for the
 * network list, and the Callback that ConnectWifiDialog calls when it finishes.
 */
public class SettingRouterActivity extends Activity implements
		View.OnClickListener,AdapterView.OnItemClickListener, ConnectWifiDialog.Callback {
	private TextView setting_title_tx;
	private ImageView setting_back;
	private TextView tv_setting_3g_mode;
	private TextView tv_3g_switch;
	private TextView tv_setting_standard_mode;
	private TextView tv_setting_AP_mode;
	private TextView tv_standard_switch;
	private TextView tv_AP_switch;
	private LinearLayout ll_3g_decrible;
	private LinearLayout ll_standard_decrible;
	private LinearLayout ll_AP_decrible;
	private TextView tv_router_setting;
	private NoScrollListView setting_router_wifi;
	/**
	 * Mirror the router mode last reported to mHandler; each handler branch sets exactly one to
	 * true. A switch button does nothing when its flag is already true.
	 */
	private boolean is3gMode;
	private boolean isStandardMode;
	private boolean isAPMode;
	/**
	 * Toggle state for the three description panels, flipped on each click of the matching mode
	 * row.
	 */
	private boolean isShowing_3g;
	private boolean isShowing_standard;
	private boolean isShowing_AP;
	private Dialog mDialog = null;
	private ProgressDialog mProgressDialog = null;
	private CustomProgressDialog mCustomProgressDialog = null;
	private AlertDialog mAlertDialog;
	private WifiManager mWifiManager;
	/**
	 * Held while the list adapter is rebuilt (message 7) and while an item click starts a reload,
	 * so those two steps don't overlap.
	 */
	private Object mLock = new Object();
	/**
	 * Set only in onDestroy. The poller checks it before each 10 s sleep, so one more poll can
	 * still start after the screen is destroyed.
	 */
	private boolean stop;
	/**
	 * Replaced as a whole by the getWifiInfo worker and never changed in place; message 7 then
	 * wraps the new list in a fresh adapter.
	 */
	private ArrayList<ExtranetWifiInfo> extranetWifiInfos = new ArrayList<ExtranetWifiInfo>();
	private ExtranetWifiAdapter mAdapter;
	private CustomThread mCustomThread;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView needs the layout to be set first, because all its findViewById calls resolve
		// against it.
		setContentView(R.layout.setting_router_activity);
		initView();
		WifiAdmin.init(SettingRouterActivity.this);
		// Kept for the connection checks in onClick and getWifiInfo, so onCreate must run before
		// any click.
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	}


	/*
	 * 获取路由工作模式，并每隔10秒刷新一次
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Created once on first resume and reused by showProgressDialog and every handler branch.
		if(mCustomProgressDialog==null){
			mCustomProgressDialog = CustomProgressDialog.createDialog(SettingRouterActivity.this);
		}
		mCustomProgressDialog.dismissAndShowImg(true);
		mCustomProgressDialog.setMessage("正在获取路由工作模式...").show();
			// Returns at once; the mode arrives later as message 6, which closes the dialog for
			// modes 0 and 1. For mode 4 the dialog stays open until message 7 has loaded the
			// network list.
			setWorkModeTag();
			// One poller per screen; it runs until onDestroy.
			if (mCustomThread == null) {
				mCustomThread = new CustomThread();
				mCustomThread.start();
			}

	}
	class CustomThread extends Thread {
	      public void run() {
	    	  // Each pass sleeps 10000 ms and then polls. An interrupt is only logged, so the loop
	    	  // carries on until stop is set.
	    	  while(!stop){
	    		  try {
						sleep(10000);
						setWorkModeTag();
					} catch (InterruptedException e) {
						e.printStackTrace();;
					}
	    	  }
	      }   
	}
	private void initView() {
		tv_setting_3g_mode = (TextView) findViewById(R.id.tv_setting_3g_mode);
		tv_setting_3g_mode.setOnClickListener(this);
		tv_3g_switch = (TextView) findViewById(R.id.tv_3g_switch);
		tv_3g_switch.setOnClickListener(this);
		tv_setting_standard_mode = (TextView) findViewById(R.id.tv_setting_standard_mode);
		tv_setting_standard_mode.setOnClickListener(this);
		tv_setting_AP_mode = (TextView) findViewById(R.id.tv_setting_AP_mode);
		tv_setting_AP_mode.setOnClickListener(this);
		tv_standard_switch = (TextView) findViewById(R.id.tv_standard_switch);
		tv_standard_switch.setOnClickListener(this);
		tv_AP_switch = (TextView) findViewById(R.id.tv_AP_switch);
		tv_AP_switch.setOnClickListener(this);
		ll_3g_decrible = (LinearLayout) findViewById(R.id.ll_3g_decrible);
		ll_standard_decrible = (LinearLayout) findViewById(R.id.ll_standard_decrible);
		ll_AP_decrible = (LinearLayout) findViewById(R.id.ll_AP_decrible);
		tv_router_setting = (TextView) findViewById(R.id.tv_router_setting);
		tv_router_setting.setOnClickListener(this);
		setting_router_wifi=(NoScrollListView)findViewById(R.id.setting_router_wifi);
		setting_router_wifi.setOnItemClickListener(this);

		setting_title_tx = (TextView) findViewById(R.id.setting_title_tx);
		setting_title_tx.setText("路由设置");
		setting_back = (ImageView) findViewById(R.id.setting_back);
		setting_back.setOnClickListener(this);
	}

	/*
	 * 0/1/2：切换成功提示；3/4/5：更新界面状态；6：路由当前工作模式；7：刷新外网wifi列表
	 */
	private Handler mHandler = new Handler(){
		// Created as a field on the main thread, so every branch runs there. A successful switch
		// posts 0, 1 or 2 two seconds after the router call returns. That branch shows the success
		// text and schedules 3, 4 or 5 two seconds later, so the switches change about 4 s after
		// the call.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==0){
				mCustomProgressDialog.dismissAndShowImg(false);
				mCustomProgressDialog.setMessage("3g无线路由模式切换成功");
				mHandler.sendEmptyMessageDelayed(3, 2*1000);
			}
			if(msg.what==3){
					mCustomProgressDialog.dismiss();
					changeState(tv_3g_switch,true);
					changeState(tv_AP_switch,false);
					changeState(tv_standard_switch,false);
					// The network list belongs only to the mode numbered 4, so the other modes
					// hide it.
					setting_router_wifi.setVisibility(View.GONE);
					is3gMode=true;
					isStandardMode=false;
					isAPMode=false;
			}
			if(msg.what==1){
				mCustomProgressDialog.dismissAndShowImg(false);
				mCustomProgressDialog.setMessage("标准无线路由模式切换成功");
				mHandler.sendEmptyMessageDelayed(4, 2*1000);
			}
			if(msg.what==4){
				mCustomProgressDialog.dismiss();
				changeState(tv_standard_switch,true);
				changeState(tv_3g_switch,false);
				changeState(tv_AP_switch,false);
				setting_router_wifi.setVisibility(View.GONE);
				is3gMode=false;
				isStandardMode=true;
				isAPMode=false;
			}
			if(msg.what==2){
				mCustomProgressDialog.dismissAndShowImg(false);
				mCustomProgressDialog.setMessage("无线AP+客户端模式切换成功");
				mHandler.sendEmptyMessageDelayed(5, 2*1000);
			}
			if(msg.what==5){
				mCustomProgressDialog.dismiss();
				changeState(tv_standard_switch,false);
				changeState(tv_3g_switch,false);
				changeState(tv_AP_switch,true);
				setting_router_wifi.setVisibility(View.VISIBLE);
				// Entering the mode numbered 4 loads the router's scan list; it arrives as message
				// 7.
				getWifiInfo();
				is3gMode=false;
				isStandardMode=false;
				isAPMode=true;
			}
			if(msg.what==6){
				// obj is the Integer posted by setWorkModeTag: 0 is the 3g mode, 1 the standard
				// mode, 4 the AP+client mode.
				int routerMode = (Integer) msg.obj;
				switch (routerMode) {
				case 0:
					changeState(tv_3g_switch,true);
					changeState(tv_AP_switch,false);
					changeState(tv_standard_switch,false);
					setting_router_wifi.setVisibility(View.GONE);
					is3gMode=true;
					isStandardMode=false;
					isAPMode=false;
					mCustomProgressDialog.dismiss();
					break;
				case 1:
					changeState(tv_3g_switch,false);
					changeState(tv_AP_switch,false);
					changeState(tv_standard_switch,true);
					setting_router_wifi.setVisibility(View.GONE);
					is3gMode=false;
					isStandardMode=true;
					isAPMode=false;
					mCustomProgressDialog.dismiss();
					break;
				case 4:
					changeState(tv_3g_switch,false);
					changeState(tv_AP_switch,true);
					changeState(tv_standard_switch,false);
					setting_router_wifi.setVisibility(View.VISIBLE);
					is3gMode=false;
					isStandardMode=false;
					isAPMode=true;
					// No dismiss here: message 7, posted when the list is built, closes the
					// dialog.
					getWifiInfo();
					break;
				// Any other mode value leaves the switches, flags and dialog as they were.
				default:
					break;
				}
			}
			if(msg.what==7){
				mCustomProgressDialog.dismiss();
				synchronized (mLock) {
					// The adapter is rebuilt from whatever list getWifiInfo last published, rather
					// than updating an existing one.
					setting_router_wifi.setAdapter(new ExtranetWifiAdapter(SettingRouterActivity.this,extranetWifiInfos));
				}	
			}
		};
	};
	private void setWorkModeTag(){
		// Queries the router only when the phone has connection info and its SSID contains "CCDP".
		// A null mode posts nothing.
		Thread t=new Thread(new Runnable() {		
			@Override
			public void run() {
					if(WifiAdmin.getInstance().getConnectionInfo()!=null){
						if(WifiAdmin.getInstance().getConnectionInfo().getSSID().toUpperCase().contains("CCDP")){
							WifiModule mo=new WifiModule("admin","admin");				
							Integer routerMode = mo.fetchWorkMode();
							if (routerMode != null) {
								Message msg=new Message();
								msg.what=6;
								msg.obj=routerMode;
								mHandler.sendMessage(msg);
							}
						}else{
							// Not on the router network: the dialog is closed directly from this
							// worker and no mode is fetched.
							mCustomProgressDialog.dismiss();
						}
					}
			}
		});
		t.start();
	}

	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.setting_back:
			finish();
			break;
		case R.id.tv_setting_3g_mode:		
				if(!isShowing_3g){
					ll_3g_decrible.setVisibility(View.VISIBLE);
					isShowing_3g = true;
				}else{
					ll_3g_decrible.setVisibility(View.GONE);
					isShowing_3g = false;
				}
			break;
		case R.id.tv_3g_switch:
			WifiAdmin.init(SettingRouterActivity.this);
			// Same precondition for all three switch buttons: Wi-Fi on, connection info and SSID
			// present, and SSID containing "CCDP" in any case. Otherwise the alert offers to wait
			// or leave.
			if(!mWifiManager.isWifiEnabled()||mWifiManager.getConnectionInfo()==null||
					mWifiManager.getConnectionInfo().getSSID()==null||
					!mWifiManager.getConnectionInfo().getSSID().toUpperCase().contains("CCDP")){
				showAlertDialog();
			}else{
				// Already in this mode: the click is ignored.
				if(!is3gMode){
					showProgressDialog("3g无线拨号正在连接...");
					new Thread(new Runnable() {
						@Override
						public void run() {
							WifiModule mo=new WifiModule("admin","admin");
							// Mode code 0 matches case 0 of message 6. A result other than 1
							// closes the dialog and shows the failure text from this worker.
							if(mo.settingWorkMode(0)==1){// 成功
								mHandler.sendEmptyMessageDelayed(0, 2*1000);
							}else{
								mCustomProgressDialog.dismiss();
								showFailDialog("3g模式切换失败");
							}
						}
					}).start();
				}
			}
			break;
		case R.id.tv_setting_standard_mode:
			if(!isShowing_standard){
				ll_standard_decrible.setVisibility(View.VISIBLE);
				isShowing_standard = true;
			}else{
				ll_standard_decrible.setVisibility(View.GONE);
				isShowing_standard = false;
			}
			break;
		case R.id.tv_standard_switch:
			WifiAdmin.init(SettingRouterActivity.this);
			if(!mWifiManager.isWifiEnabled()||mWifiManager.getConnectionInfo()==null||
					mWifiManager.getConnectionInfo().getSSID()==null||
					!mWifiManager.getConnectionInfo().getSSID().toUpperCase().contains("CCDP")){
				showAlertDialog();
			}else{
				if(!isStandardMode){
					showProgressDialog("正在切换标准无线路由模式...");
					new Thread(new Runnable() {
						@Override
						public void run() {
							WifiModule mo=new WifiModule("admin","admin");
							// Mode code 1 matches case 1 of message 6.
							int tag = mo.settingWorkMode(1);
							if(tag==1){// 成功
								mHandler.sendEmptyMessageDelayed(1, 2*1000);
							}else{
								mCustomProgressDialog.dismiss();
								showFailDialog("标准无线模式切换失败");
							}
						}
					}).start();
				}
			}
			break;
		case R.id.tv_setting_AP_mode:
			if(!isShowing_AP){
				ll_AP_decrible.setVisibility(View.VISIBLE);
				isShowing_AP = true;
			}else{
				ll_AP_decrible.setVisibility(View.GONE);
				isShowing_AP = false;
			}
			break;
		case R.id.tv_AP_switch:
			WifiAdmin.init(SettingRouterActivity.this);
			if(!mWifiManager.isWifiEnabled()||mWifiManager.getConnectionInfo()==null||
					mWifiManager.getConnectionInfo().getSSID()==null||
					!mWifiManager.getConnectionInfo().getSSID().toUpperCase().contains("CCDP")){
				showAlertDialog();
			}else{
				if(!isAPMode){
					showProgressDialog("正在切换无线AP+客户端路由模式...");
					Thread mThread = new Thread(new Runnable(){
					public void run() {
						WifiModule mo=new WifiModule("admin","admin");
						// Mode code 4 matches case 4 of message 6, the mode that shows the network
						// list.
						if(mo.settingWorkMode(4)==1){// 成功
							mHandler.sendEmptyMessageDelayed(2, 2*1000);
						}else{
							mCustomProgressDialog.dismiss();
							showFailDialog("无线AP+客户端模式切换失败");
						}
					}});
					mThread.start();
				}
			}
			break;
		case R.id.tv_router_setting:
			PackageManager pm=getPackageManager();
			Intent intent=new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse("http://192.168.10.1/index.asp"));
			// Resolves the intent first so that startActivity is only called when some app can
			// open the page; otherwise a toast is shown.
			List<ResolveInfo> list=pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
			if(list.size()>0){
				startActivity(intent);
			}else{
				Toast.makeText(SettingRouterActivity.this,"您设备上没有安装浏览器",Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Reads the row from the adapter, which holds the list built by getWifiInfo.
		final ExtranetWifiInfo mExtranetWifiInfo=(ExtranetWifiInfo) adapterView.getAdapter().getItem(i);
		WifiAdmin.init(SettingRouterActivity.this);
		// Rows marked "已连接" by getWifiInfo are the router's current network, so clicking them does
		// nothing.
		if(!mExtranetWifiInfo.getDec().trim().equals("已连接")){
			// A saved WifiAdmin configuration for this SSID leads to a direct reconnect attempt;
			// without one the user goes straight to the connect dialog.
			WifiConfiguration mWifiConfiguration=WifiAdmin.getInstance().IsExsits(mExtranetWifiInfo.getSSID());
			if(mWifiConfiguration!=null){
				// The router calls block, so they run on a worker; the dialog is shown on the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						WifiModule mo=new WifiModule("admin","admin");
						// The password is read from the "Account" preferences under the SSID as
						// key, with "0" when none was stored.
						SharedPreferences settings=getSharedPreferences( 
								"Account",0);
						if(mo.settingWlan(mExtranetWifiInfo.getSSID(),settings.getString(mExtranetWifiInfo.getSSID(),"0"),mExtranetWifiInfo.getBSSID()
								,mExtranetWifiInfo.getCHANNEL().replace("Channel ",""),mExtranetWifiInfo.getAuthmode(),mExtranetWifiInfo.getWpaencryptype())==1
								&& mo.fetchConnStatus()==1){
							synchronized (mLock) {
								// getWifiInfo only starts a thread, so the lock is held briefly.
								// The new list reaches the screen through message 7.
								getWifiInfo();
							}						
						}else{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									final ConnectWifiDialog mDialog = new ConnectWifiDialog(SettingRouterActivity.this,R.style.PopDialog,mExtranetWifiInfo);
									mDialog.show();
								}
							});
						}
					}
				}).start();
			}else{
				final ConnectWifiDialog mDialog = new ConnectWifiDialog(SettingRouterActivity.this,R.style.PopDialog,mExtranetWifiInfo);
				mDialog.show();
			}
		}
	}

	/**
	 * true marks a button as the current mode in orange with the switch background; false shows
	 * "切换" in grey. The view must be a TextView because of the casts.
	 */
	private void changeState(View view, boolean isSwitch) {
		if (isSwitch) {
			((TextView) view).setText("当前");
			((TextView) view).setTextColor(Color.parseColor("#FF6633"));
			view.setBackgroundResource(R.drawable.setting_router_tv_switch_bg);
		} else {
			((TextView) view).setText("切换");
			((TextView) view).setTextColor(Color.parseColor("#c9c8cd"));
			view.setBackgroundResource(R.drawable.setting_router_tv_bg);
		}
	}

	/**
	 * Reuses the shared progress dialog, creating it if onResume has not run yet, and resets its
	 * image state before showing the message.
	 */
	private void showProgressDialog(String msg) {
		if(mCustomProgressDialog==null){
			mCustomProgressDialog = CustomProgressDialog.createDialog(SettingRouterActivity.this);
		}
		mCustomProgressDialog.dismissAndShowImg(true);
		mCustomProgressDialog.setMessage(msg).show();
	}


	/**
	 * The inflated layout must contain tv_title, tv_msg and yes. The dialog is stored in mDialog
	 * so the yes listener can dismiss it.
	 */
	private Dialog createDialog(int viewId, String tiltle, String msg) {
		mDialog = new Dialog(SettingRouterActivity.this,
				R.style.CustomProgressDialog);
		getLayoutInflater();
		View view = getLayoutInflater().inflate(viewId, null);
		mDialog.setContentView(view);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText(tiltle);
		TextView tv_msg = (TextView) view.findViewById(R.id.tv_msg);
		tv_msg.setText(msg);
		view.findViewById(R.id.yes).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mDialog.dismiss();
					}
				});
		mDialog.show();
		return mDialog;
	}

	/**
	 * Shows the failure dialog on the UI thread; the switch workers call it.
	 */
	private void showFailDialog(final String msg) {
		// Dialogs must be created on the main thread, and the switch workers call this from their
		// own threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				createDialog(R.layout.setting_router_connect_tag, "提示", msg);
			}
		});
	}

	private void showAlertDialog() {
		// Built once and shown again on later failures. Cancel closes the whole screen, while OK
		// only hides the alert so the user can wait for the connection.
		if(mAlertDialog==null){
			mAlertDialog = new AlertDialog.Builder(this)
					.setMessage(
							"当前WIFI断开或者没有连接上CCDP，您是否等待其自动连接，或者点击取消返回连接页面")
					.setTitle("提示")
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									finish();
								}
							})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									mAlertDialog.dismiss();
								}
							}).create();
		}
		mAlertDialog.show();
	}

	/*
	 * 获取路由扫描到的外网wifi，已连接的排在最前面
	 */
	private synchronized void getWifiInfo() {
		// The synchronized keyword covers only starting the thread; the router queries run on the
		// worker after this method returns.
		new Thread(new Runnable() {
			@Override
			public void run() {
				WifiAdmin.init(SettingRouterActivity.this);
				// Same Wi-Fi and SSID precondition as the switch buttons. When it fails nothing is
				// posted, so the list and any open dialog stay as they were.
				if (mWifiManager.isWifiEnabled()
						&& mWifiManager.getConnectionInfo() != null
						&& mWifiManager.getConnectionInfo().getSSID() != null
						&& mWifiManager.getConnectionInfo().getSSID()
								.toUpperCase().contains("CCDP")) {
					// Built locally and published in one assignment, so the field never holds a
					// half-filled list.
					ArrayList<ExtranetWifiInfo> extranetWifiInfos = new ArrayList<ExtranetWifiInfo>();
					WifiModule mo = new WifiModule("admin", "admin");
					List<Map<String, String>> wifiInfoItem = mo
							.fetchWirelessList();
					Map<String, String> connectImfo = null;
					// Client status is fetched only when the router reports a live outside
					// connection; otherwise no row can be marked connected.
					if (mo.fetchConnStatus() == 1) {// 有连上外网
						connectImfo = mo.fetchCliStatus();
					}
					if (wifiInfoItem != null) {
						for (int i = 0; i < wifiInfoItem.size(); i++) {
							Map<String, String> map = wifiInfoItem.get(i);
							ExtranetWifiInfo mExtranetWifiInfo = new ExtranetWifiInfo();
							mExtranetWifiInfo.setSSID(map.get("apclissid"));
							mExtranetWifiInfo.setBSSID(map.get("apclibssid"));
							mExtranetWifiInfo
									.setCHANNEL(map.get("apclichannel"));
							mExtranetWifiInfo.setSignalstrength(map
									.get("signalstrength"));
							mExtranetWifiInfo.setAuthmode(map
									.get("apcliauthmode"));
							mExtranetWifiInfo.setWpaencryptype(map
									.get("apcliwpaencryptype"));
							// A row counts as connected when its SSID equals the connected SSID
							// reported by fetchCliStatus. It goes to index 0, so a scan of A, B, C
							// with B connected gives B, A, C.
							if (connectImfo!=null&&connectImfo.get("share.statusconnectionsuccessful").equals(
									map.get("apclissid"))) {
								mExtranetWifiInfo.setDec("已连接");
								extranetWifiInfos.add(0, mExtranetWifiInfo);
							} else {
								mExtranetWifiInfo.setDec("");
								extranetWifiInfos.add(mExtranetWifiInfo);
							}
						}
					}
					SettingRouterActivity.this.extranetWifiInfos = extranetWifiInfos;
					// Message 7 closes the dialog and rebuilds the adapter from the field set just
					// above.
					mHandler.sendEmptyMessage(7);
				}
			}
		}).start();

	}

	/* 
	   * 判断路由是否通
	   */
	private boolean pingAddress(String addr) throws InterruptedException, IOException {
		// Runs the system ping binary with the given text appended and blocks until it exits; exit
		// status 0 gives true.
		Process p = Runtime.getRuntime().exec("/system/bin/ping -c " + addr); 
		int status = p.waitFor();
		if (status == 0) {
			return true;
		} else
			return false;
	}


	@Override
	protected void onDestroy() {
		// Ends the poller loop, which reads this flag before its next sleep.
		stop = true;
		super.onDestroy();
	}


	@Override
	public void actionCallback() {
		// Called by ConnectWifiDialog, also from its worker; shows the list again on the UI thread
		// and reloads it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setting_router_wifi.setVisibility(View.VISIBLE);
				getWifiInfo();
			}
		});
	}
}
