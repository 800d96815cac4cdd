/*
 * Holds one GUID and its text as read from a Row element; LangFile keys its map on the GUID.
 */
package com.xml;

public class LangItem
{
	//GUID,Lang，GUID为16进制
	private String GUID;
	private String Lang;
	   
	//用于获取GUID
	public String getguid()
	{
	    return this.GUID;
	}
	   
	//用于获取text
	public String getText()
	{
	    return this.Lang;
	}
	   
	//用于更新GUID
	public void setguid(String guid)
	{
	    this.GUID = guid;
	}
	   
	//用于更新Lang
	public void setText(String lang)
	{
	    this.Lang = lang;
	}
}
