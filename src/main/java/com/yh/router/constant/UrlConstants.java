/*
 * Exposes request URL strings as static constants, each read by key from the PropBean that
 * PropMap.use gives for "url.properties".
 */
package com.yh.router.constant;

import com.yh.router.util.PropBean;
import com.yh.router.util.PropMap;

/**
 * URL
 *
 */
public abstract class UrlConstants {
	/**
	 * Must stay above the string fields, because static fields initialize in textual order and
	 * they read from it.
	 */
	public static final PropBean WIFIMODULE = PropMap.use("url.properties");
	public static final String fetchConnStatus = WIFIMODULE.get("fetchConnStatus");
    public static final String fetchCliStatus = WIFIMODULE.get("fetchCliStatus");
    public static final String settingWorkMode = WIFIMODULE.get("settingWorkMode");
    public static final String fetchWorkMode = WIFIMODULE.get("fetchWorkMode");
    public static final String settingWlan = WIFIMODULE.get("settingWlan");
    public static final String fetchWirelessList = WIFIMODULE.get("fetchWirelessList");
}
