/*
 * Defines the single SQLite file and its schema. On first creation it runs each CREATE statement
 * from TableConstant, and on a version change it drops those same tables and recreates them, so
 * stored rows are lost on upgrade. createTable and dropTable build ad-hoc DDL against the main
 * schema. The open and close overrides are synchronized on the helper, the same lock those two
 * methods take.
 */
package com.lanmerel.cloud.obd.two.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "obdDataBase.db";
    /**
     * Raising this number makes onUpgrade run on the next open, dropping and recreating all eight
     * tables.
     */
    private static final int DATABASE_VERSION = 12;
    public static final String KEY_ROWID = "_id";

    public DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs this inside its own transaction, so if any CREATE throws, none of
        // the tables are kept.
        db.execSQL(TableConstant.C_TABLE_workserver);

        db.execSQL(TableConstant.C_TABLE_serverinfo);

        db.execSQL(TableConstant.C_TABLE_StaffCheck);

        db.execSQL(TableConstant.C_TABLE_StaffCheckIndex);

        db.execSQL(TableConstant.C_TABLE_hardwareconnect);

        db.execSQL(TableConstant.C_TABLE_ObdUploadFile);

        db.execSQL(TableConstant.C_TABLE_UserLogDetail);

        db.execSQL(TableConstant.C_TABLE_WIFI);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The versions are only logged: every upgrade, whatever the gap between them, takes the
        // same drop-and-recreate path.
        Log.i("onUpgrade", "db upgrade,old:" + oldVersion + ",new:" + newVersion);


            db.execSQL("DROP TABLE IF EXISTS " + TableConstant.TABLE_NAME_workserver);

            db.execSQL("DROP TABLE IF EXISTS " + TableConstant.TABLE_NAME_serverinfo);

            db.execSQL("DROP TABLE IF EXISTS " + TableConstant.TABLE_NAME_StaffCheck);

            db.execSQL("DROP TABLE IF EXISTS " + TableConstant.TABLE_NAME_StaffCheckIndex);

            db.execSQL("DROP TABLE IF EXISTS " + TableConstant.TABLE_NAME_hardwareconnect);

            db.execSQL("DROP TABLE IF EXISTS " + TableConstant.TABLE_NAME_ObdUploadFile);

            db.execSQL("DROP TABLE IF EXISTS " + TableConstant.TABLE_NAME_UserLogDetail);

            db.execSQL("DROP TABLE IF EXISTS " + TableConstant.TABLE_NAME_WIFI);
            // Recreates the tables empty. A table added to onCreate needs a matching DROP above,
            // or this call throws because the table already exists.
            onCreate(db);

    }

    /**
     * @param tableName:表名
     * @param columnStr:字段设置以数组形式存在
     */
    public void createTable(String tableName, String... columnStr) throws Exception {

        // %1$s is the bracket-quoted table name and %2$s the comma-joined columns; for example
        // ("t", "a int", "b text") gives "Create  TABLE IF NOT EXISTS MAIN.[t](a int,b text);".
        String updateSql = "Create  TABLE IF NOT EXISTS MAIN.[%1$s](%2$s);";
        String columnString = "";
        // A null or empty columnStr leaves the column list as "()", and execSQL throws on that
        // statement, which reaches the caller.
        if (columnStr != null) {
            for (int index = 0; index < columnStr.length; index++) {
                if (index == 0) {
                    columnString = columnString + columnStr[index];
                } else {
                    columnString = columnString + "," + columnStr[index];
                }
            }
        }
        String updateSQLString = String.format(updateSql, tableName, columnString);
        synchronized (this) {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(updateSQLString);
        }
    }

    public void dropTable(String tableName) throws Exception {
        // The brackets quote the name, so names with spaces or keywords work, and IF EXISTS makes
        // dropping a missing table a no-op.
        String SQLString = "DROP TABLE  IF  EXISTS MAIN.[" + tableName + "]";
        synchronized (this) {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(SQLString);
        }
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

}
