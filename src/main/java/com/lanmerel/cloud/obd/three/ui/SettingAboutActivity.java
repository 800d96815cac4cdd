/*
 * Shows the app and resource versions and runs two update flows. For the app, an UpdateManager
 * lives only between onResume and onPause. Tapping update_layout starts its check, and
 * hasNewVersion hands the result back to it on the main thread. For resources, tapping
 * resource_update_layout registers this screen as the listener of the shared WebResourceUpdate. It
 * then shows a spinner and starts the check about 1 s later. OnCheckResult either offers a
 * download or shows a message, and the download reports back through OnUpdataProgress and
 * OnUpdataResult.
 */
package com.lanmerel.cloud.obd.three.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norroro.commons.assist.Check;
import com.lanmerel.cloud.obd.three.build.config.YhBuildConfig;
import com.lanmerel.cloud.obd.three.update.IUpdateCallBack;
import com.lanmerel.cloud.obd.three.update.UpdateManager;
import com.lanmerel.cloud.obd.three.update.resource.BaseUpdate;
import com.lanmerel.cloud.obd.three.update.resource.UpdateBean;
import com.lanmerel.cloud.obd.three.update.resource.WebResourceUpdate;
import com.lanmerel.cloud.obd.three.version.Version;
import com.lanmerel.cloud.obd.two.R;

public class SettingAboutActivity extends Activity implements
		View.OnClickListener, IUpdateCallBack, BaseUpdate.UpdataResult {
	/**
	 * Null while the screen is paused, so clicks and hasNewVersion callbacks that arrive then are
	 * ignored.
	 */
	private UpdateManager manager = null;
	/**
	 * Created with no Looper argument, so it binds to the thread that builds the activity, the
	 * main thread, and posted work touches views there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * The check spinner is created once and reused on every resource check. The download dialog is
	 * rebuilt on each confirm.
	 */
	private ProgressDialog ResourceUpdata_check_PD = null;
	private ProgressDialog ResourceUpdata_PD = null;
	/**
	 * Cached confirm dialog: if it exists but is hidden, showResourceNewVersionUpdate shows it
	 * again instead of building a new one.
	 */
	private volatile Dialog doNewVersionDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_about_activity);
		initListView();
	}

	public void initListView() {
		((TextView) findViewById(R.id.setting_title_tx))
				.setText(getResources().getString(
						R.string.ac_setting_about));

		findViewById(R.id.setting_back).setOnClickListener(this);

		TextView tv_App = (TextView) findViewById(R.id.odv_version);
		// 内网服务器或调试版时额外显示服务器与构建类型
		if (YhBuildConfig.isIntranetServer() || YhBuildConfig.isDebug()) {	
			String strServer;
			if (YhBuildConfig.isIntranetServer())
				strServer = "171服务器";
			else
				strServer = "云端服务器";
			// The label is the server name, then the build type, then the local app version.
			tv_App.setText("应用版本：" + strServer
					+ ((YhBuildConfig.isDebug())?"debug版 ":"release版 " )
					+ Version.getAppLocalVersion());
		} else {
			tv_App.setText("应用版本：" + Version.getAppLocalVersion());
		}
		
		((TextView) findViewById(R.id.resource_version)).setText("资源版本："
				+ Version.getResourceLocalVersion());

		findViewById(R.id.update_layout).setOnClickListener(this);
		findViewById(R.id.resource_update_layout).setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		manager = null;
		super.onPause();
	}

	@Override
	protected void onResume() {
		// A fresh manager on each resume, paired with the null in onPause.
		manager = new UpdateManager(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The updater outlives this screen: the listener this screen took (with its check
		// spinner) is released
		if (ResourceUpdata_check_PD != null)
			WebResourceUpdate.get().setListenner(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back:
			this.finish();
			break;
		case R.id.update_layout:
			if (manager != null)
				manager.doCheckUpdate(true);
			break;
		case R.id.resource_update_layout:
			// The listener is set on the shared updater before the check, so OnCheckResult and the
			// download callbacks come back to this screen.
			WebResourceUpdate.get().setListenner(this);
			checkResourceUpdata();
			break;

		default:
			break;
		}
	}

	@Override
	public void doNewVersionResult(boolean update) {
	}

	@Override
	public void updateSafeExit(int type) {

	}

	@Override
	public void hasNewVersion(final boolean newOne) {
		// Posting through mHandler runs the manager's dialog step on the main thread, whatever
		// thread reports the result.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (newOne) {
					if (manager != null)
						manager.doNewVersionUpdate();
				} else {
					if (manager != null)
						manager.notNewVersionShow();
				}

			}
		});

	}

	private void checkResourceUpdata() {
		// Lazily created and then reused. The style, message and cancelable flag are set again on
		// each call, which is harmless.
		if (ResourceUpdata_check_PD == null)
			ResourceUpdata_check_PD = new ProgressDialog(this);
		ResourceUpdata_check_PD
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		ResourceUpdata_check_PD.setCancelable(true);
		ResourceUpdata_check_PD.setMessage("正在检测资源文件更新");
		ResourceUpdata_check_PD.show();

		// The sleep runs off the main thread, so the spinner stays on screen for about 1 s before
		// checkNewVersion is posted back to the main thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						WebResourceUpdate.get().checkNewVersion();
					}
				});
			}
		}).start();

	}

	public void showResourceNewVersionUpdate(final UpdateBean.JsToApp obj) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A hidden cached dialog is re-shown with its old text, and this obj's Message is
				// not used. When none exists, or one is still showing, a new dialog is built and
				// replaces the reference.
				if (doNewVersionDialog != null
						&& !doNewVersionDialog.isShowing()) {
					doNewVersionDialog.show();
				} else {
					StringBuffer sb = new StringBuffer("检测到有新资源文件更新");
					sb.append("\r\n");
					sb.append("\r\n");
					// The server message and its blank line are added only when the message is not
					// empty.
					if (!Check.isEmpty(obj.Message)) {
						sb.append(obj.Message);
						sb.append("\r\n");
						sb.append("\r\n");
					}
					sb.append("是否需要马上更新？");
					sb.append("\r\n");

					doNewVersionDialog = new AlertDialog.Builder(
							SettingAboutActivity.this)
							.setTitle("提示")
							.setMessage(sb.toString())
							.setPositiveButton(
									getResources().getString(
											R.string.soft_update_btn_yes),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Max is 100 because OnUpdataProgress feeds
											// percentages.
											ResourceUpdata_PD = new ProgressDialog(
													SettingAboutActivity.this);
											ResourceUpdata_PD
													.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
											ResourceUpdata_PD.setCancelable(true);
											ResourceUpdata_PD
													.setCanceledOnTouchOutside(false);
											ResourceUpdata_PD.setProgress(0);
											ResourceUpdata_PD.setMax(100);
											ResourceUpdata_PD.setTitle("下载资源文件中");
											ResourceUpdata_PD.show();

											// The download is requested only after the progress
											// dialog exists, so early progress callbacks have a
											// dialog to update.
											WebResourceUpdate.get()
													.RequestUpdata();
										}
									})
							.setNegativeButton(
									getResources().getString(
											R.string.soft_update_btn_no),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).create();

					// A dialog shown on a finishing activity has no window to attach to.
					if (!isFinishing())
						doNewVersionDialog.show();
				}
			}
		});
	}

	@Override
	public void OnCheckResult(final UpdateBean.JsToApp obj) {
		// Resault 1 or 3 means a newer resource version exists (as BaseUpdate reads it). Any other
		// value, or a null result, shows a message after a 2 s delay instead.
		if (obj != null && (obj.Resault == 1 || obj.Resault == 3)) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (ResourceUpdata_check_PD.isShowing())
						ResourceUpdata_check_PD.dismiss();

					showResourceNewVersionUpdate(obj);
				}
			});
		} else {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (ResourceUpdata_check_PD.isShowing())
						ResourceUpdata_check_PD.dismiss();
					// The screen may have been left during the delay; its window is gone then.
					if (!isFinishing())
						showCheckResourceMsg(obj);
				}
			}, 2000);
		}
	}

	@SuppressWarnings("deprecation")
	private void showCheckResourceMsg(UpdateBean.JsToApp obj) {
		// Shows the local resource version, then a network-failure text when obj is null, or else
		// the server's own Message.
		StringBuffer sb = new StringBuffer();
		sb.append(getResources().getString(R.string.local_softversion));
		sb.append(Version.getResourceLocalVersion());
		sb.append("\n" + (obj == null ? "资源文件检测失败，请检查您的网络" : obj.Message));
		AlertDialog notNewVersonDialog = new AlertDialog.Builder(this)
				.setTitle("资源更新")
				.setMessage(sb.toString())
				.setPositiveButton(
						getResources().getString(R.string.main_box_button_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		notNewVersonDialog.show();
	}

	@Override
	public void OnUpdataProgress(int cur, int all) {
		// Cast to long before multiplying, so cur*100 cannot overflow int. For example, cur=512
		// and all=2048 give 51200/2048 = 25.
		long pro = (long) cur * 100 / all;
		// If no download dialog was made on this screen, the progress is dropped.
		if (ResourceUpdata_PD != null) {
			ResourceUpdata_PD.setProgress((int) pro);
		}
	}

	@Override
	public void OnUpdataResult(int resault) {
		if (ResourceUpdata_PD.isShowing())
			ResourceUpdata_PD.dismiss();

		// -1 means a failure; otherwise the update's Resault is passed on.
		Toast.makeText(this,
				resault != -1 ? "资源文件更新成功" : "资源文件更新失败",
				Toast.LENGTH_SHORT).show();
	}
}
