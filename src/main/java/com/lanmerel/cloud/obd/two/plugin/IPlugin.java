/*
 * Contract for JS-callable plugins: run an action with JSON parameters, clean up on page switch,
 * and turn JSON into a request object.
 */
package com.lanmerel.cloud.obd.two.plugin;

public interface IPlugin {
    /**
     * JS实际调用java的方法入口。 <br>
     *     
     */
    PluginResult execute(int action, String params, String callbackId);

    /**
     * 切换web页面时，清理插件实例。
     */
    void onDestroy();

    Object toReqBean(String json);
}
