/*
 * Shows a fixed QR code layout with its title set from a string resource, and a back button that
 * closes the screen.
 */
package com.lanmerel.cloud.obd.three.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanmerel.cloud.obd.two.R;

/**
 * 设置 - 二维码：显示二维码图片。
 */
public class SettingQrCodeActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_qr_code);
        ((TextView) findViewById(R.id.setting_title_tx)).setText(getResources().getString(R.string.ac_setting_grcode));
        findViewById(R.id.setting_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back button registers this listener, so the switch needs one case.
        switch (v.getId()) {
            case R.id.setting_back:
                finish();
                break;
        }
    }
}
