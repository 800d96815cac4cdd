/*
 * Wraps one private shared-preferences file behind static getters and commit methods that share a
 * single editor. initPreference must run first. Until then, every commit is silently skipped and
 * every getter returns its default value.
 */
package com.lanmerel.cloud.obd.two.base;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreference {

    public static SharedPreferences mPreference;
    public static SharedPreferences.Editor mEditor;

    public static void initPreference(Context context) {
        // Only a call made while a field is still unset opens the file. Later calls keep the
        // existing objects, whatever context they pass.
        if (mPreference == null || mEditor == null) {
            mPreference = context.getSharedPreferences("CCDP2",
                    Context.MODE_PRIVATE);
            mEditor = mPreference.edit();
        }
    }

    /**
     * 布尔类型 提交
     */
    public static void commitBoolean(String key,boolean value){
        if(mEditor!=null){
            mEditor.putBoolean(key,value);
            // commit writes synchronously on the calling thread, and each value is committed on
            // its own.
            mEditor.commit();
        }
    }
    /**
     * 浮点类型  提交
     */
    public static void commitFloat(String key,Float value){
        // The boxed parameter is unboxed here, so a null Float throws NullPointerException.
        // commitLong, getFloat and getLong behave the same way.
        if(mEditor!=null){
            mEditor.putFloat(key,value);
            mEditor.commit();
        }
    }

    /**
     * 整型  提交
     */
    public static void commitInt(String key,int value){
        if(mEditor!=null){
            mEditor.putInt(key,value);
            mEditor.commit();
        }
    }

    /**
     * 长整型  提交
     */
    public static void commitLong(String key,Long value){
        if(mEditor!=null){
            mEditor.putLong(key,value);
            mEditor.commit();
        }
    }

    /**
     * 字符类型  提交
     */
    public static void commitString(String key,String value){
        if(mEditor!=null){
            mEditor.putString(key,value);
            mEditor.commit();
        }
    }

    /**
     * 布尔类型  获取
     */
    public static boolean getBoolean(String key,boolean defValue){
        return mPreference!=null?mPreference.getBoolean(key,defValue):defValue;
    }

    /**
     * 浮点类型  获取
     */
    public static float getFloat(String key,Float defValue){
        return mPreference!=null?mPreference.getFloat(key,defValue):defValue;
    }

    /**
     * 整型  获取
     */
    public static int getInt(String key,int defValue){
        return mPreference!=null?mPreference.getInt(key,defValue):defValue;
    }

    /**
     * 长整型  获取
     */
    public static long getLong(String key,Long defValue){
        return mPreference!=null?mPreference.getLong(key,defValue):defValue;
    }

    /**
     * 字符类型   获取
     */
    public static String getString(String key,String defValue){
        return mPreference!=null?mPreference.getString(key,defValue):defValue;
    }

}
