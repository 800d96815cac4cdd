/*
 * Reads and writes user operation logs in the UserLogDetail table through static methods.
 * inserUserLogDetail adds timestamped rows, getAllLogIndex lists each distinct time and name pair
 * as a numbered index, and getUserLogDetail fetches the rows matching a chosen entry. Results come
 * back as lists of maps keyed by tag_ names.
 */
package com.lanmerel.cloud.obd.two.db.log;

import android.database.Cursor;

import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.two.db.Database;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassLogUser extends Database {

    private static final String TAG = "ClassLogUser";

    /**
     * Rows are grouped so each stime and name pair appears once, newest first, and tag_No counts
     * from 1 in that order, e.g. three pairs are numbered 1, 2 and 3.
     */
    public static List<Map<String, Object>> getAllLogIndex() throws Exception {
        String sql = "select stime,name from MAIN.[UserLogDetail] group by stime,name order by stime desc";
        Cursor cursor = select(sql, null);
        int i = 1;
        List<Map<String, Object>> listMap = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Map<String, Object> map = new HashMap<>();
                map.put("tag_No", i++);
                map.put("tag_time", cursor.getString(0));
                map.put("tag_name", cursor.getString(1));
                listMap.add(map);
            }
        }
        cursor.close();

        return listMap;
    }

    public static void inserUserLogDetail(String uuid, Date date, String name, String message) throws Exception {
        // The record is skipped only when date, name and message are all null. If any one of them
        // is set, the insert goes ahead; a null date is stored as the current time.
        if (date == null && name == null && message == null) {
            LogUtils.w("记录为空，不入库");
        } else {
            // Dates are formatted to second precision, the same text form that getUserLogDetail
            // matches against stime.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String sql = "insert into MAIN.[UserLogDetail] (uuid,stime,name,message) values (?,?,?,?);";
            Object[] objs = new Object[]{uuid, dateFormat.format(date != null ? date : new Date()), name, message};
            executeSql(sql, objs);
        }

    }


    public static List<Map<String, Object>> getUserLogDetail(String stime, String uuid, String name)
            throws Exception {
        List<Map<String, Object>> listMap = new ArrayList<>();
        // The always-true 1=1 lets each optional filter begin with "and"; a null argument drops
        // its filter, so three nulls return every row, and args is filled in the same order as the
        // placeholders.
        String sql = "select uuid,name,time,message from MAIN.[UserLogDetail] where 1=1 ";
        List<String> args = new ArrayList<>();
        if (uuid != null) {
            sql += "and uuid = ? ";
            args.add(uuid);
        }

        if (stime != null) {
            sql += "and stime = ? ";
            args.add(stime);
        }

        if (name != null) {
            sql += "and name = ? ";
            args.add(name);
        }

        // An empty argument list is passed as null rather than as an empty array, which covers the
        // case where no filter was added.
        Cursor cursor = select(sql, args.isEmpty() ? null : args.toArray(new String[0]));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Map<String, Object> map = new HashMap<>();
                // Only the time and message columns are copied into each map.
                map.put("tag_time", cursor.getString(2)); // 时间
                map.put("tag_msg", cursor.getString(3)); // 内容
                listMap.add(map);
            }
        }
        cursor.close();
        return listMap;
    }


}
