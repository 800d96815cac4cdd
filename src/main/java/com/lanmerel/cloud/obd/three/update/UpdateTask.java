/*
 * Downloads an app package in the background, shows progress in a cancellable dialog, and on
 * success opens the system installer for it. onPreExecute builds the dialog around the view passed
 * in. doInBackground copies the stream into a fixed file under the storage folder, publishes a
 * percentage as it goes, and then checks that the package name and signatures match the running
 * app. onPostExecute either shows an error toast or starts the install and asks the activity,
 * which must implement IUpdateCallBack, to exit.
 */
package com.lanmerel.cloud.obd.three.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.common.ClassStorageDirectory;
import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.two.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Calendar;

public class UpdateTask extends AsyncTask<String, Integer, File> {
	private Activity activity = null;
	/**
	 * Created in onPreExecute and shown for the whole download.
	 */
	private AlertDialog downloadDialog = null;
	private View m_view = null;
	private ProgressBar progressBar = null;
	
	/** 下载取消
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	/** 下载完毕
	 * */
	@Override
	protected void onPostExecute(File result) {
		super.onPostExecute(result);
		
		// A null result means file creation, the download or the package check failed.
		if(result == null)
		{	
			if (downloadDialog != null) {
				downloadDialog.setTitle(
						activity.getResources().getString(R.string.soft_update_title));
				downloadDialog.dismiss();
				
				Toast.makeText(activity, activity.getResources().getString(R.string.soft_update_error)
						,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);   
			intent.setDataAndType(Uri.parse("file://" + result.toString()),   
		    "application/vnd.android.package-archive");   
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// After the installer is launched, the activity is told to exit with code 0.
			activity.startActivity(intent);
			
			((IUpdateCallBack)activity).updateSafeExit(0);
		}
		
	}

	/** 下载连接
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		downloadDialog = new AlertDialog.Builder(activity)
				.setTitle(activity.getResources().getString(R.string.soft_update_title))
				.setView(m_view)
				.setNegativeButton(activity.getResources().getString(R.string.main_box_button_clance),
						
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						// cancel(false) does not interrupt the thread; the read loop checks
						// isCancelled after each block, and AsyncTask then calls onCancelled
						// instead of onPostExecute, so no install starts.
						UpdateTask.this.cancel(false);
					}
				})
				.create();
		downloadDialog.show();
		
	}

	/** 更新进度条
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// values[0] is the percentage computed in doInBackground.
		progressBar.setProgress(values[0]);   
	}
	/** 下载文件
	 */
	@Override
	protected File doInBackground(String... param) {
		// Put the downloaded content to a file
		try {
			
	        URL url = new URL(param[0]);
	        URLConnection conn = url.openConnection();
	        conn.connect();
	        // this will be useful so that you can show a typical 0-100% progress bar
	        int fileLength = conn.getContentLength();

	        // download the file
	        InputStream input = conn.getInputStream();
	        File file = openFile();
 	        if (file != null) {
				FileOutputStream output = new FileOutputStream(file);
				
		        // Reads in 1 KB blocks; a read returning 0 or -1 ends the loop.
		        byte data[] = new byte[1024];
		        int total = 0;
		        do {
		            int count = input.read(data);
		            if (count <= 0) {
		            	break;
		            }
		            // Progress is the running total over the reported content length: 512 KB of a
		            // 2048 KB file publishes 25.
		            total += count;
		            // publishing the progress....
		            publishProgress((int)((float)total / fileLength * 100.0F));
		            output.write(data, 0, count);
		        } while (!this.isCancelled());
		        output.close();
		        input.close();
		        // A cancelled download skips the package check; a finished one that is not this
		        // app's package is deleted and reported as failure.
		        if (!this.isCancelled() && !isPackageOfThisApp(file)) {
		        	file.delete();
		        	return null;
		        }
		        return file;
	        }
            // Reached only when openFile returned null, so null is returned.
            return file;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/** 校验安装包的包名与签名是否与本应用一致
	 */
	private boolean isPackageOfThisApp(File file) {
		PackageManager pm = activity.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// Rejects archives that cannot be parsed or whose package name differs from the running
		// app's.
		if (archive == null || !activity.getPackageName().equals(archive.packageName)) {
			return false;
		}
		// When no signatures are read from the archive, the check passes on the package name
		// alone.
		if (archive.signatures == null) {
			// 同包名的签名一致性由系统安装程序校验
			return true;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the two signature arrays element by element, in order.
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public UpdateTask(Activity activity,ProgressBar pbar, View view) 
	{
        this.activity = activity;
		this.m_view = view;
		this.progressBar = pbar;
	}

    /** 创建临时文件操作方法
	 * */
	protected File openFile() 
	{
		Calendar.getInstance();
		
		// Default root, used only when no storage directory is available.
		String rootpath = "/mnt/sdcard/lanmerel/";
		
		String fileNameString = "update/yhfourclient.apk";
		
		//保存路径	
		ClassStorageDirectory cStorageDirectory = ClassStorageDirectory.getClassStorageDirectory(false);
		if (cStorageDirectory.hasAvailableDirectory()) {
			rootpath = cStorageDirectory.getLanmerelAvailableDir() + File.separator;
		}
		
		// Every download goes to the same update/yhfourclient.apk path under the root and replaces
		// the previous file.
		String fullName = rootpath + fileNameString;
		File file = new File(fullName);
	
		// A failed mkdirs is only logged; createNewFile below then throws and the method returns
		// null.
		if (!file.getParentFile().exists()){
			if (!file.getParentFile().mkdirs()){
				LogUtils.e("创建目录失败:" + file.getParentFile());
			}
        }
        boolean iscreat = false;
        
        try {
			iscreat = file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
        
        // createNewFile returns false when the file already exists, so the old file is deleted and
        // recreated and the download starts from an empty file.
        if (!iscreat) {
            try {
				file.delete();
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
        }
        file.canWrite();
			        
        return file;
	}
}
