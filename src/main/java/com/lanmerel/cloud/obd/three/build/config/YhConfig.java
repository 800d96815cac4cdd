/*
 * Lazily builds one shared set of absolute folder paths under external storage, each ending in a
 * separator, and tries to create them all when the instance is first made. getStorageDirectory
 * asks ClassStorageDirectory whether storage is usable and, only then, tries the same folders
 * again. So a folder removed after startup is created anew before use.
 */
package com.lanmerel.cloud.obd.three.build.config;

import android.os.Environment;

import com.common.ClassStorageDirectory;
import com.norroro.commons.log.LogUtils;

import java.io.File;

/**
 * 应用目录配置。根目录为存储卡上的 lanmerel 目录，各目录均以分隔符结尾，调用方直接拼接文件名。
 * 不需要 Context，可在 Activity 创建前使用。
 */
public class YhConfig {

	private static YhConfig instance = null;

	/**
	 * Synchronized so two threads that both call first cannot each build an instance and run
	 * folder creation twice.
	 */
	public static synchronized YhConfig getInstance() {
		if (instance == null) {
			instance = new YhConfig();
		}
		return instance;
	}

	private final String appRootDir;

	/** 正在使用的H5资源，页面在 CCDP_Web/ 下 */
	public final String WEBFILES_USING;
	/** H5资源更新的下载目录 */
	public final String WEBFILES_DOWNLOAD;
	/** H5资源备份目录 */
	public final String WEBFILES_BACKUP;
	/** 从服务器下载的设备程序 */
	public final String DOWNLOAD_DEV_FILES_FOLDER;
	/** 手机工作日志 */
	public final String MOBILE_LOG;
	/** 业务中下载的临时文件 */
	public final String DOWNLOAD_FILE_TEMP;
	/** 设备上传的日志文件 */
	public final String UPLOAD_OBD_LOG;

	private YhConfig() {
		// 与 ClassStorageDirectory 的首选目录（sdcard 下的 lanmerel）相同，不依赖其检查结果，Activity 创建前即可用
		appRootDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "lanmerel" + File.separator;
		// Each path is the root plus fixed segments with a trailing separator. Appending "a.zip"
		// to WEBFILES_USING therefore names a file inside webfiles/using, with no separator to
		// add.
		WEBFILES_USING = appRootDir + "webfiles" + File.separator + "using" + File.separator;
		WEBFILES_DOWNLOAD = appRootDir + "webfiles" + File.separator + "download" + File.separator;
		WEBFILES_BACKUP = appRootDir + "webfiles" + File.separator + "backup" + File.separator;
		DOWNLOAD_DEV_FILES_FOLDER = appRootDir + "devfiles" + File.separator;
		MOBILE_LOG = appRootDir + "log" + File.separator + "mobile" + File.separator;
		DOWNLOAD_FILE_TEMP = appRootDir + "temp" + File.separator + "download" + File.separator;
		UPLOAD_OBD_LOG = appRootDir + "log" + File.separator + "obd" + File.separator;
		// Failures here are only logged and the constructor still finishes, so code that needs the
		// folders should check the result of getStorageDirectory.
		makeFolders();
	}

	/**
	 * 应用根目录，以 '/' 结尾
	 */
	public String GetAppRootDir() {
		return appRootDir;
	}

	/**
	 * 判断存储卡可用性（ClassStorageDirectory 重新检查，空间下限为其当前设置），可用时补建各目录
	 * @return true 可用且目录齐全
	 */
	public boolean getStorageDirectory() {
		if (!ClassStorageDirectory.getClassStorageDirectory(true).hasAvailableDirectory()) {
			LogUtils.e("存储目录不可用:" + ClassStorageDirectory.getClassStorageDirectory(false).getLastErrorString());
			return false;
		}
		return makeFolders();
	}

	/**
	 * Tries every folder even after one fails, so a single failure does not stop the others.
	 * Existing folders count as success, and the result is false if any folder could not be made.
	 */
	private boolean makeFolders() {
		boolean result = true;
		String[] folders = {WEBFILES_USING, WEBFILES_DOWNLOAD, WEBFILES_BACKUP, DOWNLOAD_DEV_FILES_FOLDER,
				MOBILE_LOG, DOWNLOAD_FILE_TEMP, UPLOAD_OBD_LOG};
		for (String folder : folders) {
			File file = new File(folder);
			// isDirectory is checked first because mkdirs returns false for a folder that already
			// exists.
			if (!file.isDirectory() && !file.mkdirs()) {
				LogUtils.e("创建目录失败:" + folder);
				result = false;
			}
		}
		return result;
	}
}
