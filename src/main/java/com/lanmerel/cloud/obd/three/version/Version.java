/*
 * Reports the app version from the build, and the web resource version: the stored update version
 * unless it is missing or older than the built-in one.
 */
package com.lanmerel.cloud.obd.three.version;

import com.norroro.commons.assist.Check;
import com.lanmerel.cloud.obd.three.update.resource.BaseUpdate;
import com.lanmerel.cloud.obd.three.update.resource.YhWebVersionPreference;
import com.lanmerel.cloud.obd.two.BuildConfig;

/**
 * 本地版本号
 */
public class Version {

	/**
	 * 应用版本，例如 "2.2.3"
	 */
	public static String getAppLocalVersion() {
		return BuildConfig.VERSION_NAME;
	}

	/**
	 * H5资源版本：资源更新记录的版本（YhWebVersionPreference），
	 * 未记录或低于内置资源版本时为内置资源版本 BuildConfig.RESOURCEVERSION
	 */
	public static String getResourceLocalVersion() {
		String version = new YhWebVersionPreference().getWebVersion();
		// For example, if the stored value is 1.0.2 and the built-in one 1.0.5, and compareVersion
		// puts the stored one lower, 1.0.5 is returned. An empty stored value also falls back.
		if (Check.isEmpty(version) || BaseUpdate.compareVersion(version, BuildConfig.RESOURCEVERSION) < 0) {
			version = BuildConfig.RESOURCEVERSION;
		}
		return version;
	}
}
