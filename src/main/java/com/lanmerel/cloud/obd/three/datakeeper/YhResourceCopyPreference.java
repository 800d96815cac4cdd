/*
 * Keeps a copied flag and a version string in the YhWebFilesCopyPreference store, each read with a
 * supplied default.
 */
package com.lanmerel.cloud.obd.three.datakeeper;

public class YhResourceCopyPreference extends YhPreferenceBase {

	private static final String NAME = "YhWebFilesCopyPreference";
	public static final String KEY_COPIED = "COPIED";
	// 版本号
	public static final String VERSION = "VERSION";

	public YhResourceCopyPreference() {
		super(NAME);
	}

	/**
	 * 检查该版本是否已拷贝
	 * @return
	 */
	public boolean checkCopied() {
		// Reads only the COPIED flag and never VERSION, so the two keys are stored and changed
		// independently.
		return get(KEY_COPIED, false);
	}

	/**
	 * set whether or not has copied resource files
	 *
	 * @param bool
	 */
	public void setCopied(boolean bool) {
		put(KEY_COPIED, bool);
	}

	public String getVersion() {
		return get(VERSION, "");
	}

	public void setVersion(String version) {
		put(VERSION, version);
	}
}
