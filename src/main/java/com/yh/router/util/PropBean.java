package com.yh.router.util;

import java.util.Properties;

/**
 * 一个 properties 文件的内容
 */
public class PropBean {

	private final Properties properties;

	PropBean(Properties properties) {
		this.properties = properties;
	}

	/**
	 * 同名的 Java 系统属性优先（例如 -DfetchConnStatus=http://127.0.0.1:8080/...），否则取文件中的值，都没有时为 null
	 */
	public String get(String key) {
		return System.getProperty(key, properties.getProperty(key));
	}
}
