/*
 * Holds one long timeOut value, zero by default.
 */
package com.lanmerel.cloud.obd.two.plugin.gson.bean;

public class BeanPluginSetHttpTimeOut
{
    public static  class Req
    {
        public long timeOut=0L;
    }
}
