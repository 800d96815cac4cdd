/*
 * Shows the connected hotspot's details from a scan result and the current connection info. On
 * disconnect it asks YhWifiManager to drop that network id and then notifies the host with
 * DISCONNECTED. Width and security text reuse WifiConnDialog's helpers.
 */
package com.lanmerel.cloud.obd.three.wifi;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.two.R;

/**
 * 已连接热点的状态对话框：信号强度、安全性、IP 地址；断开连接后以 DISCONNECTED 通知宿主。
 */
public class WifiStatusDialog extends Dialog implements View.OnClickListener {
    private Context              mContext;
    private ScanResult           mScanResult;
    private WifiInfo             mWifiInfo;
    private INetworkActionListen mListen;

    public WifiStatusDialog(Context context, int theme, ScanResult scanResult, WifiInfo wifiInfo,
            INetworkActionListen listen) {
        super(context, theme);
        this.mContext = context;
        // The scan result must not be null: onCreate reads its SSID and level directly.
        this.mScanResult = scanResult;
        this.mWifiInfo = wifiInfo;
        this.mListen = listen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wifi_status);
        setCanceledOnTouchOutside(false);

        findViewById(R.id.dialog_status_cancel).setOnClickListener(this);
        findViewById(R.id.dialog_status_disconnect).setOnClickListener(this);
        ((TextView) findViewById(R.id.dialog_status_name)).setText(mScanResult.SSID);
        ((TextView) findViewById(R.id.dialog_status_signal)).setText(WifiUtils.singlLevToStr(mScanResult.level));
        ((TextView) findViewById(R.id.dialog_status_security)).setText(WifiConnDialog.securityOf(mContext, mScanResult));
        // Without connection info the IP field keeps its layout text.
        if (mWifiInfo != null) {
            ((TextView) findViewById(R.id.dialog_status_ip)).setText(WifiUtils.ipIntToString(mWifiInfo.getIpAddress()));
        }
    }

    @Override
    public void show() {
        super.show();
        // Sized after super.show, the same way as the connect dialog.
        WifiConnDialog.widen(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_status_cancel:
                dismiss();
                break;
            case R.id.dialog_status_disconnect:
                // Without connection info no network id is known, so the manager call is skipped.
                // The host is still told DISCONNECTED and the dialog closes.
                if (mWifiInfo != null) {
                    LogUtils.d("断开WIFI : " + mWifiInfo.getSSID());
                    YhWifiManager.getInstance().disConnectWifi(mWifiInfo.getNetworkId());
                }
                if (mListen != null) {
                    mListen.onActionCallBack(INetworkActionListen.DISCONNECTED, mScanResult);
                }
                dismiss();
                break;
        }
    }
}
