/*
 * Specialises the base updater for the web resource bundle. The check sends the stored web
 * version, or the build's RESOURCEVERSION when none is stored, to a fixed endpoint. After every
 * file downloads, the CCDP_Web directory is copied from the download root into the in-use root,
 * and the new MainVersion is persisted. A single eagerly created instance, reached through get(),
 * keeps its version in YhWebVersionPreference.
 */
package com.lanmerel.cloud.obd.three.update.resource;

import com.norroro.commons.assist.Check;
import com.norroro.commons.log.LogUtils;
import com.loopj.android.http.RequestParams;
import com.lanmerel.cloud.obd.three.build.config.YhBuildConfig;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.two.BuildConfig;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * H5资源更新模块
 */
public class WebResourceUpdate extends BaseUpdate {
    /**
     * Created when the class loads, which also builds pre and so needs
     * MainApplication.getInstance() to be available then.
     */
    private static volatile WebResourceUpdate instance = new WebResourceUpdate();

    public static WebResourceUpdate get() {
        return instance;
    }

    YhWebVersionPreference pre = new YhWebVersionPreference();

    WebResourceUpdate() {
        super();
    }

    @Override
    protected String url() {
        return "GetWebVersion_Old.aspx";
    }

    @Override
    protected RequestParams requestParams() {
        RequestParams params = new RequestParams();
        String version = pre.getWebVersion();
        if (Check.isEmpty(version)) {
            version = BuildConfig.RESOURCEVERSION;
        }
        params.add("WebVersion", version);
        return params;
    }

    @Override
    protected String localVersion() {
        String strVersion = pre.getWebVersion();
        if (Check.isEmpty(strVersion) || compareVersion(strVersion, BuildConfig.RESOURCEVERSION) < 0) {
            strVersion = BuildConfig.RESOURCEVERSION;
            pre.setWebVersion(strVersion);
        }
        return strVersion;
    }

    @Override
    protected boolean doBeforeDownloadUpdate() {
        long start = System.currentTimeMillis();
        long end = System.currentTimeMillis();
        if (YhBuildConfig.isDebug()) {
            LogUtils.d("目录压缩耗时：" + (end - start));
        }
        return true;
    }

    @Override
    protected boolean doAfterDownloadUpdate() {
        return copyUpdata();
    }

    /**
     * 选择使用某一个Js协议
     */
    protected int jsProtocol() {
        return 0;
    }

    private boolean copyUsingToBackup() {
        boolean result = false;
        long start = System.currentTimeMillis();
        String srcDir = YhConfig.getInstance().WEBFILES_USING + "CCDP_Web";
        String dstDir = YhConfig.getInstance().WEBFILES_BACKUP;
        File srcFile = new File(srcDir);
        File dstFile = new File(dstDir);
        if (srcFile.exists()) {
            try {
                FileUtils.deleteDirectory(dstFile);
                FileUtils.copyDirectoryToDirectory(srcFile, dstFile);
            } catch (IOException e) {
                e.printStackTrace();
                return result;
            }
            long end = System.currentTimeMillis();
            if (YhBuildConfig.isDebug()) {
                LogUtils.d("目录拷贝耗时：" + (end - start));
            }
            result = true;
        }
        return result;
    }

    /**
     * Returns false when the downloaded CCDP_Web directory is missing or the copy throws, which
     * makes the base class report -1. copyDirectoryToDirectory places CCDP_Web inside
     * WEBFILES_USING and overwrites matching files without clearing others.
     */
    private boolean copyUpdata() {
        boolean result = false;
        String srcDir = YhConfig.getInstance().WEBFILES_DOWNLOAD + "CCDP_Web";
        String dstDir = YhConfig.getInstance().WEBFILES_USING;

        File src = new File(srcDir);
        File dst = new File(dstDir);
        if (src.exists()) {
            try {
                FileUtils.copyDirectoryToDirectory(src, dst);
            } catch (IOException e) {
                e.printStackTrace();
                return result;
            }
            String webVersion = pre.getWebVersion();
            // The version is saved only after a successful copy. If no parsed MainVersion is
            // available, the stored value is rewritten unchanged.
            pre.setWebVersion((getYhVersion() == null || getYhVersion().MainVersion == null) ? webVersion : getYhVersion().MainVersion);
            result = true;
        }
        return result;
    }
}
