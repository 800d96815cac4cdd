/*
 * Searches the app root directory tree for files matching a name, size or extension from the
 * page's JSON, and reports their paths, sizes and modification times. onExecute resets the two
 * shared collections. SearchFiles narrows the start directory using any path part of fileName,
 * recursion walks the tree depth-first collecting hits into objFiles via checkFile, and the hits
 * are copied into rsp.files. The JSON result always goes back through SearchRespone, while
 * onExecute itself returns null.
 */
package com.lanmerel.cloud.obd.two.plugin.impl;

import android.os.Bundle;

import com.android.common.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.two.plugin.Plugin;
import com.lanmerel.cloud.obd.two.plugin.PluginResult;
import com.lanmerel.cloud.obd.two.plugin.gson.bean.BeanPluginSeachFile;
import com.lanmerel.cloud.obd.two.ui.activity.DispActivity;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 根据用户输入的文件信息（文件名，文件大小）进行查找。
 */
public class PluginSeachFile extends Plugin {
    private DispActivity ctx = null;

    /**
     * Hits gathered by recursion, kept on the instance so every recursive call adds to one list;
     * cleared per request.
     */
    private List<File> objFiles = new ArrayList<File>();

    /**
     * rsp.files is reused the same way and cleared alongside objFiles.
     */
    private BeanPluginSeachFile.Rsp rsp = new BeanPluginSeachFile.Rsp();

    public PluginSeachFile(DispActivity ctx) {
        this.ctx = ctx;
    }

    @Override
    public PluginResult onExecute(int action, String json, String callbackId) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, "ok");

        switch (action) {
        case UiProtocol.jsReqSeachFile: {
            try {

                BeanPluginSeachFile.Req builder = (BeanPluginSeachFile.Req) toReqBean(json);

                // Both must be cleared before SearchFiles, or the previous search's results would
                // be appended to this one.
                objFiles.clear();
                rsp.files.clear();

                result = SearchFiles(builder.fileName,
                        builder.fileSize, builder.fileType);

            } catch (Exception e) {
                LogUtils.e(e.getMessage());
                result = new PluginResult(PluginResult.Status.DEFAULT_EXCEPTION,
                        "onExecute-catch");
            }
            break;
        }
        default:
            break;
        }

        SearchRespone(result.getJsonString(), callbackId);

        return null;
    }

    @Override
    public Object toReqBean(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<BeanPluginSeachFile.Req>() {
        }.getType();
        BeanPluginSeachFile.Req entity = gson.fromJson(json, type);
        return entity;
    }

    private PluginResult SearchFiles(String fileName, long fileSize,
            String fileType) {
        PluginResult result = null;

        // No search runs only when all three criteria are null or zero; the answer is then OK with
        // the text NULL_EXCEPTION. An empty but non-null fileName still passes this test.
        if (fileName == null && fileType == null && 0 == fileSize) {
            // 文件名、文件类型和文件大小都未指定
            result = new PluginResult(PluginResult.Status.OK, "NULL_EXCEPTION");
        } else {
            String dirRoot = YhConfig.getInstance().GetAppRootDir();
            if (!StringUtils.isEmpty(fileName)) {
                // A directory part in fileName moves the search root: 'logs/a.txt' gives path
                // 'logs', the root gains 'logs' plus a separator, and fileName becomes 'a.txt'.
                // With no '/', or only a leading one, path is empty and the root only gains a
                // separator.
                final String path = fileName.substring(0, Math.max(fileName.lastIndexOf("/"), 0));
                dirRoot += path;
                dirRoot += File.separator;
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
            }

            File dataDirR = new File(dirRoot);
            // A start directory that is missing or not a directory yields no hits, so the answer
            // is FILE_NOT_FOUND.
            recursion(dataDirR, fileName, fileSize, fileType);

            if (objFiles != null && objFiles.size() > 0) {
                for (int i = 0; i < objFiles.size(); i++) {
                    BeanPluginSeachFile.FileInfo fi = new BeanPluginSeachFile.FileInfo();
                    fi.filePath = objFiles.get(i).getAbsolutePath();
                    fi.fileSize = objFiles.get(i).length();
                    fi.lastModifyTime = objFiles.get(i).lastModified();
                    rsp.files.add(fi);
                }

                // The payload is the rsp.files list itself, not the rsp wrapper.
                result = new PluginResult(PluginResult.Status.OK, rsp.files);
            } else {
                result = new PluginResult(PluginResult.Status.FILE_NOT_FOUND, "null");
            }
        }

        return result;
    }

    /**
     * 递归查找目录 dataDirR 下符合条件的文件
     */
    private void recursion(final File dataDirR, final String fileName,
            long fileSize, String fileType) {
        // Directories that listFiles cannot read return null and are skipped without error; the
        // walk recurses once per nesting level.
        if (dataDirR.isDirectory()) {
            File[] temp = dataDirR.listFiles();
            if (temp != null && temp.length > 0) {
                int sizei = temp.length;
                for (int i = 0; i < sizei; i++) {
                    final File file = temp[i];
                    if (file != null) {
                        if (file.isFile()) {
                            if (checkFile(file, fileName, fileSize, fileType)) {
                                objFiles.add(file);
                            }
                        } else if (file.isDirectory()) {
                            recursion(file, fileName, fileSize, fileType);
                        }
                    }
                }
            }
        }
    }

    private Boolean checkFile(File file, String fileName, long fileSize,
            String fileType) {
        Boolean result = false;

        // Criteria are OR-ed: a file matches if its name equals fileName, or its length equals a
        // non-zero fileSize, or its name ends with fileType. For example, fileType '.log' with
        // size 0 and no name picks every .log file. The suffix test also means 'log' matches
        // 'catalog', and name tests are case-sensitive.
        if ((file.exists() && file.isFile())
                && ((null != fileName && file.getName().equals(fileName))
                || (0 != fileSize && file.length() == fileSize)
                || (!StringUtils.isEmpty(fileType) && file.getName().endsWith(fileType)))) {
            // 通过文件名、文件大小或文件类型（扩展名）查找文件
            result = true;
        }

        return result;
    }

    /**
     * Logs the JSON through ctx.print and then posts it with callbackId under the jsReqSeachFile
     * command.
     */
    private void SearchRespone(String stringJson, String callbackId) {
        ctx.print(0, stringJson);
        Bundle args = new Bundle();
        args.putString("stringJson", stringJson);
        args.putString("callbackId", callbackId);
        ctx.SendCommandToUI(UiProtocol.jsReqSeachFile, args);
    }


    @Override
    public void onDestroy() {
    }
}
