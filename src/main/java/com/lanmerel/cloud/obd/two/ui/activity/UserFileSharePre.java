/*
 * Stores the fields of one downloaded file's record (step index, path type, path, file type, size)
 * under fixed keys in AppPreference, each save committing at once, and reads them back as a
 * SaveFileInfo.
 */
package com.lanmerel.cloud.obd.two.ui.activity;

import com.lanmerel.cloud.obd.two.base.AppPreference;
import com.lanmerel.cloud.obd.two.plugin.gson.bean.BeanPluginSaveFileInfo;

/**
 * 保存下载文件目录信息
 */
@Deprecated
class UserFileSharePre {

	private static final String INDEX = "index"; // 第几步骤
	private static final String PATHTYPE = "pathType";
	private static final String FILEPATH = "filePath";
	private static final String FILETYPE = "fileType";
	private static final String FILESIZE = "fileSize";

	/**
	 * Clears through the shared AppPreference editor rather than removing the five keys here one
	 * by one.
	 */
	public void clearUserFile() {
		AppPreference.mEditor.clear().commit();
	}

	/**
	 * 进度索引 int
	 * 
	 * @param index
	 */
	public void saveIndex(int index) {
		AppPreference.commitInt(INDEX, index);
	}

	/**
	 * 路径类型 int
	 * 
	 * @param pathType
	 */
	public void savePathType(int pathType) {
		AppPreference.commitInt(PATHTYPE, pathType);
	}

	/**
	 * 路径字符串值
	 * 
	 * @param filePath
	 */
	public void saveFilePath(String filePath) {
		AppPreference.commitString(FILEPATH, filePath);
	}

	/**
	 * 文件类型
	 * 
	 * @param fileType
	 */
	public void SaveFileType(String fileType) {
		AppPreference.commitString(FILETYPE, fileType);
	}

	/**
	 * 文件大小
	 * 
	 * @param fileSize
	 */
	public void saveFileSize(long fileSize) {
		AppPreference.commitLong(FILESIZE, fileSize);
	}

	// 不做任何处理
	public void save(int index, String jsonString) {
	}

	/**
	 * The step index is written but never read back here; missing keys fall back to 0, empty
	 * strings and 0L, so after clearUserFile this returns pathType 0 and fileSize 0.
	 */
	public BeanPluginSaveFileInfo.SaveFileInfo getFileInfo() {
		BeanPluginSaveFileInfo.SaveFileInfo fileInfo = new BeanPluginSaveFileInfo.SaveFileInfo();
		fileInfo.pathType = AppPreference.getInt(PATHTYPE, 0);
		fileInfo.filePath = AppPreference.getString(FILEPATH, "");
		fileInfo.fileType = AppPreference.getString(FILETYPE, "");
		fileInfo.fileSize = AppPreference.getLong(FILESIZE, 0L);
		return fileInfo;
	}
}
