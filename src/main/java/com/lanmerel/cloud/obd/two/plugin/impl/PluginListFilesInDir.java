/*
 * Serves a directory-listing request from the web page. onExecute parses the JSON into a Req and
 * picks a start directory that must resolve under the parent of the app root directory. listFiles
 * then optionally steps up one level when ope is 1, and listDir builds the Rsp of names, directory
 * flags and file sizes. Whatever the outcome, the JSON result goes back to the UI through Respone
 * with the caller's callbackId, and is also returned.
 */
package com.lanmerel.cloud.obd.two.plugin.impl;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norroro.commons.assist.Check;
import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.three.build.config.YhBuildConfig;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.two.plugin.Plugin;
import com.lanmerel.cloud.obd.two.plugin.PluginResult;
import com.lanmerel.cloud.obd.two.plugin.gson.bean.BeanPluginListFilesInDir;
import com.lanmerel.cloud.obd.two.ui.activity.DispActivity;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;

import java.io.File;
import java.lang.reflect.Type;

import org.apache.commons.io.FileUtils;

public class PluginListFilesInDir extends Plugin {
    /**
     * Activity that receives every response; it is set once by the constructor and used only by
     * Respone.
     */
    private DispActivity ctx = null;

    public PluginListFilesInDir(DispActivity aCtx) {
        ctx = aCtx;
    }


    /**
     * 列出目录 f 下的文件和文件夹
     */
    public BeanPluginListFilesInDir.Rsp listDir(File f) {
        BeanPluginListFilesInDir.Rsp rsp = new BeanPluginListFilesInDir.Rsp();
        BeanPluginListFilesInDir.FileInfo fi = null;
        // listFiles returns null when f is not a directory or cannot be read; the Rsp then goes
        // back with nothing filled in.
        File[] files = f.listFiles();
        if (files != null) {
            rsp.curdir = f.getPath();
            // hasparent is 1 only for paths strictly below the app root string, e.g. root/logs
            // gives 1 while root itself or the level above it gives 0. This is a plain string
            // prefix test, not a canonical one.
            if(rsp.curdir.startsWith(YhConfig.getInstance().GetAppRootDir()) && !rsp.curdir.equals(YhConfig.getInstance().GetAppRootDir())){
                rsp.hasparent = 1;
            } else{
                rsp.hasparent = 0;
            }
            LogUtils.d("当前目录为：" + rsp.curdir);

            for (int i = 0; i < files.length; i++) {
                fi = new BeanPluginListFilesInDir.FileInfo();
                fi.file = files[i].getName();

                if (files[i].isFile()) {
                    fi.isdir = 0;
                    // Only regular files get a size; for directories filesize keeps whatever
                    // default the FileInfo bean gives it.
                    fi.filesize = FileUtils.sizeOf(files[i]);
                } else{
                    fi.isdir = 1;
                }

                rsp.files.add(fi);
            }
        }
        return rsp;
    }

    @Override
    public PluginResult onExecute(int action, String json, String callbackId) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, "ok");
        switch (action) {
        case UiProtocol.jsReqListFilesInDir: {
            try {
                BeanPluginListFilesInDir.Req builder = (BeanPluginListFilesInDir.Req) toReqBean(json);

                String folder = YhConfig.getInstance().GetAppRootDir();
                // The listing base is the parent of the app root: everything up to the last '/',
                // so a root of /a/b/c gives /a/b. A root without '/' makes substring throw, which
                // the catch reports as DEFAULT_EXCEPTION.
                folder = folder.substring(0, folder.lastIndexOf("/"));

                String listFilesfolder = null;
                if (Check.isEmpty(builder.curdir)) {
                    listFilesfolder = folder;
                } else if ((new File(builder.curdir).getCanonicalPath() + File.separator).startsWith(new File(folder).getCanonicalPath() + File.separator)) {
                    listFilesfolder = builder.curdir;
                    LogUtils.d("属于/yanhua目录的子目录");
                } else{
                    // Any curdir outside the base falls back to listing the base itself instead of
                    // failing.
                    listFilesfolder = folder;
                    LogUtils.d("已经在/yanhua目录的上级目录");
                }

                // builder.ope is applied after the containment check, inside listFiles.
                BeanPluginListFilesInDir.Rsp rsp = listFiles(listFilesfolder, builder.ope);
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

        // Runs for every action, so an unknown action still answers with the default 'ok' result.
        Respone(result.getJsonString(), callbackId);

        return result;
    }

    private void Respone(String stringJson, String callbackId) {
        if(YhBuildConfig.isDebug()){
            ctx.SendCommandToUI(UiProtocol.addResult, "响应js:" + stringJson);
        }
        Bundle args = new Bundle();
        args.putString("stringJson", stringJson);
        args.putString("callbackId", callbackId);
        ctx.SendCommandToUI(UiProtocol.jsReqListFilesInDir, args);
    }

    /**
     * ope 1 drops one trailing '/' and then the last path segment, e.g. /a/b/c/ becomes /a/b/c and
     * then /a/b; ope 0 and any other value list folder unchanged.
     */
    private BeanPluginListFilesInDir.Rsp listFiles(String folder, int ope) {
        switch(ope){
            case 1:{
                //返回上级目录
                int length = folder.length();
                int position = length - 1;
                if(folder.charAt(position) == '/'){
                    folder = folder.substring(0, position);
                }
                // A path with no '/' left makes lastIndexOf return -1 and substring throw;
                // onExecute's catch reports that as DEFAULT_EXCEPTION.
                folder = folder.substring(0, folder.lastIndexOf("/"));
                break;
            }
            case 0:{
                //列出folder目录下的所有文件和文件夹
                break;
            }
            default:{
                break;
            }
        }

        File f = new File(folder);

        return listDir(f);
    }

    @Override
    public Object toReqBean(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<BeanPluginListFilesInDir.Req>() {
		}.getType();
        // Gson returns null for null or empty json, and the field access in onExecute then throws
        // into its catch.
        BeanPluginListFilesInDir.Req entity = gson.fromJson(json, type);
        return entity;
    }

    @Override
    public void onDestroy() {
    }
}
