/*
 * Logs the user out with one POST of the clientExit server type to the CCDP2 server, issued on the
 * UI thread, and turns the XML reply into commands for FlowControl. Each reply item is handled
 * separately, so a reply with several items can send several commands.
 */
package com.lanmerel.cloud.obd.two.business;

import com.common.LocalProtocol;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.ui.activity.FlowControl;
import com.lanmerel.cloud.obd.two.ui.activity.WebServerProtocal;
import com.lanmerel.cloud.obd.two.xml.tools.ResponeItem;
import com.lanmerel.cloud.obd.two.xml.tools.XmlTool;

import java.util.List;

import org.apache.http.Header;

/**
 * Sends the logout request and reports the outcome to FlowControl by command id: LOGOUT_DONE on
 * success, LOGOUT_FALSE on failure.
 */
public class FlowLogout
{
	private FlowControl ctx = null;// 主界面接口
	private AsyncHttpClient asyncHttpClient = null;

	public FlowLogout(FlowControl ctx, AsyncHttpClient client)
	{
		this.ctx = ctx;
		this.asyncHttpClient = client;
	}

	// /////////////////////////////////////////////////////////////////////
	// ==================用户登出流程===============================//
	public void LogonOutOperate()
	{
		// Returns at once. The outcome arrives later, only through the response handler's
		// SendCommand calls.
		ctx.print(1, "发送退出请求到服务器");

		final RequestParams params = new RequestParams();
		params.put("ServerType", WebServerProtocal.ServerType.clientExit);
		params.put("DataType", "无用");
		params.put("DataPack", "无用");
		ctx.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				executeSendtoServer(WebServerProtocal.getCCDP2Server(), params, getLogoutResponseHandler());
			}
		});
	}

	private void executeSendtoServer(String URL, RequestParams params, AsyncHttpResponseHandler responseHandler)
	{
		asyncHttpClient.post(ctx, URL, params, responseHandler);
	}
	
	private AsyncHttpResponseHandler getLogoutResponseHandler()
	{
		return new BinaryHttpResponseHandler()
		{
			// Both texts are read once, when the handler is built. strFail is a format string
			// completed with the error detail, e.g. "statusCode:404" on an HTTP failure.
			String strFail = ctx.getString(R.string.work_logout_req);
			String strOk = ctx.getString(R.string.work_logout_rsp_success);

			@Override
			public String[] getAllowedContentTypes()
			{
				return new String[]
				{ ".*" };// 接受任意内容类型
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData)
			{
				if (binaryData == null)
				{
					ctx.print(1, "登出异常，服务器返回空数据");
					failFinish(String.format(strFail, "binaryData:null"));
				} else
				{
					try
					{
						List<ResponeItem> responses = XmlTool.getResponeInfo(binaryData);
						for (ResponeItem responeItem : responses)
						{
							switch (responeItem.getCodetype())
							{
							// A success item sends the success text as it is, without formatting.
							case WebServerProtocal.RspCodeType.success:
								ctx.print(1, strOk);
								ctx.SendCommand(LocalProtocol.Login.LOGOUT_DONE, strOk);
								break;
							case WebServerProtocal.RspCodeType.fail:
								failFinish(String.format(strFail, "E:" + responeItem.getCodedata()));
								break;
							// Any code type other than success or fail counts as a failure.
							default:
								ctx.print(1, "未处理的登出响应");
								failFinish(String.format(strFail, "E:switch-default"));
								break;
							}
						}
					} catch (Exception e)
					{
						// Parse errors and any other exception while handling the items end in
						// LOGOUT_FALSE with the catch marker.
						ctx.print(1, "处理登出请求出现异常");
						failFinish(String.format(strFail, "E：catch"));
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
			{
				failFinish(String.format(strFail, "statusCode:" + statusCode));
				ctx.print(1, "登出请求失败，状态码和数据" + statusCode, errorResponse);
			}
		};
	}

	/**
	 * Synchronized on this FlowLogout, so concurrent failure reports reach SendCommand one at a
	 * time.
	 */
	private synchronized void failFinish(String str)
	{
		ctx.SendCommand(LocalProtocol.Login.LOGOUT_FALSE, str);
	}

}
