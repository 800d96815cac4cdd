/*
 * Pairs a CodeType string with an untyped CodeData object through getters and setters; both stay
 * null until set.
 */
package com.lanmerel.cloud.obd.two.plugin.gson.bean;

public class BeanPluginResult
{
	private String CodeType=null;
	private Object CodeData=null;
	public String getCodeType()
	{
		return CodeType;
	}
	public void setCodeType(String codeType) 
	{
		CodeType = codeType;
	}
	public Object getCodeData() 
	{
		return CodeData;
	}
	public void setCodeData(Object codeData) 
	{
		CodeData = codeData;
	}
}
