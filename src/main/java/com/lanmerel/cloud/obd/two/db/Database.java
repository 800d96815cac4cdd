/*
 * Static helpers that borrow a connection from the DatabaseOptManager singleton, run SQL on it and
 * hand it back. Both writers wrap their statements in one transaction, so a failure rolls back
 * everything they ran, while select returns the raw query cursor. Each method returns without
 * doing anything when the manager was never initialised or no connection could be obtained, so
 * DatabaseOptManager.initDatabaseOpt must run first.
 */
package com.lanmerel.cloud.obd.two.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public abstract class Database {
    /**
     * Returns 0 both when the statement committed and when no manager or connection was available,
     * and -1 only when execution threw.
     */
    public static int executeSql(String sql, Object[] bindArgs) {
        int result=0;
        DatabaseOptManager dbOpt = DatabaseOptManager.getInstance();
        SQLiteDatabase sqlConnection;
        if (dbOpt == null) {
            return result;
        }

        sqlConnection = dbOpt.getConnection();
        if (sqlConnection == null) {
            return result;
        }
        try {
            sqlConnection.beginTransaction();
            sqlConnection.execSQL(sql, bindArgs);
        	sqlConnection.setTransactionSuccessful();
            sqlConnection.endTransaction();
        } catch (Exception e) {
        	result=-1;
            e.printStackTrace();
        } finally {
            // A statement that threw leaves its transaction open: it is ended (rolled back) here.
            if (sqlConnection.inTransaction()) {
                sqlConnection.endTransaction();
            }
            // Reached on every path after a connection was obtained, so the handle always goes
            // back to the pool, which also lets a pending close finish.
            dbOpt.returnConnection(sqlConnection);
        }
        return result;
    }

    /**
     * Runs the whole list in one transaction: if the third statement throws, the first two are
     * rolled back too. Null entries are skipped, and failures are only printed, not reported.
     */
    public static void executeSql(List<String> sqlArray) {
        DatabaseOptManager dbOpt = DatabaseOptManager.getInstance();
        SQLiteDatabase sqlConnection;
        if (dbOpt == null) {
            return;
        }

        sqlConnection = dbOpt.getConnection();
        if (sqlConnection == null) {
            return;
        }
        try {
            sqlConnection.beginTransaction();
            for (String string : sqlArray) {
                if (string != null) {
                    sqlConnection.execSQL(string);
                }
            }
            sqlConnection.setTransactionSuccessful();
            sqlConnection.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqlConnection.inTransaction()) {
                sqlConnection.endTransaction();
            }
            dbOpt.returnConnection(sqlConnection);
        }
    }

    /**
     * Returns null when there is no manager or connection, or when the query throws; the caller
     * owns a returned cursor and must close it.
     */
    public static Cursor select(String sql, String[] array) {
        Cursor cursor = null;
        DatabaseOptManager dbOpt = DatabaseOptManager.getInstance();
        SQLiteDatabase sqlConnection;
        if (dbOpt == null) {
            return cursor;
        }

        sqlConnection = dbOpt.getConnection();
        if (sqlConnection == null) {
            return cursor;
        }
        try {
            cursor = sqlConnection.rawQuery(sql, array);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection goes back to the pool before the caller reads the cursor.
            dbOpt.returnConnection(sqlConnection);
        }
        return cursor;
    }
}
