/*
 * Holds one row of the upload-file table: a file path with its uuid, source, upload flag and
 * encryption type, all set through the constructor; only the encryption type can be changed
 * afterwards.
 */
package com.lanmerel.cloud.obd.two.db.bean;

public class FileInfo {
    private String uuid;

    /**
     * 文件路径
     */
    private String path;
    /**
     * 来源
     */
    private int source;
    /**
     * 上传标识
     * 1：已上传
     * 0：未上传
     */
    private int upload;
    /**
     * 加密类型
     */
    private int encryptType;

    /**
     * Parameters are stored unchanged; saveFilePath writes them back to the columns uuid, path,
     * source, upload and encrypttype in that order.
     */
    public FileInfo(String uuid, String path, int source, int upload, int encryptType) {
        this.uuid = uuid;
        this.path = path;
        this.source = source;
        this.upload = upload;
        this.encryptType = encryptType;
    }

    public String getUuid() {
        return uuid;
    }

    public String getPath() {
        return path;
    }

    public int getSource() {
        return source;
    }

    public int getUpload() {
        return upload;
    }

    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

}
