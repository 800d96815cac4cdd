/*
 * Shows a chosen hotspot's name, signal and security, takes a password, and hands the hotspot to
 * YhWifiManager to connect. It then tells the host through INetworkActionListen and closes. Views
 * are looked up in onCreate, so they exist only once the dialog is shown. show sets the width
 * afterwards. securityOf and widen are package helpers that WifiStatusDialog shares.
 */
package com.lanmerel.cloud.obd.three.wifi;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.two.R;

/**
 * 连接热点对话框：显示信号强度和安全性，输入密码后通过 YhWifiManager 连接，并以 CONNECTING 通知宿主
 * （宿主随后把该热点置为默认）。开放网络不显示密码输入。
 */
public class WifiConnDialog extends Dialog implements View.OnClickListener {
    private Context              mContext;
    private YhWifiInfo           mYhWifiInfo;
    private INetworkActionListen mListen;
    private EditText             edtPassword;

    public WifiConnDialog(Context context, int theme, YhWifiInfo yhWifiInfo, INetworkActionListen listen) {
        super(context, theme);
        this.mContext = context;
        this.mYhWifiInfo = yhWifiInfo;
        this.mListen = listen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_wifi_conn);
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        edtPassword = (EditText) findViewById(R.id.edt_password);
        findViewById(R.id.txt_btn_cancel).setOnClickListener(this);
        findViewById(R.id.txt_btn_connect).setOnClickListener(this);

        // The hotspot may have no scan result. The signal text then keeps its layout default, and
        // security falls back to the none text.
        ScanResult scanResult = mYhWifiInfo.getScanResult();
        ((TextView) findViewById(R.id.txt_wifi_name)).setText(mYhWifiInfo.getSSID());
        if (scanResult != null) {
            ((TextView) findViewById(R.id.txt_signal_strength)).setText(WifiUtils.singlLevToStr(scanResult.level));
        }
        ((TextView) findViewById(R.id.txt_security_level)).setText(securityOf(mContext, scanResult));
        // 0 = 开放网络，无需密码
        if (mYhWifiInfo.getWifiCipherType() == 0) {
            findViewById(R.id.txt_password).setVisibility(View.GONE);
            edtPassword.setVisibility(View.GONE);
        }
    }

    /**
     * "WPA/WPA2", "WPA2", "WPA", "WEP" from the capabilities, else the "无" text.
     */
    static String securityOf(Context context, ScanResult scanResult) {
        // Upper-casing makes the match ignore case. A missing result or capability string becomes
        // empty and yields the none text.
        String cap = scanResult == null || scanResult.capabilities == null ? "" : scanResult.capabilities.toUpperCase();
        // Order matters because WPA2 contains WPA. "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" holds both and
        // maps to WPA/WPA2; "[WPA2-PSK-CCMP]" has no "WPA-" and maps to WPA2. WEP is checked only
        // after every WPA form.
        if (cap.contains("WPA2") && cap.contains("WPA-")) {
            return "WPA/WPA2";
        } else if (cap.contains("WPA2")) {
            return "WPA2";
        } else if (cap.contains("WPA")) {
            return "WPA";
        } else if (cap.contains("WEP")) {
            return "WEP";
        }
        return context.getString(R.string.view_security_none);
    }

    @Override
    public void show() {
        super.show();
        // The size is set after super.show, once the dialog's window has been created and shown.
        widen(this);
    }

    /**
     * 宽度为屏幕的 90%，高度随内容（两个 Wi-Fi 对话框共用）。
     */
    static void widen(Dialog dialog) {
        DisplayMetrics dm = dialog.getContext().getResources().getDisplayMetrics();
        // Width is 90% of the screen in integer math: a 1080 px screen gives 1080*9/10 = 972 px.
        // Height follows the content.
        dialog.getWindow().setLayout(dm.widthPixels * 9 / 10, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_btn_cancel:
                dismiss();
                break;
            case R.id.txt_btn_connect:
                // 使用用户输入的密码，而不是默认密码
                mYhWifiInfo.setPassWord(edtPassword.getText().toString());
                // The typed text is stored together with clearing the default-password flag. For
                // an open network the hidden field is still read, giving whatever it holds.
                mYhWifiInfo.setUsedDefaultPassWord(false);
                LogUtils.d("连接WIFI : " + mYhWifiInfo.getSSID());
                YhWifiManager.getInstance().connect(mYhWifiInfo);
                if (mListen != null) {
                    // The host receives the scan result, not the wrapper, so the value it gets may
                    // be null when the hotspot has none.
                    mListen.onActionCallBack(INetworkActionListen.CONNECTING, mYhWifiInfo.getScanResult());
                }
                dismiss();
                break;
        }
    }
}
