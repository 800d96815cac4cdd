/*
 * Downloads one function's file into the local web-file folder, then opens the matching flow
 * activity. doInSubclass parses the link and refuses targets that resolve outside the base folder.
 * It then shows a non-cancelable progress dialog and starts the download. The handler from
 * FileDownloadHandler launches FlowWithoutLogined or FlowControl on success and hides the dialog
 * when the request ends or is cancelled.
 */
package com.lanmerel.cloud.obd.three.net.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.three.utils.CCDPUrlUtils;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.ui.activity.FlowControl;
import com.lanmerel.cloud.obd.two.ui.activity.FlowWithoutLogined;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.Header;

/**
 * 下载功能文件并打开对应的流程页面
 */
public class StartFlow {
	private Context mContext ;
	private String AHrefData = null ;

	/**
	 * Keeps its previous value when parsing fails; any value other than 0 leads to FlowControl.
	 */
	private int FunctionType = -1 ;

	private ProgressDialog pd ;
	public StartFlow(Context context) {
		super();
		this.mContext = context;
		init() ;
	}

	private void init() {
		pd = new ProgressDialog(mContext);
		pd.setCancelable(false);
		pd.setMessage(mContext.getString(R.string.main_loading));
	}

	public void doInSubclass(String ahrefData) {
		AHrefData = ahrefData ;

		HashMap<String, String> hashmap =  CCDPUrlUtils.urlMap(AHrefData) ;
		// Backslashes become slashes, so a FunctionID of a\b.zip yields a/b.zip, which serves both
		// as the file path and as the relative download URL.
		String iD = hashmap.get("FunctionID").replaceAll("\\\\", "/");
		try {
			FunctionType = Integer.parseInt(hashmap.get("FunctionType"));
		}catch (Exception e){
			e.printStackTrace();
		}

		String basePath = YhConfig.getInstance().WEBFILES_USING ;
		String targetPath = basePath+iD ;
		File targetFile = new File(targetPath) ;
		// Rejects IDs that climb out of basePath, such as ../x, before anything is downloaded or
		// written.
		if (!isInsideDir(new File(basePath), targetFile)) {
			Toast.makeText(mContext, "功能加载失败", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		pd.show();
		// The relative iD gets the work-server prefix inside YhHttpManager.get, and the handler
		// writes the response body into targetFile.
		YhHttpManager.get(iD, null, FileDownloadHandler(targetFile));
	}

	private static boolean isInsideDir(File baseDir, File target) {
		try {
			String base = baseDir.getCanonicalPath();
			// The trailing separator stops a sibling folder such as /web2 from matching base /web
			// by prefix alone.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 文件下载响应方式
	 *
	 * @param targetFile
	 * @return
	 */
	protected FileAsyncHttpResponseHandler FileDownloadHandler(File targetFile) {
		return new FileAsyncHttpResponseHandler(targetFile) {
			public boolean isUpload() {
				return false;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, File file) {
				Toast.makeText(mContext, "功能加载失败", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {

				Intent intent = new Intent() ;
				intent.putExtra("url",AHrefData) ;
				// The handler reads AHrefData and FunctionType only at this point, so they hold
				// whatever the latest doInSubclass call set.
				if (FunctionType == 0){
					intent.setClass(mContext, FlowWithoutLogined.class);
				}else {
					intent.setClass(mContext ,FlowControl.class) ;
				}

				mContext.startActivity(intent);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Both onFinish and onCancel dismiss the dialog, so each checks isShowing first.
				if (pd.isShowing()){
					pd.dismiss();
				}
			}

			@Override
			public void onCancel() {
				super.onCancel();
				if (pd.isShowing()){
					pd.dismiss();
				}
			}
		};
	}
}
