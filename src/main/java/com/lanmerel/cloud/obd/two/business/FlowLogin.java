/*
 * Runs a customer login against the server from WebServerProtocal.getCCDP2Server as a state
 * machine that advances through repeated loginOperate calls, then keeps the session alive with
 * heartbeats. Each call either gathers device data through FlowDeviceOperator or sends one HTTP
 * step: first the login request carrying the device RSA data, then m_AESData once the RSA reply
 * has been copied in and handleAESDataReq has run. The response handlers write into
 * FlowDeviceOperator buffers and m_UUID, which the getters expose, and report failures to
 * FlowControl. A successful AES reply starts the timer whose ticks post heartbeats to mHandler,
 * and clear stops it.
 */
package com.lanmerel.cloud.obd.two.business;

import android.os.Handler;

import com.common.LocalProtocol;
import com.common.orderprotocol.CustomerLoginRequest;
import com.common.orderprotocol.CustomerLoginResponse;
import com.common.tools.ToolsHexString;
import com.norroro.commons.assist.Check;
import com.norroro.commons.log.LogUtils;
import com.norroro.commons.timer.TimerTool;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanmerel.cloud.obd.three.build.config.YhBuildConfig;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.db.log.ServerConfig;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;
import com.lanmerel.cloud.obd.two.ui.activity.FlowControl;
import com.lanmerel.cloud.obd.two.ui.activity.WebServerProtocal;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;
import com.lanmerel.cloud.obd.two.xml.tools.ResponeItem;
import com.lanmerel.cloud.obd.two.xml.tools.XmlTool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class FlowLogin
{

	/**
	 * Steps in order. loginOperate only moves forward, and nothing but the constructor sets
	 * GET_DEVICE_INFO, so an instance never restarts the sequence.
	 */
	private enum LoginState
	{
		GET_DEVICE_INFO, LOGINREQ, AESVERIFY, LOGINRSARSP
	};

	/**
	 * When more than 300 heartbeats in a row fail, the timer is not re-armed, and heartbeats stay
	 * stopped until the next successful AES login.
	 */
	private static final int MAXTRY = 300;/// 可接受最大尝试次数
	/**
	 * Used after a login or a successful heartbeat. A failed heartbeat re-arms after 10000 ms
	 * instead.
	 */
	private static final int PERIOD = 30000;// 每次停顿时间(毫秒)

	private static String TAG = FlowLogin.class.getSimpleName();

	/**
	 * Filled only by a successful AES reply. A server UUID longer than 16 bytes makes the copy
	 * throw, and that ends as a failure report.
	 */
	public byte[] m_UUID = new byte[16];

	private FlowControl ctx = null;
	private FlowDeviceOperator deviceOperator = null;
	private AsyncHttpClient asyncHttpClient = null;
	private LoginState operateState = LoginState.GET_DEVICE_INFO;

	/**
	 * Created on the thread that builds FlowLogin, so each heartbeat is sent from that thread's
	 * Looper, whatever thread runs doTask.
	 */
	private Handler mHandler = new Handler();

	private TimerTool timer = new TimerTool()
	{
		@Override
		public void doTask()
		{
			if (Check.isNull(ctx) || Check.isNull(asyncHttpClient))
			{
				return;
			}

			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					sendHeartbeat(asyncHttpClient);
				}
			});
		}
	};

	public FlowLogin(AsyncHttpClient httpclient, FlowControl ctx)
	{
		this.ctx = ctx;
		this.deviceOperator = new FlowDeviceOperator(ctx);
		this.operateState = LoginState.GET_DEVICE_INFO;
		this.asyncHttpClient = httpclient;
	}

	public String getUUID()
	{
		return ToolsHexString.ByteArrayToHexString4(m_UUID, 0, m_UUID.length);
	}

	public byte[] getDeviceID()
	{
		return deviceOperator.m_DeviceID;
	}

	public byte[] getIdentifyCardID()
	{
		return deviceOperator.m_CardID;
	};

	/**
	 * Advances at most one step per network request and returns -1 by default, 1 once a request
	 * has been queued, or the getDeviceInfo result while device data is still being gathered. When
	 * getDeviceInfo returns 2, the state moves on and the method recurses with null, so the next
	 * network step starts in the same call. For example, a first call that gets 2 queues the login
	 * request and returns 1.
	 */
	public int loginOperate(Object ret)
	{
		int iRet = -1;

		switch (operateState)
		{
		case GET_DEVICE_INFO:
			iRet = deviceOperator.getDeviceInfo(ret);
			if (iRet == 2)
			{
				operateState = LoginState.LOGINREQ;
				iRet = loginOperate(null);
			}
			break;
		case LOGINREQ:
			ServerConfig.SAddr info = ModelManager.GetClassConfig().GetWorkServer(); // 获取远程服务网址
			// Sends the function id, the index, the language converted from the work server's web
			// subdirectory, and the version name. handleLoginReq returns 1 and moves the state to
			// AESVERIFY.
			iRet = handleLoginReq(ctx.idString, ctx.getIndexString(), ctx.convertLanguage(info.websubdir), ctx.getVersionName());
			break;
		case AESVERIFY:
			// The AES step waits for getDeviceInfo to return 2 again, with ret passed through from
			// the caller.
			iRet = deviceOperator.getDeviceInfo(ret);
			if (iRet == 2)
			{
				operateState = LoginState.LOGINRSARSP;
				iRet = loginOperate(null);
			}
			break;
		case LOGINRSARSP:
			// Nothing moves the state past LOGINRSARSP, so each further call in this state sends
			// the AES data again.
			iRet = handleLoginRsaRsp();
			break;
		default:
			LogUtils.d(TAG, "未处理登录协议");
			break;
		}

		return iRet;
	}

	/***********************************************************************
	 * 向服务器发送包含RSA信息的登录请求
	 **********************************************************************/
	private int handleLoginReq(String functionID, String businessIndex, String language, short[] appVersion)
	{
		int iRet = -1;

		// 准备好数据，调用CC的接口
		ctx.print(1, "发送登录请求");

		// Device id, RSA data and security app version are read from FlowDeviceOperator at this
		// moment. getBytes gives the binary packet that goes Base64-encoded into DataPack.
		CustomerLoginRequest customerLoginInfo = new CustomerLoginRequest(1,
				businessIndex, appVersion, language, functionID, deviceOperator.m_DeviceID, deviceOperator.m_RSAData,
				deviceOperator.m_SecurityAppVersion);
		Map<String, String> parameters = new HashMap<String, String>();

		final byte[] sendData = customerLoginInfo.getBytes();

		ctx.print(1, "发送登录请求到服务器（包含RSA信息）");
		ctx.SendCommandToUI(UiProtocol.addResult, getString(R.string.work_login_server));
		ctx.SendCommandToUI(UiProtocol.addStatus, getString(R.string.work_login_server));

		// DataType 0 marks this RSA step. handleLoginRsaRsp sends the AES step with DataType 1
		// under the same server type.
		parameters.put("DataType", "0");
		parameters.put("ServerType", WebServerProtocal.ServerType.login);
		parameters.put("DataPack", Base64.encodeToString(sendData, Base64.DEFAULT));

		final RequestParams params2 = new RequestParams(parameters);
		// The post is handed to the UI thread, and the reply is handled later by
		// getLoginResponseHandler.
		ctx.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				executeSendtoServer(WebServerProtocal.getCCDP2Server(), params2, getLoginResponseHandler());
			}
		});

		iRet = 1;
		// The state moves on as soon as the request is queued, not when it succeeds. A later
		// loginOperate call therefore reaches AESVERIFY even if this request fails.
		operateState = LoginState.AESVERIFY;

		return iRet;
	}

	private AsyncHttpResponseHandler getLoginResponseHandler()
	{
		return new BinaryHttpResponseHandler()
		{
			String strFail = getString(R.string.work_login_failed);

			@Override
			public String[] getAllowedContentTypes()
			{
				// Without this override, BinaryHttpResponseHandler sends replies whose content
				// type is not in its default list to onFailure instead of onSuccess.
				return new String[]
				{ ".*" };// 接受任意内容类型
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData)
			{
				if (binaryData == null)
				{
					ctx.print(1, "服务器响应RSA数据为空");
					failFinish(String.format(strFail, "binaryData:null"));
				} else
				{
					try
					{
						List<ResponeItem> responses = XmlTool.getResponeInfo(binaryData);
						// Every item in the reply is handled. Each break below leaves only the
						// switch, so several items can each report success or failure.
						for (ResponeItem responeItem : responses)
						{
							switch (responeItem.getCodetype())
							{
							case WebServerProtocal.RspCodeType.success:

								if (responeItem.getCodedata() == null || "".equals(responeItem.getCodedata()))
								{
									failFinish(String.format(strFail, "E:Null"));
									ctx.print(1, "数据字段为空");
									break;
								}

								byte[] bTemp = Base64.decode(responeItem.getCodedata(), Base64.DEFAULT);
								String strNew = ToolsHexString.ByteArraytoHexString(bTemp, bTemp.length);
								LogUtils.d(TAG, "base64:" + strNew);

								ctx.print(1, "收到RSA登录响应");
								// Copies exactly m_RSAData.length bytes. Extra decoded bytes are
								// dropped, and a shorter payload throws, which the catch reports
								// as a failure.
								System.arraycopy(bTemp, 0, deviceOperator.m_RSAData, 0, deviceOperator.m_RSAData.length);
								// handleAESDataReq runs only after the RSA buffer has been
								// overwritten with the server's bytes.
								deviceOperator.handleAESDataReq();

								operateState = LoginState.AESVERIFY;
								break;
							case WebServerProtocal.RspCodeType.fail:
								ctx.print(1, "服务器执行失败:" + responeItem.getCodedata());

								failFinish(String.format(strFail, "E:" + responeItem.getCodedata()));
								break;
							default:
								ctx.print(1, "未处理的登录响应");

								failFinish(String.format(strFail, "E:switch-default"));
								break;
							}
						}
					} catch (Exception e)
					{
						ctx.print(1, "处理服务器RSA响应出现异常");
						failFinish(String.format(strFail, "E：catch"));
						e.printStackTrace();
					}
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
			{
				// strFail is a format string completed with the error detail. For example, a 500
				// reply sends String.format(strFail, "statusCode:500").
				failFinish(String.format(strFail, "statusCode:" + statusCode));
				ctx.print(1, "登录请求失败，状态码和数据" + statusCode, errorResponse);
			}
		};
	}

	/*****************************************************************************
	 * 在上层操作中，收到了平台返回的RSA数据，则需要发送AES数据到平台
	 */
	private int handleLoginRsaRsp()
	{
		ctx.print(
				1,
				"发送AES请求到服务器,AES:"
						+ ToolsHexString.ByteArraytoHexString(deviceOperator.m_AESData,
								deviceOperator.m_AESData.length));

		// 准备好数据，调用CC的接口

		Map<String, String> parameters = new HashMap<String, String>();

		parameters.put("DataType", "1");
		parameters.put("ServerType", WebServerProtocal.ServerType.login);
		parameters.put("DataPack", Base64.encodeToString(deviceOperator.m_AESData, Base64.DEFAULT));

		final RequestParams reqPar = new RequestParams(parameters);
		ctx.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				executeSendtoServer(WebServerProtocal.getCCDP2Server(), reqPar, getAESResponseHandler());
			}
		});

		return 1;
	}

	private AsyncHttpResponseHandler getAESResponseHandler()
	{
		return new BinaryHttpResponseHandler()
		{
			String strFail = getString(R.string.work_login_failed);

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
					ctx.print(1, "服务器响应AES数据为空");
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
							case WebServerProtocal.RspCodeType.success:

								if (responeItem.getCodedata() == null || "".equals(responeItem.getCodedata()))
								{
									ctx.print(1, "收到AES登录响应，数据字段为空");
									failFinish(String.format(strFail, "E:Null"));
									break;
								}

								byte[] bTemp = Base64.decode(responeItem.getCodedata(), Base64.DEFAULT);
								CustomerLoginResponse customerLoginResponse = CustomerLoginResponse.getPackage(bTemp);

								// Copies the whole server UUID into the 16-byte m_UUID. A longer
								// one throws and is reported by the catch.
								System.arraycopy(customerLoginResponse.getUUID(), 0, m_UUID, 0,
										customerLoginResponse.getUUID().length);
								ctx.print(0, "从服务器获得：" + ToolsHexString.ByteArraytoHexString(m_UUID, m_UUID.length));

								ctx.SendCommandToUI(UiProtocol.addResult,
										String.format(getString(R.string.work_login), "成功！"));
								ctx.print(1, "收到AES登录响应");
								// 登录成功后启动心跳定时器
								nCount = 0;
								// nCount is reset just before this, so each new session gets the
								// full MAXTRY allowance before heartbeats stop.
								timer.startTimer(PERIOD);
								if (YhBuildConfig.isDebug())
								{
								}

								ctx.piontFix();
								break;
							case WebServerProtocal.RspCodeType.fail:
								ctx.print(1, "服务器执行失败:" + responeItem.getCodedata());
								failFinish(String.format(strFail, "E:" + responeItem.getCodedata()));
								break;
							default:
								ctx.print(1, "登录getAES->未知服务器字段");
								failFinish(String.format(strFail, "E:switch-default"));
								break;
							}
						}
					} catch (Exception e)
					{
						ctx.print(1, "处理服务器AES响应出现异常");
						failFinish(String.format(strFail, "E：catch"));
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
			{
				failFinish(String.format(strFail, "statusCode:" + statusCode));
				ctx.print(1, "请求服务器AES数据失败，状态码和数据" + statusCode, errorResponse);
			}
		};
	}

	// //////////////////////////////////////////////////////////////////////////
	// ==================帮助函数======================//

	// 提交服务器处理
	private void executeSendtoServer(String URL, RequestParams params, AsyncHttpResponseHandler responseHandler)
	{
		ctx.print(1, "登录地址:" + URL);
		// Passing ctx tags the request with that context, which AsyncHttpClient uses when it
		// cancels requests by context.
		asyncHttpClient.post(ctx, URL, params, responseHandler);
	}

	/**
	 * Every login failure is sent as LOGIN_FALSE, which differs from the ids FlowLogout uses.
	 */
	private synchronized void failFinish(String str)
	{
		ctx.SendCommand(LocalProtocol.Login.LOGIN_FALSE, str);
	}

	private String getString(int strID)
	{
		return ctx.getString(strID);
	}

	public void clear()
	{
		// Only stops heartbeats. The login state and the buffers stay as they are.
		timer.stopTimer();
	}

	/**
	 * Counts consecutive heartbeat failures. A successful heartbeat or a new login resets it.
	 */
	private int nCount = 0;

	// 发送心跳请求，失败时缩短间隔重试
	private void sendHeartbeat(AsyncHttpClient client)
	{
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("ServerType", "99");
		parameters.put("DataType", "0");
		parameters.put("DataPack", "123");

		RequestParams params = new RequestParams(parameters);

		// The 5000 ms timeout stays on the shared client until onFinish sets 600000 ms.
		client.setTimeout(5000);
		client.post(WebServerProtocal.getCCDP2Server(), params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
			{
				LogUtils.d("HTTP超时心跳成功");
				nCount = 0;
				// Success re-arms the timer at the normal PERIOD.
				timer.startTimer(PERIOD);
				if (YhBuildConfig.isDebug())
				{
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
			{
				LogUtils.d("HTTP超时心跳失败");
				if (YhBuildConfig.isDebug())
				{
				}
				nCount++;
				// Each failure raises nCount and re-arms after 10000 ms. The failure that brings
				// nCount to 301 leaves the timer stopped.
				if (nCount > MAXTRY)
				{
					LogUtils.d("天啊，你为什么一直失败");
				} else
				{
					timer.startTimer(10000);
				}
			}

			@Override
			public void onFinish()
			{
				super.onFinish();
				// onFinish runs after both success and failure, so the long timeout is restored
				// either way.
				client.setTimeout(600000);
			}
		});
	}
}
