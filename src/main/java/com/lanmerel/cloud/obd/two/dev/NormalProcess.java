/*
 * Runs the phone side of a session with a connected device. A worker thread takes Bundles from the
 * flow controller's message queue, splits them into device frames and dispatches each frame by its
 * two-byte command. It serves three flows through shared state: receiving a file from the device
 * (0x2107, 0x2201 chunks, 0x2202 MD5 check, then an HTTP upload), sending a file to the device
 * (0x2108, an optional server download, 0x2203 chunk reads, 0x2202 check), and a 0x1301 link test
 * driven by a retry timer. The handlers check and move deviceState, filesTransMode and waiting
 * before acting. Replies are built from the request: success adds 0x40 to the first byte, failure
 * prefixes 0x7F, and results and progress go to the UI through FlowControl.SendCommandToUI.
 */
package com.lanmerel.cloud.obd.two.dev;

import android.os.Bundle;
import android.text.TextUtils;

import com.common.LocalProtocol;
import com.common.devprotocol.DevNetProtocol;
import com.common.devprotocol.DevPackage;
import com.common.tools.ToolsFile;
import com.common.tools.ToolsHexString;
import com.common.tools.ToolsMD5;
import com.common.tools.ToolsUnsign;
import com.norroro.commons.assist.Check;
import com.norroro.commons.log.LogUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanmerel.cloud.obd.three.build.config.YhBuildConfig;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.db.bean.FileInfo;
import com.lanmerel.cloud.obd.two.db.log.DevFileManager;
import com.lanmerel.cloud.obd.two.plugin.gson.bean.BeanPluginSaveFileInfo;
import com.lanmerel.cloud.obd.two.ui.activity.FlowControl;
import com.lanmerel.cloud.obd.two.ui.activity.WebServerProtocal;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;
import com.lanmerel.cloud.obd.two.xml.tools.ResponeItem;
import com.lanmerel.cloud.obd.two.xml.tools.XmlTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.Header;

public class NormalProcess {

	/**
	 * 文件类型定义
	 */
	public static class FileType {
		// 表示使用缺省的方式分类文件
		private static final int FILE_TYPE_DEFAULT = 0x0000;

		// 原厂Can 日志
		private static final int FILE_TYPE_CAN_LOG = 0x0001;

		// 安全数据文件
		private static final int FILE_TYPE_SECURITY_DATA = 0x0002;

		// EEPROM数据信息文件
		private static final int FILE_TYPE_EEPROM_DATA = 0x0003;

		// FLASH数据信息文件
		private static final int FILE_TYPE_FLASH_DATA = 0x0004;

		// 代码信息文件
		private static final int FILE_TYPE_CODE_DATA = 0x0005;

		// 程编数据文件
		private static final int FILE_TYPE_PROGRAMME = 0x0006;

		// 手机日志相关文件
		public static final int FILE_TYPE_MOBILE_LOG = 0xFFFF;
	}

	/**
	 * 文件加密类型定义
	 */
	public static class EncryptType {
		// 表示不加密
		public static final int ENCRYPTION_NO = 0x0001;
		// 表示AES加密
		public static final int ENCRYPTION_AES = 0x0002;
	}
	
	/**
	 * Picks which helper 0x2201 and 0x2202 work on and which status text they show. ReceivingFiles
	 * and CANLogDataTrans use recvFilesFromDev, DownloadFiles uses downFilesToDev, and None makes
	 * both handlers skip their per-mode steps.
	 */
	public static class FilesTransMode{
		public static final int None = 0;
		public static final int CANLogDataTrans = 1;//自动诊断日志传输
		public static final int ReceivingFiles = 2;//接收设备上传的文件，
		public static final int DownloadFiles = 3;//下载文件到设备
	}

	
	/**
	 * The controller that owns the message queue, the device link, the HTTP client and the UI
	 * channel; every reply, UI message and quit request goes through it.
	 */
	public FlowControl ctx = null;

	//从服务器下载文件
	private DownFilesFromSrv downFilesFromSrv = null;
	
	/**
	 * One Timer is kept across timeouts. startTimer replaces only timerTask, and the Timer is
	 * dropped only by cancelTimer(true) from stop() or when the worker thread ends.
	 */
	private Timer timer = null;
	private TimerTask timerTask;
	
	/**
	 * Transfer state checked by the file handlers. 0x2108 sets TRANSFILEINFO, 0x2107 and 0x2203
	 * set TRANSFILEDATA, and a matched 0x2202 or a refused 0x2107 sets TRANSFILEDATAOK; only
	 * 0x2202 requires exactly TRANSFILEDATA.
	 */
	private DeviceState deviceState = DeviceState.STATEWRONG;
	
	/**
	 * Set once by stop(); read by the worker loop, by startTimer and by putRXMsg so that no timer
	 * is armed and no frame is handled after shutdown.
	 */
	private Boolean stop = false;

	/**
	 * Both helpers live for the whole session and are reused by each transfer; preStart opens a
	 * transfer and finish closes it.
	 */
	private RecvFilesFromDev recvFilesFromDev = new RecvFilesFromDev();
	private DownFilesToDev downFilesToDev = new DownFilesToDev();

	
	/**
	 * Filled from the 0x2107 header and read later by 0x2202 for the upload form and the local
	 * database record.
	 */
	private int encryptType = EncryptType.ENCRYPTION_NO;
	private int fileType = FileType.FILE_TYPE_DEFAULT;

	private int filesTransMode = FilesTransMode.None;
	

	/**
	 * 构建对象
	 * 
	 * @param flowControl
	 */
	public NormalProcess(FlowControl flowControl) {
		// The steps run in this order: clear the saved file map, recreate the temporary download
		// folder, keep at most 100 entries in the upload log folder, then start the worker. Frames
		// can therefore be handled before start() is called.
		ctx = flowControl;
		//刷新路径
		SaveUserFileMap.getInstance().clear();
		// If deleting or recreating the temporary folder throws, the stack trace is printed and
		// construction goes on with the remaining steps.
		try {
			//清空下载的临时目录
			File downTemp = new File(YhConfig.getInstance().DOWNLOAD_FILE_TEMP);
			FileUtils.forceDelete(downTemp);
			FileUtils.forceMkdir(downTemp);
		} catch (IOException e) {
			e.printStackTrace();
		}
		ToolsFile.clearDirectory(YhConfig.getInstance().UPLOAD_OBD_LOG, 100);
		startMessageHandler();
	}

	private String getText(int id) {
		return ctx.getString(id);
	}
	
	private String getText(final int id, final Object... args) {
		return ctx.getString(id, args);
	}

	/**
	 * 启动定时器，超时后重发连接测试指令，重试次数用完后退出
	 * 
	 * @param seconds
	 */
	private void startTimer(int seconds) {
		// After stop() no new timeout is armed, so a late handler cannot restart retries.
		if (!stop) {
			// Only the pending task is cancelled so the same Timer thread is reused.
			cancelTimer(false);
			if (timer == null) {
				timer = new Timer();
			}
			timerTask = new TimerTask() {
				@Override
				public void run() {
					//超时
					netTestRetryCount++;
					// netTestRetryCount counts timeouts since the last device frame; runs 1 to 9
					// resend the test, and the tenth gives up.
					if(netTestRetryCount < 10){
						//重发
						command_1301();
					}else{
					    cancelTimer(false);
						addErrorInfo(getText(R.string.device_no_response));
						ctx.wantQuit(FlowControl.QuitType.Fail);// 结束
					}
					
				}
			};
			// After the first delay of seconds × 1000 ms the task repeats with the same delay until it
			// is cancelled. Each run counts one retry and resends 0x1301. On the tenth run since the
			// last device frame it reports no response and quits with Fail. Any incoming device frame
			// cancels the task and resets the count in handleDevMsg, so a handler that wants a new
			// timeout must call startTimer again.
			timer.schedule(timerTask, seconds * 1000, seconds * 1000);
		}
	}
	
	private int netTestRetryCount = 0;
	/**
	 * Sends the bare two-byte link test 0x13 0x01; a device reply arrives as a 0x1301 frame and
	 * resets the retry count in handleDevMsg.
	 */
	private void command_1301(){
		print(1,"设备连接测试:"+netTestRetryCount);
		sendDataToDev(new byte[] { 0x13, 0x01 });// 下发网络连接测试指令
	}
	
	/**
	 * 取消计时器
	 * @param all=true表示全部取消
	 */
	private void cancelTimer(Boolean all) {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		// With all false the Timer thread survives for the next startTimer; with all true it is
		// cancelled and set to null.
		if(all){
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}
	
	/**
	 * 启动消息队列处理
	 */
	private void startMessageHandler() {
		// Blocks on the queue for each message. The loop only re-checks stop after a message
		// arrives, which is why stop() posts a null message to wake it.
		class WorkThread extends Thread {
			public void run() {
				File dir = new File(YhConfig.getInstance().GetAppRootDir());
				if (!dir.exists()) {
					dir.mkdir();
				}
				while (!stop) {
					Object msgObject = ctx.m_MsgQueue.get();
					putRXMsg(msgObject);
				}
				// Ends the Timer thread once the loop exits, so no retry can fire after the worker
				// is gone.
				cancelTimer(true);
			}
		}
		WorkThread workThread = new WorkThread();
		workThread.start();
	}

	/**
	 * 流程结束：停止消息处理线程和计时器
	 */
	public void stop() {
		// stop is set before the null message is queued, so the woken worker sees it and leaves
		// the loop; putRXMsg just logs the null message.
		stop = true;
		cancelTimer(true);
		ctx.m_MsgQueue.put(null);// 唤醒等待消息的线程
	}

	/**
	 * 流程开始
	 */
	public void start() {
		// Only tells the UI the server side is ready; the worker thread is already running from
		// the constructor.
		ctx.SendCommandToUI(UiProtocol.setServerReady,"ServerReady");
	}

	/**
	 * 处理设备数据处理
	 * 
	 * @param devPack
	 */
	@SuppressWarnings("unused")
	private int handleDeviceData(DevPackage devPack) {
		// Reads the command as a big-endian short from the first two bytes, so 0x21 0x07 gives
		// 0x2107. Any exception in a handler, including a null payload reaching ByteBuffer.wrap,
		// ends the session with Interrupt.
		if (devPack == null) {
			return -1;
		}
		int retVal = 0;
		// 解析数据包
		try {
			byte[] msg = devPack.getData();
			int len = devPack.getDataLen();
			if (msg == null) {
				print(3, "协议数据为空");
			}
			ByteBuffer bb = ByteBuffer.wrap(msg, 0, len);
			int commandID = bb.getShort();
			switch (commandID) {
			case 0x1201:// 设备程序信息
				commandHandler_1201(msg, len);
				break;
			case 0x1301:
				commandHandler_1301(msg, len);
				break;
			case 0x2107:
                commandHandler_2107(msg, len);
				// 0x2107 is processed here and is also passed to the UI as hex.
				ctx.SendCommandToUI(UiProtocol.DevToJs, ToolsHexString.byteArrayToHexString(msg));
				break;
			case 0x2108:// 文件信息
				commandHandler_2108(msg, len);
				break;
			case 0x2201:// 文件内容
				commandHandler_2201(msg, len);
				break;
			case 0x2202:// 文件校验
				commandHandler_2202(msg, len);
				break;
			case 0x2203:// 文件内容
				commandHandler_2203(msg, len);
				break;
			
			case 0x5101:
				commandHandler_5101(msg, len);
				break;
			// Unknown commands get no reply to the device; they are only forwarded to the UI as
			// hex.
			default:
				ctx.SendCommandToUI(UiProtocol.DevToJs, ToolsHexString.byteArrayToHexString(msg));
			}
		} catch (Exception e) {
		    ctx.wantQuit(FlowControl.QuitType.Interrupt);
		    e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * 处理从设备上传文件请求命令
	 * @param msg
	 * @param len
	 * @return
	 */
	private int commandHandler_2107(byte[] msg, int len) {
		// Request layout is 2 command bytes, a 32-byte ASCII name, a 4-byte size, a 16-byte MD5, a
		// 2-byte encryption type and a 2-byte file type, 58 bytes in all, which is the minimum
		// checked below.
		int iHead = 2;
		filesTransMode = FilesTransMode.ReceivingFiles;
		// 数据合法性检查
		if (protocolSizeOk(msg, len, 58) == false) {
			return -1;
		}else{
			synchronized (deviceState) {
	    		if (deviceState == DeviceState.TRANSFILEDATA) {// 不是文件信息应答信号
					print(2, "正在传输文件数据，不能立即接受请求");
					//传输过程时不接受新的传输
					addResultMessage(getText(R.string.file_transstate_error,deviceState.ordinal()));
					return 0;
				}
	    	}
				
			
			// 读取文件名
			int errorCode;
			String fileName = ""; 
			try {
				// Trims the padded name and keeps only its last path part, so a name holding
				// folders cannot place the file outside the log folder.
				fileName = FilenameUtils.getName(new String(msg, iHead, 32, Charset.forName("US-ASCII")).trim());
				iHead += 32;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				// A timestamp prefix keeps names apart when the same file is sent twice; for
				// example "can.log" received at 12:30:05 on a given day becomes "<log
				// dir>yyyyMMdd123005_can.log".
				String allFileName = YhConfig.getInstance().UPLOAD_OBD_LOG + sdf.format(new Date()) + "_" + fileName;// 这里如果加入时间戳信息，就可保证唯一

				// 获取文件大小
				long fileSize =  ToolsUnsign.getUnsinInt(msg, iHead);// 文件大小
				// preStart prepares the receiver for this path and size; zero means ready, and
				// anything else is answered with the refusal below.
				errorCode  = recvFilesFromDev.preStart(allFileName,fileSize);
				iHead += 4;
				// 获取MD5
				byte[] md5Data = new byte[16];
				System.arraycopy(msg, iHead, md5Data, 0, md5Data.length);
				iHead += 16;
				// 加密模式
				encryptType = ToolsUnsign.getUnsinShort(msg, iHead);
				iHead += 2;
				// 文件类型
				fileType = ToolsUnsign.getUnsinShort(msg, iHead);
				iHead += 2;

				// A CAN log switches to CANLogDataTrans. On an MD5 mismatch at 0x2202 that mode
				// stores the file locally instead of answering the device.
				if (FileType.FILE_TYPE_CAN_LOG == fileType) {
					filesTransMode = FilesTransMode.CANLogDataTrans;
				} 
			} catch (Exception e) {
				errorCode = -1;
				e.printStackTrace();
				addResultMessage(getText(R.string.kessydata_backup_failed) + e.getLocalizedMessage());
			}
			// The 120-second timeout is armed whether or not the request was accepted, so silence
			// after a refusal still leads to retries.
			startTimer(120);
			//返回应答信息
			if(errorCode == 0){
				//接收文件数据，启动超时
				synchronized (deviceState) {
					deviceState = DeviceState.TRANSFILEDATA;
		    	}
				// Accepted: replies with the two command bytes, 0x21 0x07 becoming 0x61 0x07.
				succesResponse(msg, 2);
				setStatusMessage(getText(R.string.kessydata_backuping,1,1,0));
			}else{
				// Refused: failureResponse sends 7F 21 07 7F 1E 70, the request's two bytes framed
				// by 0x7F and followed by these three.
				byte[] reason = new byte[] { 0x7F, 0x1E, 0x70 };// 用户返回的状态码
				failureResponse(msg, 2,reason,0, reason.length);// 传输条件不正确
				//设备状态
				synchronized (deviceState) {
					deviceState = DeviceState.TRANSFILEDATAOK;
		    	}
				return -1;
			}

		}	
		return 0;
	}
	
	/**
	 * 处理设备下载文件的文件信息请求，本地没有该文件时从服务器下载
	 * @param msg
	 * @param len
	 */
	@SuppressWarnings("unused")
	private int commandHandler_2108(byte[] msg, int len) {
		 
		// 数据合法性检查
		if (protocolSizeOk(msg, len, 58) == false) {
			return -1;
		}else if(waiting){//繁忙状态
			byte[] reason = new byte[] { 0x7F, 0x1E, 0x23 };// 用户返回的状态码
			failureResponse(msg, 2, reason,0, reason.length);// 正在忙，不接受请求
			return -1;
		}else{
			synchronized (deviceState) {
	    		if (deviceState == DeviceState.TRANSFILEDATA) {// 不是文件信息应答信号
					print(3, "正在下载文件,不能响应文件信息请求");
					//传输过程时不接受新的传输
					addResultMessage(getText(R.string.file_transstate_error,deviceState.ordinal()));
					return 0;
				}
	    		// The state moves to TRANSFILEINFO before the name or size are checked, so even a
	    		// request refused below leaves it there.
	    		deviceState = DeviceState.TRANSFILEINFO;
	    	}
			filesTransMode = FilesTransMode.DownloadFiles;
			     
			// The header has the same 58-byte layout as 0x2107; the size is read at the fixed
			// offset 34, which equals 2 + 32.
			byte[] buffer = msg;
			int index = 2;

		    String dataFileName = new String(buffer,index,32,Charset.forName("US-ASCII")).trim();
		    index = index + 32;
		    long dataFlieSize =ToolsUnsign.getUnsinInt(buffer,34);
		    index = index + 4;
		    byte[] dataFileMD5 =  new byte[16];
		    System.arraycopy(buffer, index, dataFileMD5, 0, dataFileMD5.length);  
		    index = index + 16;
		    int dataEncryptionType =ToolsUnsign.getUnsinShort(buffer,index);
		    index = index + 2;
		    int dataFileType = ToolsUnsign.getUnsinShort(buffer,index);
		    index = index + 2;
		    
			LogUtils.d("dataFileName = " + dataFileName);
			
			try {
					boolean bFileExistDisk = false;
					// A file the user saved earlier under this device name is checked first. It is
					// used only when both its length and its MD5 equal what the device sent.
					BeanPluginSaveFileInfo.SaveFileInfo fileInfo = SaveUserFileMap.getInstance().get(dataFileName);
					if(Check.isNull(fileInfo) == false){
						// From here the mapped file's own name replaces the device name in
						// messages and later lookups.
						dataFileName = FilenameUtils.getName(fileInfo.filePath);
						if(downFilesToDev.preStart(fileInfo.filePath, msg) == 0){
							LogUtils.d("1");
							//判断文件长度是否一致
							if(dataFlieSize == downFilesToDev.getFileDataTotal() ){
								byte[] existFileData = downFilesToDev.getFileMD5();
								//判断 MD5是否一致
								bFileExistDisk = ToolsMD5.checkMD5(dataFileMD5, existFileData);
							}
						}else{
							downFilesToDev.finish();
						}
					}
					
					if(bFileExistDisk){//如果磁盘中有此文件，直接下载就好了
						print(0,"文件存在，直接响应设备");
						downloadFromSrvFinish();
					}else if(dataFlieSize == 0 || TextUtils.isEmpty(dataFileName)){
						print(2,"文件参数不明");
						byte[] reason = new byte[] { 0x7F, 0x1E, 0x70 };// 用户返回的状态码
						failureResponse(msg, 2, reason,0, reason.length);// 传输条件不正确
						return -1;
					}else{

						String localFilePath = YhConfig.getInstance().DOWNLOAD_FILE_TEMP + FilenameUtils.getName(dataFileName);
						// A copy already present in the temporary folder is served at once without
						// contacting the server.
						if(downFilesToDev.preStart(localFilePath, msg) == 0){
							downloadFromSrvFinish();
						}else{
							// waiting blocks further 0x2108 requests until downloadFromSrvFinish
							// clears it.
							waiting = true;
							addResultMessage(getText(R.string.downfile_begin,dataFileName));
							//回应设备有文件，请等待
							byte[] reason = new byte[] { 0x7F, 0x1E, 0x78 };// 用户返回的状态码
							failureResponse(msg, 2, reason,0, reason.length);// 用户返回的状态码
							
							//启动下载
							downFilesFromSrv = new DownFilesFromSrv(ctx.getAsyncHttpClient(), this);
							
							// Parameters are joined with '|', for example name "a.bin", size 1024,
							// encryption 1, type 5 give "a.bin|1024|1|5".
							String params = dataFileName + '|' + String.valueOf(dataFlieSize) + '|' + String.valueOf(dataEncryptionType) + '|' +String.valueOf(dataFileType);
							downFilesFromSrv.startDownLoad(WebServerProtocal.getCCDP2Server(), params);// 下载软件包
						}
				        
					}
		
				
			} catch (Exception e) {
				e.printStackTrace();
				print(3,"异常:"+e.getLocalizedMessage());
				addResultMessage(getText(R.string.downfile_failed));
				byte[] reason = new byte[] { 0x7F, 0x1E, 0x70 };// 用户返回的状态码
				failureResponse(msg, 2, reason,0, reason.length);// 传输条件不正确
				return -1;
			}
		}
		return 0;
	}

	/**
	 * 从设备的回应数据
	 * @param msg
	 * @param len
	 * @return
	 */
	private int commandHandler_2201(byte[] msg, int len) {
		LogUtils.d("2201 : " , msg, "长度 = " + len);

		// Chunk layout is 2 command bytes, a 4-byte file offset, a 4-byte length, then the data
		// from byte 10; 10 is the minimum size.
		int iHead = 2;
		// 数据合法性检查
		if (protocolSizeOk(msg, len, 10) == false) {
			return -1;
		}
		synchronized (deviceState) {
    		// Chunks are also taken in TRANSFILEINFO, not only in TRANSFILEDATA.
    		if (deviceState != DeviceState.TRANSFILEDATA && deviceState != DeviceState.TRANSFILEINFO) {// 不是文件信息应答信号
    			print(2, "当前没有文件在传输，不能立即接受请求");
				// 传输过程时不接受新的传输
				addResultMessage(getText(R.string.file_transstate_error,deviceState.ordinal()));
				return 0;
			}
    	}
		
		long fileOffset =  ToolsUnsign.getUnsinInt(msg, iHead);
		int writeLen = (int)ToolsUnsign.getUnsinInt(msg,6);
		int errorCode = recvFilesFromDev.writeFile(msg, 10, fileOffset, writeLen);
		// Every chunk, good or bad, rearms a 100-second timeout.
		startTimer(100);
		if(errorCode == 0){// 文件写成功应答
			succesResponse(msg, 2);
			// Progress text is sent only when the receiver reports a new step, which keeps UI
			// updates fewer than chunks.
			if(recvFilesFromDev.isProPush()){
				switch(filesTransMode){
				case FilesTransMode.None:
					break;
				case FilesTransMode.CANLogDataTrans:
					setStatusMessage(getText(R.string.canlog_backuping,1,1,recvFilesFromDev.getFileTransPro()));
					break;
				case FilesTransMode.ReceivingFiles:
					setStatusMessage(getText(R.string.kessydata_backuping,1,1,recvFilesFromDev.getFileTransPro()));
					break;
				case FilesTransMode.DownloadFiles:
					break;
				}
			}
		}else{
			// A write error answers with the bare 7F 22 01 and ends the session with Interrupt.
			failureResponse(msg, 2);
			addResultMessage(getText(R.string.file_write_failed));
			ctx.wantQuit(FlowControl.QuitType.Interrupt);
			return -1;
		}
		return 0;
	}

	
	/**
	 * 处理文件校验命令，比较MD5后结束本次传输
	 * @param msg
	 * @param len
	 * @return
	 */
	private int commandHandler_2202(byte[] msg, int len) {

		// 数据合法性检查
		if (protocolSizeOk(msg, len, 54) == false) {
			return -1;
		}
		synchronized (deviceState) {
    		if (deviceState != DeviceState.TRANSFILEDATA) {// 不是文件信息应答信号
    			print(3, "当前没有文件在传输，不能立即接受请求");
				addResultMessage(getText(R.string.file_transstate_error,deviceState.ordinal()));
				return 0;
			}
    		// Leaving TRANSFILEDATA here means a repeated 0x2202 for the same transfer is turned
    		// away above.
    		deviceState = DeviceState.TRANSFILEDATAOK;
    	}
		
		int iHead = 2+ 36;
		byte[] md5Data =  new byte[16];
	    System.arraycopy(msg, iHead, md5Data, 0, md5Data.length);  

		byte[] md5Cal = null;
		int retVal = 0;
		boolean eqmd5 = false;
		try {
		    LogUtils.d("2202 - filesTransMode = " + filesTransMode);
			switch(filesTransMode){
			case FilesTransMode.None:
				break;
			case FilesTransMode.CANLogDataTrans:
			case FilesTransMode.ReceivingFiles:
				md5Cal = ToolsMD5.getFileDataMD5(recvFilesFromDev.getFilePath());
				LogUtils.d ( recvFilesFromDev.getFilePath() + " MD5： " , md5Cal);
				break;
			case FilesTransMode.DownloadFiles:
				md5Cal = ToolsMD5.getFileDataMD5(downFilesToDev.getFilePath());
				break;
				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(md5Cal != null){// 已算出MD5
			eqmd5 = ToolsMD5.checkMD5(md5Cal, md5Data);
		}
		if (eqmd5) {// 校验成功
			startTimer(120);
			//回应成功
			switch(filesTransMode){
			case FilesTransMode.None:
				break;
			case FilesTransMode.CANLogDataTrans:
			case FilesTransMode.ReceivingFiles:
				// For received files the device is first told to wait (7F 22 02 7F 1E 78). The
				// final answer comes from the upload callbacks: success echoes 0x62 0x02, and
				// failure sends the 0xA6 code through failFinish.
				byte[] reason = new byte[] { 0x7F, 0x1E, 0x78 };// 用户返回的状态码
				failureResponse(msg, 2, reason,0, reason.length);// 用户返回的状态码
				upLoadOperate(msg,recvFilesFromDev.getFilePath(), encryptType,fileType);
				addResultMessage(getText(R.string.kessydata_backup_succed,recvFilesFromDev.getFileName()));
				break;
			case FilesTransMode.DownloadFiles:
				addResultMessage(getText(R.string.loadfile_succed,downFilesToDev.getFileName()));
				// Once the device holds a verified copy, the files fetched from the server are
				// removed through the downloader.
				if(downFilesFromSrv != null){
					//删除服务器上的文件
					downFilesFromSrv.deleteFiles();
				}
				succesResponse(msg, 2);
				break;
			}
		} else {// 校验失败
			// Mismatch code: the reply is 7F 22 02 7F 1E 91.
			byte[] reason = new byte[] { 0x7F, 0x1E, (byte) 0x91 };// 用户返回的状态码
			switch(filesTransMode){
			case FilesTransMode.None:
				break;
			// A CAN log that fails its MD5 check is still stored in the local database, and the
			// device gets no reply here.
			case FilesTransMode.CANLogDataTrans:
				saveDataFileTodatabase(recvFilesFromDev.getFilePath(),encryptType);
				addResultMessage(getText(R.string.file_md5_check_error,recvFilesFromDev.getFileName()));
				break;
			case FilesTransMode.ReceivingFiles:
				failureResponse(msg, 2, reason,0, reason.length);// 用户返回的状态码
				addResultMessage(getText(R.string.file_md5_check_error,recvFilesFromDev.getFileName()));
				break;
			case FilesTransMode.DownloadFiles:
				addResultMessage(getText(R.string.file_md5_check_error,downFilesToDev.getFileName()));
				failureResponse(msg, 2, reason,0, reason.length);// 用户返回的状态码
				break;
			}
			
			startTimer(100);
			
			retVal = -1;
		}
		// Whatever the MD5 result, the active helper is finished. A receiver that cannot finish
		// ends the session with Interrupt.
		switch(filesTransMode){
		case FilesTransMode.None:
			break;
		case FilesTransMode.CANLogDataTrans:
		case FilesTransMode.ReceivingFiles:
			if(0 != recvFilesFromDev.finish()){
				ctx.wantQuit(FlowControl.QuitType.Interrupt);
			}
			break;
		case FilesTransMode.DownloadFiles:
			downFilesToDev.finish();
			LogUtils.d("2202-downFilesToDev.finish()");
			break;
		}
		
		return retVal;
	}
	
	/**
	 * 设备下载文件
	 * @param msg
	 * @param len
	 * @return
	 */
	private int commandHandler_2203(byte[] msg, int len){
		
		if(!protocolSizeOk(msg, len, 8)){// 数据合法性校验
			return -1;
		}
		synchronized (deviceState) {
    		//不允许服务器异常或是手机异常的操作时传输文件
    		if (deviceState != DeviceState.TRANSFILEDATA && deviceState != DeviceState.TRANSFILEINFO) {// 不是文件信息应答信号
				print(3, "当前没有文件在传输，不能立即接受请求");
				addResultMessage(getText(R.string.file_transstate_error,deviceState.ordinal()));
				return 0;
			}
    		// The first chunk request moves the transfer from TRANSFILEINFO to TRANSFILEDATA.
    		deviceState = DeviceState.TRANSFILEDATA;
    	}
		filesTransMode = FilesTransMode.DownloadFiles;
		

		// Request layout is 2 command bytes, a 4-byte offset and a 4-byte length. Values at or
		// above 0x80000000 turn negative in the int cast and are left to checkValidDownloadLen to
		// reject.
		int iHead = 2;
		int offset = (int)ToolsUnsign.getUnsinInt(msg, iHead);iHead	+=	4;
		int length = (int)ToolsUnsign.getUnsinInt(msg, iHead);
		
		print(0,"下载文件起始地址:0x" + Long.toHexString(offset) + "，大小:0x" + Long.toHexString(length));
		if(downFilesToDev.checkValidDownloadLen(offset, length)){
			byte[] buffer = downFilesToDev.getDownloadData(offset, length);
			if(null != buffer){
				// While chunks are being served the timeout is raised to 1800 seconds; error paths
				// use 100 seconds.
				startTimer(1800);
				// The reply echoes all len request bytes and then appends the chunk. For example,
				// a 10-byte request 22 03 ... gives 62 03 plus the same eight header bytes and
				// then length data bytes.
				succesResponse(msg, len, buffer, 0, length);
				if(downFilesToDev.isProPush()){
					setStatusMessage(getText(R.string.loadfile_loading,1,1,downFilesToDev.getFileTransPro()));
				}
			}else{
				startTimer(100);
				addResultMessage(getText(R.string.loadfile_stateerror));//文件状态错误
				ctx.wantQuit(FlowControl.QuitType.Fail);
			}
		}else{
			startTimer(100);
			// 获取失败
			failureResponse(msg, 2);
			addResultMessage(getText(R.string.loadfile_offseterror));//非下载错误
			ctx.wantQuit(FlowControl.QuitType.Fail);
			return -1;
		}
			
		
		
		
		return 0;
	}
	
	/**
	 * Opens read-only; returns null both when the file is missing, with a warning printed, and
	 * when opening fails.
	 */
	private RandomAccessFile tryOpenFile(File file) {
		RandomAccessFile result = null;
		if (file.exists()) {
			try {
				result = new RandomAccessFile(file, "r");// 读取模式
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			print(2, "要打开的文件不存在(" + file.getName() + ")");
			
		}
		return result;
	}

	@SuppressWarnings("unused")
	public void downloadFromSrvFinish(){
		waiting = false;
		if(downFilesToDev.preStart() == 0){//准备下载文件
			byte[] md5Data = downFilesToDev.getFileMD5();
			succesResponse(downFilesToDev.getFrame2108(), 38,md5Data, 0, md5Data.length);
			addResultMessage(getText(R.string.loadfile_begin,downFilesToDev.getFileName()));
			setStatusMessage(getText(R.string.loadfile_loading,1,1,0));
		}
	}
	
	/**
	 * Sends the same 54-byte 0x2108 answer as downloadFromSrvFinish, but only when preparation
	 * already happened, and it leaves waiting unchanged.
	 */
	public void beginownloadToDev(){
		if(downFilesToDev.isDoPreStart()){//已经准备好了，但是等待连接中
			byte[] md5Data = downFilesToDev.getFileMD5();
			succesResponse(downFilesToDev.getFrame2108(), 38,md5Data, 0, md5Data.length);
			addResultMessage(getText(R.string.loadfile_begin,downFilesToDev.getFileName()));
			setStatusMessage(getText(R.string.loadfile_loading,1,1,0));
		}
	}	

	/**
	 * 处理设备程序信息请求命令
	 * 
	 * @param commandBuf
	 * @param commandLen
	 */
	@SuppressWarnings("unused")
	private int commandHandler_1201(byte[] commandBuf, int commandLen) {
		// 数据合法性检查
		if (protocolSizeOk(commandBuf, commandLen, 3) == false) {
			return -1;
		}
		int retVal = 0;
		// The third byte is the sub-command, masked so values above 0x7F stay positive. 0 ends the
		// session as Over, 1 and 2 end it as Fail, and any other value is treated as an invalid
		// command.
		int subCmdID = commandBuf[2] & 0x000000FF;
		switch (subCmdID) {
		case 0:// 程序编写成功
			retVal = commandHandler_1201_00(commandBuf, commandLen);
			break;
		case 1:
		case 2:// 程编失败
			retVal = commandHandler_1201_01(commandBuf, commandLen);
			break;
		default:// 错误的指令
			retVal = invalidCommandReponse(commandBuf, 0, commandLen);
			break;
		}

		return retVal;
	}

	
	
	/**
	 * 刷写成功
	 * @param commandBuf
	 * @param commandLen
	 * @return
	 */
	@SuppressWarnings("unused")
	private int commandHandler_1201_00(byte[] commandBuf, int commandLen) {
		int retval = 0;
		String result = getText(R.string.program_succed);// 程编成功
		addResultMessage(result);
		ctx.wantQuit(FlowControl.QuitType.Over);// 结束
		return retval;
	}

	/**
	 * 刷写失败
	 * @param commandBuf
	 * @param commandLen
	 * @return
	 */
	@SuppressWarnings("unused")
	private int commandHandler_1201_01(byte[] commandBuf, int commandLen) {

		int retval = 0;
		int srcPos = 0 + 3;// 数据的源头
		// Shows every byte after the sub-command in upper-case hex inside the failure text.
		String result = getText(R.string.program_failed,ToolsHexString.ByteArraytoHexString(commandBuf, srcPos, commandLen- srcPos).toUpperCase());
		addResultMessage(result);
		ctx.wantQuit(FlowControl.QuitType.Fail);
		return retval;
	}

	/**
	 * 网络连接测试，回应成功
	 * @param bufTemp
	 * @param len
	 */
	@SuppressWarnings("unused")
	private void commandHandler_1301(byte[] bufTemp, int len) {
		print(1,"来自设备的网络连接测试请求");
		// Answers the device's link test with 0x53 0x01.
		succesResponse(bufTemp, 2);
	}
	
	@SuppressWarnings("unused")
	private void commandHandler_5101(byte[] bufTemp, int len) {
		print(1,"收到5101，设备已经退出，开始收尾工作");
		// Only starts the final upload in the controller; the worker and timer keep running until
		// stop() is called.
		ctx.UploadFileToServer();
	}
	
	/**
	 * 无效命令的应答
	 * 
	 * @param commandBuf
	 * @param commandStart
	 * @param commandLen
	 */
	@SuppressWarnings("unused")
	private int invalidCommandReponse(byte[] commandBuf, int commandStart,
			int commandLen) {
		int retval = 0;
		// At most the first six bytes of the bad frame are shown; for example a 9-byte frame shows
		// bytes 0 to 5.
		String info = getText(R.string.receive_invalid_command)
				+ ToolsHexString.ByteArraytoHexString(commandBuf, commandStart,
						(commandLen > 6 ? 6 : commandLen)).toUpperCase();
		addResultMessage(info);
		ctx.wantQuit(FlowControl.QuitType.Fail);
		return retval;
	}

	/**
	 * 将数据文件信息暂存到本地数据库
	 * 
	 * @param dataSrcFileName
	 */
	private Boolean saveDataFileTodatabase(String dataSrcFileName,int encryptType) {

		// 如果有，先对文件夹内的文件进行数量限定 20
		ToolsFile.clearDirectory(YhConfig.getInstance().UPLOAD_OBD_LOG, 20);

		File dataSrcFile = new File(dataSrcFileName);
		// An empty received file is reported to the UI and not recorded.
		if (dataSrcFile.length() == 0) {// 文件大小为0，结束取消
			String err = "文件大小为0，取消暂存入库";
			print(2, err);
			ctx.SendCommandToUI(UiProtocol.addResult, err);
		} else {
			FileInfo bean = new FileInfo(ctx.getM_login().getUUID(), dataSrcFileName, fileType, 0, encryptType);
			int retData = DevFileManager.saveFilePath(bean);
			if (retData == 0) {
				addResultMessage(getText(R.string.canlog_backup_succed));
			}else{
				// 手机日志
				print(1,"暂存日志到手机失败");
			}
			
		}

		return true;
	}

	/**
	 * 查询到对应的文件并上传到服务器进行操作
	 * 针对 诊断仪备份
	 */
	private void upLoadOperate(final byte[] tag, final String localFilePath,final int encryptType,final int filetype) {
		// 将数据发送服务器
		try {
			File file = new File(localFilePath);

			ctx.print(1, "上传文件："+localFilePath+"文件类型："+ToolsHexString.IntToHexString4(filetype)+"大小："+file.length()+"是否加密："+ToolsHexString.IntToHexString4(encryptType));
			ctx.print(1, "上传URL地址："+WebServerProtocal.getUserLogUploadURL());
			if(file.length() == 0){//文件大小为0，取消上传日志到服务器
				ctx.print(2,"NormalProcess-上传文件："+localFilePath+"；大小为0，取消上传");
				succesResponse(tag,2);//返回给诊断仪
			}else{
				RequestParams params = new RequestParams();
				params.put("DataType", ToolsHexString.IntToHexString4(filetype));
				params.put("DataPack", file);
				params.put("EncryptType",ToolsHexString.IntToHexString4(encryptType) );
				// A repeatable entity lets the HTTP client read the file body again if the request
				// is resent.
				params.setHttpEntityIsRepeatable(true);
				// The post is started on the UI thread, and its callbacks send the device's final
				// answer to 0x2202.
				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						executeSendtoServer(WebServerProtocal.getUserLogUploadURL(),
								params, getUploadOBDFileRsp(tag));
					}
				});
			}
		} catch (IOException e) {
			ctx.print(1, "IOException,退出吧");
			e.printStackTrace();
		}
	} // end void upLoadOperate

	/**
	 * 异步请求，上传文件
	 * 
	 * @param URL
	 */
	private void executeSendtoServer(String URL, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		ctx.getAsyncHttpClient().post(ctx, URL, params, responseHandler);
	}// end executeSendtoServer

	/**
	 * 上传手机文件 处理回调消息
	 * @return
	 */
	private FileAsyncHttpResponseHandler getUploadOBDFileRsp(final byte tag[]) {
		byte[] back = { tag[0], tag[1] };
		return new FileAsyncHttpResponseHandler(ctx) {
			String strFail = ctx.getString(R.string.work_upload_dev_log_failed);
			boolean bFirst_onProgress = false;//用于解决大小为0时剔除 100% 调用
			long lTotalSize = 0;
			
			public boolean isUpload(){
				return true;
			}
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				// The total from the first progress call is remembered, and later calls with a
				// different total are ignored. Percent is bytesWritten × 100 / total, for example
				// 512 of 2048 gives 25; a total of 0 prints -1.
				if(!bFirst_onProgress){
					lTotalSize = totalSize;
					bFirst_onProgress = true;
				}
				if(lTotalSize == totalSize){
					long pro = bytesWritten * 100L;
					String strInfo = String.format("上传进度 %d%%", ( totalSize > 0 ?  pro / totalSize  : -1L));
					ctx.print(1, strInfo);
					ctx.SendCommandToUI(UiProtocol.addStatus, strInfo);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, File file) {
				ctx.print(1, "上传失败："+statusCode);
				failFinish(back, String.format(strFail, file.getName(), statusCode));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				try {
					byte[] xmlData = ToolsFile.getFileToByte(file);

					// Each item in the server's XML reply sends its own answer to the device, so a
					// reply with several items produces several device frames.
					List<ResponeItem> list = XmlTool.getResponeInfo(xmlData);
					for (ResponeItem responeItem : list) {
						switch (responeItem.getCodetype()) {
						case WebServerProtocal.RspCodeType.success:
							// 服务器返回成功
							ctx.print(1,"上传成功:"+file.getName());
							succesResponse(back,2);
							break;
						case WebServerProtocal.RspCodeType.fail:
							// 服务器返回错误
							ctx.print(1,"服务器执行失败:" + responeItem.getCodedata());
							failFinish(back, String.format(strFail, "E:"+responeItem.getCodedata()));
							break;
						default:
							ctx.print(1,"上传设备文件->未知服务器字段");
							failFinish(back, String.format(strFail, "E:switch-default"));
							break;
						}//switch
					}//for

				} catch (Exception e) {
					ctx.print(1,"处理上传设备文件响应异常");
					failFinish(back,String.format(strFail, "E：catch"));
					e.printStackTrace();
				}
			}
		};
	}//end getUploadOBDFileRsp
	
	
	/**
	 * Shows the failure text and sends the upload-failed code, for example 7F 22 02 7F 1E A6 for a
	 * 0x2202 request.
	 */
	private synchronized void failFinish(byte[] back,String failInfo){
		addResultMessage(failInfo);
		byte[] reason = new byte[] { 0x7F, 0x1E, (byte) 0xA6 };// 用户返回的状态码,上传失败
		failureResponse(back, 2, reason,0, reason.length);// 用户返回的状态码，上传失败
	}

	/**
	 * 处理设备发送过来的消息
	 * 
	 * @param data
	 * @param size
	 */
	private int handleDevMsg(byte[] data, int size) {
		if (data == null || size <= 0) {// 参数检验
			print(3, "device:数据为空或长度为0(" + size + ")");
			return -1;
		}
		
		// In debug builds every raw frame is also shown in the UI before it is parsed.
		if(YhBuildConfig.isDebug()){
			//调试测试
			ctx.SendCommandToUI(UiProtocol.devDebug, ToolsHexString.byteArrayToHexString(data));
		}
		
		
		// Any frame from the device proves the link is alive, so the pending timeout is dropped
		// and the retry count reset before parsing. Handlers that need a new timeout arm one
		// themselves.
		cancelTimer(false);// 取消计时器
		netTestRetryCount = 0;// 设备已应答，重试重新计数
		// 数据处理
		DevPackage devPack = DevPackage.getPackage(data, size);

		int RXDataType = devPack.getIdentify();

		int retVal = -1;
		
		// Only SETTING frames reach the command handlers; ERROR frames are shown to the UI, and
		// other sources are logged and return -1.
		switch (RXDataType) {
		case DevNetProtocol.Command.SETTING:
			retVal = handleDeviceData(devPack);
			break;
		case DevNetProtocol.Command.ERROR:
			retVal = handleComError(devPack);
			break;
		default:
			print(3, "收到错误来源信息");
			break;
		}

		return retVal;
	}

	/**
	 * 处理通信异常
	 * 
	 * @param devPack
	 * @return
	 */
	private int handleComError(DevPackage devPack) {
		if (devPack == null) {
			return -1;
		}
		int retVal = 0;

		int datalen = devPack.getDataLen();
		byte[] data = devPack.getData();
		// Shows the error payload in hex and always returns 0, so a communication error does not
		// end the session.
		addResultMessage(getText(R.string.communicate_error)	+ ToolsHexString.ByteArraytoHexString(data, 0, datalen));

		return retVal;
	}

	/**
	 * 接收消息
	 * 
	 * @param msgObject
	 */
	public void putRXMsg(Object msgObject) {
		// Expected keys are "source", "total", and for each frame i the pair "d" + i (bytes) and
		// "s" + i (length). For example total 2 reads d0/s0 then d1/s1 in that order.
		if (msgObject == null || !(msgObject instanceof Bundle)) {
			print(3, "putRXMsg收到未知来源信息（不是Bundle对象）");
			return;
		}
		Bundle bundle = (Bundle) msgObject;
		int msgSource = bundle.getInt("source");
		print(0, "source:" + msgSource);
		switch (msgSource) {
		case LocalProtocol.Net.NET_SEND_TO_H:// from device
			// Device frames that arrive after stop() are dropped without being handled.
			if (stop) {
				break;
			}
			int packCount = bundle.getInt("total");
			print(0, "packCount:" + packCount);
			for (int i = 0; i < packCount; i++) {
				byte[] data = bundle.getByteArray("d" + i);
				int size = bundle.getInt("s" + i);
				handleDevMsg(data, size);
				print(0, "fromDev:", data);
			}
			break;
		default:
			print(3, "收到未知来源信息");
		}
	}

	/**
	 * 检查协议长度是否正确
	 * 
	 * @param data
	 * @param size
	 * @param expectantSize
	 * @return
	 */
	private boolean protocolSizeOk(byte[] data, int size, int expectantSize) {
		boolean retval = true;
		// A short frame is answered with 7F, the two command bytes and 7F 1E 13, and the UI shows
		// the expected and actual size.
		if (size < expectantSize) {
			print(3, "协议数据长度错误:", data);
			// 返回长度错误
			byte[] temp = new byte[] { 0x7F, 0x1E, 0x13 };
			failureResponse(data, 2, temp,0, temp.length);
			addResultMessage("Protocol size error:expect "	+ expectantSize + ",size " + size);
			retval = false;
		}
		return retval;
	}
	
	/**
	 * Copies the first len bytes with 0x40 added to the first one, so 0x21 becomes 0x61; the add
	 * is done in byte arithmetic and wraps above 0xFF.
	 */
	private int succesResponse(byte[] data, int len) {
		int retval = 0;
		byte[] temp = new byte[len];
		temp[0] = (byte) (data[0] + 0x40);
		System.arraycopy(data, 1, temp, 1, len-1);
		sendDataToDev(temp);
		return retval;
	}
	
	/**
	 * 向设备返回成功结果码
	 * 
	 * @param data
	 *            接收到的数据
	 */
	private int succesResponse(byte[] data, int dataLen, byte[] bufTemp,
			int start, int len) {
		int retval = -1;
		// When the lengths do not fit the arrays, nothing is sent and -1 is returned. Otherwise
		// both parts are joined and passed on whole, so only the first request byte gets the 0x40.
		if ((data != null) && (dataLen <= data.length) && bufTemp != null
				&& (start + len) <= bufTemp.length) {
			byte[] temp = new byte[ dataLen + len ];

			System.arraycopy(data, 0, temp, 0, dataLen);
			System.arraycopy(bufTemp, start, temp, dataLen, len);
			retval = succesResponse( temp, temp.length);
		}
		return retval;
	}

	/**
	 * 向设备返回失败结果码
	 * 
	 * @param data
	 *            接收到的数据
	 */
	private int failureResponse(byte[] data, int len) {
		int retval = 0;
		// The frame is 0x7F followed by the first len request bytes, for example 7F 22 01 for len
		// 2.
		byte[] temp = new byte[len + 1];
		temp[0] = 0x7F;
		System.arraycopy(data, 0, temp, 1, len);
		sendDataToDev(temp);
		return retval;
	}

	/**
	 * 向设备返回失败结果码及附加参数
	 * 
	 * @param data
	 *            接收到的数据
	 */
	private int failureResponse(byte[] data, int dataLen, byte[] bufTemp,
			int start, int len) {
		int retval = 0;
		// Returns -1 and sends nothing when the lengths exceed either array. Otherwise it sends 1
		// + dataLen + len bytes: 0x7F, the request bytes, then the extra bytes.
		if ((data == null) || (dataLen > data.length) || bufTemp == null
				|| (start + len) > bufTemp.length) {
			return -1;
		}
		byte[] temp = new byte[1 + dataLen + len];
		temp[0] = 0x7F;
		System.arraycopy(data, 0, temp, 1, dataLen);
		System.arraycopy(bufTemp, start, temp, 1 + dataLen, len);
		sendDataToDev(temp);
		return retval;
	}

	/**
	 * 向设备发送信息
	 * 
	 * @param data
	 */
	private void sendDataToDev(byte[] data) {
		ctx.sendMessageToDev(data);
	}

	/**
	 * 显示错误信息
	 * 
	 * @param msg
	 */
	private void addErrorInfo(String msg) {
		ctx.SendCommandToUI(UiProtocol.setErrorInfo, msg);
	}

	/**
	 * 在结果区域显示消息
	 * 
	 * @param msg
	 */
	private void addResultMessage(String msg) {
		ctx.SendCommandToUI(UiProtocol.addResult, msg);
	}

	/**
	 * 设置状态文本
	 * 
	 * @param msg
	 */
	public void setStatusMessage(String msg) {
		ctx.SendCommandToUI(UiProtocol.addStatus, msg);
	}

	/**
	 * 打印信息
	 * 
	 * @param level
	 *            信息级别
	 * @param object
	 *            消息对象
	 */
	private void print(int level, Object... object) {
		ctx.print(level, object);
	}

	/**
	 * STARTOK appears in no transition here. STATEWRONG is the starting value, so a device chunk
	 * or check frame before any request is turned away.
	 */
	private enum DeviceState {
		STATEWRONG,			//状态错误
		STARTOK,			//启动OK
		TRANSFILEINFO,		//接受文件信息
		TRANSFILEDATA, 		//接受文件数据
		TRANSFILEDATAOK, 	//接受文件数据CRC
	}
	
	
	/**
	 * Set when 0x2108 starts a server download and cleared by downloadFromSrvFinish; while set,
	 * new 0x2108 requests get the 0x23 busy answer.
	 */
	private boolean waiting = false;			//繁忙拒绝标识，拒绝2108请求
	
}//end class //
