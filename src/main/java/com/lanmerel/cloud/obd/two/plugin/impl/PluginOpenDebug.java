/*
 * Handles the page's debug-open request by parsing the JSON into a Req and calling
 * printNetworkLayer on it. The result is OK, or DEFAULT_EXCEPTION if parsing or that call throws.
 * It is only returned and never sent to the UI.
 */
package com.lanmerel.cloud.obd.two.plugin.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanmerel.cloud.obd.two.plugin.Plugin;
import com.lanmerel.cloud.obd.two.plugin.PluginResult;
import com.lanmerel.cloud.obd.two.plugin.gson.bean.BeanPluginOpenDebug;
import com.lanmerel.cloud.obd.two.ui.activity.FlowControl;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;

import java.lang.reflect.Type;

public class PluginOpenDebug extends Plugin {

    /**
     * No constructor or setter assigns ctx, so it stays null, and no method here reads it.
     */
    private FlowControl ctx = null;

    @Override
    public PluginResult onExecute(int action, String json, String callbackId) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, "ok");

        switch (action) {
        case UiProtocol.jsOpenDebug:{
            try {
                // Gson returns null for null or empty json, so the method call on builder that
                // follows throws into the catch.
                BeanPluginOpenDebug.Req builder = (BeanPluginOpenDebug.Req) toReqBean(json);

                if(builder.isDebug()){
                }
                builder.printNetworkLayer();

            } catch (Exception e) {
                e.printStackTrace();
                result = new PluginResult(PluginResult.Status.DEFAULT_EXCEPTION, "onExecute-catch");
            }

            break;
        } default:
            break;
        }

        return result;
    }

    @Override
    public Object toReqBean(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<BeanPluginOpenDebug.Req>() {}.getType();
        BeanPluginOpenDebug.Req entity = gson.fromJson(json, type);
        return entity;
    }

    @Override
    public void onDestroy() {
    }
}
