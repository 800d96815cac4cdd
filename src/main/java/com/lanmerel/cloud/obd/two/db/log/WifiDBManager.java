/*
 * Keeps one default Wi-Fi entry in the wifisave table. setOneDefault clears the table and inserts
 * the given network with isdefault = 1, and getDefault reads the first such row back into a
 * YhWifiInfo.
 */
package com.lanmerel.cloud.obd.two.db.log;

import android.database.Cursor;

import com.norroro.commons.assist.Check;
import com.lanmerel.cloud.obd.three.wifi.YhWifiInfo;
import com.lanmerel.cloud.obd.two.db.Database;

import java.util.ArrayList;

/**
 * @说明: Wifi相关的数据库操作
 */
public class WifiDBManager extends Database {
    /**
     * 设置成默认wifi
     */
    public static void setOneDefault(YhWifiInfo bean) {

        // The delete is queued before the insert, so a batch that completes leaves the new row as
        // the only default.
        String sql1 = "delete from MAIN.[wifisave]";
        String sql2 = "insert into MAIN.[wifisave]" +
                "(ssid,password,type,isdefault)" +
                "values('" + escapeSql(bean.getSSID()) + "','" + escapeSql(bean.getPassWord()) + "'," + bean.getWifiCipherType() + ",1);";

        ArrayList<String> arr = new ArrayList<String>();
        arr.add(sql1);
        arr.add(sql2);

        executeSql(arr);
    }

    // 转义SQL字符串字面量中的单引号
    private static String escapeSql(String value) {
        // Doubling each single quote keeps the value inside its SQL literal, e.g. Joe's becomes
        // Joe''s; a null comes back as null and is concatenated as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 读取默认wifi的信息
     */
    public static YhWifiInfo getDefault() {
        YhWifiInfo wifi = new YhWifiInfo();
        int isDefult = 1;
        String sql = "select * from MAIN.[wifisave] where isdefault = ? ";
        String[] objs = new String[]{String.valueOf(isDefult)};
        Cursor cursor = select(sql, objs);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                wifi.setIsDefault(true);
                wifi.setSSID(cursor.getString(cursor.getColumnIndex("ssid")));
                wifi.setPassWord(cursor.getString(cursor.getColumnIndex("password")));
                wifi.setWifiCipherType(cursor.getInt(cursor.getColumnIndex("type")));
                // Only the first matching row is used; with no row the returned object keeps its
                // constructor defaults.
                break;
            }
            cursor.close();
        }
        // A stored non-empty password marks the entry as not using the default password.
        if (!Check.isEmpty(wifi.getPassWord())) {
            wifi.setUsedDefaultPassWord(false);
        }
        return wifi;
    }
}
