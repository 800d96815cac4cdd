/*
 * Carries a list of SaveFileInfo entries, each with an index defaulting to -1, a pathType int,
 * path and type strings defaulting to empty, and a size.
 */
package com.lanmerel.cloud.obd.two.plugin.gson.bean;

import java.util.ArrayList;

public class BeanPluginSaveFileInfo
{
    public static  class Req
    {
        public ArrayList<SaveFileInfo> arrays=new ArrayList<SaveFileInfo>();
    }

    public static class SaveFileInfo 
    {
    	public int index=-1;
    	public int pathType=0;
        public String filePath = "";
        public String fileType = "";
        public long fileSize = 0L;
    }
}
