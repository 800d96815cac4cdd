/*
 * Checks whether the work server offers a newer app build and drives the update dialogs.
 * doCheckUpdate fetches update.xml from the server's setting folder on a worker thread, parses it
 * with Simple XML into Versions, and compares its id with the local version. It reports the result
 * through IUpdateCallBack.hasNewVersion, so the activity passed in must implement that interface.
 * The caller then shows notNewVersionShow or doNewVersionUpdate, and accepting the latter starts
 * an UpdateTask that downloads the package. mServerVersion and mVersion are written by the check
 * thread and read by the dialogs, so a dialog shows meaningful versions only after a finished
 * check.
 */
package com.lanmerel.cloud.obd.three.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.three.version.Version;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.db.log.ServerConfig;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;
import com.lanmerel.cloud.obd.two.xml.Versions;

import java.net.URL;
import java.net.URLConnection;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class UpdateManager 
{
	/* 客户端版本 */
	private String mLocalVersion = "";
	/* 服务器端版本 */
	private String mServerVersion = "";
	private Activity activity = null;
	private Versions mVersion = null;
	/**
	 * Each dialog is built once and reused by later calls while it is not showing.
	 */
	private volatile Dialog doNewVersionDialog = null;
	private volatile Dialog notNewVersonDialog = null;
	
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Blocks overlapping checks; it is set before the thread starts and cleared after the callback
	 * returns.
	 */
	private volatile boolean isChecking = false;
	
	private volatile boolean isHasNew = false;
	
	/**
	 * Bound to the looper of the thread that constructs the manager, so construction must happen
	 * on the UI thread for the spinner cancel to run there.
	 */
	private Handler mHandler = new Handler();
	

	public UpdateManager(Activity activity) {
		this.activity = activity;

		mLocalVersion = Version.getAppLocalVersion();
		init();
	}
	
	private void init() {
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage("正在检查更新，请稍后");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(true);
	}
	
	/** 下载升级文件 
	 * @param view */
	private void checkUpdateInfo(String update_dir,ProgressBar progress,View view) {
		
		try {
					UpdateTask updateTask = new UpdateTask(activity,progress,view);
					updateTask.execute(update_dir);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * show only decides whether the spinner appears; the check runs either way.
	 */
	public void doCheckUpdate(boolean show) {
		if (show) {
			if (mProgressDialog != null) {
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
			}
		}
		
		doCheckUpdate();
	}
	
	
	// return 0 if equals, > 0 if version1 > version2, < 0 if version1 < version2.  
	private int compareVersion(String v1, String v2) {
		int ret = 0;
		v1 = (v1 == null)?"v":v1;
		v2 = (v2 == null)?"v":v2;
		// Letters are stripped before splitting, so "V1.10" and "1.9" become [1,10] and [1,9]; at
		// index 1, 10-9=1 gives a positive result, so parts compare as numbers, not as text.
		v1 = v1.replaceAll("[a-zA-Z]*","");
		v2 = v2.replaceAll("[a-zA-Z]*","");
		
		String f[] = v1.trim().split("\\.");
		String s[] = v2.trim().split("\\.");
		
		int minLen = (f.length < s.length) ? f.length : s.length;
		int maxLen = (f.length > s.length) ? f.length : s.length;
		if (minLen == 0) {
			ret = f.length - s.length;
		}
		// a part missing from the shorter version counts as 0: 2.2.3.1 > 2.2.3, 2.2.3.0 == 2.2.3
		for (int i = 0; i < maxLen; i++) {
			// The first differing part decides the sign; when all parts are equal, ret stays 0.
			int k = ((i < f.length) ? Integer.valueOf(f[i]) : 0) - ((i < s.length) ? Integer.valueOf(s[i]) : 0);
			if (k != 0) {
				ret = k;
				break;
			}
		}
		LogUtils.d("ret = " + ret);
		return ret;
	}
	
	public void doCheckUpdate() {
		// A call made while a check is running is ignored and gets no callback of its own.
		if (isChecking) {
			return;
		}
		
		isChecking = true;
		
		new Thread() {
			@Override
			public void run() {
				try {
					// When getServerVerCode returns false the comparison is skipped, so a failed
					// fetch reports no new version.
					if (
							(UpdateManager.this.getServerVerCode()) && 
							(compareVersion(mServerVersion, mLocalVersion) > 0)
						) {
						isHasNew = true;
					} else {
						isHasNew = false;
					}
				} catch (Exception e) {
					LogUtils.e(e.getMessage());
				}
				
				// A shown spinner stays up for two more seconds and is then cancelled on the
				// handler's thread.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mProgressDialog.cancel();
						}
					});
				}
				
				((IUpdateCallBack)activity).hasNewVersion(isHasNew);
				
				// The callback above runs on this worker thread, so the activity must post any UI
				// work itself; the flag clears only after the callback returns.
				isChecking = false;
			}
		}.start();
	}
	
	/***
	 * 获取更新URL
	 */
	private String getUpdateUrl(String fileName) {

		ServerConfig.SAddr workaddr = ModelManager.GetClassConfig().GetWorkServer();

		String urlString = "http://" + workaddr.ip + ":" + workaddr.webport + "/"
				+ workaddr.webmaindir + "/" + workaddr.websubdir + "/setting/";
		
		// null yields the folder URL alone; one leading slash is dropped, so "/update.xml" and
		// "update.xml" give the same URL, while a lone "/" is kept.
		if (fileName == null) {
			fileName = "";
		} else {
			if (fileName.length() > 1) {
				if (fileName.substring(0,1).equals("/")) {
					fileName = fileName.substring(1);
				}
			}
		}
		urlString += fileName;
		
		System.out.println("url = " + urlString);
		
		return urlString;
	}
	
	/** 获取版本号 */
	private boolean getServerVerCode() {
		try{
			String urlString = getUpdateUrl("update.xml");
			URL url = new URL(urlString);
			URLConnection openConnection = url.openConnection();
			openConnection = url.openConnection();
			// Waits at most five seconds to connect and twenty seconds for data.
			openConnection.setConnectTimeout(5000);
			openConnection.setReadTimeout(20000);
			openConnection.connect();
			Serializer serializer = new Persister();
			// Any network or parse error goes to the catch and returns false, and mServerVersion
			// keeps its earlier value.
			mVersion = serializer.read(Versions.class, openConnection.getInputStream());
			mServerVersion = mVersion.id;
			LogUtils.d("mServerVersion : " + mServerVersion);
			return true;
		}catch (Exception e) {
			LogUtils.d(e.getMessage());
			return false;
		}
	}
	
	/** 没有新版本，弹出提示 */
	public void notNewVersionShow() {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A built dialog that is not showing is shown again with the message it was built
				// with; otherwise a new one is built from the current local version.
				if ((notNewVersonDialog != null) && !notNewVersonDialog.isShowing()) {
					notNewVersonDialog.show();
				} else {
					StringBuffer sb = new StringBuffer();
					sb.append(activity.getResources().getString(R.string.local_softversion));
					sb.append(mLocalVersion);
					sb.append("\n" + activity.getResources().getString(R.string.server_softversion_nonupdatable));
					notNewVersonDialog = new AlertDialog.Builder(activity)
							.setTitle(activity.getResources().getString(R.string.soft_update_title))
							.setMessage(sb.toString())
							// 设置内容
							.setPositiveButton(
									activity.getResources().getString(R.string.main_box_button_ok),
									// 设置确定按钮
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											dialog.dismiss();
										}
									})
							.create();// 创建
					// 显示对话框

					notNewVersonDialog.show();
				}
			}
		});
	}
	
	/** 是否需要升级 */
	public void doNewVersionUpdate() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Same reuse rule as notNewVersionShow: the version text is fixed when the dialog
				// is first built.
				if ((doNewVersionDialog != null) && !doNewVersionDialog.isShowing()) {
					doNewVersionDialog.show();
				} else {
					StringBuffer sb = new StringBuffer();
					sb.append(activity.getResources().getString(R.string.local_softversion));
					sb.append(mLocalVersion + "\n");
					sb.append(activity.getResources().getString(R.string.server_softversion));
					sb.append(mServerVersion + "\n");
					
					try {
						sb.append("\n");
						// Adds each release note; if mVersion or its notes are null, the exception
						// is swallowed and only the versions are shown.
						for (int i = 0; i < mVersion.infos.info.size(); i ++) {
							sb.append(mVersion.infos.info.get(i).text + "\n");
						}
					} catch(Exception e){}
					
					doNewVersionDialog = new AlertDialog.Builder(activity)
							.setTitle(activity.getResources().getString(R.string.soft_update_title_hasnew))
							.setMessage(sb.toString())
							// 设置内容
							.setPositiveButton(
									activity.getResources().getString(R.string.soft_update_btn_yes),
									// 设置确定按钮
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {

											((IUpdateCallBack)activity).doNewVersionResult(true);
											
											// 显示下载对话框
											View view = activity.getLayoutInflater().inflate(R.layout.updateprogress, null);
											ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
										
											// Downloads CloudOBD.apk from the same setting folder;
											// the task shows the inflated view in its own dialog
											// and moves progressBar.
											checkUpdateInfo(getUpdateUrl("CloudOBD.apk"),progressBar,view);
										}
									})
							.setNegativeButton(
									activity.getResources().getString(R.string.soft_update_btn_no),
									// 设置取消按钮
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int whichButton) {

											((IUpdateCallBack)activity).doNewVersionResult(false);

											// Declining only reports false; the dialog object is
											// kept for the next call.
											dialog.dismiss();
										}
									})
							.create();// 创建
					// 显示对话框

					doNewVersionDialog.show();
				}
			}
		});
	}
}
