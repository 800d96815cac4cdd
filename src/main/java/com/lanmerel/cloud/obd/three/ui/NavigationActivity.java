/*
 * Shows web pages in a WebView: page links are mapped to files under a local web directory, copied
 * from assets when missing, or for notice pages to an address on the configured work server. A
 * private URL stack, filled on every page start by loadUrlInside, drives back, refresh and reload;
 * each method that touches it locks on the stack itself. A JavaScript bridge lets the page close
 * the activity, reload, and send Wi-Fi settings, and its calls are posted to the main-thread
 * handler. A broadcast receiver, registered only between onResume and onPause, passes device
 * connection changes to the page as a script call, while links carrying "#ID=" or "#TB=" start a
 * flow with screen size parameters added.
 */
package com.lanmerel.cloud.obd.three.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norroro.commons.app.DensityUtils;
import com.norroro.commons.log.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanmerel.cloud.obd.three.asset.AssetCopyer;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.three.gson.bean.SettingWifiInfoBean;
import com.lanmerel.cloud.obd.three.net.http.StartFlow;
import com.lanmerel.cloud.obd.three.wifi.YhWifiManager;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.db.log.ServerConfig;
import com.lanmerel.cloud.obd.two.db.log.WifiDBManager;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;
import com.lanmerel.cloud.obd.two.ui.activity.WebServerProtocal;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

public class NavigationActivity extends Activity {

    /**
     * Set only in initview; it stays null when onCreate finishes early because no page URL was
     * given.
     */
    private WebView mWebView = null;

    /**
     * Page history whose top is the page now shown; WebView's own history is used only to decide
     * whether back is handled.
     */
    private Stack<String> mUrlStack = new Stack<String>();
    /**
     * Set by SetErrorLanguage, which getMainAddress calls, so it is null until the first page
     * address has been built.
     */
    private volatile String mErrorUrl = null;
    /**
     * 1 when the device is reported connected, 0 otherwise; starting at 0 means a first "unable to
     * connect" broadcast sends nothing to the page.
     */
    private volatile int mDevConnectStatus = 0;

    AssetCopyer assetCopyer = null;

    /**
     * Name the bridge object is exposed under in page script, so a page calls
     * external.SendJsGoBack(...) and the other bridge methods.
     */
    private final static String JSInterface = "external";

    // assets中本地页面文件所在的目录前缀
    private final static String BASEURLFIX = "CCDP_Web/zh-cn/";

    /**
     * Guard that lets the positive button of showDialog start a flow once per dialog, even if
     * tapped again before the dialog closes.
     */
    private volatile boolean isStartFlow = false;

    private ProgressDialog pd;
    /**
     * Created with the activity, so Runnables posted to it run on the main thread, where WebView
     * and finish calls belong.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.navigation_main);
        Intent in = getIntent();
        // Must run before initview, because onPageStarted shows pd as soon as the first page
        // begins loading.
        init();
        // The boolean extra is keyed by this class's simple name; when absent it defaults to true,
        // which turns caching on in initview.
        boolean isNeedCache = in.getBooleanExtra(NavigationActivity.class.getSimpleName(), true);
        String webUrl = in.getStringExtra("subURL");
        LogUtils.d("webUrl = " + webUrl);
        // A missing or empty subURL closes the activity with RESULT_OK before any WebView setup.
        if (webUrl == null || webUrl.equals("")) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        initview(webUrl, isNeedCache);

        check3G();
    }

    /**
     * Posts a fixed probe request to the CCDP2 server with a five-second timeout; the response is
     * ignored and only a failure matters, shown as a long toast.
     */
    private void check3G() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ServerType", "99");
        params.put("DataType", "0");
        params.put("DataPack", "123");
        RequestParams rp = new RequestParams(params);

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setTimeout(5*1000);
        httpClient.post(WebServerProtocal.getCCDP2Server(), rp, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                Toast.makeText(NavigationActivity.this, "服务器连接不通畅，请检查网络是否正常", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void init() {
        pd = new ProgressDialog(this);
        pd.setMessage("Loading...");
    }

    /**
     * 加载本地页面文件 需要输入本地页面文件名
     */
    private String loadLocalUrl(String url) {
        // The greedy pattern matches from the first "pages/" to the end, so find succeeds once and
        // initialUrl holds that tail, e.g. "x/sub/pages/a/b.html" gives "pages/a/b.html".
        String mainAddress = null;

        // 正则表达式匹配
        Pattern pattern = Pattern.compile("pages/[\\s\\S]*");
        Matcher matcher = pattern.matcher(url);
        String initialUrl = null;
        while (matcher.find()) {
            initialUrl = matcher.group(0);
        }

        if (url.indexOf("notice.html") != -1) {
            mainAddress = getMainAddress(false, url.substring(url.indexOf("notice.html")));
        } else {
            mainAddress = getMainAddress(true, initialUrl);

            File file = new File(mainAddress);

            // Compares canonical paths, so a "pages/../../" tail that climbs out of the local web
            // directory loads the error page instead.
            if (!isInsideDirectory(file, new File(getLocalWebFilePath()))) {
                LogUtils.d("URL不在本地页面目录内:" + url);
                return mErrorUrl;
            }

            // 本地文件不存在时，从assets中拷贝过来
            if (!file.exists()) {
                // A missing local file is copied from the same relative path under the assets
                // prefix to its place in the local directory.
                AssetCopyer.copyFile(this, BASEURLFIX + initialUrl, mainAddress);
            }
            LogUtils.d("URL:" + mainAddress);
            // The "file:" prefix makes WebView load the result as a local file path.
            mainAddress = "file:" + mainAddress;
        }
        return mainAddress;
    }

    private void copyFromAsset() {

    }

    /**
     * Canonical paths resolve "." and ".." parts before comparing; the trailing separator stops
     * "/d/CCDP_Web2/x" from counting as inside "/d/CCDP_Web". The directory itself counts as
     * inside, and an IOException counts as outside.
     */
    private static boolean isInsideDirectory(File file, File dir) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @功能描述：获取指定文件下的路径
     */
    private String getLocalWebFilePath() {
        return YhConfig.getInstance().WEBFILES_USING + "CCDP_Web" + File.separator;
    }

    /**
     * 获取主地址path
     */
    private String getMainAddress(boolean isLocal, String fuction) {

        String mainAddress = null;
        // 获取配置中工作服务器ip
        ServerConfig.SAddr sa = ModelManager.GetClassConfig().GetWorkServer();

        // 根据服务器lcid来设置错误页面的语言
        SetErrorLanguage(sa.lcid);

        LogUtils.d("" + sa.ip);
        LogUtils.d("" + sa.webport);
        LogUtils.d("" + sa.webmaindir);
        LogUtils.d("" + sa.websubdir);

        if (isLocal) {
            mainAddress = getLocalWebFilePath() + sa.websubdir + "/" + fuction;
        } else {
            mainAddress = "http://" + sa.ip + ":" + sa.webport + "/" + sa.webmaindir + "/" + sa.websubdir + "/"
                    + fuction;
        }
        return mainAddress;
    }

    /**
     * 根据服务器lcid来设置错误页面的语言
     */
    public void SetErrorLanguage(String lcid) {
        // lcid must be non-null; "2052" selects androiderror.htm and every other value, "1033"
        // included, selects androiderror_en.htm.
        if (lcid.equals("2052"))
            mErrorUrl = "file:///android_asset/android_web/androiderror.htm";
        else if (lcid.equals("1033"))
            mErrorUrl = "file:///android_asset/android_web/androiderror_en.htm";
        else
            mErrorUrl = "file:///android_asset/android_web/androiderror_en.htm";
    }

    /**
     * 清除缓存并刷新当前页面
     */
    public void refresh() {
        // Clears the WebView cache and reloads the top of the stack; peek throws
        // EmptyStackException if no page has been recorded yet.
        synchronized (mUrlStack) {
            mWebView.clearCache(true);
            mWebView.loadUrl(mUrlStack.peek());

        }
    }

    /**
     * 按步数回退页面，历史不足时返回false
     */
    public boolean goBack(int direction) {
        // Needs more than n entries so a page remains to show: with three entries and direction
        // -1, one is popped and the new top is loaded, leaving two. With one entry nothing is
        // popped and false is returned.
        synchronized (mUrlStack) {
            boolean rb = true;
            int n = Math.abs(direction);
            if (mUrlStack.size() > n) {
                for (int i = 0; i < n; i++) {
                    mUrlStack.pop();
                }
                mWebView.loadUrl(mUrlStack.peek());
            } else {
                rb = false;
            }
            return rb;
        }
    }

    /**
     * Reloads the top of the stack without clearing the cache; direction is ignored, and false
     * means no page has been recorded.
     */
    public boolean reFlash(int direction) {

        synchronized (mUrlStack) {
            boolean rb = false;
            if (mUrlStack.size() > 0) {
                rb = true;
                mWebView.loadUrl(mUrlStack.peek());
            }
            return rb;
        }
    }

    public boolean goForward(int direction) {
        return false;
    }

    // 记录页面历史：已存在的地址会移到栈顶，其后的记录被丢弃
    public void loadUrlInside(String url) {
        // Top entries are moved to tempStack until url turns up. If found, only url is pushed
        // back, dropping the entries that were above it: [A,B,C] loading B gives [A,B]. If not
        // found, all entries return in order with url on top: [A,B,C] loading D gives [A,B,C,D].
        // Reloading the top page leaves the stack unchanged.
        synchronized (mUrlStack) {
            Stack<String> tempStack = new Stack<String>();
            tempStack.push(url);
            // Error pages are never recorded, so back and refresh skip over them.
            if (url.indexOf("androiderror") == -1) {
                int iCount = -1;

                int iSize = mUrlStack.size();
                int i = 1;
                for (; i < iSize + 1; ++i) {
                    String tempUrl = mUrlStack.pop();

                    tempStack.push(tempUrl);
                    if (tempUrl.equals(url)) {
                        iCount = i;
                        break;
                    }
                }
                if (iCount == -1) {
                    iCount = tempStack.size();
                } else {
                    iCount = 1;
                }

                for (i = 0; i < iCount; ++i) {
                    mUrlStack.push(tempStack.pop());
                }
                LogUtils.d("icount = " + iCount + " ,size = " + mUrlStack.size());
            }
        }
    }

    private void initview(String url, boolean yn) {
        mWebView = (WebView) findViewById(R.id.navigation_webview);
        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        // With caching on, pages come from cache when present and from the network otherwise; with
        // it off, the cache is never used.
        ws.setAppCacheEnabled(yn);

        if (!yn) {
            ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else {
            ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        if (url != null) {
            mWebView.loadUrl(loadLocalUrl(url));
            mWebView.setWebViewClient(mWebViewClient);
            mWebView.setWebChromeClient(mChromeClient);
            // The bridge methods are called by page script on a WebView thread, not the main
            // thread.
            mWebView.addJavascriptInterface(new JavaScriptInterface(), JSInterface);
        } else {
            LogUtils.d("URL为空");
            mWebView.loadUrl(mErrorUrl);
        }
    }

    @Override
    protected void onResume() {
        final IntentFilter intentFilter = new IntentFilter("STATUS_ACTION");
        // Paired with unregisterReceiver in onPause, so status broadcasts sent while paused are
        // missed and mDevConnectStatus may lag until the next one.
        registerReceiver(receiver, intentFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("STATUS_ACTION".equals(action)) {
                // The sender must put a Bundle under "KEY" holding a "status" string; a broadcast
                // without the bundle makes getString throw.
                Bundle bd = intent.getBundleExtra("KEY");
                LogUtils.d("收到广播消息：" + bd.getString("status"));
                if ("STATUS_BINDING".equals(bd.getString("status")) || "STATUS_BIND".equals(bd.getString("status"))) {

                } else if ("STATUS_DISCONNECT".equals(bd.getString("status"))) {
                    LogUtils.d("断开");

                } else if ("STATUS_CANCONN".equals(bd.getString("status"))) {
                    LogUtils.d("已经连接设备");
                    // APP连接上设备，APP发送数据给HTML
                    if (mDevConnectStatus != 1) {
                        mDevConnectStatus = 1;
                        sendAppDataToJs(1);
                    }
                } else if ("STATUS_UNABLECONN".equals(bd.getString("status"))) {
                    LogUtils.d("未连接设备");
                    // APP没有连接设备，APP发送数据给HTML
                    if (mDevConnectStatus != 0) {
                        mDevConnectStatus = 0;
                        sendAppDataToJs(0);
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rb = true;
        // Back is handled here only while WebView has history of its own; then the private stack
        // decides, and with too little history to go back the activity is finished. Other keys,
        // and back with no WebView history, fall to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            if (!goBack(-1)) {
                this.finish();
            }
        } else
            rb = super.onKeyDown(keyCode, event);
        return rb;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item refreshes the current page before default handling.
        refresh();

        return super.onOptionsItemSelected(item);
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            LogUtils.d("setWebViewClient = " + url);
            if (url.indexOf("tel:") != -1) {// 处理拨打电话
                LogUtils.d("数字识别拨号功能...已屏蔽");

            } else if (url.indexOf("#ID=") != -1 || url.indexOf("#TB=") != -1) {// 处理启动I-Flow事件
                // This one ID with "#TB=1" is deliberately left without action; other flow links
                // start a flow.
                if (url.indexOf("&ID=99900001") != -1 && url.indexOf("#TB=1") != -1) {

                } else {
                    startFlow(url);
                }
            } else if (url.indexOf("http://www.autoemaster.com") != -1) {// 处理打开广告页面
                // Links to one fixed outside host are handed to another app through ACTION_VIEW
                // instead of being shown here.
                Uri torepage = Uri.parse(url);
                Intent toweb = new Intent(Intent.ACTION_VIEW, torepage);
                startActivity(toweb);
            } else {// 处理页面跳转
                // All other links are mapped to a local file or notice address, so remote pages
                // are not loaded directly.
                mWebView.loadUrl(loadLocalUrl(url));
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtils.d("页面加载出错 url = " + failingUrl);
            // The error page's own load is not added to the history, because loadUrlInside skips
            // URLs containing "androiderror".
            mWebView.loadUrl(mErrorUrl);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            LogUtils.d("页面加载开始 url = " + url);
            // Every load, including back, refresh and error pages, passes here, which is where the
            // history stack gets updated; the dialog is not shown while the activity is finishing.
            if (!isFinishing()) {
                pd.show();
            }
            loadUrlInside(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!isFinishing()) {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            }
            super.onPageFinished(view, url);
            LogUtils.d("页面加载结束 url = " + url);
        }
    };

    private WebChromeClient mChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning true tells WebView the alert was handled, so no alert dialog appears; the
            // alert is confirmed so the page's script goes on.
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    };

    // 在FunctionID参数前插入屏幕尺寸参数后启动流程
    private void startFlow(String url) {

        // Uses the WebView's size in pixels and in dip. The pattern takes everything from the
        // first "&FunctionID=" to the end of the line, and the size parameters go in front of it:
        // "x#ID=5&FunctionID=7" at 1080x1920 becomes
        // "x#ID=5&screenWidth=1080&screenHeight=1920&screenWidthDip=..&screenHeightDip=..&FunctionID=7".
        // Without that part, they are appended at the end.
        View root = findViewById(R.id.navigation_webview);
        int screenHeight = root.getHeight();
        int screenWidth = root.getWidth();
        int screenWidthDip = DensityUtils.px2dip(this, screenWidth);
        int screenHeightDip = DensityUtils.px2dip(this, screenHeight);
        String subString = "";
        Pattern pattern = Pattern.compile("&FunctionID=(.)*");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            subString = matcher.group(0);
        }

        int FunctionID_pos = url.length() - subString.length();
        String prefix = url.substring(0, FunctionID_pos);
        StringBuilder url2 = new StringBuilder(prefix);
        url2.append("&screenWidth=").append(screenWidth).append("&screenHeight=").append(screenHeight).append("&screenWidthDip=").append(screenWidthDip)
                .append("&screenHeightDip=").append(screenHeightDip).append(subString);

        StartFlow startFlow = new StartFlow(this);
        startFlow.doInSubclass(url2.toString());
    }

    private void showDialog(final String url) {
        // Reset each time a dialog is built, so each new dialog can start a flow once.
        isStartFlow = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.main_box_info_businesstips));
        builder.setTitle(getResources().getString(R.string.main_box_title));
        builder.setPositiveButton(getResources().getString(R.string.main_box_tips_read), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LogUtils.d("sssssssssss");

                // Builds the same size-extended URL as startFlow, but only after the user confirms
                // in the dialog.
                if (!isStartFlow) {
                    isStartFlow = true;
                    dialog.dismiss();

                    View root = findViewById(R.id.navigation_webview);
                    int screenHeight = root.getHeight();
                    int screenWidth = root.getWidth();
                    int screenWidthDip = DensityUtils.px2dip(NavigationActivity.this, screenWidth);
                    int screenHeightDip = DensityUtils.px2dip(NavigationActivity.this, screenHeight);
                    String subString = "";
                    Pattern pattern = Pattern.compile("&FunctionID=(.)*");
                    Matcher matcher = pattern.matcher(url);
                    if (matcher.find()) {
                        subString = matcher.group(0);
                    }

                    int FunctionID_pos = url.length() - subString.length();
                    String prefix = url.substring(0, FunctionID_pos);
                    StringBuilder url2 = new StringBuilder(prefix);
                    url2.append("&screenWidth=").append(screenWidth).append("&screenHeight=").append(screenHeight).append("&screenWidthDip=")
                            .append(screenWidthDip).append("&screenHeightDip=").append(screenHeightDip).append(subString);

                    LogUtils.d("screenHeight = " + screenHeight + ",screenWidth = " + screenWidth + ",screenWidthDip =" + screenWidthDip
                            + ",screenHeightDip = " + screenHeightDip);

                    StartFlow startFlow = new StartFlow(NavigationActivity.this);
                    startFlow.doInSubclass(url2.toString());

                }
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.main_box_tips_return), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 向HTML传送APP状态参数
     */
    private void sendAppDataToJs(final int status) {
        // Posted to the main thread because WebView may only be driven from there; the page must
        // define jsRecvDevConnectStatus, which receives 1 for connected and 0 for not.
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    mWebView.loadUrl("javascript:jsRecvDevConnectStatus(" + status + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public class JavaScriptInterface {

        /**
         * 由Js控制 Android 回退（关闭当前页面）
         */
        @JavascriptInterface
        public void SendJsGoBack(int direction) {
            // direction is ignored; the activity is closed outright rather than stepping back
            // through the history stack.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    finish();
                }
            });

        }

        /**
         * 由Js控制 Android 刷新
         */
        @JavascriptInterface
        public void SendJsReflash(int direction) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Reloads the current top of the history; the page's direction argument is not
                    // passed on.
                    reFlash(0);
                }
            });
        }

        /**
         * 由Js控制 Android 向前
         */
        @JavascriptInterface
        public void SendJsGoForward(int direction) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Forward navigation has no effect; the call is only logged.
                    LogUtils.e("暂时不支持向前");
                }
            });
        }

        @JavascriptInterface
        public void JsSettingWifiInfo(final String json) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    SettingWifiInfoBean entity;
                    // Only JsonSyntaxException is caught, so a malformed payload changes no
                    // settings and attempts no connection; an empty one gives no entity and is
                    // skipped the same way.
                    try {
                        Gson gson = new Gson();

                        entity = gson.fromJson(json, SettingWifiInfoBean.class);
                        if (entity == null) {
                            return;
                        }

                        //尝试修改默认配置
                        WifiDBManager.setOneDefault(entity.toYhWifiInfo());

                        //尝试连接设备
                        YhWifiManager.getInstance().connect(entity.toYhWifiInfo());

                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }
}
