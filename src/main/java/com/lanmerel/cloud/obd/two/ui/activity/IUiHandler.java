/*
 * Callback through which other components send coded messages to the page-hosting UI.
 */
package com.lanmerel.cloud.obd.two.ui.activity;

/**
 * 界面回调接口
 */
public interface IUiHandler {
    void SendCommandToUI(int cmd, Object obj);
}
