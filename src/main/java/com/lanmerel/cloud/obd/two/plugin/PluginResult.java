/*
 * Wraps a status and a payload in a BeanPluginResult and serializes it with Gson into the string
 * handed back to JS.
 */
package com.lanmerel.cloud.obd.two.plugin;

import com.google.gson.Gson;
import com.lanmerel.cloud.obd.two.plugin.gson.bean.BeanPluginResult;

/**
 * 构造返回结果字符串
 *
 */
public class PluginResult {

    private BeanPluginResult bean = null;
    /**
     * Indexed by Status ordinal, so this array and the enum must keep the same order and length.
     */
    private static String[] StatusMessages = new String[]{
            "OK",
            "Net Error",//客户端网络错误
            "Server Error",//客户端发送到服务器，服务器回复错误
            "Null Exception",
            "IO error",
            "Invalid action",
            "JSON error",
            "File not found",//本地文件不存在
            "Default Exception",
            "DEBUG"
    };

    public static enum Status {
        OK,//成功
        NET_ERROR,//客户端网络错误
        SERVER_ERROR,//客户端发送到服务器，服务器回复错误
        NULL_EXCEPTION,
        IO_EXCEPTION,
        INVALID_ACTION,
        JSON_EXCEPTION,
        FILE_NOT_FOUND,//本地文件不存在
        DEFAULT_EXCEPTION,
        DEBUG
    }

    /**
     * plugin manager call this method just to build the return result
     */
    public PluginResult(Status status, Object data) {
        bean = new BeanPluginResult();
        // For example, FILE_NOT_FOUND has ordinal 7, which picks "File not found".
        bean.setCodeType(StatusMessages[status.ordinal()]);
        bean.setCodeData(data);
    }

    /**
     * json数据转换成字符串
     */
    public String getJsonString() {
        // Serializes the whole bean, so the codeData object is written out together with the
        // status text.
        Gson gson = new Gson();
        return gson.toJson(bean);
    }
}
