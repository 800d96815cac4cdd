/*
 * Lets the page raise the timeout of the activity's HTTP client. Any requested timeOut above
 * 10,000 sets the client to a fixed 600,000 ms whatever the amount asked for, and smaller or equal
 * values leave it untouched. The result is only returned, not sent to the UI.
 */
package com.lanmerel.cloud.obd.two.plugin.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanmerel.cloud.obd.two.plugin.Plugin;
import com.lanmerel.cloud.obd.two.plugin.PluginResult;
import com.lanmerel.cloud.obd.two.plugin.gson.bean.BeanPluginSetHttpTimeOut;
import com.lanmerel.cloud.obd.two.ui.activity.DispActivity;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;

import java.lang.reflect.Type;

public class PluginSetHttpTimeOut extends Plugin {

    private DispActivity ctx = null;

    public PluginSetHttpTimeOut(DispActivity ctx) {
        this.ctx = ctx;
    }

    @Override
    public PluginResult onExecute(int action, String json, String callbackId) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, "ok");

        switch (action) {
        case UiProtocol.jsReqSetHttpTimeOut:{
            try {
                // Null or empty json gives a null Req, so reading timeOut throws and the result
                // becomes DEFAULT_EXCEPTION.
                BeanPluginSetHttpTimeOut.Req builder = (BeanPluginSetHttpTimeOut.Req) toReqBean(json);

                // E.g. timeOut 15000 sets 600000, while 10000 changes nothing; the setting stays
                // on ctx's client for all later requests made through it.
                if(builder.timeOut > 10 * 1000){
                    ctx.getAsyncHttpClient().setTimeout(10 * 60 * 1000);
                }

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
        Type type = new TypeToken<BeanPluginSetHttpTimeOut.Req>() {}.getType();
        BeanPluginSetHttpTimeOut.Req entity = gson.fromJson(json, type);
        return entity;
    }

    @Override
    public void onDestroy() {
    }
}
