/*
 * Static Wi-Fi helpers: comparing SSIDs across Android network types and YhWifiInfo, turning an
 * int IPv4 address into dotted text, and mapping a signal level to a Chinese strength label. SSID
 * comparison pulls a string out of each object and removes one pair of surrounding quotes before
 * comparing.
 */
package com.lanmerel.cloud.obd.three.wifi;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import com.norroro.commons.assist.Check;
import com.norroro.commons.log.LogUtils;

import java.net.Inet4Address;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiUtils {
    /**
     * 用于判断两个ssid是否相同，参数可以是 WifiInfo、NetworkInfo、YhWifiInfo、ScanResult 的组合，
     * 顺序相反的组合会交换参数后再比较
     * 
     * @param o1
     * @param o2
     * @return true if equal
     */

    public static boolean checkSsidEqual(Object o1, Object o2) {
        // Every matched pair uses the same rule. Both SSIDs must be non-empty, neither may be
        // "<unknown ssid>", and they must be equal once their quotes are removed. So two unknown
        // SSIDs never compare equal.
        boolean ret = false;
        // When either argument is null, the result is false.
        if (Check.isNull(o1) || Check.isNull(o2)) {
            return ret;
        }
        if (o1 instanceof WifiInfo && o2 instanceof WifiInfo) {

            String o1ssid = ((WifiInfo) o1).getSSID();
            String o2ssid = ((WifiInfo) o2).getSSID();
            LogUtils.d("o1ssid = " + o1ssid + ",o2ssid = " + o2ssid);
            // For example, "\"Home\"" from WifiInfo equals "Home" from a ScanResult, because
            // replaceQuotes reduces both to "Home".
            if (!Check.isEmpty(o1ssid) && !o1ssid.equals("<unknown ssid>") && !Check.isEmpty(o2ssid) && !o2ssid.equals("<unknown ssid>")
                && replaceQuotes(o1ssid).equals(replaceQuotes(o2ssid))) {
                ret = true;
            }

        } else if (o1 instanceof WifiInfo && o2 instanceof NetworkInfo) {

            String o1ssid = ((WifiInfo) o1).getSSID();
            // NetworkInfo has no SSID getter, so its extra info is used as the SSID.
            String o2ssid = ((NetworkInfo) o2).getExtraInfo();
            LogUtils.d("o1ssid = " + o1ssid + ",o2ssid = " + o2ssid);

            if (!Check.isEmpty(o1ssid) && !o1ssid.equals("<unknown ssid>") && !Check.isEmpty(o2ssid) && !o2ssid.equals("<unknown ssid>")
                && replaceQuotes(o1ssid).equals(replaceQuotes(o2ssid))) {
                ret = true;
            }

        } else if (o1 instanceof WifiInfo && o2 instanceof YhWifiInfo) {

            String o1ssid = ((WifiInfo) o1).getSSID();
            String o2ssid = ((YhWifiInfo) o2).getSSID();
            LogUtils.d("o1ssid = " + o1ssid + ",o2ssid = " + o2ssid);

            if (!Check.isEmpty(o1ssid) && !o1ssid.equals("<unknown ssid>") && !Check.isEmpty(o2ssid) && !o2ssid.equals("<unknown ssid>")
                && replaceQuotes(o1ssid).equals(replaceQuotes(o2ssid))) {
                ret = true;
            }

        } else if (o1 instanceof NetworkInfo && o2 instanceof NetworkInfo) {

            String o1ssid = ((NetworkInfo) o1).getExtraInfo();
            String o2ssid = ((NetworkInfo) o2).getExtraInfo();
            LogUtils.d("o1ssid = " + o1ssid + ",o2ssid = " + o2ssid);
            if (!Check.isEmpty(o1ssid) && !o1ssid.equals("<unknown ssid>") && !Check.isEmpty(o2ssid) && !o2ssid.equals("<unknown ssid>")
                && replaceQuotes(o1ssid).equals(replaceQuotes(o2ssid))) {
                ret = true;
            }

        } else if (o1 instanceof NetworkInfo && o2 instanceof YhWifiInfo) {

            String o1ssid = ((NetworkInfo) o1).getExtraInfo();
            String o2ssid = ((YhWifiInfo) o2).getSSID();
            LogUtils.d("o1ssid = " + o1ssid + ",o2ssid = " + o2ssid);
            if (!Check.isEmpty(o1ssid) && !o1ssid.equals("<unknown ssid>") && !Check.isEmpty(o2ssid) && !o2ssid.equals("<unknown ssid>")
                && replaceQuotes(o1ssid).equals(replaceQuotes(o2ssid))) {
                ret = true;
            }

        } else if (o1 instanceof YhWifiInfo && o2 instanceof YhWifiInfo) {

            String o1ssid = ((YhWifiInfo) o1).getSSID();
            String o2ssid = ((YhWifiInfo) o2).getSSID();
            LogUtils.d("o1ssid = " + o1ssid + ",o2ssid = " + o2ssid);
            if (!Check.isEmpty(o1ssid) && !o1ssid.equals("<unknown ssid>") && !Check.isEmpty(o2ssid) && !o2ssid.equals("<unknown ssid>")
                && replaceQuotes(o1ssid).equals(replaceQuotes(o2ssid))) {
                ret = true;
            }

        } else if (o1 instanceof WifiInfo && o2 instanceof ScanResult) {

            String o1ssid = ((WifiInfo) o1).getSSID();
            String o2ssid = ((ScanResult) o2).SSID;
            LogUtils.d("o1ssid = " + o1ssid + ",o2ssid = " + o2ssid);
            if (!Check.isEmpty(o1ssid) && !o1ssid.equals("<unknown ssid>") && !Check.isEmpty(o2ssid) && !o2ssid.equals("<unknown ssid>")
                && replaceQuotes(o1ssid).equals(replaceQuotes(o2ssid))) {
                ret = true;
            }

        } else if (o1 instanceof NetworkInfo && o2 instanceof ScanResult) {

            String o1ssid = ((NetworkInfo) o1).getExtraInfo();
            String o2ssid = ((ScanResult) o2).SSID;
            LogUtils.d("o1ssid = " + o1ssid + ",o2ssid = " + o2ssid);
            if (!Check.isEmpty(o1ssid) && !o1ssid.equals("<unknown ssid>") && !Check.isEmpty(o2ssid) && !o2ssid.equals("<unknown ssid>")
                && replaceQuotes(o1ssid).equals(replaceQuotes(o2ssid))) {
                ret = true;
            }

        } else if (o1 instanceof YhWifiInfo && o2 instanceof ScanResult) {

            String o1ssid = ((YhWifiInfo) o1).getSSID();
            String o2ssid = ((ScanResult) o2).SSID;
            LogUtils.d("o1ssid = " + o1ssid + ",o2ssid = " + o2ssid);
            if (!Check.isEmpty(o1ssid) && !o1ssid.equals("<unknown ssid>") && !Check.isEmpty(o2ssid) && !o2ssid.equals("<unknown ssid>")
                && replaceQuotes(o1ssid).equals(replaceQuotes(o2ssid))) {
                ret = true;
            }

        } else if (o1 instanceof YhWifiInfo && o2 instanceof ScanResult) {

            String o1ssid = ((YhWifiInfo) o1).getSSID();
            String o2ssid = ((ScanResult) o2).SSID;
            LogUtils.d("o1ssid = " + o1ssid + ",o2ssid = " + o2ssid);
            if (!Check.isEmpty(o1ssid) && !o1ssid.equals("<unknown ssid>") && !Check.isEmpty(o2ssid) && !o2ssid.equals("<unknown ssid>")
                && replaceQuotes(o1ssid).equals(replaceQuotes(o2ssid))) {
                ret = true;
            }

        } else if (o1 instanceof ScanResult && o2 instanceof WifiInfo) {

            // For the reversed orders, the arguments are swapped and the method recurses into a
            // supported branch. Each swap lands on a direct case, so the recursion goes only one
            // level deep.
            return checkSsidEqual(o2, o1);

        } else if (o1 instanceof ScanResult && o2 instanceof NetworkInfo) {

            return checkSsidEqual(o2, o1);

        } else if (o1 instanceof ScanResult && o2 instanceof YhWifiInfo) {

            return checkSsidEqual(o2, o1);

        } else if (o1 instanceof NetworkInfo && o2 instanceof WifiInfo) {

            return checkSsidEqual(o2, o1);

        } else if (o1 instanceof YhWifiInfo && o2 instanceof NetworkInfo) {

            return checkSsidEqual(o2, o1);

        } else if (o1 instanceof YhWifiInfo && o2 instanceof WifiInfo) {

            return checkSsidEqual(o2, o1);

        } else {
            // Any other combination returns false, including two ScanResults and any unsupported
            // type.
            LogUtils.d("o1 : " + o1.getClass() + ",o2 : " + o2.getClass());
            LogUtils.d("以上表达式没有一个匹配");
            return ret;
        }
        return ret;

    }

    /**
     * Removes one pair of surrounding double quotes. "\"Home\"" becomes "Home", while "Home" and
     * "\"\"" are returned unchanged, because ".+" needs at least one character between the quotes.
     */
    private static String replaceQuotes(String ssid) {
        String result = ssid;
        Pattern p = Pattern.compile("(?m)^\"(.+)\"$");
        Matcher m = p.matcher(ssid);
        if (m.find()) {
            result = m.group(1);
        }
        return result;
    }

    public static String ipIntToString(int ip) {
        try {
            byte[] bytes = new byte[4];
            bytes[0] = (byte) (ip & 0xff);
            bytes[1] = (byte) ((ip >> 8) & 0xff);
            bytes[2] = (byte) ((ip >> 16) & 0xff);
            bytes[3] = (byte) ((ip >> 24) & 0xff);
            return Inet4Address.getByAddress(bytes).getHostAddress();
        } catch (Exception e) {
            // Any exception gives an empty string, not an address.
            return "";
        }
    }

    /**
     * Only the absolute value matters, so -65 and 65 map alike. The bands are: above 100 is "无信号",
     * 81–100 is "弱", 61–80 is "强", 51–60 is "较强", and 50 or below is "极强". For example, -75 maps
     * to "强".
     */
    public static String singlLevToStr(int level) {
        String resuString = "无信号";
        if (Math.abs(level) > 100) {
            // no singl

        } else if (Math.abs(level) > 80) {

            resuString = "弱";

        } else if (Math.abs(level) > 70) {

            resuString = "强";

        } else if (Math.abs(level) > 60) {

            resuString = "强";

        } else if (Math.abs(level) > 50) {

            resuString = "较强";

        } else {

            resuString = "极强";

        }

        return resuString;
    }
}
