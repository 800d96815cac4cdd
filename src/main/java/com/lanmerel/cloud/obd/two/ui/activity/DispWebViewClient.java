/*
 * Watches page loads in a DispActivity's main WebView: when a page finishes it starts the
 * activity's status messages, and any load error becomes a dialog that ends the activity. For
 * local file pages it first deletes the .html files in the loaded page's own directory, not its
 * subdirectories, because the directory filter passed to listFiles is null.
 */
package com.lanmerel.cloud.obd.two.ui.activity;

import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class DispWebViewClient extends WebViewClient {
	private static final String TAG = DispWebViewClient.class.getSimpleName();

	public DispActivity ctx = null;

	public DispWebViewClient(DispActivity ctx) {
		this.ctx = ctx;
	}

	public void onPageFinished(WebView webView, String url) {
		super.onPageFinished(webView, url);
		// about:blank loads skip both the file removal and setStartMessage.
		if (url.contains("about:blank")) {
			// nothing
		} else {
			if (url.startsWith("file://")) {
				String webFile = url.substring(7);
				String dirs = FilenameUtils.getFullPath(webFile);
				// 是本地文件时删除所在目录下以 .html 结尾的文件
				File[] files = FileUtils
						.convertFileCollectionToFileArray(FileUtils
								.listFiles(new File(dirs),
										new SuffixFileFilter(".html"), null));
				for (File ff : files) {
					ff.delete();
				}
				Log.d("", "");
			}
			// onPageFinish ->进行初始化后续操作
			ctx.setStartMessage();
		}
		ctx.print( 0,"LoadUrl:" + url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
		boolean rt_value = true;
		Log.i(TAG, "setWebViewClient" + urlNewString);
		if (urlNewString.indexOf("tel:") != -1) {
			Log.i("", "数字识别拨号功能...已屏蔽");
		} else {
			rt_value = super.shouldOverrideUrlLoading(view, urlNewString);
		}
		return rt_value;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		// exit is true, so pressing the button also finishes the activity.
		ctx.displayError("Application Error",description + " (" + failingUrl + ")", "OK", true);
	}

	public void onReceivedSslError(WebView view,
			SslErrorHandler handler, SslError error) {
		super.onReceivedSslError(view, handler, error);// 调用父类方法取消加载

	}

}
