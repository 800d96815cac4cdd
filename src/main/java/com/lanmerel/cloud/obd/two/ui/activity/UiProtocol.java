/*
 * Holds the integer message codes shared between the Java side, the UI and JavaScript: 0, 1000 to
 * 1007 and 9999 for messages sent to the UI, 1 and 2 for channel ids, 3001 to 3999 for requests
 * arriving from JavaScript, and 4000 to 4009 for the chat exchange.
 */
package com.lanmerel.cloud.obd.two.ui.activity;

public class UiProtocol {
	//Android发送给UI的消息.
	public final static int transToUi = 0;
	//从界面退出消息.
	public final static int setUIQuit = 1000;
	public final static int addResult = 1001;
	public final static int addStatus = 1002;
	//OBD初始化结果,初始化完毕后UI可以做相关的数据请求.
	public final static int setJavaReady = 1003;
	public final static int setProgressValue = 1004;
	//NetCore的请求唯一的一次连接完成,进行结果的展示.
	public final static int setServerReady = 1005;
	//设置车配信息,UI在调用是就做一次.
	public final static int setCardIdAndDevId = 1006;
	//当java出错时,通知界面的错误信息
	public final static int setErrorInfo = 1007;
	//调试通道.留个紧急情况手动请求用.
	public final static int devDebug = 9999;

//=======================================

	//调试用的通道
	public final static int DevToJs = 1;
	//链接服务器通道
	public final static int ServerToJs = 2;

//===========JavaScript请求过来的通知==========
	public final static int jsReqDownLoadFile = 3001;
	/**
	 * Request codes go 3001, 3011, 3021 and then step by one from 3022 to 3033; the clear and exit
	 * requests sit apart at 3997 to 3999.
	 */
	public final static int jsReqUploadFile = 3011;
	public final static int jsReqCalculate = 3021;
	public final static int jsReqClientLogData = 3022;
	public final static int jsReqDebugLogData = 3023;
	public final static int jsReqEndData = 3024;
	public final static int jsReqSeachFile = 3025;
	public final static int jsReqSaveFileInfo = 3026;
	public final static int jsLoginServer = 3027;
	public final static int jsReqMD5 = 3028;
	public final static int jsReqListFilesInDir = 3029;
	public final static int jsReqSetHttpTimeOut = 3030;
	public final static int jsOpenDebug = 3031;
	public final static int jsUploadFileToSerVer = 3032;
	public final static int jsLoadHelpHtml = 3033;

	public final static int jsReqClearCache = 3997;
	public final static int jsReqClearHistory = 3998;
	public final static int jsReqExitApp = 3999;
	
//===========JavaScript请求过来的通知==========

//===========与CCDP2Chat的交互 从40开始===========
	public final static int jsReqChatInit = 4000;

	public final static int jsReqShowImg = 4001;
	public final static int jsReqEXitChat = 4009;

	/**
	 * javaReqInit takes 4003, inside the chat range between 4001 and 4009, so a new chat code must
	 * avoid it.
	 */
	public final static int javaReqInit = 4003;
//===========与CCDP2Chat的交互===========
}
