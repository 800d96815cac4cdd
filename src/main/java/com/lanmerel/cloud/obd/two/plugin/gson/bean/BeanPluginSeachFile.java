/*
 * Holds a file search request by name, type and size, and a response listing FileInfo entries with
 * path, size and last modification time, all defaulting to empty or zero.
 */
package com.lanmerel.cloud.obd.two.plugin.gson.bean;

import java.util.ArrayList;

public class BeanPluginSeachFile
{
    public static  class Req
    {
        public String fileName="";
        public String fileType="";
        public long   fileSize=0L;
    }

    public static class Rsp
    {
        public ArrayList<FileInfo> files=new ArrayList<FileInfo>();
    }

    public static class FileInfo
    {
        public String filePath="";
        public long fileSize=0L;
        public long lastModifyTime=0L;
    }
}
