/*
 * Routes the page's JavaScript alerts to DispActivity.print instead of a dialog and sends console
 * messages to LogUtils with their source file and line.
 */
package com.lanmerel.cloud.obd.two.ui.activity;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.norroro.commons.log.LogUtils;

/**
 * 业务页面 (webview, business_help) 的 WebChromeClient：JS 的 alert 不弹框，写入流程日志后确认；
 * console 输出写入 LogUtils。
 */
public class DispChromeClient extends WebChromeClient {
	private static final String TAG = DispChromeClient.class.getSimpleName();

	public DispActivity ctx = null;

	public DispChromeClient(DispActivity ctx) {
		this.ctx = ctx;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		// Returning true tells WebView the alert is handled, so no dialog is shown.
		ctx.print(1, "JsAlert:" + message);
		// 确认后页面脚本继续执行
		result.confirm();
		return true;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		LogUtils.d(TAG, consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
		// true marks the message as handled.
		return true;
	}
}
