/*
 * Persists the web resource version, a URL path and an updatable flag in the private
 * "YhWebVersionPreference" store. Getters always read the store, and the fields assigned by the
 * setters are not read here.
 */
package com.lanmerel.cloud.obd.three.update.resource;

import android.content.Context;

public class YhWebVersionPreference extends YhPreferenceBase {
    String WebVersion;
    String WebUlrPath;
    boolean updatable = false;

    @Override
    protected String getName() {
        return "YhWebVersionPreference";
    }

    @Override
    protected int getMode() {
        return Context.MODE_PRIVATE;
    }

    public String getWebVersion() {
        // Returns null when nothing has been stored, which WebResourceUpdate treats as empty and
        // replaces with RESOURCEVERSION.
        return getString("WebVersion", null);
    }

    public void setWebVersion(String webVersion) {
        this.WebVersion = webVersion;
        commitString("WebVersion", webVersion);
    }

    public String getWebUlrPath() {
        // Keys are case-sensitive: this one starts with a lowercase w, unlike "WebVersion".
        return getString("webUlrPath", null);
    }

    public void setWebUlrPath(String webUlrPath) {
        this.WebUlrPath = webUlrPath;
        commitString("webUlrPath", webUlrPath);
    }

    public boolean isUpdatable() {
        return getBoolean("updatable", false);
    }

    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
        commitBoolean("updatable", updatable);
    }
}
