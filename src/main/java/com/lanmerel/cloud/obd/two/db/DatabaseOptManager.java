/*
 * Pools SQLiteDatabase handles from one DatabaseHelper behind a static singleton. initDatabaseOpt
 * builds it with three handles, getConnection lends them out and opens more up to eight, and
 * returnConnection puts them back. close marks the manager closed and clears the singleton at
 * once. The handles and helper are released only when every lent connection is back, either inside
 * close or inside the last returnConnection.
 */
package com.lanmerel.cloud.obd.two.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseOptManager {
    private static DatabaseOptManager instance = null;
    /**
     * 数据库是否关闭
     */
    private AtomicBoolean mIsClosed = null;

    /**
     * SQL操作类
     */
    private DatabaseHelper mDatabaseHelper = null;

    /**
     * SQLite连接池
     */
    private Vector<SQLiteDatabase> mSqliteConnectionList = null;

    /**
     * 返回连接的锁
     */
    private Object returnLock = null;

    /**
     * 分配的连接数量
     */
    private AtomicInteger mConnectionNum = null;

    /**
     * 最大以及初始数据库连接
     */
    private final int INIT_CONNECTION_NUM = 3;
    /**
     * The cap on handles ever created, as counted by mConnectionNum, whether pooled or lent.
     */
    private final int MAX_CONNECTION_NUM = 8;
    /**
     * A count of loop passes in getConnection, not milliseconds.
     */
    private final int GET_CONNECTION_TRY_TIME = 2000;

    private DatabaseOptManager(Context context) {
        mIsClosed = new AtomicBoolean(false);

        if (mDatabaseHelper == null) {
            mDatabaseHelper = new DatabaseHelper(context, null);
            mSqliteConnectionList = new Vector<SQLiteDatabase>();
            for (int index = 0; index < INIT_CONNECTION_NUM; index++) {
                mSqliteConnectionList.add(mDatabaseHelper
                        .getReadableDatabase());
            }
            // Counts every handle created. The pool size equals this only when none is lent out,
            // which is the test both close paths use before releasing anything.
            mConnectionNum = new AtomicInteger(INIT_CONNECTION_NUM);
        }

        if (returnLock == null) {
            returnLock = new Object();
        }
    }

    public static void initDatabaseOpt(Context context) {
        // Also rebuilds after close, because close sets mIsClosed. A live instance is kept, so
        // later calls with another context reuse the first helper.
        if (instance == null || instance.mIsClosed.get()) {
            instance = new DatabaseOptManager(context);
        }
    }

    public static DatabaseOptManager getInstance() {
        return instance;
    }

    public boolean isClose() {
        return mIsClosed.get();
    }

    public void close() {
        mIsClosed.set(true);
        // Cleared first so getInstance returns null and the Database helpers stop borrowing;
        // connections already lent are closed later by returnConnection.
        instance = null;
        // Example: with 3 created and 1 lent, the pool holds 2, which is not 3, so nothing is
        // closed here.
        if (mSqliteConnectionList.size() == mConnectionNum.get()) {
            for (SQLiteDatabase sqLiteDatabase : mSqliteConnectionList) {
                sqLiteDatabase.close();
            }
            mSqliteConnectionList.clear();
            mDatabaseHelper.close();
            mDatabaseHelper = null;
            mConnectionNum.set(0);
        }
    }

    /**
     * A pooled handle is used first; a new one is opened only while fewer than MAX_CONNECTION_NUM
     * exist. Returns null once closed or after the retry passes run out. Every non-null result
     * must be passed to returnConnection. Synchronized, so two threads never take the same last
     * pooled handle nor open more than MAX_CONNECTION_NUM between them.
     */
    public synchronized SQLiteDatabase getConnection() {
        SQLiteDatabase sqliteDatabase = null;
        int getTryTimes = 0;
        while (getTryTimes < GET_CONNECTION_TRY_TIME && !mIsClosed.get()
                && sqliteDatabase == null) {
            if (mSqliteConnectionList.size() > 0) {
                sqliteDatabase = mSqliteConnectionList.remove(0);
            } else if (mConnectionNum.get() < MAX_CONNECTION_NUM) {
                sqliteDatabase = mDatabaseHelper.getReadableDatabase();
                // Counted right after opening, so the MAX_CONNECTION_NUM check on the next pass
                // sees the new handle.
                mConnectionNum.addAndGet(1);
            }
            getTryTimes++;
        }
        return sqliteDatabase;
    }

    public void returnConnection(SQLiteDatabase sqliteConnection) {
        mSqliteConnectionList.add(sqliteConnection);
        // After close, the return that brings the pool back up to mConnectionNum performs the
        // deferred shutdown.
        if (mIsClosed.get()
                && mSqliteConnectionList.size() == mConnectionNum.get()) {
            for (SQLiteDatabase sqLiteDatabase : mSqliteConnectionList) {
                sqLiteDatabase.close();
            }
            mSqliteConnectionList.clear();
            mDatabaseHelper.close();
            mDatabaseHelper = null;
            mConnectionNum.set(0);
        }
    }
}
