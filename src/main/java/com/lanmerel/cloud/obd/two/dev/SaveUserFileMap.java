package com.lanmerel.cloud.obd.two.dev;

import com.lanmerel.cloud.obd.two.plugin.gson.bean.BeanPluginSaveFileInfo;

import java.util.HashMap;

/**
 * JS调用时将文件信息保存到HASHMAP
 *
 */

public class SaveUserFileMap {
	/**
	 * Volatile so a thread that skips the lock in getInstance() never sees a half-built instance.
	 */
	private static volatile SaveUserFileMap instance = null;

    /**
     * K = path, V = SaveFileInfo
     */
	private HashMap<String, BeanPluginSaveFileInfo.SaveFileInfo> saveMap = new HashMap<String, BeanPluginSaveFileInfo.SaveFileInfo>();

	private SaveUserFileMap() {
	}

	/**
     * wrap the psm instance to make sure there is only one instance for all the application since it is a singleton.
	 */
	public static SaveUserFileMap getInstance() {
		// Double-checked: the lock is taken only until the first instance exists.
		if (instance == null) {
			synchronized (SaveUserFileMap.class) {
				if (instance == null){
					instance = new SaveUserFileMap();
				}
			}
		}
		return instance;
	}
	
	public void clear() {
		saveMap.clear();
	}
	
	/**
	 * A second put for the same path replaces the earlier info; get returns null for an unknown
	 * path.
	 */
	public void put(String path, BeanPluginSaveFileInfo.SaveFileInfo info) {
		saveMap.put(path, info);
	}
	
	public BeanPluginSaveFileInfo.SaveFileInfo get(String path) {
		return saveMap.get(path);
	}
}
