package com.lanmerel.cloud.obd.three.net.http;

import com.norroro.commons.assist.Check;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanmerel.cloud.obd.two.db.log.ServerConfig;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;

import java.io.File;

public class YhHttpManager {
	private static final String PREFIX_HTTP = "http://";
	private static final String PREFIX_HTTPS = "https://";

	private static AsyncHttpClient client = new AsyncHttpClient();

	private static String getBaseUrl() {
		ServerConfig.SAddr addr = ModelManager.GetClassConfig().GetWorkServer();
		return PREFIX_HTTP + addr.ip + File.pathSeparator + addr.webport + File.separator+ addr.webserverroot + File.separator;
	}

	public static void get(String url, RequestParams params,
                           AsyncHttpResponseHandler responseHandler) {
		boolean bIsPreFix_Http = false;
		if(!Check.isEmpty(url)) {
			String strTmp = url.toLowerCase();
			if(strTmp.startsWith(PREFIX_HTTP) || strTmp.startsWith(PREFIX_HTTPS)) {
				bIsPreFix_Http = true;
			}
		}

		// A null or empty url skips the prefix test and always gets the base URL prepended.
		client.get(!bIsPreFix_Http ? getAbsoluteUrl(url) : url, params, responseHandler);
	}

	public static void post(String url, RequestParams params,
                            AsyncHttpResponseHandler responseHandler) {
		boolean bIsPreFix_Http = false;
		if(!Check.isEmpty(url)) {
			String strTmp = url.toLowerCase();
			if(strTmp.startsWith(PREFIX_HTTP) || strTmp.startsWith(PREFIX_HTTPS)) {
				bIsPreFix_Http = true;
			}
		}

		client.post(!bIsPreFix_Http ? getAbsoluteUrl(url) : url, params, responseHandler);
	}

	private static String getAbsoluteUrl(String relativeUrl) {
		return getBaseUrl() + relativeUrl;
	}


}
