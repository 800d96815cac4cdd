/*
 * Downloads an APK from a URL on a background thread while a dialog shows the given view and
 * progress bar, then hands the file to the system installer. onPreExecute builds the dialog, whose
 * cancel button calls cancel(false). doInBackground stops reading once isCancelled() is true.
 * onPostExecute either reports failure in the dialog title or starts the installer and sends the
 * activity an exit command, so the activity passed in must implement SendCommon.
 */
package com.net.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.common.ClassStorageDirectory;
import com.common.LocalProtocol;
import com.common.SendCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class UpdateTask extends AsyncTask<String, Integer,File> {

	private Activity mainActivity;
	private ProgressBar progressBar;
	private View m_view = null;
	
	/**
	 * Created in onPreExecute and kept so onPostExecute can change its title on failure.
	 */
	private AlertDialog builder = null;
	
	public UpdateTask(Activity activity, ProgressBar progress, View view){
		mainActivity = activity;
		m_view = view;
		progressBar = progress;
	}
	

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	@Override
	protected void onPostExecute(File result) {
		super.onPostExecute(result);
		if (result == null) {
			if(builder != null){
				builder.setTitle("下载失败,请检查wifi网络是否通畅...");		
			}
		} else {
			// The file is opened through a file URI with the APK MIME type so the package
			// installer handles it. The activity is then cast to SendCommon to send the exit
			// command; that cast throws if the activity does not implement it.
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setDataAndType(Uri.parse("file://" + result.toString()), "application/vnd.android.package-archive");
	        mainActivity.startActivity(intent);
	        ((SendCommon)mainActivity).SendCommand(LocalProtocol.Main.MAIN_SAFT_EXIT,null);	
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		builder = new AlertDialog.Builder(mainActivity)
        .setTitle("软件更新")
        .setView(m_view)
        .setNegativeButton("取消", new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int id){
        		dialog.dismiss();
        		// cancel(false) does not interrupt the worker thread, so the read loop only stops
        		// after its current read. AsyncTask then calls onCancelled instead of
        		// onPostExecute.
        		cancel(false);    		
        	}
        })              
        .create();
		builder.show();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {		
		super.onProgressUpdate(values);
		progressBar.setProgress(values[0]);	
	}

	@Override
	protected File doInBackground(String... params) {
		try {
			URL url = new URL(params[0]);
			URLConnection conn = url.openConnection();
			conn.connect();
			int length = conn.getContentLength();// 得到下载文件的size
			InputStream is = conn.getInputStream();// 获取文件 inputstream

			// When openFile could not create the file, its null is returned as is, and
			// onPostExecute reports a failed download.
			File file = openFile();
			if (file != null) {// 判断文件是否创建成功 没有创建成功直接退出
				FileOutputStream fileout = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int tempCount = 0;
				int count = 0;
				do {
					tempCount = is.read(buffer);
					count += tempCount;
					// Progress is the percentage of the reported content length already read; for
					// example 512 of 2048 bytes gives 25.
					int progress = (int) (((float) count / length) * 100.0f);
					publishProgress(progress);// 更新进度
					if (tempCount <= 0) {// 文件读取完毕 退出
						break;
					} else {					
						fileout.write(buffer, 0, tempCount);
					}
				} while (!isCancelled());// 任务取消时退出	
				fileout.close();
				is.close();
				return file;
			}else{
				return file;
			}
		} catch (Exception e) {
			// Any network or file error yields null, which onPostExecute shows as a download
			// failure.
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * 创建下载文件和目录
	*/
	protected File openFile() {
		Calendar calendar = Calendar.getInstance();// 获取当前时间
		String storagePath = "/mnt/sdcard/acmeco/";
		String fileNameString =  "update/acmefourclient.apk";


		// The fixed default directory is replaced when ClassStorageDirectory reports a usable
		// directory; the relative update path is appended either way.
		ClassStorageDirectory cStorageDirectory = ClassStorageDirectory.getClassStorageDirectory(false);// 获得所有存储空间信息
		if (cStorageDirectory.hasAvailableDirectory()) {// 存储空间是否可用
			storagePath = cStorageDirectory.getLanmerelAvailableDir();
		}
		storagePath = storagePath + fileNameString;
		File file = new File(storagePath);
		if (!file.getParentFile().exists()) {// 目录不存在 创建目录
			if (!file.getParentFile().mkdirs()) {// 创建目录失败 打印日志
				Log.e("Log", "创建目录失败:" + file.getParentFile());
			}
		}
		boolean ret = false;
		try {
			ret = file.createNewFile();// 创建文件
		} catch (IOException e1) {			
			e1.printStackTrace();
			return null;
		}
		if (!ret) {// 文件已存在 删除文件重新创建
			try {
				file.delete();
				file.createNewFile();
			} catch (IOException e) {		
				e.printStackTrace();
				return null;
			}
		}
		file.canWrite();// 检查文件是否可写		
		return file;
	}
	
}
