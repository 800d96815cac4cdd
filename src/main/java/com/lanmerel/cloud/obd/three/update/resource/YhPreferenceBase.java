/*
 * Base for small SharedPreferences wrappers. The constructor opens the store named by getName() in
 * getMode() and keeps one shared Editor. Each commit method writes one key and commits it, and
 * each getter returns the default when no store is open. getName and getMode are called from this
 * constructor before subclass field initialisers run, so overrides must not depend on subclass
 * fields.
 */
package com.lanmerel.cloud.obd.three.update.resource;

import android.content.SharedPreferences;

import com.lanmerel.cloud.obd.two.base.MainApplication;

abstract class YhPreferenceBase {
    protected SharedPreferences mPreference;
    protected SharedPreferences.Editor mEditor;

    protected abstract String getName();

    protected abstract int getMode();

    protected YhPreferenceBase() {
        mPreference = MainApplication.getInstance().getApplicationContext().getSharedPreferences(getName(), getMode());
        mEditor = mPreference.edit();
    }

    public void commitBoolean(String key, boolean value) {
        if (mEditor != null) {
            mEditor.putBoolean(key, value);
            // commit() writes synchronously and blocks the calling thread until the value is
            // stored.
            mEditor.commit();
        }
    }

    /**
     * value is unboxed for putFloat, so null throws NullPointerException; commitLong and the Float
     * and Long getters behave the same.
     */
    public void commitFloat(String key, Float value) {
        if (mEditor != null) {
            mEditor.putFloat(key, value);
            mEditor.commit();
        }
    }

    public void commitInt(String key, int value) {
        if (mEditor != null) {
            mEditor.putInt(key, value);
            mEditor.commit();
        }
    }

    public void commitLong(String key, Long value) {
        if (mEditor != null) {
            mEditor.putLong(key, value);
            mEditor.commit();
        }
    }

    public void commitString(String key, String value) {
        if (mEditor != null) {
            mEditor.putString(key, value);
            mEditor.commit();
        }
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreference != null ? mPreference.getBoolean(key, defValue) : defValue;
    }

    public float getFloat(String key, Float defValue) {
        return mPreference == null ? defValue : mPreference.getFloat(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return mPreference != null ? mPreference.getInt(key, defValue) : defValue;
    }

    public long getLong(String key, Long defValue) {
        return mPreference == null ? defValue : mPreference.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return mPreference != null ? mPreference.getString(key, defValue) : defValue;
    }
}
