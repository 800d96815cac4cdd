/*
 * Downloads a file in two asynchronous stages on behalf of JS. onExecute posts the requested name
 * and size, Base64-encoded as "name|size", to the CCDP2 server; getDownLoadAddress parses the XML
 * reply, decodes a relative download path from a code-0 item, checks that the save file resolves
 * inside the temp download directory, and issues a GET whose body getDownloadFileHandler writes to
 * that file. Progress goes to the status area, and the final absolute path or an error is sent to
 * JS by callback id through DownloadRespone. Each error branch sends its own reply.
 */
package com.lanmerel.cloud.obd.two.plugin.impl;

import android.os.Bundle;
import android.util.Base64;

import com.norroro.commons.log.LogUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanmerel.cloud.obd.three.build.config.YhBuildConfig;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.plugin.Plugin;
import com.lanmerel.cloud.obd.two.plugin.PluginResult;
import com.lanmerel.cloud.obd.two.ui.activity.DispActivity;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;
import com.lanmerel.cloud.obd.two.ui.activity.WebServerProtocal;
import com.lanmerel.cloud.obd.two.xml.tools.ResponeItem;
import com.lanmerel.cloud.obd.two.xml.tools.XmlTool;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class PluginDownLoad extends Plugin
{
    /**
     * Activity supplying the shared HTTP client, resources, logging and the UI message channel;
     * set once in the constructor.
     */
    private DispActivity ctx= null;

    public PluginDownLoad(DispActivity ctx)
    {
        this.ctx = ctx;
    }

    @Override
    public PluginResult onExecute(int action, String json, String callbackId)
    {
        // Returned at once and means only that the first request was queued; the saved path or an
        // error arrives later via DownloadRespone.
        PluginResult result = new PluginResult(PluginResult.Status.OK,"ok");
        JSONObject jsonObj = null;

        try
        {
            jsonObj = new JSONObject(json);

            switch(action)
            {
                case UiProtocol.jsReqDownLoadFile:
                {
                    // Stays null when fileName is absent, in which case string concatenation makes
                    // the data pack "null|0" and the save file end in "null".
                    String fileNmae = null;
                    int fileSize = 0;

                    if(!jsonObj.isNull("fileName"))
                    {
                        fileNmae = jsonObj.getString("fileName");
                    }

                    if(!jsonObj.isNull("fileSize"))
                    {
                        fileSize = jsonObj.getInt("fileSize");
                    }

                    String url = WebServerProtocal.getCCDP2Server();

                    // E.g. fileName "a.bin" and fileSize 1024 give "a.bin|1024".
                    String datapack = fileNmae + "|" + fileSize;
                    ctx.print(0, "JS请求下载参数：" + datapack);
                    ctx.print(0, "算法请求地址："+url);
                    RequestParams params = new RequestParams();

                    params.put("DataType", "0");
                    params.put("ServerType", "8");
                    // Base64.DEFAULT appends a line break to the encoded text, and getBytes uses
                    // the platform default charset.
                    params.put("DataPack", (Base64.encodeToString(datapack.getBytes(), Base64.DEFAULT)));
                    params.setHttpEntityIsRepeatable(true);

                    // The requested name is passed on so the second stage knows which file to
                    // create.
                    ctx.getAsyncHttpClient().post(ctx, url, params, getDownLoadAddress(callbackId, fileNmae));
                }
                break;

                default:
                    break;
            }
        }catch(Exception e)
        {
            e.printStackTrace();
            result = new PluginResult(PluginResult.Status.DEFAULT_EXCEPTION, "onExecute");
            // A JSON parse failure is both returned and pushed to JS with the real callback id.
            DownloadRespone(result.getJsonString(), callbackId);
        }
        return result;
    }

    @Override
    public void onDestroy(){};

    @Override
    public Object toReqBean(String json){return null;}

    /**
     * 获取下载地址回调
     * @param callbackId js回调id
     * @param fileName 保存的文件名
     * @return 下载地址请求响应处理器
     */
    private AsyncHttpResponseHandler getDownLoadAddress(String callbackId, String fileName)
    {
        // Held final for capture by the anonymous handler; each request binds its own callback id
        // and file name.
        final String mCallbackId = callbackId;
        final String mFileName = fileName;
        return new BinaryHttpResponseHandler()
        {
            String strFail = ctx.getString(R.string.request_download_error);
            @Override
            public String[] getAllowedContentTypes()
            {
                return new String[]{".*"};
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData)
            {
                // Replies are sent from inside each branch, so an empty item list sends nothing to
                // JS.
                PluginResult  rspMeg = new PluginResult(PluginResult.Status.NET_ERROR, "ok");

                try
                {
                    if(binaryData == null)
                    {
                        rspMeg = new PluginResult(PluginResult.Status.NULL_EXCEPTION, String.format(strFail, "binaryData:null"));
                        DownloadRespone(rspMeg.getJsonString(), mCallbackId);
                        ctx.print(1, rspMeg.getJsonString());
                    }
                    else
                    {
                        List<ResponeItem> list = XmlTool.getResponeInfo(binaryData);

                        // Every item is handled and answered on its own, unlike the single reply
                        // in PluginCalculate.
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
                                        DownloadRespone(rspMeg.getJsonString(), mCallbackId);
                                        ctx.print(1, rspMeg.getJsonString());
                                    }
                                    else
                                    {

                                        // The decoded text is a path that is appended to the base
                                        // server URL for the second request.
                                        String downloadUrl = new String(Base64.decode(responeItem.getCodedata(),Base64.DEFAULT));

                                        String saveDir = String.valueOf(YhConfig.getInstance().DOWNLOAD_FILE_TEMP);
                                        // Joined by plain concatenation, e.g. "/tmp/dl/" + "a.bin"
                                        // gives "/tmp/dl/a.bin".
                                        File fileSave = new File(saveDir + mFileName);

                                        // A name like "../x" under "/tmp/dl/" resolves to
                                        // "/tmp/x", which does not start with "/tmp/dl/", so it is
                                        // rejected with the "E:fileName" tag and nothing is
                                        // downloaded.
                                        if(!isInsideDir(new File(saveDir), fileSave))
                                        {
                                            rspMeg = new PluginResult(PluginResult.Status.INVALID_ACTION, String.format(strFail, "E:fileName"));
                                            DownloadRespone(rspMeg.getJsonString(), mCallbackId);
                                            ctx.print(1, rspMeg.getJsonString());
                                            // Leaves only the switch; the loop goes on with the
                                            // next item.
                                            break;
                                        }

                                        LogUtils.d("解析出下载地址："+downloadUrl+",fileSave："+fileSave.getAbsolutePath());
                                        // Starts the second stage; its handler writes the response
                                        // body into fileSave and answers JS when done.
                                        ctx.getAsyncHttpClient().get(WebServerProtocal.getBaseServerUrl()+downloadUrl, getDownloadFileHandler(fileSave,mCallbackId));

                                        //消息显示
                                        ctx.print(1, "请求下载文件："+WebServerProtocal.getBaseServerUrl()+downloadUrl);
                                    }
                                }
                                break;

                                /**
                                 * 服务器数据异常
                                 */
                                case 1:
                                {
                                    rspMeg = new PluginResult(PluginResult.Status.SERVER_ERROR, String.format(strFail, "E:" + responeItem.getCodedata()));
                                    DownloadRespone(rspMeg.getJsonString(), mCallbackId);
                                    ctx.print(1, rspMeg.getJsonString());
                                }
                                break;

                                default:
                                {
                                    /**
                                     * 无效数据
                                     */
                                    rspMeg = new PluginResult(PluginResult.Status.INVALID_ACTION, String.format(strFail, "E:switch-default"));
                                    DownloadRespone(rspMeg.getJsonString(), mCallbackId);
                                    ctx.print(1, rspMeg.getJsonString());
                                }
                                break;

                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    // Also catches the IOException that isInsideDir can raise while resolving
                    // canonical paths.
                    rspMeg = new PluginResult(PluginResult.Status.DEFAULT_EXCEPTION, String.format(strFail, "E：catch"));
                    DownloadRespone(rspMeg.getJsonString(), mCallbackId);
                    ctx.print(1, rspMeg.getJsonString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                // The tag carries the status code, e.g. "statusCode:404", and the raw error body
                // is passed only to the log.
                PluginResult rspMeg = new PluginResult(PluginResult.Status.NET_ERROR, String.format(strFail, "statusCode:" + statusCode));
                ctx.print(1, rspMeg.getJsonString(), errorResponse);
                DownloadRespone(rspMeg.getJsonString(), mCallbackId);
            }
        };
    }

    private FileAsyncHttpResponseHandler getDownloadFileHandler(File file, String CallbackId)
    {
        // Held final for capture; the file given to the handler is where the body is written.
        final String mCallbackId = CallbackId;
        return new FileAsyncHttpResponseHandler(file)
        {
            String strFail = ctx.getString(R.string.work_req_file_failed);
            // The first onProgress call records totalSize; later calls report progress only while
            // the total still equals that value.
            boolean bFirst_onProgress = false;
            long  lTotalSize = 0;

            public boolean isUpload()
            {
                return false;
            }


            @Override
            public void onProgress(int bytesWritten,int totalSize)
            {
                if(!bFirst_onProgress)
                {
                    lTotalSize = totalSize;
                    bFirst_onProgress = true;
                }

                if(lTotalSize == totalSize)
                {
                    // Multiplying by 100L before dividing keeps the percentage from truncating to
                    // 0 and from overflowing int; e.g. 512 of 2048 bytes gives 51200 / 2048 = 25,
                    // shown as 25%, and an unknown total of 0 or less shows -1.
                    long donePro = bytesWritten * 100L;//计算进度
                    String message = String.format("下载进度 %d%%",totalSize> 0 ? (donePro / totalSize) : -1L);//bytesWritten已下载的大小；totalSize总大小
                    ctx.SendCommandToUI(UiProtocol.addStatus, message);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file)
            {
                ctx.print(1, "下载文件成功："+file.getAbsolutePath());

                //js请求下载文件请求响应
                PluginResult rspMsg = new PluginResult(PluginResult.Status.OK, file.getAbsolutePath());
                // Debug builds also echo the exact JS reply into the UI result area.
                if(YhBuildConfig.isDebug())
                {
                    ctx.SendCommandToUI(UiProtocol.addResult, "响应js:"+rspMsg.getJsonString());
                }

                DownloadRespone(rspMsg.getJsonString(), mCallbackId);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file)
            {
                // strFail takes the file name and status code, and the throwable's message is
                // appended after them.
                String strMsg = String.format(strFail, file.getName(), statusCode)+"异常："+throwable.getMessage();

                ctx.print(1, strMsg);
                throwable.printStackTrace();

                //js请求下载文件请求响应
                PluginResult rspMsg = new PluginResult(PluginResult.Status.NET_ERROR, strMsg);
                if(YhBuildConfig.isDebug())
                {
                    ctx.SendCommandToUI(UiProtocol.addResult, "响应js:"+rspMsg.getJsonString());
                }

                DownloadRespone(rspMsg.getJsonString(), mCallbackId);
            }
        };
    }

    /**
     * Compares canonical paths so ".." segments are resolved, and appends a separator first so
     * that "/data/dl" does not match a sibling such as "/data/dl2/x".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException
    {
        String dirPath = dir.getCanonicalPath();
        if(!dirPath.endsWith(File.separator))
        {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Packs the JSON and callback id under stringJson and callbackId and sends them to the UI as
     * ServerToJs, matching PluginCalculate's CalculateRespone.
     */
    private void DownloadRespone(String stringJson, String callbackId)
    {
        Bundle bundle = new Bundle();
        bundle.putString("stringJson", stringJson);
        bundle.putString("callbackId", callbackId);
        ctx.SendCommandToUI(UiProtocol.ServerToJs, bundle);
    }
}
