/*
 * Fetches a file list from the server, then downloads each listed file, one at a time, into the
 * temporary download directory. startDownLoad posts the data pack, the list handler decodes the
 * Base64, '|'-separated reply into m_fileMap, and downLoadFile starts the next undownloaded entry.
 * Each successful download marks its entry and calls downLoadFile again, until no entry is left
 * and process.downloadFromSrvFinish() is called. Any failure goes through failFinish, which asks
 * the flow to quit with an interrupt and shows the message. deleteFiles later removes the saved
 * files named in the same map.
 */
package com.lanmerel.cloud.obd.two.dev;

import android.util.Base64;

import com.common.tools.ToolsString;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.ui.activity.FlowControl;
import com.lanmerel.cloud.obd.two.ui.activity.WebServerProtocal;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;
import com.lanmerel.cloud.obd.two.xml.tools.ResponeItem;
import com.lanmerel.cloud.obd.two.xml.tools.XmlTool;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class DownFilesFromSrv {
    /**
     * Keyed by the file name after the last '/', so two paths ending in the same name share one
     * entry and only the later one is downloaded.
     */
    private HashMap<String, FileInfo> m_fileMap = new HashMap<String, FileInfo>();
    private FlowControl ctx = null;
    private NormalProcess process = null;
    private AsyncHttpClient asyncHttpClient = null;

    public DownFilesFromSrv(AsyncHttpClient httpClient, NormalProcess process) {
        this.process = process;
        // ctx comes from the process and is used for UI-thread posting, logging and string
        // resources.
        ctx = process.ctx;
        this.asyncHttpClient = httpClient;
    }

    public void startDownLoad(final String url, final String pack) {

        ctx.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Map<String, String> map = new HashMap<String, String>();
                // The pack is sent Base64-encoded from its default-charset bytes.
                map.put("DataPack", Base64.encodeToString(pack.getBytes(), Base64.DEFAULT));
                map.put("DataType", "0");
                map.put("ServerType", WebServerProtocal.ServerType.fileDownLoad);
                final RequestParams params = new RequestParams(map);
                ctx.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The request is posted on the UI thread, and its reply goes to the list
                        // handler below.
                        asyncHttpClient.post(ctx, url, params, getFileNameHandler());
                    }
                });
            }
        });
    }

    private AsyncHttpResponseHandler getFileNameHandler() {
        // 建立处理文件列表请求的 Handler
        BinaryHttpResponseHandler handler = new BinaryHttpResponseHandler() {
            @Override
            public String[] getAllowedContentTypes() {
                // ".*" matches every content type, so BinaryHttpResponseHandler does not reject
                // the reply for its Content-Type.
                return new String[]{".*"};
            }

            // Format with one %s, filled with the reason text at each failure.
            String strFail = ctx.getString(R.string.filename_request_failed);

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                if (binaryData == null) {
                    ctx.print(1, "向服务器请求文件响应数据为空");
                    failFinish(String.format(strFail, "binaryData:null"));
                } else {
                    // 服务器的responseinfo是一个XML数据包
                    try {
                        List<ResponeItem> list = XmlTool.getResponeInfo(binaryData);
                        // Each item in the parsed reply is handled in turn, so a reply with
                        // several items can start several actions.
                        for (ResponeItem item : list) {
                            switch (item.getCodetype()) {
                                case WebServerProtocal.RspCodeType.success:
                                    if (item.getCodedata() == null || "".equals(item.getCodedata())) {
                                        failFinish(String.format(strFail, "E:Null"));
                                        ctx.print(1, "服务器响应文件列表为空");
                                    } else {
                                        // Example: the decoded text "fw/a.bin|cfg/b.xml" splits
                                        // into two paths, each logged before downloading starts.
                                        String strFiles = new String(Base64.decode(item.getCodedata(), Base64.DEFAULT));
                                        ctx.print(0, "收到服务器响应的文件列表:" + strFiles);
                                        String[] strArray = ToolsString.stringSplit(strFiles, "|");
                                        for (String str : strArray) {
                                            ctx.print(0, str);
                                        }
                                        // 到此为止得到了正确的文件列表，执行之后的任务
                                        downLoadOperate(strArray);
                                    }
                                    break;
                                case WebServerProtocal.RspCodeType.fail:
                                    ctx.print(1, "服务器执行失败:" + item.getCodedata());
                                    failFinish(String.format(strFail, "E:" + item.getCodedata()));
                                    break;
                                default:
                                    ctx.print(1, "收到服务器响应，待处理");
                                    failFinish(String.format(strFail, "E:switch-default"));
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        ctx.print(1, "处理请求文件响应出现异常");
                        failFinish(String.format(strFail, "E：catch"));
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                failFinish(String.format(strFail, "statusCode:" + statusCode));
                ctx.print(1, "请求文件失败，状态码和数据" + statusCode, errorResponse);
            }
        };
        return handler;
    }

    private void downLoadOperate(final String[] strArray) {
        if (strArray != null) {
            try {
                for (String str : strArray) {
                    // Example: "fw/a.bin" gives the key a.bin and the URL base server URL +
                    // "fw/a.bin".
                    String fileName = str.substring(str.lastIndexOf("/") + 1);
                    FileInfo file = new FileInfo(WebServerProtocal.getBaseServerUrl() + str, fileName, false);
                    m_fileMap.put(fileName, file);
                }
            } catch (Exception e) {
                e.printStackTrace();
                failFinish("文件列表解析异常");
                ctx.print(1, "文件列表解析异常");
            }
        }
        // 开始下载文件
        downLoadFile();
    }

    private void downLoadFile() {
        FileInfo fileInfo = null;
        // HashMap order is not insertion order, so files download in no set order; the first entry
        // not yet downloaded is taken.
        for (String key : m_fileMap.keySet()) {
            FileInfo file = m_fileMap.get(key);
            if (file.isDownloaded == false) {
                fileInfo = file;
                break;
            }
        }
        if (fileInfo != null) {
            ctx.print(1, "准备下载文件：" + fileInfo.getFileName());
            final String requestURL = fileInfo.getURL();
            final String fileName = fileInfo.getFileName();
            ctx.print(1, requestURL);
            ctx.runOnUiThread(new Runnable() {
                // The file is saved under DOWNLOAD_FILE_TEMP plus the bare name, so its getName()
                // matches the map key in onSuccess.
                File fileSave = new File(YhConfig.getInstance().DOWNLOAD_FILE_TEMP + fileName);

                @Override
                public void run() {
                    asyncHttpClient.get(requestURL, getDownloadFileHandler(fileSave));
                }
            });
        } else {
            ctx.print(1, "所有文件下载完成！");
            // 此时文件下载工作完全完成，通知主流程
            process.downloadFromSrvFinish();
        }
    }

    private FileAsyncHttpResponseHandler getDownloadFileHandler(File file) {
        // 建立处理文件下载响应的 Handler
        FileAsyncHttpResponseHandler handler = new FileAsyncHttpResponseHandler(file) {
            // Format string filled with the file name and the status code.
            String strFail = ctx.getString(R.string.work_req_file_failed);

            public boolean isUpload() {
                return false;
            }

            // bFirst_onProgress and lTotalSize remember the total from the first progress call;
            // later calls with a different total are not shown.
            boolean bFirst_onProgress = false;
            long lTotalSize = 0;

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                if (bFirst_onProgress == false) {
                    lTotalSize = totalSize;
                    bFirst_onProgress = true;
                }
                if (lTotalSize == totalSize) {
                    // The long product keeps bytesWritten * 100 from overflowing int on large
                    // files; e.g. 51200 of 204800 bytes gives 25%, and a total of 0 or less gives
                    // -1.
                    String message = String.format("下载进度 %d%%",
                            totalSize > 0 ? (bytesWritten * 100L / totalSize) : -1L);
                    ctx.SendCommandToUI(UiProtocol.addStatus, message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                ctx.print(1, String.format(strFail, file.getName(), statusCode));
                failFinish(String.format(strFail, file.getName(), statusCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                ctx.print(1, "下载文件成功：" + file.getName());
                // 找到文件队列中的该元素，修改它的状态
                try {
                    FileInfo fileInfo = m_fileMap.get(file.getName());
                    fileInfo.setIsDownloaded(true);
                } catch (NullPointerException e) {
                    failFinish(String.format(strFail, file.getName(), "E:null"));
                    e.printStackTrace();
                }
                // 继续下载其他文件
                downLoadFile();
            }
        };
        return handler;
    }

    private void failFinish(String message) {
        // Asks the flow to stop with Interrupt, then shows the message as a result line in the UI.
        ctx.wantQuit(FlowControl.QuitType.Interrupt);
        ctx.SendCommandToUI(UiProtocol.addResult, message);
    }

    /**
     * One listed file: its full URL, its bare name used as the map key, and whether its download
     * finished.
     */
    private class FileInfo {
        private String URL;
        private String fileName;
        private Boolean isDownloaded;

        public FileInfo(String URL, String fileName, boolean isDownloaded) {
            this.URL = URL;
            this.fileName = fileName;
            this.isDownloaded = isDownloaded;
        }

        public String getURL() {
            return URL;
        }

        public String getFileName() {
            return fileName;
        }

        public Boolean getIsDownloaded() {
            return isDownloaded;
        }

        public void setIsDownloaded(boolean isDownloaded) {
            this.isDownloaded = isDownloaded;
        }
    }

    /**
     * Deletes the saved copy of every file in the map, making it writable first. Missing files are
     * skipped, errors are only printed, and the map itself is kept.
     */
    public void deleteFiles() {
        Iterator<String> it = m_fileMap.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            FileInfo value = m_fileMap.get(key);
            ctx.print(0, YhConfig.getInstance().DOWNLOAD_FILE_TEMP + value.fileName);
            File file = new File(YhConfig.getInstance().DOWNLOAD_FILE_TEMP + value.fileName);
            if (file.exists()) {
                try {
                    if (!file.canWrite()) {
                        file.setWritable(true);
                    }
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
