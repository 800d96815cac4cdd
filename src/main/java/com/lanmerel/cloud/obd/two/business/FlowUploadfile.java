/*
 * Uploads log files to a server in two phases: first device logs, one record at a time from
 * DevFileManager, then mobile logs that the log staff generates into a directory. Each upload is
 * an asynchronous POST whose response handler parses the XML reply and, on success, marks the file
 * done and starts the next upload, so the sequence advances through callbacks rather than a loop.
 * The device phase ends when no record is returned and then calls uploadClientLog. The mobile
 * phase ends with LogonOut. Every error path goes through failFinish, which clears the
 * mobile-phase state and reports a work error to ctx.
 */
package com.lanmerel.cloud.obd.two.business;

import com.common.LocalProtocol;
import com.common.tools.ToolsFile;
import com.common.tools.ToolsHexString;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.db.bean.FileInfo;
import com.lanmerel.cloud.obd.two.db.log.ClassLogStaff;
import com.lanmerel.cloud.obd.two.db.log.DevFileManager;
import com.lanmerel.cloud.obd.two.ui.activity.FlowControl;
import com.lanmerel.cloud.obd.two.ui.activity.WebServerProtocal;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;
import com.lanmerel.cloud.obd.two.xml.tools.ResponeItem;
import com.lanmerel.cloud.obd.two.xml.tools.XmlTool;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 客户端上传业务流程 该类负责处理 1）上传设备日志 2）上传手机日志
 */
public class FlowUploadfile {
	
	//调试打印
	private static String TAG = FlowUploadfile.class.getSimpleName();
	
	/**
	 * Path of the device log currently being sent; the device success handler reads it to mark
	 * that record uploaded, and it is not cleared by failFinish.
	 */
	private String currentFileName = null;
	
	// 流程上下文
	private FlowControl ctx = null;
	
	// 网络操作客户端
	private AsyncHttpClient asyncHttpClient = null;
	
	/**
	 * 要上传的日志文件数组.
	 * */
	private ClassLogStaff.parameter[] params = null;
	/**
	 * 当前需要上传,还未确认的文件参数.索引,0为第一个元素
	 * */
	private int currentIndex = 0;
	/**
	 * 保存当前上传的日志信息.
	 * */
	private ClassLogStaff.parameter currentParam = null;	
	
	/**
	 * 类初始化
	 * */
	public FlowUploadfile(AsyncHttpClient httpClient,FlowControl ctx)
	{
		// ctx supplies logging, UI commands, strings and the Android context passed to each
		// request.
		this.ctx=ctx;
		this.asyncHttpClient = httpClient;
	}	

//--------------------------------------------------------------------------------------------------	DIS
	
	/**
	 * 上传设备日志
	 * */
	public void upLoadOperate()
	{
		// Only the first returned entry is used per round; the next round starts from the success
		// handler once this record's state has been updated.
		List<FileInfo> fileList = DevFileManager.getFilePath(0, 1);//获取数据库中第一条日志
		try{
			if(fileList != null && fileList.size()>0){

				FileInfo bean = fileList.get(0);
				// 上传的文件名
				currentFileName = bean.getPath();
				
				File file = new File(currentFileName);//上传该日志
				ctx.print(1, "上传文件："+currentFileName+"文件类型："+ToolsHexString.IntToHexString4(bean.getSource())+"大小："+file.length()+"加密类型："+ToolsHexString.IntToHexString4(bean.getEncryptType()));
				ctx.print(1, "上传URL地址："+WebServerProtocal.getUserLogUploadURL());//上传服务器接口
				
				// An empty file is marked uploaded without being sent and the method recurses, so
				// each consecutive empty file adds one call to the stack.
				if(file.length() == 0){//文件长度为0时，不上传！
					ctx.print(2, "上传文件："+currentFileName+"；大小为0，取消上传");
					String strFail = ctx.getString(R.string.work_upload_dev_log_failed);
					if(DevFileManager.updateFilePath(currentFileName) == 0){//更新表中状态为已上传
						//上传下一条设备日志
						upLoadOperate();
					}else{
						ctx.print(1, "更新数据库失败,退出吧");
						failFinish(String.format(strFail, file.getName()+"E:null"));
					}
				}else{
					// This local RequestParams shadows the params field, which holds the mobile
					// log array and is left untouched here.
					RequestParams params = new RequestParams();
					params.put("DataType", ToolsHexString.IntToHexString4(bean.getSource()));//文件类型
					params.put("DataPack", file);
					params.put("EncryptType", "0001");
					
					// A repeatable entity lets the HTTP library resend the multipart body if the
					// request is retried.
					params.setHttpEntityIsRepeatable(true);		// 允许重复提交
					// 响应内容保存在文件里
					executeSendtoServer(WebServerProtocal.getUserLogUploadURL(), params, getUploadOBDLogRsp());
				}	
			}else{//全部上传完毕 继续上传手机端日志
				// A null or empty list means no device logs are pending, so the flow moves on to
				// the mobile phase.
				ctx.SendCommandToUI(UiProtocol.addResult, ctx.getString(R.string.work_upload_dev_log_success));
				ctx.print(1, "所有设备日志文件上传完成，准备上传手机端日志吧");
				uploadClientLog();//接上后面上传手机日志文件部分
			}
		}catch (IOException e) {
			ctx.print(1, "IOException,退出吧");
			e.printStackTrace();
			failFinish(String.format(ctx.getString(R.string.work_upload_dev_log_failed), currentFileName + "E:IO"));
		}	
	}
	
	/**
	 * 上传设备日志的响应处理
	 */
	private FileAsyncHttpResponseHandler getUploadOBDLogRsp()
	{
		// A new handler is built for every device upload, so the progress counter and total-size
		// latch start fresh for each file; the server reply is written to a file that onSuccess
		// reads.
		return new FileAsyncHttpResponseHandler(ctx){

            String strFail = ctx.getString(R.string.work_upload_dev_log_failed);
            int xh = 1;
            boolean bFirst_onProgress = false;
            long lTotalSize = 0;
			
			public boolean isUpload()
			{
				return true;
			}			
       
            @Override
            public void onProgress(int bytesWritten, int totalSize) {

                // The total from the first progress callback is latched, and later callbacks
                // reporting a different total are ignored.
                if(!bFirst_onProgress){
                    lTotalSize = totalSize;
                    bFirst_onProgress =true;
                }

                if(lTotalSize == totalSize){
                    // The multiplication is done in long so large sizes do not overflow int; e.g.
                    // 512 of 2048 bytes gives 51200 / 2048 = 25, shown as "上传进度 25%", and a
                    // non-positive total shows -1.
                    long donePro = bytesWritten*100L;
                    final String message = String.format("上传进度 %d%%", (totalSize > 0) ? (donePro / totalSize) : -1L);
                    ctx.print(1, xh++ +message);
                    ctx.SendCommandToUI(UiProtocol.addStatus, message);
                }

            }

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				// 上传文件失败;停止传送.
				ctx.print(1, "上传失败："+statusCode);
                failFinish(String.format(strFail, file.getName(),statusCode));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				// 处理服务器响应
				try {
					// Each ResponeItem is acted on in turn; if the list is empty, this handler
					// neither starts another upload nor calls failFinish.
					List<ResponeItem> list = XmlTool.getResponeInfo(ToolsFile.getFileToByte(file));//获取服务器返回结果执行状态码（codetype）和描述(codedata)
					for (ResponeItem responeItem : list) {
						int codeType = responeItem.getCodetype();
						switch (codeType) {
						case WebServerProtocal.RspCodeType.success:
							// 上传成功
							ctx.print(1, "上传成功:"+file.getName());
							if(currentFileName != null){
								// A return value of 0 is treated as the record being marked
								// uploaded, after which the next device log is fetched and sent.
								if(DevFileManager.updateFilePath(currentFileName) == 0){//更新表中状态为已上传
									//上传下一条设备日志
									upLoadOperate();
								}else{
									ctx.print(1, "更新数据库失败,退出吧");
									failFinish(String.format(strFail, file.getName(),"E:null"));
								}
							}else{
								ctx.print(1, "currentFileName为空,退出吧");
								failFinish(String.format(strFail, file.getName(),"E:null"));
							}							
							break;
						case WebServerProtocal.RspCodeType.fail:
							// 服务器执行失败
							ctx.print(1, "服务器执行失败:"+responeItem.getCodedata());
			                // A fail code stops the whole flow; the server's description is
			                // appended to the message.
			                failFinish(String.format(strFail, "E:"+responeItem.getCodedata()));
							break;

						default:
							ctx.print(1, "上传设备日志->未知服务器字段");
			                failFinish(String.format(strFail, "E:switch-default"));
							break;
						}
					}
				} catch (Exception e) {
					ctx.print(1, "处理上传设备日志响应异常");
	                failFinish(String.format(strFail, "E：catch"));
					e.printStackTrace();
				} 
			}			
		};
	}
	
//--------------------------------------------------------------------------------------------------	APP
	
	private void uploadClientLog(){
        String strFail = ctx.getString(R.string.work_upload_mobile_log_failed);
		try {
			// The directory is cleared and regenerated before the pending list is read, so params
			// reflects only freshly written log files.
			ToolsFile.clearDirectory(YhConfig.getInstance().MOBILE_LOG, 100);	//清理手机日志目录
			ctx.getLogStaff().getText(YhConfig.getInstance().MOBILE_LOG);		//生成手机日志文件
			params = ctx.getLogStaff().getUnloadText(YhConfig.getInstance().MOBILE_LOG);//获取需要上传的日志信息
			sendLogFileToServer();
		} catch (Exception e) {
			e.printStackTrace();
            failFinish(String.format(strFail, "E:找不到需要上传的文件"));
		}
	}	
	
	/**
	 * 上传手机终端日志.发现一个,上传一个
	 * */
	private void sendLogFileToServer(){
        String strFail = ctx.getString(R.string.work_upload_mobile_log_failed);

        try {

            if(params != null){

                // 循环查找文件,发现一个就发送一个,并退出
                for (int i = 0; i < params.length; i++) {
                    // The scan picks the first slot that is non-null and holds a non-empty file,
                    // and records its index so the success handler can clear that slot.
                    if (params[i] != null && params[i].m_file.length() > 0){
                        currentIndex = i;
                        currentParam = params[i];
                        break;
                    }
                }
                // 发送时长度还大于0才发送
                if (currentParam != null && currentParam.m_file.length() > 0){
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("DataType", "0");
                    // The "0" DataType from the map is replaced by the later put of the same key,
                    // so the request carries the hex form of 65535.
                    RequestParams params = new RequestParams( map );
                    params.setHttpEntityIsRepeatable(true);		// 允许重复提交
                    params.put("DataType", ToolsHexString.IntToHexString4( 65535));
                    params.put("DataPack", currentParam.m_file);
                    params.put("EncryptType", ToolsHexString.IntToHexString4(1));

                    // The POST is issued from the UI thread, using the local RequestParams
                    // captured by the runnable.
                    ctx.runOnUiThread(new Runnable(){

						@Override
						public void run() {
	                        // 上传手机端日志
	                        executeSendtoServer(WebServerProtocal.getUserLogUploadURL(), params, getUploadClientLogRsp());
						}});
                }else{
                    // 已经没有可上传文件了.退出
                    ctx.SendCommandToUI(UiProtocol.addResult, ctx.getString(R.string.work_upload_mobile_log_success));
                    // No non-empty file is left, so the mobile phase reports success and ctx logs
                    // out, ending the flow.
                    ctx.LogonOut();
                }
            }else{
                // A null params reaches here after failFinish has cleared it, or when the log
                // staff returned none.
                failFinish(String.format(strFail, "(无需要上传的手机日志)"));
            }

        }catch (Exception e){

            e.printStackTrace();
            ctx.print(3, "sendLogFileToServer:" + e.getLocalizedMessage());
            failFinish(String.format(strFail, "E:sendLogFileToServer"));

        }
    }
	
	/**
	 * 向服务器提交上传请求（设备日志和手机日志共用）
	 * */
	private void executeSendtoServer(String  URL, RequestParams params, AsyncHttpResponseHandler responseHandler)
	{		
		// Both phases post to the same URL; the handler decides what happens next, and ctx is
		// passed as the request's context.
		asyncHttpClient.post(ctx, URL,params, responseHandler);
	}	

	/**
	 * 上传手机日志的响应处理
	 */
	private FileAsyncHttpResponseHandler getUploadClientLogRsp()
	{
		// Unlike the device handler, this one advances by clearing the array slot that was just
		// uploaded and rescanning, instead of updating a database record.
		return new FileAsyncHttpResponseHandler(ctx){
		
            boolean bFirst_onProgress = false;
            long lTotalSize = 0;

            String strFail = ctx.getString(R.string.work_upload_mobile_log_failed);

			public boolean isUpload(){
				return true;
			}
			
            @Override
            public void onProgress(int bytesWritten, int totalSize) {

                if(!bFirst_onProgress){
                    lTotalSize = totalSize;
                    bFirst_onProgress =true;
                }

                // The same first-callback latch as the device handler keeps only progress events
                // whose total matches the first one.
                if(lTotalSize == totalSize){
                    long donePro = bytesWritten*100L;
                    final String message = String.format("上传手机端日志进度 %d%%", (totalSize > 0) ? (donePro / totalSize) : -1L);
                    ctx.print(1, message);
                    ctx.SendCommandToUI(UiProtocol.addStatus, message);
                }

            }

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				// 上传文件失败;停止传送.
				ctx.print(1, "上传失败:"+statusCode+"文件:"+file.getName()+"Path:"+file.getAbsolutePath());
                // Only the HTTP status code goes into the user-visible failure message; the file
                // path is only logged.
                failFinish(String.format(strFail, ""+statusCode));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				
				// A null response file is rejected before parsing, so ToolsFile never receives
				// null here.
				if(file==null){
					ctx.print(1, "上传响应为空");
	                failFinish(String.format(strFail, "file:null"));
					return;
				}
				
				// 处理服务器响应
				try {
					List<ResponeItem> list = XmlTool.getResponeInfo(ToolsFile.getFileToByte(file));
					for (ResponeItem responeItem : list) {
						int codeType = responeItem.getCodetype();
						switch (codeType) {
						case WebServerProtocal.RspCodeType.success:
							// 上传成功
			                if(params != null){
			                	// Nulling the slot removes it from the next scan, so
			                	// sendLogFileToServer moves on to the following file; the null
			                	// check covers a failFinish that ran in the meantime.
			                	params[currentIndex]=null;// 清空当前上传的文件参数
			                }
							// Cleared so that the rescan cannot resend this file when no other
							// candidate is found.
							currentParam = null;
			                // 循环查找文件并发送
			                sendLogFileToServer();
							break;
						case WebServerProtocal.RspCodeType.fail:
							// 上传失败
							ctx.print(1, "服务器执行失败:"+responeItem.getCodedata());
			                failFinish(String.format(strFail, "E:"+responeItem.getCodedata()));
							break;
							
						default:
							ctx.print(1, "上传客户端日志->未知服务器字段");
			                failFinish(String.format(strFail, "E:switch-default"));
							break;
						}
					}
				} catch (Exception e) {
					ctx.print(1, "处理上传客户端日志响应异常");
	                failFinish(String.format(strFail, "E：catch"));
					e.printStackTrace();
				} 
			}			
		};
	}
	
	/*
	 * 失败退出
	 */
	private synchronized void failFinish(String message){
		
		// The method is synchronized and clears the mobile-phase state, so a later success
		// callback finds params null and the rescan ends in the failure branch.
		params = null;
		currentParam = null;
		ctx.SendCommand(LocalProtocol.WorkError.WORK_ERROR_ERROR, message);
	}

}
