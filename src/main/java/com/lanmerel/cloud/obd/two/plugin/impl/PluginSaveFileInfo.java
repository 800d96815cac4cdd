/*
 * Records file-path entries sent by the page into the process-wide SaveUserFileMap, keyed by each
 * entry's index as a string. Entries with pathType 1 get the download temp directory prefixed
 * first; others are stored as given. Only the returned PluginResult carries the outcome; apart
 * from one log line per entry, nothing is sent to the UI.
 */
package com.lanmerel.cloud.obd.two.plugin.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norroro.commons.assist.Check;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.two.dev.SaveUserFileMap;
import com.lanmerel.cloud.obd.two.plugin.Plugin;
import com.lanmerel.cloud.obd.two.plugin.PluginResult;
import com.lanmerel.cloud.obd.two.plugin.gson.bean.BeanPluginSaveFileInfo;
import com.lanmerel.cloud.obd.two.ui.activity.DispActivity;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;

import java.lang.reflect.Type;

public class PluginSaveFileInfo extends Plugin {

    private DispActivity ctx = null;

    public PluginSaveFileInfo(DispActivity ctx) {
        this.ctx = ctx;
    }

    @Override
    public PluginResult onExecute(int action, String json, String callbackId) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, "ok");
        switch(action){
            case UiProtocol.jsReqSaveFileInfo:{
                try{
                    BeanPluginSaveFileInfo.Req builder = (BeanPluginSaveFileInfo.Req) toReqBean(json);
                    // A null Req from null or empty json is skipped and still returns OK; a null
                    // arrays list would throw in the for-each and become DEFAULT_EXCEPTION.
                    if (!Check.isNull(builder)) {
                        for (BeanPluginSaveFileInfo.SaveFileInfo sfi : builder.arrays) {
                            if(sfi.pathType == 1){
                                // Plain string concatenation, so the separator must come from
                                // DOWNLOAD_FILE_TEMP's end or filePath's start. The bean itself is
                                // modified, and that modified object is what gets stored.
                                sfi.filePath = YhConfig.getInstance().DOWNLOAD_FILE_TEMP + sfi.filePath;
                            }
                            // Entries put before an exception stay in the map even though the
                            // result then becomes DEFAULT_EXCEPTION.
                            SaveUserFileMap.getInstance().put(Integer.toString(sfi.index), sfi);
                            ctx.print(0, "存储文件路径 ：" + sfi.filePath);
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    result = new PluginResult(PluginResult.Status.DEFAULT_EXCEPTION,"onExecute-catch");
                }
                break;
            }
            default:{
                break;
            }
        }

        return result;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public Object toReqBean(String json){
        Gson gson = new Gson();
        Type type = new TypeToken<BeanPluginSaveFileInfo.Req>() {
        }.getType();
        BeanPluginSaveFileInfo.Req entity = gson.fromJson(json, type);
        return entity;
    }
}
