/*
 * Tracks files queued for upload in the ObdUploadFile table. saveFilePath inserts a FileInfo row,
 * getFilePath fetches rows by upload flag, and updateFilePath marks a path as uploaded by setting
 * its flag to 1.
 */
package com.lanmerel.cloud.obd.two.db.log;

import android.database.Cursor;

import com.lanmerel.cloud.obd.two.db.Database;
import com.lanmerel.cloud.obd.two.db.bean.FileInfo;

import java.util.ArrayList;
import java.util.List;

public class DevFileManager extends Database {

    /**
     * 存储路径
     */
    public static int saveFilePath(FileInfo bean) {
        // Returns whatever executeSql reports for the insert; the FileInfo fields are bound in
        // column order.
        String sql = "insert into MAIN.[ObdUploadFile](uuid,path,source,upload,encrypttype)values(?,?,?,?,?);";
        Object[] objs = new Object[]{bean.getUuid(), bean.getPath(), bean.getSource(), bean.getUpload(), bean.getEncryptType()};
        return executeSql(sql, objs);
    }

    /**
     * Returns at most top rows with the given upload flag, newest time first, e.g. upload 0 and
     * top 10 gives the ten latest pending files; both numbers are bound as strings. Returns null
     * when the query throws or yields no cursor, because errors are printed and swallowed.
     */
    public static List<FileInfo> getFilePath(int upload, int top) {
        List<FileInfo> list = null;
        Cursor cursor = null;
        try {
            String sql = "select * from MAIN.[ObdUploadFile] where upload = ? order by time desc limit 0,?";
            cursor = select(sql, new String[]{String.valueOf(upload), String.valueOf(top)});
            if (cursor != null) {
                list = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    // Columns are read by position in the table's order uuid, path, source,
                    // encrypttype, upload, and passed in FileInfo's order.
                    list.add(new FileInfo(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(4), cursor.getInt(3)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Matches by exact path, so every row sharing that path is flagged.
     */
    public static int updateFilePath(String path) {
        String sql = "update MAIN.[ObdUploadFile] set upload = 1 where path = ? ";
        Object[] objs = new Object[]{path};
        return executeSql(sql, objs);
    }
}
