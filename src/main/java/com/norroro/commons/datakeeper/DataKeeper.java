/*
 * Wraps one private SharedPreferences file and reads or writes boolean and String values by key,
 * with each put committing its own single edit.
 */
package com.norroro.commons.datakeeper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 键值存储：一个实例对应一个私有 SharedPreferences 文件（文件名即 name）。
 */
public class DataKeeper {

	private final SharedPreferences mPreference;

	public DataKeeper(Context context, String name) {
		mPreference = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Returns defValue when the key is absent. SharedPreferences throws ClassCastException if the
	 * key holds a different type.
	 */
	public boolean get(String key, boolean defValue) {
		return mPreference.getBoolean(key, defValue);
	}

	public String get(String key, String defValue) {
		return mPreference.getString(key, defValue);
	}

	/**
	 * 同步提交（commit），返回后即已写入
	 */
	public void put(String key, boolean value) {
		mPreference.edit().putBoolean(key, value).commit();
	}

	public void put(String key, String value) {
		mPreference.edit().putString(key, value).commit();
	}
}
