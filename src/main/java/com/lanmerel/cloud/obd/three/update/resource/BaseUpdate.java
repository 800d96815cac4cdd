/*
 * Drives an update in two phases. checkNewVersion asks the server for the latest version
 * description, parses it into UpdateBean.JsToApp and stores it in yhVersion. RequestUpdata then
 * reads that stored description, and when its MainVersion differs from localVersion() it runs
 * doBeforeDownloadUpdate and hands the item list to YhFilesDownload. The shared callback field
 * relays per-file progress to the UpdataResult listener, and after the last file it calls
 * doAfterDownloadUpdate to decide the final result code. Subclasses supply the endpoint, request
 * parameters, local version and the before and after steps.
 */
package com.lanmerel.cloud.obd.three.update.resource;

import com.norroro.commons.assist.Check;
import com.norroro.commons.log.LogUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanmerel.cloud.obd.three.build.config.YhBuildConfig;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.three.net.http.YhHttpManager;

import java.nio.charset.Charset;

import org.apache.http.Header;

public abstract class BaseUpdate {
    /**
     * Set to true as soon as any successful HTTP response arrives, before the body is parsed;
     * nothing here resets it.
     */
    public boolean isCheckOk = false;
    public boolean isUpdatting = false;
    /**
     * Set by checkNewVersion only when Resault is 1 or 3, the codes UpdateBean marks as needing an
     * update; the download path never touches it.
     */
    public boolean isUpdataOk = false;
    protected UpdataResult listenner = null;
    /**
     * Last parsed server description. It is null until a check parses successfully, and it is
     * replaced by each later parse and by jsRequestUpdata.
     */
    private UpdateBean.JsToApp yhVersion = null;

    /**
     * OnUpdataProgress receives a 1-based file index and the file count. OnUpdataResult receives
     * -1 on any failure, or the server's Resault code on success.
     */
    public interface UpdataResult {
        void OnCheckResult(UpdateBean.JsToApp bean);

        void OnUpdataProgress(int nFileNoIndex, int nFileTotal);

        void OnUpdataResult(int nResoult);
    }

    public void setListenner(UpdataResult l) {
        this.listenner = l;
    }

    protected abstract String url();

    protected abstract RequestParams requestParams();

    /**
     * 检查服务新版本
     */
    public void checkNewVersion() {
        // The request is asynchronous, so this method returns before either handler runs.
        YhHttpManager.get(url(), requestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    isCheckOk = true;
                    // If parsing or the Resault read throws, the catch below swallows it and the
                    // listener is not notified for this check.
                    yhVersion = Json.get().toObject(new String(responseBody, Charset.forName("UTF-8")), UpdateBean.JsToApp.class);
                    // For example, Resault 2 leaves isUpdataOk unchanged, while 1 or 3 sets it.
                    if (yhVersion.Resault != 0) {
                        if (yhVersion.Resault == 1 || yhVersion.Resault == 3) {
                            isUpdataOk = true;
                        }
                    }
                    if (listenner != null) {
                        listenner.OnCheckResult(yhVersion);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On HTTP failure the listener still gets the version from the previous successful
                // check, or null if there has been none.
                if (listenner != null) {
                    listenner.OnCheckResult(yhVersion);
                }
            }
        });
    }

    public UpdateBean.JsToApp getYhVersion() {
        return yhVersion;
    }

    /**
     * 读取本地版本
     */
    protected abstract String localVersion();

    /**
     * 请求本地版本
     */
    protected void jsRequestLocalVersion() {
        UpdateBean.AppToJs bean = new UpdateBean.AppToJs();
        bean.AppUpdateOpType = AppUpdateOpType.GetLocalVersion.ordinal();
        bean.AppLocalVersion = localVersion();
    }

    public void RequestUpdata() {
        jsRequestUpdata(yhVersion);
    }

    protected void jsRequestUpdata(final UpdateBean.JsToApp bean) {
        if (YhBuildConfig.isDebug()) {
            LogUtils.d(bean.toString());
        }
        // A missing or empty item list ends the request with nothing downloaded and no listener
        // callback.
        if (Check.isNull(bean) || Check.isEmpty(bean.ItemList)) {
            LogUtils.e("");
            return;
        }
        //检测本地版本与Js版本
        if (Check.isNull(bean) || !bean.MainVersion.equals(localVersion())) {
            this.yhVersion = bean;
            doBeforeDownloadUpdate();
            // Each request creates a new downloader, and all of them report through the same
            // callback field.
            YhFilesDownload wfd = new YhFilesDownload(callback);
            wfd.downLoadOperate(bean.ItemList);
        }
    }

    /**
     * 文件下载保存根目录
     */
    protected String saveFileRootPath() {
        return YhConfig.getInstance().WEBFILES_DOWNLOAD;
    }

    protected YhFilesDownload.YhFilesDownloadCallback callback = new YhFilesDownload.YhFilesDownloadCallback() {

        @Override
        public void onDownloadSuccess(int index, int total, String fileName) {
            if (listenner != null) {
                listenner.OnUpdataProgress(index, total);
            }
            LogUtils.d("下载成功：" + fileName);
            // index equals total only for the last file, because YhFilesDownload increments index
            // once per file it starts. For example, with 3 files the third success reports 3/3 and
            // runs the post-download step.
            if (index == total) {
                if (listenner != null) {
                    listenner.OnUpdataProgress(index, total);
                }
                if (!doAfterDownloadUpdate()) {
                    LogUtils.d("文件拷贝失败");
                    if (listenner != null) {
                        listenner.OnUpdataResult(-1);
                    }
                } else if (listenner != null) {
                    // On success the listener gets the server's Resault, e.g. 1 or 3, which
                    // callers can tell apart from the -1 failure code.
                    listenner.OnUpdataResult(yhVersion.Resault);
                }
            }

            UpdateBean.DownloadFileInfo dfi = new UpdateBean.DownloadFileInfo();
            dfi.DownloadProgress = 100;
            dfi.DownloadFileName = fileName;
            dfi.DownloadFileIndex = index;
            dfi.DownloadFileTotal = total;
            dfi.DownloadSuccess = 1;  //1：成功，0：失败
            UpdateBean.AppToJs apptojs = new UpdateBean.AppToJs();
            apptojs.AppUpdateOpType = AppUpdateOpType.DownloadUpdate.ordinal();
            apptojs.AppDownloadFileInfo = dfi;
        }

        @Override
        public void onDownloadFailure(String fileName, String reason) {
            LogUtils.d("下载失败：" + fileName + " : " + reason);
            UpdateBean.DownloadFileInfo dfi = new UpdateBean.DownloadFileInfo();
            dfi.DownloadFileName = fileName;
            UpdateBean.AppToJs apptojs = new UpdateBean.AppToJs();
            apptojs.AppUpdateOpType = AppUpdateOpType.DownloadUpdate.ordinal();
            apptojs.AppDownloadFileInfo = dfi;

            // A single failed file ends the update with -1, because the downloader does not start
            // another file after a failure.
            if (listenner != null) {
                listenner.OnUpdataResult(-1);
            }
        }

        @Override
        public void onDownloadProgress(int index, int total, String fileName, int pro) {
            UpdateBean.DownloadFileInfo dfi = new UpdateBean.DownloadFileInfo();
            dfi.DownloadProgress = pro;
            dfi.DownloadFileName = fileName;
            dfi.DownloadFileIndex = index;
            dfi.DownloadFileTotal = total;
            UpdateBean.AppToJs apptojs = new UpdateBean.AppToJs();
            apptojs.AppUpdateOpType = AppUpdateOpType.DownloadUpdate.ordinal();
            apptojs.AppDownloadFileInfo = dfi;

            if (YhBuildConfig.isDebug()) {
                StringBuilder sb = new StringBuilder();
                sb.append("index = ").append(index)
                        .append(",total = ").append(total)
                        .append(",fileName = ").append(fileName)
                        .append(",pro = ").append(pro);
                LogUtils.d(sb.toString());
            }
        }

    };

    /**
     * 下载前操作
     */
    protected abstract boolean doBeforeDownloadUpdate();

    /**
     * 下载后操作
     */
    protected abstract boolean doAfterDownloadUpdate();

    public static int compareVersion(String s1, String s2) {
        String[] v1 = s1.split("\\.");
        String[] v2 = s2.split("\\.");

        int len = 0;
        if (v1.length > v2.length) {
            len = v1.length;
        } else {
            len = v2.length;
        }

        for (int i = 0; i < len; i++) {
            // Past the end of the shorter array only the longer side's part counts, negated when
            // it belongs to s2. A zero there is skipped, so "1.0" and "1.0.0" compare equal.
            if (i >= v1.length || i >= v2.length) {
                int diff;
                if (v1.length > v2.length) {
                    diff = Integer.valueOf(v1[i]);
                } else {
                    diff = Integer.valueOf(v2[i]) * (-1);
                }
                if (diff != 0) {
                    return diff;
                }
                continue;
            }

            int n1 = Integer.valueOf(v1[i]);
            int n2 = Integer.valueOf(v2[i]);
            if (n1 != n2) {
                return n1 - n2;
            }

        }

        return 0;
    }

    /**
     * AppToJs stores these codes with ordinal(), which matches nCode (0 and 1) only while the
     * constants stay in this order.
     */
    public enum AppUpdateOpType {
        GetLocalVersion(0),
        DownloadUpdate(1);
        protected int nCode;

        AppUpdateOpType(int code) {
            nCode = code;
        }
    }

}
