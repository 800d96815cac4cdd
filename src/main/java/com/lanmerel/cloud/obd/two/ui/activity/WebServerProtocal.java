/*
 * Builds the HTTP addresses the app uses for the repair web server and the chat server, each time
 * from the work server currently in the ModelManager config, so a changed server takes effect on
 * the next call. The nested classes hold the request type codes, sent as strings, and the numeric
 * response codes.
 */
package com.lanmerel.cloud.obd.two.ui.activity;

import com.lanmerel.cloud.obd.two.db.log.ServerConfig;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;

/**
 * 
 * <p/>
 * 用来提供和Web服务器交互时的协议设置。此配置不在JavaScript 而是在 用Java来配置一次就可以.
 * 
 */
public class WebServerProtocal {

	/** 特约服务器访问用的类型 */
	public class ServerType {
		public static final String login = "0";
		public static final String fixPointAndRecord = "1";
		public static final String authorizedPoints = "2";
		public static final String functionStart = "3";
		public static final String functionResult = "4";
		public static final String statusLog = "5";
		public static final String clientLogUpload = "6";
		public static final String clientExit = "7";
		public static final String fileDownLoad = "8";
		/**
		 * check3G uses "99", outside the 0 to 8 sequence of the other request types.
		 */
		public static final String check3G = "99";

	}

	/** 特约服务器返回的CODE */
	public class RspCodeType {
		public static final int success = 0;
		public static final int fail = 1;
	}

	// ==================== 特约维修 更多服务 ======================

	/**
	 * 获得 特约服务器的URL,每次使用都会从服务器配置中获取 服务器URL路径
	 * 
	 * @return WEB Server's Url.url path like: { http://
	 *         [ip]:[webport]/[webserverroot]/ }
	 */
	public static String getBaseServerUrl() {

		ServerConfig.SAddr addr = ModelManager.GetClassConfig().GetWorkServer();

		String urlBasePath = "http://" + addr.ip + ":" + addr.webport + "/" + addr.webserverroot + "/";

		return urlBasePath;
	}

	/** OBD用 Web 特约服务器地址 */
	public static String getCCDP2Server() {
		return (getBaseServerUrl() + "CCDP2Server.aspx");
	}

	public static String getUserLogUploadURL() {
		return (getBaseServerUrl() + "UserLogUpload.aspx");
	}

	/** Chat 相关的Web服务器地址 */
	public static String getChatBaseServerUrl() {

		ServerConfig.SAddr addr = ModelManager.GetClassConfig().GetWorkServer();

		String urlBasePath = "http://" + addr.ip + ":" + addr.webport + "/" + "CCDP2Chat" + "/";

		return urlBasePath;
	}

	/** 帮助中心上传图片的处理URL */
	public static String getHelpUploadImgURL() {
		return (getChatBaseServerUrl() + "Chat/FileUpload.aspx");
	}

	/**
	 * 得到客户端HTML（用于实现在线帮助）地址
	 * 
	 * @return 客户端HTML（用于实现在线帮助）地址
	 */
	public static String getClientChatURL() {
		return (getChatBaseServerUrl() + "Chat/chatclient.html");
	}

	/**
	 * 得到发送图片的地址
	 * 
	 * @return 发送图片的地址
	 */
	public static String getSendImgURL() {
		return (getChatBaseServerUrl() + "SendMessage.ashx");
	}
}
