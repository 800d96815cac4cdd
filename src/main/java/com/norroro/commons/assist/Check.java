package com.norroro.commons.assist;

import java.util.Collection;

/**
 * 空值检查：null 一律视为空。
 */
public class Check {

	/**
	 * 对象是否为 null
	 */
	public static boolean isNull(Object obj) {
		return obj == null;
	}

	/**
	 * 字符串为 null 或长度为 0
	 */
	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 集合（List 等）为 null 或没有元素
	 */
	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/**
	 * 数组为 null 或长度为 0
	 */
	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}
}
