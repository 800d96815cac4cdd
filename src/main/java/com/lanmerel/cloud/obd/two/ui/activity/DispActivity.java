/*
 * Hosts a business flow page in a WebView and bridges it to the rest of the app. onCreate reads
 * the launch intent's "url" extra, parses its query parameters and loads the page named by
 * FunctionID from the configured web-files root. Script calls on the "external" object are posted
 * to the main thread and handed to abstract hooks (sendMessageToDev, ExecServer, ExecApp) that
 * subclasses implement. Results come back through SendCommandToUI, whose handler turns each
 * message code into a javascript: call on the page. Subclasses also supply logging, and getUrl
 * must run before initUI, which must assign webView before PluginManager receives it.
 */
package com.lanmerel.cloud.obd.two.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.common.SendCommon;
import com.common.tools.ToolsHexString;
import com.norroro.commons.log.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.net.update.httpDownFile;
import com.lanmerel.cloud.obd.three.build.config.YhBuildConfig;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.three.utils.CCDPUrlUtils;
import com.lanmerel.cloud.obd.three.version.Version;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.base.AppPreference;
import com.lanmerel.cloud.obd.two.db.log.ServerConfig;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;
import com.lanmerel.cloud.obd.two.plugin.PluginManager;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Subclasses supply the device, server, app and logging hooks; the page bridge, menu, dialogs and
 * HTTP client are shared here.
 */
public abstract class  DispActivity extends Activity implements IUiHandler ,SendCommon{
	private static final String TAG =DispActivity.class.getSimpleName();
    /**
     * Name under which the script bridge is exposed in both WebViews, so page scripts call it as
     * external.SendJsDataToDev(...) and so on.
     */
    private static final String JSInterface = "external";

	protected WebView webView,help_webView;
    /**
     * True only when both businessUrl and functionId were found and the real page was requested;
     * taken from initUI's return value.
     */
    protected boolean isReady =false;
    protected PluginManager pluginManager=null;
    /**
     * Built during construction on the main thread, so Runnables posted from the script bridge run
     * on the UI thread.
     */
    private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.businessstart);

        AppPreference.initPreference(getApplicationContext());

        getUrl();
        isReady = initUI();
        pluginManager = new PluginManager(webView,this);
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	//获取主页面传入的ID和INDEX等参数
	public String idString;
	protected String indexString,idInfoString;
    protected String carCode=null;
	private String businessUrl=null;
	private String functionId=null;
    /**
     * Captured when the instance is constructed; setStartMessage reports it as the start time.
     */
    protected Date m_startDate = new Date();
    /**
     * Reads the "url" extra, URL-decodes it and turns it into a parameter map with CCDPUrlUtils,
     * then pulls the ID, INDEX, CARCODE, PROCEDURE and FunctionID entries. Any exception is only
     * logged, so a missing extra leaves businessUrl and functionId null and initUI falls back to
     * the placeholder page.
     */
    private void getUrl(){
        try{
            Intent input=getIntent();
            webUrl=input.getExtras().getString("url");
            String urlString = URLDecoder.decode(webUrl);
            print(0,"页面参数："+urlString);
            // These fallbacks survive only if urlMap throws; a key missing from the returned
            // HashMap overwrites them with null.
            idString="errorid";
            indexString ="errorindex";
            HashMap<String,String> params=CCDPUrlUtils.urlMap(urlString);
            idString = params.get("ID");
            indexString = params.get("INDEX");
            carCode=params.get("CARCODE");
            idInfoString =params.get("PROCEDURE");
            functionId=params.get("FunctionID");
            // Reached only when parsing succeeded, so businessUrl stays null after any earlier
            // exception.
            getMainAddress();
        }catch (Exception e){
            LogUtils.d( TAG,"getUrl:"+e.getLocalizedMessage());
        }
    }

	//进度条
	private double progressValue=5;
	/**
	 * Queues the value on mUIHandler instead of touching the page directly, so it can be called
	 * from any thread; String.valueOf turns 5.0 into "5.0", which reaches jsRecvAppData.
	 */
	public void stepProcessBar(){	    
		try{
			Message msg = new Message();
			msg.what = UiProtocol.setProgressValue;
			msg.obj=String.valueOf(progressValue);
			mUIHandler.sendMessage(msg);	
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * 对外接口 响应 BusinessWebView
     * 接收JS消息并处理。
     */
    private class JavaScriptInterface {
        @JavascriptInterface
        public void SendJsDataToDev(String strJsSendData){
            // Final copy so the anonymous Runnable can capture the argument.
            final String strJsSend=strJsSendData;
            handler.post(new Runnable() {
                public void run()
                {
                    Log.i("从JS处接收到：",strJsSend);
                    try {
                        // The page's text goes through ToolsHexString to bytes; if conversion or
                        // sending throws, the original text is returned to the page as a
                        // setErrorInfo message.
                        byte[] byTmp = ToolsHexString.hexStringToByteArray(strJsSend);
                        sendMessageToDev(byTmp);
                    }catch (Exception e) {
                        e.printStackTrace();
                        SendCommandToUI(UiProtocol.setErrorInfo,strJsSend);
                    }
                }
            });
        }

        @JavascriptInterface
        public void RequestDataFromServer(final int action,final String message,final String callbackId){
           // callbackId is passed through untouched so ExecServer can hand it back with the reply
           // in a ServerToJs Bundle.
           handler.post(new Runnable() {
                public void run() {
                   ExecServer(action,message,callbackId);
                }
            });
        }

        @JavascriptInterface
        public void SendToApp(final int action,final String message,final String callbackId){
            LogUtils.d("action = "+action+",message = "+ message);
            handler.post(new Runnable() {
                public void run() {
                    ExecApp(action,message,callbackId);
                }
            });
        }
        @JavascriptInterface
        public void Debug(final int action,final String message,final String callbackId){
            if (YhBuildConfig.isCloudServer()){
            }
        }

    }

    /**
     * Calls jsRecvServerData(action, data, callbackId) on the page; stringHex is uppercased first,
     * so a null payload throws and is only printed.
     */
    private void sendServerDataToJs(int action,  String stringHex, String callbackId){
        try {
            LogUtils.d(TAG, "action=" + action + ",ServersendToJs=" + stringHex.toUpperCase() + ",callbackId=" + callbackId);
            // Every argument is wrapped in single quotes, so the page receives the action as a
            // string; toJsLiteral keeps the data from closing those quotes.
            webView.loadUrl("javascript:jsRecvServerData('" + action + "','" + toJsLiteral(stringHex.toUpperCase()) + "','" + toJsLiteral(callbackId) + "')");
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reply path for Bundle-carrying codes: calls jsReceiveFromApp with the callbackId and, unlike
     * the two-argument overload, does not uppercase the text.
     */
    private void sendAppDataToJs(int action,  String string, String callbackId){
        try {
            LogUtils.d(TAG, "AppsendToJs:" + string);
            webView.loadUrl("javascript:jsReceiveFromApp('" + action + "','" + toJsLiteral(string) + "','"+toJsLiteral(callbackId)+"')");
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void sendDeviceDataToJs(int action,  String stringHex){
        //解释数据帧
        try {
            LogUtils.d(TAG, "DevsendToJs:" + stringHex);
            // The action is the message code (DevToJs or devDebug), which lets the page tell
            // device data from debug output.
            webView.loadUrl("javascript:jsRecvDeviceData('" + action + "','" + toJsLiteral(stringHex.toUpperCase()) + "')");
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Status path: the whole message is uppercased before escaping, so "ok" reaches jsRecvAppData
     * as "OK".
     */
    private void sendAppDataToJs(int action, String strMessage) {
        try {
            LogUtils.d(TAG, "action:"+ action+ "; sendToJs:" + strMessage);
            webView.loadUrl("javascript:jsRecvAppData('" + action + "','" + toJsLiteral(strMessage.toUpperCase()) + "')");
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Escapes everything outside a small set so the value cannot end the surrounding single-quoted
     * JavaScript string: letters, digits, space and the characters . , _ - : pass through,
     * anything else becomes a backslash-u escape with four lowercase hex digits, so a single quote
     * becomes backslash, u, 0, 0, 2, 7. A null value becomes the text "null" through
     * String.valueOf.
     */
    private static String toJsLiteral(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '.' || c == ',' || c == '_' || c == '-' || c == ':') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    @Override
    public void SendCommandToUI(int cmd, Object obj)
    {
        // A null payload is dropped silently; every handler branch needs a String or Bundle
        // anyway.
        if (obj != null) {
            Message msg = new Message();
            msg.what = cmd;
            msg.obj = obj;
            mUIHandler.sendMessage(msg);
        }
    }

    /**
     * Created with the activity on the main thread, so every javascript: call on webView runs
     * there. Which path a code takes depends on its payload type: String payloads go to the device
     * or status calls, Bundle payloads must carry "stringJson" and "callbackId". A payload of the
     * wrong type for its code is ignored, and unknown codes are only logged.
     */
    private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
			    switch(msg.what)
                {
                    case UiProtocol.DevToJs:
                    case UiProtocol.devDebug:
                        if (msg.obj instanceof String) {
                            sendDeviceDataToJs(msg.what, (String) msg.obj);
                        }
                        break;
                    // ServerToJs expects a Bundle, not a String; a String payload here is ignored.
                    case UiProtocol.ServerToJs:
                        if (msg.obj instanceof Bundle) {
                            Bundle bd = (Bundle) msg.obj;
                            sendServerDataToJs(msg.what,bd.getString("stringJson"),
                                    bd.getString("callbackId"));
                        }
                        break;
                    // All these status codes go through the uppercasing overload to jsRecvAppData.
                    case UiProtocol.setUIQuit:
                    case UiProtocol.addResult:
                    case UiProtocol.addStatus:
                    case UiProtocol.setJavaReady:
                    case UiProtocol.setProgressValue:
                    case UiProtocol.setServerReady:
                    case UiProtocol.setCardIdAndDevId:
                    case UiProtocol.setErrorInfo:
                        if (msg.obj instanceof String) {
                            sendAppDataToJs(msg.what, (String) msg.obj);
                        }
                        break;
                    // The file search, MD5, directory listing and upload replies all reach
                    // jsReceiveFromApp together with their callbackId.
                    case UiProtocol.jsReqSeachFile:
                        if (msg.obj instanceof Bundle) {
                            Bundle bd = (Bundle) msg.obj;
                            sendAppDataToJs(msg.what,bd.getString("stringJson"),
                                    bd.getString("callbackId"));
                        }
                        break;
                    case UiProtocol.jsReqMD5:
                        if (msg.obj instanceof Bundle) {
                            Bundle bd = (Bundle) msg.obj;
                            sendAppDataToJs(msg.what,bd.getString("stringJson"),
                                    bd.getString("callbackId"));
                        }
                        break;
                    case UiProtocol.jsReqListFilesInDir:
                        if (msg.obj instanceof Bundle) {
                            Bundle bd = (Bundle) msg.obj;
                            sendAppDataToJs(msg.what, bd.getString("stringJson"),
                                    bd.getString("callbackId"));
                        }
                        break;
                    case UiProtocol.jsUploadFileToSerVer:
                        if (msg.obj instanceof Bundle) {
                            Bundle bd = (Bundle) msg.obj;
                            sendAppDataToJs(msg.what, bd.getString("stringJson"),
                                    bd.getString("callbackId"));
                        }
                    break;
                    default:
                    {
                        LogUtils.d(TAG, "待处理指示：" + msg.what);
                    }
                    break;
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

    /**
     * Sets up the business_help WebView with the same script bridge but a plain WebViewClient, so
     * help pages never trigger setStartMessage or the file removal done by DispWebViewClient.
     */
    protected void initHelpWebView(){
        help_webView=(WebView) findViewById(R.id.business_help);
        WebSettings webSettings = help_webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
        help_webView.setWebChromeClient(new DispChromeClient(this));
        help_webView.setWebViewClient(new WebViewClient()   {
                                          @Override
                                          public boolean shouldOverrideUrlLoading(WebView view, String url)
                                          {
                                              // Any URL containing "tel:" is consumed by returning
                                              // true, so no dialer opens; other URLs keep the
                                              // default WebViewClient decision.
                                              boolean rt_value = true;
                                              if (url.indexOf("tel:") != -1) {
                                                  Log.i("", "数字识别拨号功能...已屏蔽");
                                              } else {
                                                  rt_value = super.shouldOverrideUrlLoading(view, url);
                                              }
                                              return rt_value;
                                          }
                                      }
        );

        //添加 Javascript 接口
        help_webView.addJavascriptInterface(new JavaScriptInterface(),JSInterface);
    }
    /**
     * Needs initHelpWebView to have run first. Shows the help view and loads a fixed help page
     * under the same web-files root as the main page, or the bundled placeholder when the root or
     * FunctionID is missing.
     */
    protected void loadHelpHtml(){
        help_webView.setVisibility(View.VISIBLE);
        if ((businessUrl==null)||(functionId == null)) {
            print(1,"URL为空");
            help_webView.loadUrl("file:///android_asset/android_web/androidnothing.htm");
        } else {
            print(1,"URL:" + businessUrl);
            // businessUrl is appended directly after "file:", so it must be an absolute path
            // ending in a separator for the help path to join correctly.
            help_webView.loadUrl("file:" + businessUrl + "CCDP_Web/zh-cn/Business/help/A041_help.html");
        }
    }
    protected void finishHelpHtml(){
        help_webView.setVisibility(View.GONE);
    }
    /**
     * Must run after getUrl. Loads businessUrl followed by functionId as a file URL, so root
     * /data/web/ and FunctionID a.html give file:/data/web/a.html; returns false and shows the
     * placeholder page when either part is missing.
     */
    protected boolean initUI(){
        initHelpWebView();

        webView=(WebView) findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );

        webView.setWebChromeClient(new DispChromeClient(this));
        // DispWebViewClient calls back into this activity when a page finishes or fails to load.
        webView.setWebViewClient(new DispWebViewClient(this));

        //添加 Javascript 接口
        webView.addJavascriptInterface(new JavaScriptInterface(),JSInterface);

        boolean rtValue =false;
        if ((businessUrl==null)||(functionId == null)) {
            rtValue =false;
            print(1,"URL为空");
            webView.loadUrl("file:///android_asset/android_web/androidnothing.htm");
        } else {
            rtValue = true;
            print(1,"URL:" + businessUrl);
            webView.loadUrl("file:" + businessUrl + functionId);
        }
        return rtValue;
    }


	private void getMainAddress(){
        // Root directory of the local web files, read from the shared YhConfig instance.
        businessUrl = YhConfig.getInstance().WEBFILES_USING;
	}

    /**
     * 按系统返回按键 退出应用
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent){
        // Back always returns true so the activity never closes on its own; only the dialog's OK
        // button calls endActivity. The search key is swallowed and other keys get default
        // handling.
        boolean  returnValue=true;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            String messge = getString(R.string.work_if_quit_work);

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.main_box_title))
                    .setMessage(messge)
                    .setPositiveButton(getString(R.string.main_box_button_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    print(2, "用户退出流程");
                                    endActivity();
                                }
                            })
                    .setNegativeButton(getString(R.string.main_box_button_clance),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    return;
                                }
                            }).show();
        }else if(keyCode == KeyEvent.KEYCODE_SEARCH){
            // 屏蔽搜索键
        }else{
            returnValue = super.onKeyDown(keyCode, keyEvent);
        }
        return returnValue;
    }

    // 创建功能菜单
    public boolean onCreateOptionsMenu(Menu menu) {
        // Titles and icons are paired by index; the single item uses id 0, which
        // onOptionsItemSelected treats as a forced quit.
        int[] menures = GetMenuRes();
        String[] title={getString(R.string.work_menu_force_quit)};

        menu.add(Menu.NONE, 0, 0, title[0]).setIcon(menures[0]);

        return super.onCreateOptionsMenu(menu);
    }

    private int[] GetMenuRes() {
        int[] values = new int[] {
                R.drawable.fk_record
        };
        return values;
    }

    // 功能菜单响应
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                print(2, "用户强制退出流程");
                // The subclass gets its chance to write out its log before the activity finishes.
                OutputLogToSdcard();
                endActivity();
                break;           
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * May be called from any thread because the dialog is built inside runOnUiThread. Touching
     * outside does not close it, and when exit is true the button also finishes the activity,
     * which is what DispWebViewClient asks for on load errors.
     */
    public void displayError(String title,String message, String button, final boolean exit) {
        final Activity activity=this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                dlg.setMessage(message);
                dlg.setTitle(title);
                dlg.setCancelable(false); // 点击Diadlog 其他区域不消失
                dlg.setPositiveButton(button,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.dismiss();
                        if (exit == true)
                            endActivity();
                    }
                });
                dlg.create();
                dlg.show();
            }
        });
    }

    // 清除WebView 缓存
    public void clearCache() {
        if (webView != null) {
            webView.clearCache(true);
        }
    }

    // 清除WebView 历史记录
    public void clearHistory() {
        if (webView != null) {
            webView.clearHistory();
        }
    }

    public void endActivity() {
        finish();
    }

    /**
     * Called from DispWebViewClient after each page other than about:blank finishes, and talks to
     * webView directly, so it must run on the main thread. Pushes four addResult lines (start
     * time, ID and INDEX, work server name, app version), then a setJavaReady message carrying the
     * decoded launch URL as UTF-8 bytes, Base64 without line breaks, turned into hex text by
     * ToolsHexString; the decoded text "ab", for example, becomes Base64 "YWI=" before the hex
     * step.
     */
    public void setStartMessage() {
        SimpleDateFormat adf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String text = adf.format(m_startDate);

        String sDebugString = getString(R.string.work_business_start_time, text);
        sendAppDataToJs(UiProtocol.addResult, sDebugString);

        String string = (getString(R.string.work_business_ID, idString, indexString));
        sendAppDataToJs(UiProtocol.addResult, string);

        string = getString(R.string.work_server_name, ModelManager.GetClassConfig().GetWorkServer().name);
        sendAppDataToJs(UiProtocol.addResult, string);
        String version = getString(R.string.work_main_version) + Version.getAppLocalVersion();
        sendAppDataToJs(UiProtocol.addResult, version);
        // Base64编码
        version = ToolsHexString.byteArrayToHexString(Base64.encode(URLDecoder.decode(webUrl).getBytes(Charset.forName("utf-8")), Base64.NO_WRAP));
        sendAppDataToJs(UiProtocol.setJavaReady,version);

    }

    /**
     * Comparison ignores case, so "ZH-CN" maps to "chs"; every other input, "en" included, yields
     * "en", and a null language throws.
     */
    public String convertLanguage(String language) {
        String languageStr = "en";
        if (language.compareToIgnoreCase("zh-cn") == 0)
            languageStr = "chs";
        else if (language.compareToIgnoreCase("en") == 0)
            languageStr = "en";
        return languageStr;
    }

    /**
     * 获取版本号
     * @return short[] 版本号
     */
    public short[] getVersionName()
    {
        short[] version = new short[4];
        String versionString = "1.0.0.3";
        String[] temp=versionString.split("\\.");
        for(int i=0; i<version.length && i < temp.length; i++){
            version[i]=Short.parseShort(temp[i]);
        }
        return version;
    }

    protected void checkNetworkSpeed(){
        String strMsg="";
        ServerConfig.SAddr addrMain=ModelManager.GetClassConfig().GetWorkServer();

        httpDownFile myhttpDownFile = new httpDownFile ( this );
        String strurl="http://"+addrMain.ip+":"+addrMain.webport+"/"+addrMain.webmaindir+"/"+addrMain.websubdir;
        strMsg =myhttpDownFile.checkSpeedFromHttp(strurl);
        SendCommandToUI(UiProtocol.addResult, strMsg);
    }

    /**
     * Receives every message that print accepts, in debug and release builds alike.
     */
    protected abstract void logToFile(String message);

    protected abstract void saveRecord(String message);

    /**
     * Receives the bytes converted from the page's SendJsDataToDev call, on the main thread.
     */
    public abstract void sendMessageToDev(byte[] data);

    /**
     * Runs on the main thread for RequestDataFromServer; a reply reaches the page only as a
     * ServerToJs Bundle carrying "stringJson" and the same "callbackId".
     */
    public abstract void ExecServer(int action,String jsonArgs,String callbackId);

    public abstract void ExecApp(int action,String jsonArgs,String callbackId);

    /**
     * 调试信息转换处理 级别Level : 0/1 Info; 2 Warn; 3 Error，仅输出级别不小于1的信息
     * @param level
     * @param objs 调试内容
     */
    public void print(int level,Object ... objs){
        if (1 <= level) {

            String message = "";
            try {
                for (Object obj : objs) {
                    if (obj instanceof byte[]) {
                        byte[] tmp = (byte[]) obj;
                        message += ToolsHexString.ByteArraytoHexString(tmp, tmp.length > 64 ? 64 : tmp.length);
                    }else if (obj instanceof String) {
                        message += obj;
                    }
                }
                if ("" != message && null != message) {
                    if (YhBuildConfig.isDebug()) {
                            LogUtils.d("print : " + message);
                    }
                    if (YhBuildConfig.isDebug()) {
                        switch (level) {
                            case 0:
                            case 1:
                                Log.i(TAG, message);
                                break;
                            case 2:
                                Log.w(TAG, message);
                                break;
                            case 3:
                                Log.e(TAG, message);
                                break;
                            default:
                                Log.i(TAG, message);
                        }

                        logToFile(message);
                    }else{
                        // 是否记录日志到SD卡
                        logToFile(message);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public abstract void OutputLogToSdcard();

    /**
     * Resolved from YhConfig when the instance is constructed, before onCreate runs.
     */
    protected String fileDirectory = YhConfig.getInstance().GetAppRootDir();

    private AsyncHttpClient asyncHttpClient = null;

    /**
     * Lazily builds one client per activity instance; synchronized so concurrent first calls
     * cannot create two. The timeout works out to 600000 ms, and the persistent cookie store is
     * seeded with a fresh cookie whose value is "ccdp2_" followed by a random UUID.
     */
    public synchronized AsyncHttpClient getAsyncHttpClient() {

        if (asyncHttpClient == null) {
            asyncHttpClient = new AsyncHttpClient();
            asyncHttpClient.setMaxConnections(100);
            asyncHttpClient.setTimeout(10 * 60 * 1000); // 10 minutes timeout
            PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
            BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "ccdp2_" + UUID.randomUUID());
            newCookie.setVersion(1);
            newCookie.setDomain("ccdp2");
            newCookie.setPath("/");
            myCookieStore.addCookie(newCookie);
            asyncHttpClient.setCookieStore(myCookieStore);
        }

        return asyncHttpClient;
    }

    /**
     * The raw launch URL, still encoded; getUrl and setStartMessage each decode their own copy.
     */
    private String webUrl = "";
    /**
     * Returns null when INDEX was absent from the launch URL.
     */
    public String getIndexString(){return indexString;}
}
