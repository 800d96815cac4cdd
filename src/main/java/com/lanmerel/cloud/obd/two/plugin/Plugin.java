/*
 * Base plugin whose execute only forwards all its arguments to the subclass's onExecute.
 */
package com.lanmerel.cloud.obd.two.plugin;

public abstract class Plugin implements IPlugin {

    @Override
    public PluginResult execute(int action, String json, String callbackId) {
        return onExecute(action, json, callbackId);
    }

    public abstract PluginResult onExecute(int action, String json, String callbackId);
}
