/*
 * Data holders for md5 exchanges: a request with one Data/Type pair plus a list of Md5Info, and a
 * response holding a list of Md5Info that pair Data and Type with an md5 string.
 */
package com.lanmerel.cloud.obd.two.plugin.gson.bean;

import java.util.ArrayList;

public class BeanPluginMd5
{
    public static  class Req
    {
        public String Data =null;
        public String Type = null;
        public ArrayList<Md5Info> arrays=new ArrayList<Md5Info>();
    }
    public static class Rsp
    {
        public ArrayList<Md5Info> md5s=new ArrayList<Md5Info>();

    }

    public static class Md5Info
    {
        public String Data =null;
        public String Type = null;
        public String md5=null;
    }
}
