/*
 * Downloads a list of files from the work server's web root into WEBFILES_DOWNLOAD, one at a time
 * and under the same relative paths. downLoadOperate fills a map keyed by server path, and
 * downLoadFile starts the first entry not yet marked downloaded. Each successful, MD5-verified
 * response marks its entry and calls downLoadFile again, so files are chained one after another
 * through the async handler. index, total, curDownloadFile and curPro describe the file in flight.
 * A path outside the root, an HTTP failure or an MD5 mismatch reports onDownloadFailure and ends
 * the chain.
 */
package com.lanmerel.cloud.obd.three.update.resource;

import com.android.common.utils.FileUtils;
import com.common.tools.ToolsMD5;
import com.norroro.commons.assist.Check;
import com.norroro.commons.log.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.two.db.log.ServerConfig;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.Header;

public class YhFilesDownload {
    /**
     * HashMap iteration has no defined order, so files download in no particular sequence. A
     * repeated Path keeps only the last Item.
     */
    private HashMap<String, DownloadFileInfo> m_fileMap = new HashMap<String, DownloadFileInfo>();
    private AsyncHttpClient asyncHttpClient = null;
    private YhFilesDownloadCallback callback = null;

    private int total = 0;
    /**
     * Counts files started, so it is the 1-based number of the file in flight.
     */
    private volatile int index = 0;
    private DownloadFileInfo curDownloadFile = null;
    /**
     * The last percentage reported for the current file; it is reset to 0 whenever a new file
     * starts.
     */
    private int curPro = 0;

    public YhFilesDownload(YhFilesDownloadCallback callback) {
        asyncHttpClient = new AsyncHttpClient();
        this.callback = callback;
    }

    private String getYhHttpServerRootPath() {
        ServerConfig.SAddr addr = ModelManager.GetClassConfig().GetWorkServer();
        return "http://" + addr.ip + ":" + addr.webport + "/" + addr.webserverroot + "/";
    }

    public void downLoadOperate(List<UpdateBean.JsToApp.Item> list) {
        this.index = 0;
        this.total = 0;
        if (!Check.isEmpty(list)) {
            for (UpdateBean.JsToApp.Item item : list) {
                // getFullPath keeps the trailing separator, so fullPath + fileName rebuilds Path.
                // For example, "a/b/c.js" becomes "a/b/" and "c.js".
                String fullPath = FilenameUtils.getFullPath(item.Path);
                String fileName = FilenameUtils.getName(item.Path);
                DownloadFileInfo file = new DownloadFileInfo(fullPath, fileName, false, item.MD5, item.FileSize);
                m_fileMap.put(item.Path, file);
            }
        }
        // total counts distinct paths, which can be fewer than the list length.
        total = m_fileMap.size();
        downLoadFile();
    }

    private void downLoadFile() {
        DownloadFileInfo downloadFileInfo = null;
        // Rescans the whole map on each call and takes the first entry not yet downloaded.
        for (String fileName : m_fileMap.keySet()) {
            DownloadFileInfo file = m_fileMap.get(fileName);
            if (!file.getIsDownloaded()) {
                downloadFileInfo = file;
                break;
            }
        }
        if (downloadFileInfo != null) {
            // Incremented before the request, so the first file reports index 1.
            index++;
            curPro = 0;
            LogUtils.d("准备下载文件：" + downloadFileInfo.getFileName());
            File fileSave = new File(YhConfig.getInstance().WEBFILES_DOWNLOAD + downloadFileInfo.getFullPath() + downloadFileInfo.getFileName());
            // Rejects paths such as "../x" whose canonical form leaves the download root, and
            // reports a failure without requesting the file.
            if (!isInsideDownloadRoot(fileSave)) {
                LogUtils.d("文件路径无效：" + downloadFileInfo.getURL());
                if (!Check.isNull(callback)) {
                    callback.onDownloadFailure(downloadFileInfo.getFileName(), "文件路径无效");
                }
                return;
            }
            // Creates the target directories before the handler writes the response to fileSave.
            FileUtils.makeFolders(YhConfig.getInstance().WEBFILES_DOWNLOAD + downloadFileInfo.getFullPath());
            curDownloadFile = downloadFileInfo;
            asyncHttpClient.get(getYhHttpServerRootPath() + downloadFileInfo.getURL(), getDownloadFileHandler(fileSave));
        } else {
            LogUtils.d("所有文件下载完成！");
        }
    }

    private boolean isInsideDownloadRoot(File file) {
        try {
            String root = new File(YhConfig.getInstance().WEBFILES_DOWNLOAD).getCanonicalPath();
            String path = file.getCanonicalPath();
            // The separator is appended so that root "/data/dl" does not accept "/data/dl2/x".
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private FileAsyncHttpResponseHandler getDownloadFileHandler(File file) {
        // bFirst_onProgress and lTotalSize capture the totalSize from the first progress event,
        // and later events are compared against it.
        FileAsyncHttpResponseHandler downloadFileHand = new FileAsyncHttpResponseHandler(file) {
            String strMsg = "正在下载文件: %1$s (%2$d%%)";
            String strFail = "请求文件失败:(%1$s),状态码:(%2$s)";
            boolean bFirst_onProgress = false;
            long lTotalSize = 0;

            public boolean isUpload() {
                return false;
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                if (bFirst_onProgress == false) {
                    lTotalSize = totalSize;
                    bFirst_onProgress = true;
                }
                // Progress is reported only while totalSize matches the first value seen.
                if (lTotalSize == totalSize) {
                    long donePro = (long) bytesWritten * 100;
                    LogUtils.d("进度：" + curDownloadFile.getFileName() + "," + curDownloadFile.fileSize);
                    if (curDownloadFile.fileSize > 0) {
                        // The percentage uses the expected FileSize rather than totalSize. For
                        // example, 512000 bytes of 1024000 gives 50. Multiplying as a long keeps
                        // bytesWritten * 100 from overflowing an int.
                        int pro = (int) (donePro / curDownloadFile.fileSize);
                        // Reports only when the percentage rises by at least 2 points. For
                        // example, after 10, a value of 11 is skipped and 12 is reported.
                        if (pro > curPro + 1) {
                            curPro = pro;
                            String message = String.format(strMsg, curDownloadFile.getFileName(), pro);
                            LogUtils.d("进度：" + message);
                            if (!Check.isNull(callback)) {
                                callback.onDownloadProgress(index, total, curDownloadFile.getFileName(), curPro);
                            }
                        }
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                String strMsg = String.format(strFail, file.getName(), statusCode);
                LogUtils.d(strMsg);
                if (!Check.isNull(callback)) {
                    callback.onDownloadFailure(file.getName(), "状态码:(" + statusCode + ")");
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                LogUtils.d("下载文件成功：" + file.getName());
                // Uses curDownloadFile, which is the map entry to mark, rather than the File the
                // handler received.
                DownloadFileInfo downloadFileInfo = curDownloadFile;
                if (!checkMd5(downloadFileInfo)) {
                    // The mismatching file is deleted, and the chain stops without trying it
                    // again.
                    file.delete();
                    if (!Check.isNull(callback)) {
                        callback.onDownloadFailure(downloadFileInfo.getFileName(), "MD5校验失败");
                    }
                    return;
                }
                downloadFileInfo.setIsDownloaded(true);
                if (!Check.isNull(callback)) {
                    callback.onDownloadSuccess(index, total, downloadFileInfo.getFileName());
                }
                downLoadFile();
            }
        };
        return downloadFileHand;
    }

    /**
     * Hashes the file now on disk and compares Md5ByteToString of it with the expected string,
     * case-sensitively. An IOException or a null hash yields false.
     */
    private boolean checkMd5(DownloadFileInfo downloadFileInfo) {
        boolean result = false;
        byte[] md5;
        try {
            md5 = ToolsMD5.getFileDataMD5(YhConfig.getInstance().WEBFILES_DOWNLOAD + downloadFileInfo.getFullPath() + downloadFileInfo.getFileName());
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }

        if (!Check.isNull(md5) && ToolsMD5.Md5ByteToString(md5).equals(downloadFileInfo.getMd5())) {
            result = true;
        }
        return result;
    }

    /**
     * fileSize is read directly by the progress handler; isDownloaded is what downLoadFile scans
     * for.
     */
    private class DownloadFileInfo {
        private String fullPath;
        private String fileName;
        private String md5;
        private boolean isDownloaded;
        private long fileSize;

        private DownloadFileInfo(String fullPath, String fileName, boolean isDownloaded, String md5, long fileSize) {
            this.fullPath = fullPath;
            this.fileName = fileName;
            this.md5 = md5;
            this.isDownloaded = isDownloaded;
            this.fileSize = fileSize;
        }

        public String getURL() {
            return fullPath + fileName;
        }

        public String getFullPath() {
            return fullPath;
        }

        public String getFileName() {
            return fileName;
        }

        public String getMd5() {
            return md5;
        }

        public boolean getIsDownloaded() {
            return isDownloaded;
        }

        public void setIsDownloaded(boolean flag) {
            this.isDownloaded = flag;
        }
    }

    public interface YhFilesDownloadCallback {
        public void onDownloadSuccess(int nFileNoIndex, int nFileTotal, String fileName);

        public void onDownloadFailure(String fileName, String reason);

        public void onDownloadProgress(int nFileNoIndex, int nFileTotal, String fileName, int pro);

    }
}
