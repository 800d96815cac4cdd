/*
 * Pairs a YhWifiInfo with a description and orders such pairs for sorting. compareTo places
 * entries with a higher default value first and breaks ties by the larger sortLevel ordinal. When
 * a wrapped value is missing, the comparison falls back to 0.
 */
package com.lanmerel.cloud.obd.three.model;

import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.three.wifi.YhWifiInfo;

/**
 * 用于把扫描到的数据已经wifi默认信息包装到一起
 */
public class InnerInfo implements Comparable<InnerInfo> {
    // 包含了SN号
    public YhWifiInfo yhWifiInfo;
    // 描述信息，暂定带了描述的表示默认的，没有就是表示扫描到的
    public String desc;

    public InnerInfo(YhWifiInfo yhWifiInfo, String desc) {
        this.yhWifiInfo = yhWifiInfo;
        this.desc = desc;
    }

    public InnerInfo() {
        super();
    }

    public YhWifiInfo getYhWifiInfo() {
        return yhWifiInfo;
    }

    public void setYhWifiInfo(YhWifiInfo yhWifiInfo) {
        this.yhWifiInfo = yhWifiInfo;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public int compareTo(InnerInfo another) {
        int result=0;
        // A null argument returns 1, so this entry sorts after the null.
        if (another == null) {
            result = 1;
        } else {
            YhWifiInfo thisYhWifiInfo = this.getYhWifiInfo();
            YhWifiInfo otherYhWifiInfo = another.getYhWifiInfo();
            try {
                // Subtracting this from other sorts in descending order: this 1 and other 0 give
                // -1, so this entry comes first.
                result = otherYhWifiInfo.getIsDefaultInt() - thisYhWifiInfo.getIsDefaultInt();
                LogUtils.d("value1 = " + result);
                if (result == 0) {
                    result = otherYhWifiInfo.sortLevel.ordinal() - thisYhWifiInfo.sortLevel.ordinal();
                    LogUtils.d("value2 = " + result);
                }
            } catch (Exception e) {
                // An exception, such as from a null YhWifiInfo or sortLevel, leaves result at 0,
                // so the pair counts as equal.
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("InnerInfo{");
        sb.append("yhWifiInfo=").append(yhWifiInfo);
        sb.append(", desc='").append(desc).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
