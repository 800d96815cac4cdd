/*
 * Runs a three-step server exchange that starts a function. The steps are an authorization and
 * points request, a function-start request and a confirmation request, each posted as form
 * parameters through the shared asynchronous HTTP client. The operateState field picks which
 * request funcStartOperate sends. The first two success callbacks decode the Base64 payload, show
 * it on the UI, advance the state and call funcStartOperate again, so each step is launched from
 * inside the previous response. The confirmation callback splits the decoded text into file names
 * and hands them to the context for download. An error status, empty data, unknown code type or
 * exception reports a work error through failFinish.
 */
package com.lanmerel.cloud.obd.two.business;

import android.util.Base64;

import com.common.LocalProtocol;
import com.common.tools.ToolsString;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.ui.activity.FlowControl;
import com.lanmerel.cloud.obd.two.ui.activity.WebServerProtocal;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;
import com.lanmerel.cloud.obd.two.xml.tools.ResponeItem;
import com.lanmerel.cloud.obd.two.xml.tools.XmlTool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 启动操作类
 */
public class FlowFuncStartOperator {

	/**
	 * The two RSP states are only assigned while a reply is awaited. funcStartOperate has no case
	 * for them, so calling it in either state sends nothing and returns -1.
	 */
	private enum FuncStartState
	{
		AUTHORREQ,			// 授权及点数请求
		FUNCSTARTREQ,		// 启动功能请求
		FUNCSTARTRSP,		//启动功能响应
		FUNCSTARTASUREREQ,	//确认启动功能请求
		FUNCSTARTASURERSP	//确认启动功能响应
	}

	private FlowControl ctx = null;
	private AsyncHttpClient asyncHttpClient = null;			// http请求操作对象
	
	/**
	 * Only the constructor and the success callbacks change this. A failed step leaves it at that
	 * step's waiting value.
	 */
	private FuncStartState operateState = FuncStartState.AUTHORREQ;		//当前状态
	
	
	/**
	 * 函数作用:启动操作处理构造函数
	 * @param	ctx:应用上下文
	 * @param	httpclient:异步请求对象
	 */
	public FlowFuncStartOperator(FlowControl ctx, AsyncHttpClient httpclient){
		this.ctx = ctx;
		this.asyncHttpClient = httpclient;
		// A new instance always begins with the authorization request.
		operateState = FuncStartState.AUTHORREQ;
	}

	/**
	 * 函数名称 :funcStartOperate
	 * 功能描述 :启动操作处理
	 * @param : 处理数据
	 * @return : 处理结果
	 */
	public int funcStartOperate(Object object){
		// Returned unchanged for the waiting states. Otherwise it is the sending method's value: 1
		// for authorization and confirmation, -1 for the start request.
		int ret=-1;
		switch(operateState){
		case AUTHORREQ:
			ret = handleAuthorReq();
			break;
		case FUNCSTARTREQ:
			ret = handleFuncStartReq();
			// Sent after handleFuncStartReq has queued its request, not after the reply.
			ctx.SendCommandToUI(UiProtocol.transToUi, getString(R.string.work_getting_author));
			break;
		case FUNCSTARTASUREREQ:
			ret = handleFuncStartAsueReq();
			break;
		default:
			break;
		}

		return ret;
	}
	
	/**
	 * 函数名称 :handleAuthorReq
	 * 功能描述 :授权及点数请求
	 * @param : None
	 * @return : 处理参数
	 */
	private int handleAuthorReq(){
		ctx.print(1, "授权及点数请求");
		int ret=1;
		Map<String, String> map = new HashMap<String, String>();
		map.put("ServerType", WebServerProtocal.ServerType.authorizedPoints);
		map.put("DataType", "无用");
		map.put("DataPack", "无用");
		final RequestParams params = new RequestParams(map);
		
		// The post is dispatched through the UI thread, and this method returns 1 at once without
		// waiting for the server.
		this.ctx.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				executeSendtoServer(WebServerProtocal.getCCDP2Server(), params, getAuthorReqHandler());	//授权点数请求
			}
		});

		return ret;
	}
	
	/**
	 * 函数名称 :getAuthorReqHandler
	 * 功能描述 :获取授权及点数的回调处理
	 * @param : None
	 * @return : 回调处理对象
	 */
	private AsyncHttpResponseHandler getAuthorReqHandler(){
		// getAllowedContentTypes returns the pattern ".*", so a reply with any content type is
		// passed to onSuccess.
		AsyncHttpResponseHandler handler=new BinaryHttpResponseHandler(){
			// A format string; each failure path fills its placeholder with a short reason, for
			// example "statusCode:404" from onFailure when the status code is 404.
			String strFail = getString(R.string.work_get_author_failed);
			@Override
			public String[] getAllowedContentTypes() {
				return new String[]{".*"}; 
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				if(null == binaryData)
				{
					ctx.print(1, "授权及点数响应数据为空");
					failFinish(String.format(strFail, "binaryData:null"));
				}
				else
				{
					try {
						List<ResponeItem> items = XmlTool.getResponeInfo(binaryData);
						// Every item in the reply is handled in order. A reply with several items
						// can therefore both start the next step and call failFinish.
						for(ResponeItem item : items)
						{
							switch(item.getCodetype())
							{
							case WebServerProtocal.RspCodeType.success: //给UI发取出数据的结果
							{
								if(null == item.getCodedata() || "".equals(item.getCodedata()))
								{
									failFinish(String.format(strFail, "E:Null"));
									ctx.print(1, "数据字段为空");
								}
								else
								{
									ctx.print(1, "收到授权及点数响应");
									// The payload is read as UTF-8 text and shown to the user as a
									// result line.
									byte[] input = Base64.decode(item.getCodedata(), Base64.NO_PADDING);
									ctx.SendCommandToUI(UiProtocol.addResult, new String(input, "UTF-8"));
									// The state must be set before the recursive call so that
									// funcStartOperate takes the FUNCSTARTREQ branch.
									operateState=FuncStartState.FUNCSTARTREQ;
									funcStartOperate(null);
								}
								break;
							}
							case WebServerProtocal.RspCodeType.fail: //错误
								ctx.print(1, "服务器执行失败:" + item.getCodedata());
								failFinish(String.format(strFail, "E:" + item.getCodedata()));
								break;
							default:
								ctx.print(1, "未处理的授权及点数响应");
								failFinish(String.format(strFail, "E:switch-default"));
								break;
							}
						}
					} catch (Exception e) {
						ctx.print(1, "处理授权及点数响应出现异常");
						failFinish(String.format(strFail, "E：catch"));
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// Reached for error statuses and transport failures; the status code becomes the
				// reason text.
				failFinish(String.format(strFail, "statusCode:" + statusCode));
				ctx.print(1, "授权及点数请求失败，状态码和数据" + statusCode, errorResponse);
			}
		};
		return handler;
	}
	/**
	 * 函数名称 :handleFuncStartReq
	 * 功能描述 :启动功能请求
	 * @param : None
	 * @return : 处理参数
	 */
	private int handleFuncStartReq()
	{
		ctx.print(1, "发送启动功能请求");
		int ret=-1;
		Map<String, String> map = new HashMap<String, String>();
		// DataType "0" marks the start request, and DataType "1" marks the confirmation request
		// sent to the same ServerType.
		map.put("DataType", "0");
		map.put("DataPack", "无用");
		map.put("ServerType", WebServerProtocal.ServerType.functionStart);
		final RequestParams params = new RequestParams(map);

		this.ctx.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				executeSendtoServer(WebServerProtocal.getCCDP2Server(), params, getFuncStartHandler());	//启动功能请求
			}
		});

		// Set right after the request is queued. On success the callback later replaces it with
		// FUNCSTARTASUREREQ.
		operateState=FuncStartState.FUNCSTARTRSP;
		return ret;
	}
	
	/**
	 * 函数名称 :getFuncStartHandler
	 * 功能描述 :获取启动功能的回调处理
	 * @param : None
	 * @return : 回调处理对象
	 */
	private AsyncHttpResponseHandler getFuncStartHandler(){
		AsyncHttpResponseHandler handler=new BinaryHttpResponseHandler(){
			// Same format-string use as in the authorization handler, with the deduction-failure
			// text.
			String strFail = getString(R.string.work_get_deducted_points_failed);
			@Override
			public String[] getAllowedContentTypes() {
				return new String[]{".*"}; 
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				if(null == binaryData)
				{
					ctx.print(1, "操作启动请求数据为空");
					failFinish(String.format(strFail, "binaryData:null"));
				}
				else
				{
					try {
						List<ResponeItem> items = XmlTool.getResponeInfo(binaryData);
						for(ResponeItem item : items)
						{
							switch(item.getCodetype())
							{
							case WebServerProtocal.RspCodeType.success: //给UI发取出数据的结果
							{
								if(null == item.getCodedata() || "".equals(item.getCodedata()))
								{
									failFinish(String.format(strFail, "E:Null"));
									ctx.print(1, "数据字段为空");
								}
								else
								{
									ctx.print(1, "收到操作启动响应");
									// Decoded with DEFAULT flags, then read as UTF-8 for the UI.
									byte[] input = Base64.decode(item.getCodedata(), Base64.DEFAULT);
									ctx.SendCommandToUI(UiProtocol.addResult, new String(input, "UTF-8"));
									// Advancing before the recursive call makes funcStartOperate
									// send the confirmation request.
									operateState=FuncStartState.FUNCSTARTASUREREQ;
									funcStartOperate(null);
								}
								break;
							}
							case WebServerProtocal.RspCodeType.fail: //错误
								ctx.print(1, "服务器执行失败:" + item.getCodedata());
								failFinish(String.format(strFail, "E:" + item.getCodedata()));
								break;
							default:
								ctx.print(1, "未处理的操作启动响应");
								failFinish(String.format(strFail, "E:switch-default"));
								break;
							}
						}
					} catch (Exception e) {
						ctx.print(1, "处理操作启动数响应出现异常");
						failFinish(String.format(strFail, "E：catch"));
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				failFinish(String.format(strFail, "statusCode:" + statusCode));
				ctx.print(1, "操作启动请求失败，状态码和数据" + statusCode, errorResponse);
			}
		};
		return handler;
	}
	
	/**
	 * 函数名称 :handleFuncStartAsueReq
	 * 功能描述 :确认执行启动功能请求
	 * @param : None
	 * @return : 处理参数
	 */
	private int handleFuncStartAsueReq()
	{
		ctx.print(1, "发送确认启动功能请求");
		int ret=1;
		Map<String, String> map = new HashMap<String, String>();
		// DataType "1" marks this as the confirmation of the start request sent with DataType "0".
		map.put("DataType", "1");
		map.put("DataPack", "无用");
		map.put("ServerType", WebServerProtocal.ServerType.functionStart);
		final RequestParams params = new RequestParams(map);
		
		this.ctx.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				executeSendtoServer(WebServerProtocal.getCCDP2Server(), params, getFuncStartAsueHandler());	//确认启动功能请求
			}
		});
		
		// No case in funcStartOperate handles this final state, so this instance cannot run the
		// sequence again.
		operateState=FuncStartState.FUNCSTARTASURERSP;
		return ret;
	}
	
	/**
	 * 函数名称 :getFuncStartAsueHandler
	 * 功能描述 :获取确认执行启动功能的回调处理
	 * @param : None
	 * @return : 回调处理对象
	 */
	private AsyncHttpResponseHandler getFuncStartAsueHandler(){
		AsyncHttpResponseHandler handler=new BinaryHttpResponseHandler(){
			// Same format-string use as the other handlers, with the confirmation-failure text.
			String strFail = getString(R.string.work_asure_start_func_failed);
			@Override
			public String[] getAllowedContentTypes() {
				return new String[]{".*"}; 
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				if(null == binaryData)
				{
					ctx.print(1, "确认操作启动请求响应数据为空");
					failFinish(String.format(strFail, "binaryData:null"));
				}
				else
				{
					try {
						List<ResponeItem> items = XmlTool.getResponeInfo(binaryData);
						for(ResponeItem item : items)
						{
							switch(item.getCodetype())
							{
							case WebServerProtocal.RspCodeType.success: //给UI发取出数据的结果
							{
								// An empty payload here means the server returned no file list.
								if(null == item.getCodedata() || "".equals(item.getCodedata()))
								{
									failFinish(String.format(strFail, "E:Null"));
									ctx.print(1, "服务器响应文件列表为空");
								}
								else
								{
									ctx.print(0, "收到确认操作启动响应");
									// 文件列表
									ctx.print(0, "文件列表1："+item.getCodedata());
									byte[] input = Base64.decode(item.getCodedata(), Base64.DEFAULT);
									// Unlike the earlier steps, this uses the platform default
									// charset instead of UTF-8.
									String strFiles1 = new String(input);
									ctx.print(0, "文件列表2："+strFiles1);
									// The decoded text holds file names separated by "|".
									String[] fileArray = ToolsString.stringSplit(strFiles1, "|");
									for(String fileName : fileArray)
									{
										ctx.print(0, fileName);
									}
									// The success message reaches the UI only after the whole list
									// has been passed to DownFileList.
									ctx.DownFileList(fileArray);
									ctx.SendCommandToUI(UiProtocol.addResult, ctx.getString(R.string.work_asure_start_func_success));
								}
								break;
							}
							case WebServerProtocal.RspCodeType.fail: //错误
								ctx.print(1, "服务器执行失败:" + item.getCodedata());
								failFinish(String.format(strFail, "E:" + item.getCodedata()));
								break;
							default:
								ctx.print(1, "未处理的确认操作启动响应");
								failFinish(String.format(strFail, "E:switch-default"));
								break;
							}
						}
					} catch (Exception e) {
						ctx.print(1, "处理确认操作启动数响应出现异常");
						failFinish(String.format(strFail, "E：catch"));
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// The status code of the failed confirmation post becomes the reason text.
				failFinish(String.format(strFail, "statusCode:" + statusCode));
				ctx.print(1, "确认操作启动请求失败，状态码和数据" + statusCode, errorResponse);
			}
		};
		return handler;
	}
	
	/**
	 * 函数名称 :executeSendtoServer
	 * 功能描述 :提交http请求
	 * @param : 服务器
	 * @param : 参数
	 * @param : 回调
	 * @return : None
	 */
	private void executeSendtoServer(String URL,RequestParams params,AsyncHttpResponseHandler responseHandler){
		// ctx serves as the Android context for the request, and the given handler receives its
		// callbacks.
		asyncHttpClient.post(ctx, URL, params, responseHandler);
	}
	
	/**
	 * 函数名称 :failFinish
	 * 功能描述 :从等待环节转入失败发送
	 * @param : 失败原因
	 * @return : None
	 */
	private synchronized void failFinish(String reason){
		// failFinish is synchronized on this instance, so error reports from concurrent callbacks
		// are sent one at a time.
		ctx.SendCommand(LocalProtocol.WorkError.WORK_ERROR_ERROR, reason);
	}
	
	/**
	 * 函数名称 :getString
	 * 功能描述 :获取字符串
	 * @param : 字符串ID
	 * @return : 字符串
	 */
	private String getString(int stringID){
		// Resolves the resource through the FlowControl context, because this class is not a
		// context itself.
		return ctx.getString(stringID);
	}
}
