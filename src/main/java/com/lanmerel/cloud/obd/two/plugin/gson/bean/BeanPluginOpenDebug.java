/*
 * Holds debug switches as ints; isDebug and printNetworkLayer return true only when their field is
 * exactly 1, so 2 or -1 count as off.
 */
package com.lanmerel.cloud.obd.two.plugin.gson.bean;

public class BeanPluginOpenDebug
{
    public static  class Req
    {
        public int debug=0;
        public int networkLayer=0;
        public int printSize=0;

        public boolean isDebug()
        {
            return debug==1;
        }
        public boolean printNetworkLayer()
        {
            return networkLayer==1;
        }
        public int getPrintSize()
        {
            return printSize;
        }
    }
}
