/*
 * Holds one shared Gson for the app and converts objects to and from JSON using Gson's default
 * settings.
 */
package com.lanmerel.cloud.obd.three.update.resource;

import com.google.gson.Gson;

/**
 * Gson 封装，JSON 键为类的字段名
 */
public class Json {

	private static final Json instance = new Json();

	public static Json get() {
		return instance;
	}

	/**
	 * Gson instances are thread-safe, so this single instance can serve every caller.
	 */
	private final Gson gson = new Gson();

	public String toJson(Object obj) {
		return gson.toJson(obj);
	}

	/**
	 * JSON 格式错误时抛出 com.google.gson.JsonSyntaxException
	 */
	public <T> T toObject(String json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}
}
