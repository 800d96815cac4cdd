/*
 * Plain data holders for a directory listing: a request with a directory path and an ope int, and
 * a response with that path, a hasparent int flag and a list of FileInfo entries.
 */
package com.lanmerel.cloud.obd.two.plugin.gson.bean;

import java.util.ArrayList;

public class BeanPluginListFilesInDir
{
    public static  class Req
    {
        public String curdir=null;
        public int ope=0;
    }

    public static class Rsp
    {
        public String curdir=null;
        public int hasparent=0;
        public ArrayList<FileInfo> files=new ArrayList<FileInfo>();

    }

    public static class FileInfo
    {
        public String file=null;
        public int isdir=0;
        public long filesize=0L;
    }
}
