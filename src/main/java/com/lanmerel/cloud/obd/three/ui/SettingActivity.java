/*
 * Settings menu listing seven rows built by initData and drawn by SettingAdapter; a tap is
 * dispatched by list position. Device search and the server check share one spinner, which a
 * delayed handler message closes after 15 s if nothing else does. Connection-state broadcasts,
 * received only while the screen is resumed, update the spinner text and the device row. Returning
 * from the server-switch screen rewrites the server row from the current work server.
 */
package com.lanmerel.cloud.obd.three.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norroro.commons.log.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanmerel.cloud.obd.three.HardwareManager;
import com.lanmerel.cloud.obd.three.adapter.SettingAdapter;
import com.lanmerel.cloud.obd.three.dev.connect.status.DevConnectStatus;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.db.log.ServerConfig;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;
import com.lanmerel.cloud.obd.two.ui.activity.WebServerProtocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * Description: OBD设置界面
 */
public class SettingActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	private String TAG = SettingActivity.class.getSimpleName();

	/**
	 * Rows in display order. onItemClick and changeServerStatus index them by list position, so
	 * the order must match the constants below.
	 */
	public ArrayList<ResBean> settingBeans;

	/**
	 * Each constant is a row position, and ServerChg is also the request code for the
	 * server-switch screen.
	 */
	public final int DeviceCon = 0;// 设备链接
	public final int ServerChg = 1;// 服务器切换
	public final int History = 2;// 历史记录
	public final int QRCodes = 3;// 二维码
	public final int Wifi = 4;
	public final int check3G = 5;
	public final int About = 6;// 关于

	private SettingAdapter mAdapter;// 选项适配器
	private boolean isConn = false;

	private View view_3g = null;

	private void initData() {
		// Both booleans are evaluated by the non-short-circuit &, and the result is connected only
		// when both are true.
		isConn = HardwareManager.getInstance().getConn() & DevConnectStatus.isConnect;

		// 获取当前的服务器配置
		ServerConfig.SAddr workaddr = ModelManager.GetClassConfig()
				.GetWorkServer();

		settingBeans = new ArrayList<ResBean>();
		settingBeans.add(new ResBean(DeviceCon, R.drawable.setting_d_search,
				R.string.ac_setting_device,
				getResources().getString(
						isConn ? R.string.ac_setting_device_conn
								: R.string.ac_setting_device_des)));
		settingBeans.add(new ResBean(ServerChg,
				R.drawable.setting_d_swichserver, R.string.ac_setting_serverchg,
				workaddr.name + "-" + workaddr.langname));
		settingBeans.add(new ResBean(History, R.drawable.setting_d_history,
				R.string.ac_setting_history, ""));
		settingBeans.add(new ResBean(QRCodes, R.drawable.setting_d_share,
				R.string.ac_setting_grcode, ""));
		settingBeans.add(new ResBean(Wifi, R.drawable.wifi,
				R.string.ac_setting_test, ""));

		settingBeans.add(new ResBean(Wifi, R.drawable.check3g,
				R.string.ac_setting_check3G, ""));

		settingBeans.add(new ResBean(About, R.drawable.setting_d_about,
				R.string.ac_setting_about, ""));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_activity);

		view_3g = findViewById(R.id.view_3g);

		// initData must run before ini, since the adapter is built from settingBeans.
		initData();
		ini();
		initWork();
	}

	private ProgressDialog mDialog;
	private final int cancelDialog = 1;
	/**
	 * Handles the spinner timeout posted by showProgress. It cancels the dialog only if it is
	 * still up.
	 */
	private Handler handler = new Handler() {

		@Override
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
		}
	};

	private void ini() {
		findViewById(R.id.setting_back).setOnClickListener(this);
		TextView tx = (TextView) findViewById(R.id.setting_title_tx);
		tx.setOnClickListener(this);
		tx.setText(getResources().getString(R.string.ac_setting_title));

		ListView list = (ListView) findViewById(R.id.setting_list);
		mAdapter = new SettingAdapter(this, settingBeans);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);

		// One dialog shared by device search, broadcast updates and the server check.
		mDialog = new ProgressDialog(SettingActivity.this);

	}

	private void initWork() {

	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so the receiver is never left registered while
		// paused.
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		IntentFilter intentFilter = new IntentFilter("STATUS_ACTION");
		this.registerReceiver(receiver, intentFilter);

		super.onResume();

		// Status broadcasts sent while paused were not received, so the device row is refreshed
		// from the current state here.
		changeConnStatus(HardwareManager.getInstance().getConn() & DevConnectStatus.isConnect);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// Dispatch is by position in the list, not by ResBean.index.
		switch (position) {
		case DeviceCon:
			DeviceConn();
			break;
		case ServerChg:
			intent.setClass(SettingActivity.this, SettingSwichServerActivity.class);
			// The request code makes onActivityResult refresh the server row.
			this.startActivityForResult(intent, ServerChg);
			break;
		case History:
			intent.setClass(SettingActivity.this, SettingHistoryActivity.class);
			this.startActivity(intent);
			break;
		case QRCodes:
			intent.setClass(SettingActivity.this, SettingQrCodeActivity.class);
			this.startActivity(intent);
			break;
		case Wifi:
			intent.setClass(SettingActivity.this, SettingWifiActivity.class);
			this.startActivity(intent);
			break;
		case check3G:
			check3G();
			break;
		case About:
			intent.setClass(SettingActivity.this, SettingAboutActivity.class);
			this.startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void DeviceConn() {
		// A search starts only when not connected. The result arrives later as a STATUS_ACTION
		// broadcast.
		if (!(HardwareManager.getInstance().getConn() & DevConnectStatus.isConnect)) {
			HardwareManager.getInstance().SelectHard();
			showProgress("正在搜索，请稍后");
		} else {
			showToastShort("设备已连接");
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("STATUS_ACTION".equals(action)) {
				// The status string sits in the "status" key of the Bundle under "KEY". Binding
				// states change the spinner text. CANCONN and UNABLECONN close the spinner and set
				// the device row, and DISCONNECT changes nothing.
				Bundle bundle = intent
						.getBundleExtra("KEY");
				LogUtils.d(TAG, "Setting收到广播消息："
						+ bundle.getString("status"));

				if ("STATUS_BINDING".equals(bundle
						.getString("status"))) {
					mDialog.setMessage("正在绑定，请稍后");
				} else if ("STATUS_BIND".equals(bundle
						.getString("status"))) {
					mDialog.setMessage("正在连接，请稍后");
				} else if ("STATUS_DISCONNECT".equals(bundle
						.getString("status"))) {

				} else if ("STATUS_CANCONN".equals(bundle
						.getString("status"))) {
					LogUtils.d(TAG, "存活");
					mDialog.cancel();
					changeConnStatus(true);
				} else if ("STATUS_UNABLECONN".equals(bundle
						.getString("status"))) {
					mDialog.cancel();
					changeConnStatus(false);
				}
			}
		}
	};

	private void showProgress(String message) {
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setMessage(message);
		mDialog.setIndeterminate(false);
		mDialog.setCancelable(true);
		mDialog.show();

		// An earlier operation's timeout would close this spinner too soon.
		handler.removeMessages(cancelDialog);
		handler.sendEmptyMessageDelayed(cancelDialog, 15 * 1000);
	}

	private void changeConnStatus(boolean isconn) {
		String strSet;
		if (isconn) {
			strSet = getResources().getString(R.string.ac_setting_device_conn);
		} else {
			strSet = getResources().getString(R.string.ac_setting_device_des);
		}
		
		for (int index = 0; index < settingBeans.size(); index++) {
			SettingActivity.ResBean bean = settingBeans.get(index);
			// Only a change of text updates the row and toasts. So repeated broadcasts, or
			// onResume in the same state, toast once. For example, a second CANCONN finds the text
			// already set and does nothing.
			if (bean.index == DeviceCon && !strSet.equals(bean.desRes)) {
				bean.desRes = strSet;

				mAdapter.notifyDataSetChanged();
				showToastShort(isconn ? R.string.ac_setting_device_succeed
						: R.string.ac_setting_device_fail);
				break;
			}
		}
	}

	private void changeServerStatus() {
		ServerConfig.SAddr workaddr = ModelManager.GetClassConfig()
				.GetWorkServer();
		// Row 1 by position. The adapter is notified even when nothing changed.
		if (workaddr != null && settingBeans.get(ServerChg) != null)
			settingBeans.get(ServerChg).desRes = workaddr.name + "-"
					+ workaddr.langname;

		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshed whatever resultCode the server screen returns.
		if (requestCode == ServerChg) {
			changeServerStatus();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * One settings row: index is its position constant, imgRes and nameRes are resource ids, and
	 * desRes is the mutable line shown under the name.
	 */
	public static class ResBean {
		public int index;
		public int imgRes;
		public int nameRes;
		public String desRes;

		public ResBean(int index, int imgRes, int nameRes, String desRes) {
			this.index = index;
			this.imgRes = imgRes;
			this.nameRes = nameRes;
			this.desRes = desRes;
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.setting_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void check3G() {
		showProgress("正在检查，请稍后");
		Map<String, String> map = new HashMap<String, String>();
		// Fixed form fields. The reply body is ignored, and only whether the post succeeds or
		// fails chooses the toast.
		map.put("ServerType", "99");
		map.put("DataType", "0");
		map.put("DataPack", "123");
		RequestParams params = new RequestParams(map);

		AsyncHttpClient client = new AsyncHttpClient();
		// A 5 s timeout. If no callback arrives, the 15 s spinner timer still closes the dialog.
		client.setTimeout(5000);
		LogUtils.d("测速" + WebServerProtocal.getCCDP2Server());
		client.post(WebServerProtocal.getCCDP2Server(), params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						mDialog.cancel();
						showToastShort("服务器连接正常");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						mDialog.cancel();
						showToastLong("服务器连接不通畅，请检查网络是否正常");
					}
				});
	}

	private void showToastShort(int resId) {
		Toast.makeText(SettingActivity.this, resId, Toast.LENGTH_SHORT).show();
	}

	private void showToastShort(String msg) {
		Toast.makeText(SettingActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	private void showToastLong(int resId) {
		// Long toasts use the application context rather than the activity.
		Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG).show();
	}

	private void showToastLong(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
}
