/*
 * Writes every level under the fixed tag "LogUtils", so a caller's own TAG becomes the first word
 * of the message. For example, d("ClassHardinfo", "x") logs "ClassHardinfo x".
 */
package com.norroro.commons.log;

import android.util.Log;

import com.norroro.commons.assist.HexUtils;

/**
 * 日志工具：所有参数按顺序拼成一行输出，参数之间以空格分隔，byte[] 以十六进制输出。
 * 例如 d(TAG, "msg")、d("ToDev:", bytes)、d("2201 : ", bytes, "长度 = " + len) 都由同一个方法处理。
 */
public class LogUtils {

	private static final String TAG = "LogUtils";

	public static void d(Object... objs) {
		Log.d(TAG, join(objs));
	}

	public static void i(Object... objs) {
		Log.i(TAG, join(objs));
	}

	public static void w(Object... objs) {
		Log.w(TAG, join(objs));
	}

	public static void e(Object... objs) {
		Log.e(TAG, join(objs));
	}

	/**
	 * 拼接参数：byte[] 转为带空格的十六进制，null 输出 "null"
	 */
	private static String join(Object... objs) {
		StringBuilder sb = new StringBuilder();
		// A null varargs array gives an empty message.
		if (objs != null) {
			for (Object obj : objs) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				if (obj instanceof byte[]) {
					// Byte arrays are printed 32 bytes per line.
					sb.append(HexUtils.encodeHexStrWithSpase((byte[]) obj, 32));
				} else {
					sb.append(String.valueOf(obj));
				}
			}
		}
		return sb.toString();
	}
}
