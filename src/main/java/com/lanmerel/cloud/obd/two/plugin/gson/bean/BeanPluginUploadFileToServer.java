/*
 * Holds file, type and serverPath strings, all null by default.
 */
package com.lanmerel.cloud.obd.two.plugin.gson.bean;

public class BeanPluginUploadFileToServer {

	public static class Req
	{
		public String file;
		public String type;

		public String serverPath;
	}
}
