/*
 * Asks the server for the latest STM version and calls back when it is newer than the local hex
 * version. checkVersion sends at most one GET at a time. The response handler parses the JSON
 * reply into StmUpdateBean, and checkVersion0 compares the two hex strings. After one successful
 * reply, later calls send no request.
 */
package com.lanmerel.cloud.obd.three.stm.update;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norroro.commons.assist.Check;
import com.norroro.commons.log.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lanmerel.cloud.obd.three.gson.bean.StmUpdateBean;
import com.lanmerel.cloud.obd.two.ui.activity.WebServerProtocal;

import java.nio.charset.Charset;

import org.apache.http.Header;

public class StmUpdate {

	AsyncHttpClient client = new AsyncHttpClient();
	private I_StmUpdateCallback callback = null;
	private volatile boolean bCheckOk = false;
	/**
	 * Blocks overlapping requests; onFinish clears it after each request ends.
	 */
	private volatile boolean bChecking = false;
	/**
	 * Cleared by setNoCallback and read in checkVersion0 only when the reply arrives, so clearing
	 * it also silences a request already in flight.
	 */
	private volatile boolean bCallback = true;
	private String hexServerVersion = null;

	public StmUpdate(I_StmUpdateCallback callback) {
		super();
		this.callback = callback;
	}

	/**
	 * 如果已经执行过 中断检查，那么 checkVersion 即使使用伟准确版本号并不会回调该函数，如果想要回调
	 * 请 new StmUpdate();
	 */
	public void setNoCallback() {
		this.bCallback = false;
	}

	public void checkVersion(final String hexLocalVersion) {
		if (!bChecking) {
			bChecking = true;

			if (!bCheckOk) {
				final String url = WebServerProtocal.getBaseServerUrl() + "GetSTMVersion.aspx";
				client.get(url, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
						Gson gson = new Gson();
						StmUpdateBean update = null;
						try {
							update = gson.fromJson(new String(
									responseBody, Charset.forName("UTF-8")),
									StmUpdateBean.class);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
						// A malformed body leaves update null, and a non-zero Resault is ignored.
						// In both cases bCheckOk stays false, so a later call retries.
						if (!Check.isNull(update) && update.Resault == 0) {
							bCheckOk = true;
							hexServerVersion = update.STMSersion;
							checkVersion0(hexLocalVersion, hexServerVersion);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] responseBody, Throwable error) {
						LogUtils.d("shibai");
					}


					@Override
					public void onFinish() {
						super.onFinish();
						bChecking = false;
						LogUtils.d("结束");
					}
				});
			}
		}

	}

	/**
	 * 比较十六进制版本号，服务器版本较新时回调，解析异常不回调
	 * @param HexLocalVersion
	 * @param HexServerVersion
	 */
	private void checkVersion0(String HexLocalVersion, String HexServerVersion) {
		try {
			// Both strings parse as hex. Local 1A is 26 and server 1B is 27, so 26 < 27 fires the
			// callback, while equal or older versions do not. Non-hex text or values above
			// 7FFFFFFF throw and are dropped without a callback.
			int l = Integer.parseInt(HexLocalVersion, 16);
			int s = Integer.parseInt(HexServerVersion, 16);
			if (l < s) {
				if (callback != null && bCallback) {
					callback.onStmCallback(true, HexLocalVersion,
							HexServerVersion);
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

	}


	public static interface I_StmUpdateCallback {
		public void onStmCallback(boolean bUpdate, String HexLocalVersion,
                                  String HexServerVersion);
	}
}
