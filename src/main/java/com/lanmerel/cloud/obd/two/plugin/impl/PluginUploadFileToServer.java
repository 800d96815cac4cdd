/*
 * Uploads a file named by the page to the server's UserLogUpload.aspx endpoint as a POST through
 * the activity's asynchronous HTTP client. onExecute first checks that the file exists and
 * resolves inside the parent of the app root directory. The page's answer comes later from the
 * handler built by UploadFileHandler, which reports success or failure through ResponeJs and
 * progress to the status bar. When the check fails, a FILE_NOT_FOUND answer is sent at once
 * instead.
 */
package com.lanmerel.cloud.obd.two.plugin.impl;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.two.plugin.Plugin;
import com.lanmerel.cloud.obd.two.plugin.PluginResult;
import com.lanmerel.cloud.obd.two.plugin.gson.bean.BeanPluginUploadFileToServer;
import com.lanmerel.cloud.obd.two.ui.activity.DispActivity;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;
import com.lanmerel.cloud.obd.two.ui.activity.WebServerProtocal;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;

import org.apache.http.Header;

public class PluginUploadFileToServer extends Plugin {
    private DispActivity ctx = null;

    /**
     * Holds the most recent request's callbackId and is overwritten by each call; the handler uses
     * the callbackId captured as its own parameter.
     */
    private String callbackId = null;

    public PluginUploadFileToServer(DispActivity ctx) {
        this.ctx = ctx;
    }

    @Override
    public PluginResult onExecute(int action, String json, String callbackId) {
        this.callbackId = callbackId;

        PluginResult result = new PluginResult(PluginResult.Status.OK, "ok");

        switch (action) {
        case UiProtocol.jsUploadFileToSerVer: {
            try {
                BeanPluginUploadFileToServer.Req builder = (BeanPluginUploadFileToServer.Req) toReqBean(json);

                // A null builder.file makes the File constructor throw, which is reported as
                // DEFAULT_EXCEPTION with the JSON-error text.
                File file = new File(builder.file);
                if (file.exists() && isInAppDir(file)) {
                    // 上传文件
                    RequestParams params = new RequestParams();
                    // DataType and EncryptType travel as form fields and the file itself as
                    // DataPack.
                    params.put("DataType", builder.type);
                    params.put("DataPack", file);
                    params.put("EncryptType", "0001");
                    // post returns at once and the outcome reaches the handler later, so the
                    // returned 'ok' only means the upload was started.
                    ctx.getAsyncHttpClient().post(ctx,
                            WebServerProtocal.getBaseServerUrl() + "UserLogUpload.aspx",
                            params, UploadFileHandler(ctx, file.getName(), callbackId));
                } else {
                    // This branch also covers existing files outside the allowed directory, which
                    // get the same not-found message.
                    result = new PluginResult(PluginResult.Status.FILE_NOT_FOUND, file.getName()
                            + " : 文件不存在");
                    ResponeJs(result.getJsonString(), callbackId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = new PluginResult(PluginResult.Status.DEFAULT_EXCEPTION, "json解析错误");
            }

            break;
        }
        default:
            break;
        }

        return result;
    }

    @Override
    public Object toReqBean(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<BeanPluginUploadFileToServer.Req>() {
        }.getType();
        BeanPluginUploadFileToServer.Req entity = gson.fromJson(json, type);
        return entity;
    }

    @Override
    public void onDestroy() {
    }

    /**
     * The base is the root up to its last '/', canonicalised; a root with no '/' or only one at
     * index 0 is used whole. The target counts as inside if it equals the base or starts with base
     * plus separator, so base /a/b accepts /a/b/x.log but not /a/bc/x.log. '..' segments and
     * symlinks are resolved first by getCanonicalPath.
     */
    private static boolean isInAppDir(File file) throws IOException {
        String root = YhConfig.getInstance().GetAppRootDir();
        int end = root.lastIndexOf("/");
        String basePath = new File(end > 0 ? root.substring(0, end) : root).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return target.equals(basePath) || target.startsWith(prefix);
    }


    /** <p>函数功能 : 上传异步回调函数
     */
    protected FileAsyncHttpResponseHandler UploadFileHandler(Context context, final String fileName, final String callbackId) {

        return new FileAsyncHttpResponseHandler(context) {

            // Per-handler state: the total from the first progress callback is remembered, and
            // later callbacks reporting a different total are ignored.
            boolean bFirst_onProgress = false;
            long lTotalSize = 0;

            public boolean isUpload() {
                return true;
            }


            @Override
            public void onFailure(int statusCode, Header[] headers,
                    Throwable throwable, File file) {
                // A failed upload answers with SERVER_ERROR and the file name, under the
                // callbackId captured when the handler was built.
                PluginResult result = new PluginResult(PluginResult.Status.SERVER_ERROR, fileName
                        + " : 上传失败");
                ResponeJs(result.getJsonString(), callbackId);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, fileName
                        + " : 上传成功");
                ResponeJs(result.getJsonString(), callbackId);

            }

            @Override
            public void onProgress(int current, int total) {
                if (!bFirst_onProgress) {
                    lTotalSize = total;
                    bFirst_onProgress = true;
                }
                if (lTotalSize == total) {
                    super.onProgress(current, total);

                    // Multiplying by 100L avoids int overflow for large byte counts; e.g. current
                    // 512000 of total 2048000 gives 25, and a total of 0 shows -1.
                    final long done = (current * 100L);
                    String statusBarText = String.format("上传进度 %d%%", total > 0 ? done
                            / total : -1L);

                    // Send Message
                    ctx.SendCommandToUI(UiProtocol.addStatus, statusBarText);
                }

            } // End onProgress

        };
    }


    /** <p>函数功能 : 向JS返回信息
     */
    private void ResponeJs(String stringJson, String callbackId) {
        // Every upload answer goes out under the jsUploadFileToSerVer command with its callbackId,
        // either at once from onExecute or later from the handler callbacks.
        Bundle args = new Bundle();
        args.putString("stringJson", stringJson);
        args.putString("callbackId", callbackId);
        ctx.SendCommandToUI(UiProtocol.jsUploadFileToSerVer, args);
    }
}
