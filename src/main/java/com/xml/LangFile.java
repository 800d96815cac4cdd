/*
 * Loads a translation table from an XML file, collecting each Row's GUID and Lang children into a
 * map keyed by GUID. It serves text by GUID string or by an int shown as uppercase hex. Lookups
 * never return null: a missing key or missing text gives an empty string, and found text has its
 * leading and trailing spaces cut.
 */
package com.xml;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class LangFile
{
	private Map<String, LangItem> map = new HashMap<String, LangItem>();
	//私有变量,外部不能轻易获取
	private String name;

	//插入新项
	public void insert(LangItem entry)
	{
		//如果列表中不包含那么添加
		if(!this.map.containsKey(entry.getguid()))
		{
			// The first Row with a given GUID wins; later duplicates are dropped.
			this.map.put(entry.getguid(), entry);
		}
	}

	//用于获取名称
	public String getTableName()
	{
		return name;
	}

	//用于设置名称
	public void setTableName(String tableName)
	{
		name = tableName;
	}
	//输入值获取
	public String getText(int value)
	{
		// For example 255 gives "FF" and 10 gives "A", so stored GUIDs must be uppercase hex
		// without leading zeros to match.
		String tempStr = Integer.toHexString(value).toUpperCase();
		String strText ="";
		try
		{
			// A missing key throws NullPointerException here; it is caught and leaves the empty
			// string.
			strText = this.map.get(tempStr).getText();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if(strText!=null)
		{
			strText = GetElementText(strText);//去掉空格
		}
		else
		{
			strText = "";
		}
		return strText;
	}
	public String getText(String guid)
	{
		String strText ="";
		try
		{
			strText = this.map.get(guid).getText();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if(strText!=null)
		{
			strText = GetElementText(strText);//去掉空格
		}
		else
		{
			strText = "";
		}

		return strText;
	}
	public String getText(String guid, Object... args)
	{
		String strText = "";
		try
		{
			// A format mismatch is caught and returns an empty string rather than the unformatted
			// text.
			strText = String.format(getText(guid), args);
		}
		catch(IllegalFormatException e)
		{
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}

		return strText;
	}

	//去掉文本前后的空格
	public static String GetElementText(String strElementText)
	{
		if (null == strElementText)
		{
			return "";
		}

		// Only the space character is cut, not tabs or newlines. "  ab  " gives start 2 and end 3,
		// so "ab"; an all-space string moves start to its length, which is reset to 0, and the
		// string comes back unchanged.
		int wordBeginnginIndex = 0;
		int wordEndingIndex = strElementText.length()-1;
		//第一个字符无空格
		while(wordBeginnginIndex < strElementText.length() && ' ' == strElementText.charAt(wordBeginnginIndex))
		{
			wordBeginnginIndex++;
		}
		if(wordBeginnginIndex == strElementText.length())
		{
			wordBeginnginIndex = 0;
		}
		else
		{
			//最后一个字符无空格,不超过有效字符索引最小边界
			while(wordEndingIndex >= 0 && ' ' == strElementText.charAt(wordEndingIndex))
			{
				wordEndingIndex--;
			}
		}
		return strElementText.substring(wordBeginnginIndex, wordEndingIndex + 1);
	}

	public static LangFile getLangFile(String filePath) throws Exception
	{
		InputStream inputStream = null;
		File file = new File(filePath);
		//创建pull解析器
		XmlPullParser xmlPullParser = Xml.newPullParser();
			// Opened before the try, so a missing file throws straight to the caller with nothing
			// to close.
			inputStream = new FileInputStream(file);
		try
		{
		xmlPullParser.setInput(inputStream, "utf-8");
		//获取解析的事件类型
		
				int eventType = xmlPullParser.getEventType();
				LangFile langFile = new LangFile();
				LangItem item = null;
				while(eventType != XmlPullParser.END_DOCUMENT)
				{
					String tagName = xmlPullParser.getName();
					switch (eventType)
					{
						case XmlPullParser.START_TAG:
						{
							// Tag names match regardless of case; GUID or Lang tags outside a Row
							// are ignored because item is null.
							if(tagName.equalsIgnoreCase("Row"))
							{
								//当使用新实例创建对象时进行创建
								item = new LangItem();
							}
							else if (item != null)
							{

								//GUID标签
								if (tagName.equalsIgnoreCase("GUID"))
								{
									item.setguid(xmlPullParser.nextText());
								}
								//Lang标签
								else if (tagName.equalsIgnoreCase("Lang"))
								{
									item.setText(xmlPullParser.nextText());
								}
							}
						}
						break;
						case XmlPullParser.END_TAG:
						{
							// A Row is stored only when it closes, even if GUID or Lang never
							// appeared.
							if (xmlPullParser.getName().equalsIgnoreCase("Row") && item != null)
							{
								langFile.insert(item);
								item = null;
							}
						}
						break;
						default:break;
					}
					eventType = xmlPullParser.next();
				}
				if(inputStream!=null)
				{
					try
					{
						inputStream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
		return langFile;
		}
		catch (Exception e)
		{
			// Malformed XML: the stream is closed before the error goes on to the caller.
			inputStream.close();
			throw e;
		}
	}
}
