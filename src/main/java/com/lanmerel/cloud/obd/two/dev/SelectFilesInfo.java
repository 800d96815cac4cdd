/*
 * Holds one chosen file's path type, path, file type and size, plus a selection flag that only
 * counts when a path is present.
 */
package com.lanmerel.cloud.obd.two.dev;

/**
 * 记录选择的文件信息，用于上传指定文件
 *
 */
public class SelectFilesInfo {
    /**
	 * 路径类型
	 */
    public int pathType = 0;
    /**
	 * 文件路径
	 */
    public String filePath = "";
	/**
	 * 文件类型
	 */
    public String fileType = "";
	/**
	 * 文件大小
	 */
    public long fileSize = 0;
	/**
	 * 该文件被选中了
	 */
    public boolean bSelect = false;


    /**
     * True only when the flag is set and the path is non-empty; e.g. bSelect true with filePath ""
     * gives false.
     */
    public boolean isSelect() {
        return bSelect & (filePath != null && !filePath.equals(""));
    }

}
