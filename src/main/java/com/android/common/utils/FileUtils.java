/*
 * Creates a directory and any missing parents, and also reports success when the directory already
 * exists.
 */
package com.android.common.utils;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

	/**
	 * 创建目录（含所有上级目录）
	 * @return 目录已存在或创建成功时为 true
	 */
	public static boolean makeFolders(String folderPath) {
		File folder = new File(folderPath);
		return folder.isDirectory() || folder.mkdirs();
	}
}
