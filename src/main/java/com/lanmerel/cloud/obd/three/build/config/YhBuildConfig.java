/*
 * Answers the build-type and server-type questions from the generated BuildConfig values. Any
 * flavor other than exactly CloudServer counts as the intranet server.
 */
package com.lanmerel.cloud.obd.three.build.config;

import com.lanmerel.cloud.obd.two.BuildConfig;

/**
 * 构建配置：构建类型（debug/release）与服务器类型（flavor）
 */
public class YhBuildConfig {

	private static final String FLAVOR_CLOUD_SERVER = "CloudServer";

	/**
	 * 调试版
	 */
	public static boolean isDebug() {
		return BuildConfig.DEBUG;
	}

	/**
	 * 云端服务器版
	 */
	public static boolean isCloudServer() {
		return FLAVOR_CLOUD_SERVER.equals(BuildConfig.FLAVOR);
	}

	/**
	 * 内网（开发）服务器版：非云端服务器版
	 */
	public static boolean isIntranetServer() {
		return !isCloudServer();
	}
}
