/*
 * Turns a JS calculation request into an asynchronous HTTP POST and routes the answer back to JS
 * by callback id. onExecute reads subURL and the "data" array, flattens every key/value pair into
 * form parameters and posts them with a handler built by getCalculateHandler. That handler parses
 * the reply as XML items; code 0 carries Base64 data that is returned as hex text, code 1 is a
 * server error, anything else is invalid. Each outcome is wrapped in a PluginResult and handed to
 * the activity through CalculateRespone, while onExecute itself returns at once.
 */
package com.lanmerel.cloud.obd.two.plugin.impl;

import android.os.Bundle;

import com.common.tools.ToolsHexString;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.plugin.Plugin;
import com.lanmerel.cloud.obd.two.plugin.PluginResult;
import com.lanmerel.cloud.obd.two.ui.activity.DispActivity;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;
import com.lanmerel.cloud.obd.two.ui.activity.WebServerProtocal;
import com.lanmerel.cloud.obd.two.xml.tools.ResponeItem;
import com.lanmerel.cloud.obd.two.xml.tools.XmlTool;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCalculate extends Plugin
{
    /**
     * Activity supplying the shared HTTP client, string resources, logging and the UI message
     * channel; set once in the constructor.
     */
    private DispActivity ctx= null;

    public PluginCalculate(DispActivity ctx)
    {
        this.ctx = ctx;
    }

    @Override
    public PluginResult onExecute(int action, String json, String callbackId)
    {
        // Returned synchronously and means only that the request was queued; the computed answer
        // reaches JS later through CalculateRespone.
        PluginResult result = new PluginResult(PluginResult.Status.OK,"ok");

        JSONObject jsonObj = null;

        try
        {
            jsonObj = new JSONObject(json);

            // The JSON is parsed before this switch, so malformed input throws for any action;
            // actions other than jsReqCalculate fall to default and return the initial OK with no
            // request sent.
            switch(action)
            {
                case UiProtocol.jsReqCalculate:
                {
                    // isNull is true both for a missing key and for a JSON null, and either case
                    // skips the request and yields the NULL_EXCEPTION result further down.
                    if (!jsonObj.isNull("subURL"))
                    {
                        String url = WebServerProtocal.getBaseServerUrl()+jsonObj.optString("subURL");
                        ctx.print(0,"算法请求地址："+url);
                        // Throws if "data" is missing or not an array; the catch below turns that
                        // into a DEFAULT_EXCEPTION result.
                        JSONArray array = jsonObj.getJSONArray("data");

                        RequestParams params = new RequestParams();
                        // Marks the request body repeatable so the client can send it again if it
                        // retries.
                        params.setHttpEntityIsRepeatable(true);

                        // All objects in the array are merged into one parameter set, e.g.
                        // [{"a":"1"},{"b":"2"}] posts a=1 and b=2; an element that is not an
                        // object fails the cast and lands in the catch.
                        for(int i = 0; i < array.length(); i++)
                        {
                            JSONObject object = (JSONObject) array.get(i);

                            @SuppressWarnings("unchecked")
                            Iterator<?>it = object.keys();

                            while(it.hasNext())
                            {
                                String key = (String)it.next();//get key
                                String value = object.getString(key);//get value
                                params.put(key,value);
                            }
                        }
                        // The post is asynchronous; this break skips the error result below, so
                        // reaching that line means subURL was absent.
                        ctx.getAsyncHttpClient().post(ctx, url, params, getCalculateHandler(callbackId));
                        break;
                    }
                    result = new PluginResult(PluginResult.Status.NULL_EXCEPTION, "json对象:subURL不存在");
                    break;
                }
                default:
                    break;
            }
        }catch(Exception e)
        {
            // Any parse or cast failure both replaces the returned result and pushes the same
            // error JSON to the UI.
            e.printStackTrace();
            result = new PluginResult(PluginResult.Status.DEFAULT_EXCEPTION, "onExecute-catch");
            CalculateRespone(result.getJsonString(), "onExecute");
        }
        return result;
    }

    @Override
    public void onDestroy(){};

    @Override
    public Object toReqBean(String json){return null;}

    /**
     * 计算请求回调
     * @param callbackId js回调id
     * @return 算法请求响应处理器
     */
    private AsyncHttpResponseHandler getCalculateHandler(String callbackId)
    {
        // Held final so the anonymous handler can capture it; every request gets its own handler
        // bound to its own callback id.
        final String mCallbackId = callbackId;
        return new BinaryHttpResponseHandler()
        {
            // Format string from resources with a slot that each error branch fills with a short
            // tag such as "E:Null".
            String strFail = ctx.getString(R.string.request_calculate_error);
            @Override
            public String[] getAllowedContentTypes()
            {
                // Accepting ".*" stops the binary handler from rejecting replies whose content
                // type is not listed and reporting them as failures.
                return new String[]{".*"};
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData)
            {
                // If the parsed item list is empty, this initial NET_ERROR result is what gets
                // sent to JS.
                PluginResult  rspMeg = new PluginResult(PluginResult.Status.NET_ERROR, "ok");

                try
                {
                    if(binaryData == null)
                    {
                        rspMeg = new PluginResult(PluginResult.Status.NULL_EXCEPTION, String.format(strFail, "binaryData:null"));
                    }
                    else
                    {
                        List<ResponeItem> list = XmlTool.getResponeInfo(binaryData);

                        // Each item overwrites rspMeg, so with several items only the last one's
                        // outcome is sent; exactly one message goes out per reply.
                        for(ResponeItem responeItem : list)
                        {
                            switch(responeItem.getCodetype())
                            {
                                /**
                                 * 正常
                                 */
                                case 0:
                                {
                                    if(responeItem.getCodedata() == null || "".equals(responeItem.getCodedata()))
                                    {
                                        rspMeg = new PluginResult(PluginResult.Status.NULL_EXCEPTION,  String.format(strFail, "E:Null"));
                                    }
                                    else
                                    {
                                        // E.g. codedata "AQL/" decodes to the bytes 0x01 0x02
                                        // 0xFF, which ToolsHexString renders as hex text for JS.
                                        rspMeg = new PluginResult(PluginResult.Status.OK, ToolsHexString.byteArrayToHexString(Base64.decode(responeItem.getCodedata(),Base64.DEFAULT)));//数据base64解码后转为十六进制字符串返回js
                                    }
                                }
                                break;

                                /**
                                 * 服务器数据异常
                                 */
                                case 1:
                                {
                                    // The server's own code data is embedded after "E:" so JS sees
                                    // the server's message.
                                    rspMeg = new PluginResult(PluginResult.Status.SERVER_ERROR, String.format(strFail, "E:" + responeItem.getCodedata()));
                                }
                                break;

                                default:
                                {
                                    /**
                                     * 无效数据
                                     */
                                    rspMeg = new PluginResult(PluginResult.Status.INVALID_ACTION, String.format(strFail, "E:switch-default"));
                                }
                                break;
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    // Catches XML parse failures and Base64 decode errors alike; the reply is
                    // still sent below, so JS always receives one answer on success.
                    rspMeg = new PluginResult(PluginResult.Status.DEFAULT_EXCEPTION, String.format(strFail, "E：catch"));
                    e.printStackTrace();
                }

                CalculateRespone(rspMeg.getJsonString(), mCallbackId);
                ctx.print(1, rspMeg.getJsonString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                // The message is fixed regardless of status code; the error body is decoded as
                // UTF-8 only for the log and is not sent to JS.
                PluginResult  rspMeg = new PluginResult(PluginResult.Status.NET_ERROR, "服务器连接不通畅，请检查网络是否正常。");
                ctx.print(1, rspMeg.getJsonString(), (errorResponse == null ? "errorResponse ==null" :new String(errorResponse, Charset.forName("UTF-8"))));
                CalculateRespone(rspMeg.getJsonString(), mCallbackId);
            }

            @Override
            public void onFinish()
            {
                super.onFinish();
                // Runs after success and failure alike and sets the shared client's timeout to
                // 600000 ms, i.e. 10 minutes, which affects all later requests on that client.
                ctx.getAsyncHttpClient().setTimeout(600000);
            }
        };
    }

    /**
     * Packs the result JSON and callback id under the keys stringJson and callbackId and sends
     * them to the UI as ServerToJs, the same keys PluginDownLoad uses.
     */
    private void CalculateRespone(String stringJson, String callbackId)
    {
        Bundle bundle = new Bundle();
        bundle.putString("stringJson", stringJson);
        bundle.putString("callbackId", callbackId);
        ctx.SendCommandToUI(UiProtocol.ServerToJs, bundle);
    }
}
