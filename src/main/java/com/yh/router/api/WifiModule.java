/*
 * Configures and queries a router over HTTP form posts. Each method reads the reply by fixed
 * character offsets or line positions. Results travel from each response handler back to the
 * caller through the shared resultInt, list and map fields, so one call's result overwrites
 * another's on the same instance. Failure values differ: fetchWorkMode gives null, the other
 * Integer methods 0, and both collection methods null.
 */
package com.yh.router.api;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yh.router.constant.UrlConstants;
import com.yh.router.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Talks to the router through HttpUtil with the stored credentials. All methods share resultInt,
 * list and map. HttpUtil's client is synchronous, so each post has run its response handler,
 * which writes the field, before the method returns it.
 */
public class WifiModule {

	/**
	 * Both defaults are overwritten by the only constructor.
	 */
	private  String username = "admin";
	private  String password = "admin";
	/**
	 * Shared result slot for all four Integer methods.
	 */
	private  Integer resultInt = null;		
	private  List<Map<String,String>> list = null;
	private Map<String,String> map = null;
	
	public WifiModule(String username,String password){
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Returns the digit after "cableDSL" in the reply. It returns 0 for a non-200 status, a failed
	 * post or a thrown exception.
	 */
	public  Integer fetchConnStatus(){
		try {
			HttpUtil.post(UrlConstants.fetchConnStatus, null, username,password, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if(statusCode == 200){
						String resultStr = new String(responseBody);
						// "cableDSL" is 8 characters, so index+9 skips one separator; for example
						// "cableDSL=1" yields "1". A non-digit there makes parseInt throw.
						int index = resultStr.indexOf("cableDSL");
						String result = resultStr.substring(index + 9, index + 10);
						resultInt = Integer.parseInt(result);
					}else{
						resultInt = 0;
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					resultInt = 0;
				}
			});
	}catch(Exception e){
		resultInt = 0;
	}
		return resultInt;
	}  
	
	/**
	 * Posts the work-mode form; returns 1 on HTTP 200, otherwise 0.
	 */
	public  Integer settingWorkMode(Integer baseMode){
		try {	
		RequestParams params = new RequestParams();
		// The same mode is sent in both BaseMode and its alias field.
		params.put("BaseMode", baseMode);
		params.put("BaseMode_Alias", baseMode);
		params.put("action", "Apply");
		params.put("change_action", "");
		params.put("submit_button", "st_workmode");
		
		HttpUtil.post(UrlConstants.settingWorkMode, params, username,password, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if(statusCode == 200){
					resultInt = 1;
				}else{
					resultInt = 0;
				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				resultInt = 0;
				
			}
		});
	}catch(Exception e){
		resultInt = 0;
	}
		return resultInt;
	}
	
	/**
	 * Returns null rather than 0 on failure, so a failure can't be mistaken for mode 0.
	 */
	public  Integer fetchWorkMode(){
		
		try {	
			HttpUtil.post(UrlConstants.fetchWorkMode, null, username,password, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if(statusCode == 200){
						String resultStr = new String(responseBody);
						// "basemode" is 8 characters, so index+10 skips two characters; for
						// example basemode="2" yields "2".
						int index = resultStr.indexOf("basemode");
						String result = resultStr.substring(index + 10, index + 11);
						resultInt = Integer.parseInt(result);
					}else{
						resultInt = null;
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					resultInt = null;
				}
			});
		}catch(Exception e){
			resultInt = null;
		}
		return resultInt;
	}
	
	/**
	 * Joins the router to an upstream network as a client. The parameter names match the keys of a
	 * fetchWirelessList map. Returns 1 on HTTP 200, otherwise 0.
	 */
	public  Integer settingWlan(String apclissid , String pwd ,String apclibssid, 
			String apclichannel ,String apcliauthmode ,String apcliwpaencryptype ){
		try {	
			RequestParams params = new RequestParams();
			params.put("ApCliAuthMode", apcliauthmode);
			params.put("ApCliBssid", apclibssid);
			params.put("ApCliChannel", apclichannel);
			params.put("ApCliDefaultKeyID", "1");
			params.put("ApCliEnable", "1");
			// The WEP key slots carry fixed values with type 0; the passphrase goes only in
			// ApCliWPAPSK.
			params.put("ApCliEncrypType", "NONE");
			params.put("ApCliKey1Str", "**********");
			params.put("ApCliKey1Type", "0");
			params.put("ApCliKey2Str", "**********");
			params.put("ApCliKey2Type", "0");
			params.put("ApCliKey3Str", "**********");
			params.put("ApCliKey3Type", "0");
			params.put("ApCliKey4Str", "**********");
			params.put("ApCliKey4Type", "0");
			params.put("ApCliSsid", apclissid);
			params.put("ApCliWPAEncrypType", apcliwpaencryptype);
			params.put("ApCliWPAPSK", pwd);
			params.put("ApCli_wl_wep_len", "0");
			params.put("IPMode", "9");
			params.put("action", "Apply");
			params.put("change_action", "");
			params.put("submit_button", "ap_client_dynamic");
			// The WAN DNS servers are zeroed and disabled, and IPMode and wan_proto are both 9.
			params.put("wan_dns1", "0.0.0.0");
			params.put("wan_dns2", "0.0.0.0");
			params.put("wan_dns_enable", "0");
			params.put("wan_hostname", "");
			params.put("wan_mtu 1500", "");
			params.put("wan_proto", "9");
			
			HttpUtil.post(UrlConstants.settingWlan, params, username,password, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if(statusCode == 200){
						resultInt = 1;
					}else{
						resultInt = 0;
					}
					
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					resultInt = 0;
					
				}
			});
		}catch(Exception e){
			resultInt = 0;
		}
			return resultInt;
		
	}
	
	/**
	 * Parses the scan results into one map per network, with the same key names that settingWlan
	 * takes as parameters.
	 */
	public  List<Map<String,String>> fetchWirelessList(){
		try {	
		HttpUtil.post(UrlConstants.fetchWirelessList, null, username,password, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if(statusCode == 200){
					// Line 17 of the response holds the scan results as a quoted,
					// '&'-separated list of ';'-separated fields.
					String allStr = new String(responseBody);
					String[] allStrArray = allStr.split("\n");
					// A reply with fewer than 17 lines makes this index throw.
					String apclistr = allStrArray[16];
					// Keeps the text between the first and last double quote.
					String apcliStr = apclistr.substring(apclistr.indexOf("\"")+1,apclistr.lastIndexOf("\""));
					String[] apcliStrArray = apcliStr.split("&");
					// A new list is made on each success, so a reply with no usable entries gives
					// an empty list, not null.
					list = new ArrayList<Map<String,String>>();
					if(apcliStrArray != null && apcliStrArray.length > 0){
						for(int i=0;i<apcliStrArray.length;i++){
							String[] wirelist =  apcliStrArray[i].split(";");
							// Entries with ten or fewer fields are skipped. Fields 1, 3, 5, 6 and
							// 9 hold the BSSID, SSID, channel, signal and security.
							if(wirelist != null && wirelist.length > 9){
								// This local shadows the map field, so fetchCliStatus's result is
								// untouched.
								Map<String,String> map = new HashMap<String,String>();
								map.put("apclissid", wirelist[3]);
								map.put("apclibssid", wirelist[1]);
								map.put("apclichannel", wirelist[5]);	
								map.put("signalstrength",wirelist[6]);
								// A security value "X/Y" gives auth mode X and cipher Y; one
								// without '/' fills both keys with the same text.
								String[] wire9 =  wirelist[9].split("/");
								if(wire9 != null && wire9.length > 1){
									map.put("apcliauthmode", wire9[0]);
									map.put("apcliwpaencryptype", wire9[1]);
								}else{
									map.put("apcliauthmode", wire9[0]);
									map.put("apcliwpaencryptype", wire9[0]);
								}
								list.add(map);
							}
						}
				}
				}else{
					list = null;
				}
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				list = null;
			}
		});
		}catch(Exception e){
			list = null;
		}
		return list;
	}
	
	
	/**
	 * Reads a status reply that has one value per line and picks lines by fixed position. Returns
	 * null for a non-200 status, a failed post or a thrown exception.
	 */
	public  Map<String,String> fetchCliStatus(){
		try{
		HttpUtil.post(UrlConstants.fetchCliStatus, null, username,password, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if(statusCode == 200){
					String allStr = new String(responseBody);
					String[] all_str = allStr.split("\n");
					// LinkedHashMap keeps the keys in the order they are put.
					map = new LinkedHashMap<String,String>();
					map.put("share.sigquality", all_str[0]);
					map.put("share.siglevel", all_str[1]);
					map.put("share.statuswifitxlinkrate", all_str[4]);
					map.put("share.statuswifirxlinkrate", all_str[5]);
					map.put("share.statuswifitxrate", all_str[6]);
					map.put("share.statuswifirxrate", all_str[7]);
					String[] str = all_str[8].split(";");
					map.put("share.statusconnectionsuccessful", str[0]);
					map.put("share.statuswificonnectstatus",str[2]);
					map.put("share.ipaddr",all_str[9]);
					map.put("share.subnetmask",all_str[10]);
					map.put("share.statusindexwangateway",all_str[11]);
				}else{
					map = null;
				}
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				map = null;
			}
		});
		
		}catch(Exception e){
			map = null;
		}
		return map;
		
	}
}
