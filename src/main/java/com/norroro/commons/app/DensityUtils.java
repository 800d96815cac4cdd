/*
 * Converts a pixel count to dip using the display density, rounding half up: 75 px at density 2.0
 * gives 38.
 */
package com.norroro.commons.app;

import android.content.Context;

/**
 * 屏幕密度换算
 */
public class DensityUtils {

	/**
	 * 像素(px)转 dip，四舍五入
	 */
	public static int px2dip(Context context, int pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
}
