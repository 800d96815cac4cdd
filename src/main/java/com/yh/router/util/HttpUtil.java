/*
 * Wraps one shared synchronous client for GET and POST calls, whose results reach the caller's
 * handler. Each call first sets basic-auth credentials on that shared client, so they stay set for
 * later requests.
 */
package com.yh.router.util;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

/**
 * http封装通信同步请求类
 * 
 */
public class HttpUtil {

    private static SyncHttpClient client = new SyncHttpClient(); // 实例话对象
    
    static {
        // The timeout is in milliseconds, so this is 9 seconds.
        client.setTimeout(9000); // 设置链接超时
    }
    
    public static SyncHttpClient getClient(){
    	return client;
    }

    public static void get(String urlString, RequestParams params, String userName, String password, AsyncHttpResponseHandler res){
        client.setBasicAuth(userName, password);
    	// With null params, the call sends no request parameters.
    	if(params == null){
    		client.get(urlString, res);
    	}else{
    		client.get(urlString, params, res);
    	}
    }

    public static void post(String urlString, RequestParams params, String userName, String password, AsyncHttpResponseHandler res){
        client.setBasicAuth(userName, password);
    	if(params == null){
    		client.post(urlString, res);
    	}else{
    		client.post(urlString, params, res);
    	}
    }
}
