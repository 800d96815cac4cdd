/*
 * Minimal flow activity that turns device I/O, logging and app calls into no-ops and forwards only
 * server requests to the plugin manager.
 */
package com.lanmerel.cloud.obd.two.ui.activity;

import android.os.Bundle;

public class FlowWithoutLogined extends DispActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public int SendCommand(int cmd, Object packet) {
		return 0;
	}

    @Override
    public void OutputLogToSdcard(){}

    @Override
    protected void saveRecord(String message){}

    @Override
    protected void logToFile(String message) {}

    @Override
    public void sendMessageToDev(byte[] data) {}

    @Override
    public void ExecServer(int action, String jsonArgs, String callbackId) {
        // pluginManager is created in the base onCreate, before any page script can call in; the
        // returned string is only logged.
        String re = pluginManager.exec(action, jsonArgs, callbackId);
        print(0, "已交给插件异步执行：" + re +" action:"+action);
    }

    public void ExecApp(int action, String jsonArgs, String callbackId){}

}
