/*
 * A dialog that shows a scanned outside Wi-Fi network and asks for its password. It then pushes
 * those settings to a router, but only while the phone is joined to a network whose SSID contains
 * "CCDP". On success it adds the network to the phone, stores the password, and notifies the host
 * through Callback. The host Context passed to the constructor must implement Callback. The
 * connect work runs on a new background thread, which also calls dismiss and the callback.
 */
package com.lanmerel.cloud.obd.three.wifi;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.norroro.common.utils.wifi.WifiAdmin;
import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.two.R;
import com.yh.router.api.WifiModule;

import java.io.IOException;

public class ConnectWifiDialog extends Dialog implements View.OnClickListener {
    private TextView         txtWifiName;
    private TextView         txtSinglStrength;
    private TextView         txtSecurityLevel;
    private TextView         txtPassword;
    private EditText         edtPassword;
    private TextView         txtBtnCancel;
    private TextView         txtBtnConn;
    private Context          mContext;
    /**
     * This supplies every value the dialog shows and sends to the router. It must be non-null
     * before onCreate runs initView.
     */
    private ExtranetWifiInfo mExtranetWifiInfo;
    private CheckBox         cbxShowPass;
    private String           securigyLevel;
    private WifiManager      mWifiManager;
    private ScanResult       mScanResult;
    private Callback         mCallback;                      // 回调接口

    /**
     * The cast to Callback throws ClassCastException if the context does not implement Callback.
     * So only a host that implements it can open this dialog.
     */
    public ConnectWifiDialog(Context context, int theme, ExtranetWifiInfo mExtranetWifiInfo) {
        super(context, theme);
        this.mContext = context;
        this.mExtranetWifiInfo = mExtranetWifiInfo;
        mCallback = (Callback) context; // 得到添加该对话框的Activity上下文
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_wifi_conn);

        // mWifiManager is first set here. The connect thread reads it, so a click can only come
        // after onCreate has run.
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        setCanceledOnTouchOutside(false);

        initView();
    }

    private void initView() {
        txtWifiName = (TextView) findViewById(R.id.txt_wifi_name);
        txtSinglStrength = (TextView) findViewById(R.id.txt_signal_strength);
        txtSecurityLevel = (TextView) findViewById(R.id.txt_security_level);
        txtPassword = (TextView) findViewById(R.id.txt_password);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        txtBtnCancel = (TextView) findViewById(R.id.txt_btn_cancel);
        txtBtnConn = (TextView) findViewById(R.id.txt_btn_connect);

        txtBtnCancel.setOnClickListener(this);
        txtBtnConn.setOnClickListener(this);

        // Default show data
        txtWifiName.setText(mExtranetWifiInfo.getSSID());
        // signalstrength must be a decimal integer string, or Integer.valueOf throws while the
        // dialog is built. For example, "-65" has an absolute value of 65, which is above 60, so
        // it shows "强".
        txtSinglStrength.setText(WifiUtils.singlLevToStr(Integer.valueOf(mExtranetWifiInfo.getSignalstrength())));
        txtSecurityLevel.setText(mExtranetWifiInfo.getAuthmode());
    }

    @Override
    public void show() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        LogUtils.d(dm.toString());

        super.show();
        // The width is 90% of the screen width, computed with integer arithmetic. A 1080-pixel
        // display gives 1080*9/10 = 972 pixels. The height wraps the content.
        getWindow().setLayout(dm.widthPixels * 9 / 10, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.txt_btn_cancel:
                // Cancel dismisses the dialog and still tells the host, the same way a successful
                // connect does.
                dismiss();
                mCallback.actionCallback();
                break;
            case R.id.txt_btn_connect:
                // Router and network calls block, so they run off the click thread. A failed
                // precondition returns without dismissing, and the dialog stays open.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (mWifiManager.isWifiEnabled() && mWifiManager.getConnectionInfo() != null) {
                            // The phone must currently be on a network whose SSID contains "CCDP"
                            // in any letter case. Otherwise nothing is sent.
                            if (mWifiManager.getConnectionInfo().getSSID()!=null && mWifiManager.getConnectionInfo().getSSID().toUpperCase().contains("CCDP")) {
                                WifiModule mo = new WifiModule("admin", "admin");

                                // The channel text loses its "Channel " prefix, so "Channel 6" is
                                // sent as "6".
                                int set = mo.settingWlan(ConnectWifiDialog.this.mExtranetWifiInfo.getSSID(), edtPassword.getText().toString(),
                                                         mExtranetWifiInfo.getBSSID(), mExtranetWifiInfo.getCHANNEL().replace("Channel ", ""),
                                                         mExtranetWifiInfo.getAuthmode(), mExtranetWifiInfo.getWpaencryptype());

                                // Only a return value of 1 counts as success. Any other value just
                                // closes the dialog, without calling the callback.
                                if (set == 1) {
                                    String authmode = mExtranetWifiInfo.getAuthmode();
                                    // The type codes follow YhWifiInfo's cipher codes: 2 for WPA,
                                    // 1 for WEP, 0 otherwise. WPA is tested first, so "WPA/WEP"
                                    // maps to 2.
                                    int type = 0;
                                    if (authmode.toUpperCase().contains("WPA")) {
                                        type = 2;
                                    } else if (authmode.toUpperCase().contains("WEP")) {
                                        type = 1;
                                    } else {
                                        type = 0;
                                    }
                                    WifiAdmin.init(mContext);
                                    int netWorkId = mWifiManager.addNetwork(WifiAdmin.getInstance().CreateWifiInfo(mExtranetWifiInfo.getSSID(), edtPassword.getText().toString(),
                                                                                                            type));
                                    // addNetwork returns -1 on failure. Only on success is the
                                    // typed password saved in the "Account" preferences under the
                                    // SSID.
                                    if (netWorkId != -1) {
                                        SharedPreferences settings = mContext.getSharedPreferences("Account", 0);
                                        settings.edit().putString(mExtranetWifiInfo.getSSID(), edtPassword.getText().toString()).commit();
                                    }

                                    mCallback.actionCallback();
                                    dismiss();
                                } else {
                                    dismiss();
                                }

                            }
                        }
                    }
                }).start();
                break;
        }
    }

    /**
     * Ping address PC
     * 
     * @param addr
     * @return true: successful, false: fail
     * @throws InterruptedException
     * @throws IOException
     */
    private boolean pingAddress(String addr) throws InterruptedException, IOException {
        boolean result = false;

        // Appends addr right after "-c" and runs the system ping binary. It returns true only when
        // the process exits with status 0, and it blocks the caller until the process ends.
        Process p = Runtime.getRuntime().exec("/system/bin/ping -c " + addr);
        int status = p.waitFor();

        if (status == 0) {
            result = true;
        }

        return result;

    }

    /**
     * The host implements this. It is called after cancel and after a router setting that returned
     * 1.
     */
    public interface Callback {
        void actionCallback();
    }
}
