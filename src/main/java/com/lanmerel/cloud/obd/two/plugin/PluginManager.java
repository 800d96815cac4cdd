/*
 * Routes JS requests to plugins by action code, creating each plugin on first use and caching it
 * for this manager. exec rewrites the JSON quotes, picks the plugin through getPlugin, runs it and
 * returns the result as a JSON string, or null when there is no result or any exception occurs.
 * onDestroy tells every cached plugin to clean up when the web page changes.
 */
package com.lanmerel.cloud.obd.two.plugin;

import android.webkit.WebView;

import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.two.plugin.impl.PluginCalculate;
import com.lanmerel.cloud.obd.two.plugin.impl.PluginDownLoad;
import com.lanmerel.cloud.obd.two.plugin.impl.PluginListFilesInDir;
import com.lanmerel.cloud.obd.two.plugin.impl.PluginMD5;
import com.lanmerel.cloud.obd.two.plugin.impl.PluginOpenDebug;
import com.lanmerel.cloud.obd.two.plugin.impl.PluginSaveFileInfo;
import com.lanmerel.cloud.obd.two.plugin.impl.PluginSeachFile;
import com.lanmerel.cloud.obd.two.plugin.impl.PluginSetHttpTimeOut;
import com.lanmerel.cloud.obd.two.plugin.impl.PluginUploadFileToServer;
import com.lanmerel.cloud.obd.two.ui.activity.DispActivity;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 用来处理不同插件的请求
 *
 */
public final class PluginManager
{
    /**
     * Cache holding one plugin per action code; only getPlugin fills it.
     */
    private HashMap<Integer, IPlugin> plugins;
    private final WebView webView;
    private final DispActivity ctx;
    private final String TAG = PluginManager.class.getSimpleName();

    public PluginManager(WebView webview, DispActivity ctx) {
        plugins = new HashMap<Integer, IPlugin>();
        this.webView = webview;
        this.ctx = ctx;
    }

    public String exec(int action, String json, String callbackId) {
        String ret = null;
        try {
            LogUtils.d("js1请求:" + json);
            // Turns single quotes into double quotes so JS-style text such as {'a':1} becomes
            // valid JSON {"a":1}.
            json = json.replace("'", "\"").replace("'", "\"");
            LogUtils.d("js2请求:" + json);
            // An action code with no plugin gives null here, the execute call then throws, and the
            // catch makes exec return null.
            IPlugin app = getPlugin(action);
            PluginResult result = app.execute(action, json, callbackId);
            if (result != null) {
                ret = result.getJsonString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 根据插件action，返回对应插件
     */
    private IPlugin getPlugin(int action) {
        IPlugin plugin = null;
        // A hit returns the same instance as earlier calls, so a plugin keeps its state across
        // requests for as long as this manager lives.
        if (plugins.containsKey(action)) {
            plugin = plugins.get(action);
        } else {
            switch (action) {
                case UiProtocol.jsReqDownLoadFile:
                    plugin = new PluginDownLoad(ctx);
                    break;
                case UiProtocol.jsReqCalculate:
                    plugin = new PluginCalculate(ctx);
                    break;
                case UiProtocol.jsReqSeachFile:
                    plugin = new PluginSeachFile(ctx);
                    break;
                case UiProtocol.jsReqSaveFileInfo:
                    plugin = new PluginSaveFileInfo(ctx);
                    break;
                case UiProtocol.jsReqMD5:
                    plugin = new PluginMD5(ctx);
                    break;
                case UiProtocol.jsReqListFilesInDir:
                    plugin = new PluginListFilesInDir(ctx);
                    break;
                case UiProtocol.jsReqSetHttpTimeOut:
                    plugin = new PluginSetHttpTimeOut(ctx);
                    break;
                case UiProtocol.jsOpenDebug:
                    // This is the only plugin built without the activity.
                    plugin = new PluginOpenDebug();
                    break;
                case UiProtocol.jsUploadFileToSerVer:
                    plugin = new PluginUploadFileToServer(ctx);
                    break;
            }

            // Unknown codes are not stored, so onDestroy never meets a null plugin.
            if (plugin != null) {
                plugins.put(action, plugin);
            }
        }
        return plugin;
    }

    /**
     * 切换web页面时，清理插件实例
     */
    public void onDestroy() {
        // The map is not emptied, so after onDestroy later requests reuse the same plugin
        // instances.
        Set<Map.Entry<Integer, IPlugin>> s = plugins.entrySet();

        Iterator<Map.Entry<Integer, IPlugin>> it = s.iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, IPlugin> entry = it.next();
            IPlugin plugin = entry.getValue();
            plugin.onDestroy();
        }
    }
}
