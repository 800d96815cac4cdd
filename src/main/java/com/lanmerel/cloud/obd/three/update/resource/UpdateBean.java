/*
 * Plain field holders for the update exchange. JsToApp is what checkNewVersion parses from the
 * server, carrying the result code, main version and the file list that YhFilesDownload fetches.
 * AppToJs and DownloadFileInfo describe the local version and per-file download state.
 */
package com.lanmerel.cloud.obd.three.update.resource;

import java.util.List;

public class UpdateBean {

    public static class Base {
        /**
         * The default -1 is outside 1 and 3, so a response that leaves it unset is not treated as
         * needing an update.
         */
        public int Resault = -1; //返回码，1、3：需要更新
        public String Message = ""; //错误信息
    }

    public static class JsToApp extends Base {
        public int VersionType;
        public String MainVersion;
        /**
         * If this is null or empty, jsRequestUpdata stops before any download.
         */
        public List<Item> ItemList; //更新内容
        public int AppUpdateOpType = 0; //操作代码

        /**
         * Path is split into a directory and a name and is used as the downloader's map key, so
         * duplicate Paths collapse into one download. MD5 is compared as a string with the hash of
         * the downloaded file, and FileSize is the denominator for progress percentages.
         */
        public static class Item {
            public String Path;
            public String MD5;
            //文件大小
            public long FileSize;

            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder("Item{");
                sb.append("Path='").append(Path).append('\'');
                sb.append(", MD5='").append(MD5).append('\'');
                sb.append('}');
                return sb.toString();
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("YhVersionBean{");
            sb.append("VersionType=").append(VersionType);
            sb.append(", MainVersion='").append(MainVersion).append('\'');
            sb.append(", ItemList=").append(ItemList);
            sb.append('}');
            return sb.toString();
        }
    }

    // ---------------------- APP返回 ----------------------

    public static class AppToJs {
        public String AppLocalVersion; //如：1.0.0.1
        public DownloadFileInfo AppDownloadFileInfo; //下载进度状态信息
        public int AppUpdateOpType = 0; //操作代码，见 BaseUpdate.AppUpdateOpType
    }

    public static class DownloadFileInfo {
        public int DownloadProgress; //当前文件下载进度 百分数
        public String DownloadFileName; //当前下载文件文件名
        public int DownloadFileIndex; //已经下载文件个数 从1开始
        public int DownloadFileTotal; //需要下载的总共文件个数
        public int DownloadSuccess; //1：成功，0：失败
    }
}
