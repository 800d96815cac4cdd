package com.yh.router.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 按资源名加载类路径上的 properties 文件，每个文件只加载一次
 */
public class PropMap {

	private static final Map<String, PropBean> beans = new HashMap<String, PropBean>();

	/**
	 * @param resourceName 类路径上的文件名，例如 "url.properties"
	 * @throws IllegalStateException 找不到或读不出该文件
	 */
	public static synchronized PropBean use(String resourceName) {
		PropBean bean = beans.get(resourceName);
		if (bean == null) {
			bean = new PropBean(load(resourceName));
			beans.put(resourceName, bean);
		}
		return bean;
	}

	private static Properties load(String resourceName) {
		InputStream in = PropMap.class.getClassLoader().getResourceAsStream(resourceName);
		if (in == null) {
			throw new IllegalStateException("找不到配置文件:" + resourceName);
		}
		Properties properties = new Properties();
		try {
			properties.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("读取配置文件失败:" + resourceName, e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return properties;
	}
}
