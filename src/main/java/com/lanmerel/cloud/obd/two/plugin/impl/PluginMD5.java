/*
 * Computes MD5 digests for a JSON request that names either files or literal strings, and returns
 * them to the page. onExecute clears the shared rsp list, then passes the single Data/Type pair
 * and each entry of arrays through CalculateMD5. That method appends one Md5Info per input, in
 * order, and CalculateRespone posts the JSON result to the UI with the callbackId.
 */
package com.lanmerel.cloud.obd.two.plugin.impl;

import android.os.Bundle;

import com.common.tools.ToolsHexString;
import com.common.tools.ToolsMD5;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norroro.commons.assist.Check;
import com.lanmerel.cloud.obd.three.build.config.YhBuildConfig;
import com.lanmerel.cloud.obd.two.plugin.Plugin;
import com.lanmerel.cloud.obd.two.plugin.PluginResult;
import com.lanmerel.cloud.obd.two.plugin.gson.bean.BeanPluginMd5;
import com.lanmerel.cloud.obd.two.ui.activity.DispActivity;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;

import java.lang.reflect.Type;

public class PluginMD5 extends Plugin {

    private DispActivity ctx = null;

    /**
     * Outlives each call and is reused; only its md5s list is reset per request.
     */
    private BeanPluginMd5.Rsp rsp = new BeanPluginMd5.Rsp();

    public PluginMD5(DispActivity ctx) {
        this.ctx = ctx;
    }

    @Override
    public PluginResult onExecute(int action, String json, String callbackId) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, "ok");

        switch (action) {
            case UiProtocol.jsReqMD5: {
                try {
                    // Clearing first matters because rsp is an instance field; without it each
                    // answer would carry every earlier digest.
                    rsp.md5s.clear();

                    BeanPluginMd5.Req builder = (BeanPluginMd5.Req) toReqBean(json);

                    String data = builder.Data;
                    String type = builder.Type;

                    // The top-level pair is skipped when Data is empty, but array entries are not
                    // filtered, so an empty entry still yields an Md5Info without md5.
                    if (!Check.isEmpty(data)) {
                        CalculateMD5(data, type);
                    }

                    if (!Check.isEmpty(builder.arrays)) {
                        for (int i = 0; i < builder.arrays.size(); i++) {
                            data = builder.arrays.get(i).Data;
                            type = builder.arrays.get(i).Type;

                            CalculateMD5(data, type);
                        }
                    }
                    result = new PluginResult(PluginResult.Status.OK, rsp);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = new PluginResult(PluginResult.Status.DEFAULT_EXCEPTION,
                            "onExecute-catch");
                }
                break;
            }
            default:
                break;
        }

        // Runs for every action, so an unknown action still answers with the default 'ok'.
        CalculateRespone(result.getJsonString(), callbackId);

        return result;
    }

    @Override
    public Object toReqBean(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<BeanPluginMd5.Req>() {
		}.getType();
        BeanPluginMd5.Req entity = gson.fromJson(json, type);
        return entity;
    }

    @Override
    public void onDestroy() {
    }

    /** <p>函数功能 : 返回JS <p>文件md5信息
     */
    private void CalculateRespone(String stringJson, String callbackId) {
        if(YhBuildConfig.isDebug()){
            ctx.SendCommandToUI(UiProtocol.addResult, "响应js:" + stringJson);
        }
        Bundle args = new Bundle();
        args.putString("stringJson", stringJson);
        args.putString("callbackId", callbackId);
        ctx.SendCommandToUI(UiProtocol.jsReqMD5, args);
    }

    /** <p>函数功能 : 计算md5值
     */
    public void CalculateMD5(String data, String type) throws Exception{
        byte[] byte_md5s = null;
        BeanPluginMd5.Md5Info md = new BeanPluginMd5.Md5Info();
        md.Data = data;
        md.Type = type;

        // Empty data or type still adds an entry echoing Data and Type with md5 unset, keeping the
        // output one-to-one with the inputs.
        if (Check.isEmpty(data) || Check.isEmpty(type)) {
            rsp.md5s.add(md);
            return;
        }

        // 'file' treats data as a path and digests the file's content; 'string' digests the UTF-8
        // bytes of data itself.
        if(type.equals("file")){
            byte_md5s = ToolsMD5.getFileMD5Byte(data);
        } else if(type.equals("string")){
            byte_md5s = ToolsMD5.getFileDataMD5(data.getBytes("UTF-8"));
        }

        // Any exception thrown while digesting propagates to onExecute's catch, and the whole
        // response becomes DEFAULT_EXCEPTION instead of a partial list.
        md.md5 = ToolsHexString.byteArrayToHexString(byte_md5s);
        rsp.md5s.add(md);
    }
}
