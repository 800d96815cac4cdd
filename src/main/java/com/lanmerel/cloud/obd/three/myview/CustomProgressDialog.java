/*
 * Builds a wait dialog in code: a horizontal row with a spinner and white message text, padded by
 * 16 dp. createDialog applies the CustomProgressDialog style. setMessage returns the dialog for
 * chaining, and dismissAndShowImg only hides or shows the spinner, leaving the dialog itself open.
 */
package com.lanmerel.cloud.obd.three.myview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmerel.cloud.obd.two.R;

/**
 * 路由设置等待框 (style CustomProgressDialog)：转圈图标加提示文字；dismissAndShowImg(false) 只显示文字（结果提示）。
 * The content is built here, so setMessage and dismissAndShowImg work before the first show().
 */
public class CustomProgressDialog extends Dialog {
    private ProgressBar mProgressBar;
    private TextView mMessage;

    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
        // Converts 16 dp to pixels; for example, density 2.0 gives 32 px.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        mProgressBar = new ProgressBar(context);
        root.addView(mProgressBar);
        mMessage = new TextView(context);
        mMessage.setTextColor(Color.WHITE);
        mMessage.setTextSize(16);
        mMessage.setPadding(pad, 0, 0, 0);
        root.addView(mMessage);
        setContentView(root);
        // Outside taps do not dismiss it. Back can still cancel it, because setCancelable is left
        // at its default.
        setCanceledOnTouchOutside(false);
    }

    public static CustomProgressDialog createDialog(Context context) {
        return new CustomProgressDialog(context, R.style.CustomProgressDialog);
    }

    /**
     * @param isShowImg true 显示转圈图标和文字，false 只显示文字
     */
    public void dismissAndShowImg(boolean isShowImg) {
        // GONE rather than INVISIBLE, so when only a result message is shown the text moves left
        // into the spinner's space.
        mProgressBar.setVisibility(isShowImg ? View.VISIBLE : View.GONE);
    }

    public CustomProgressDialog setMessage(String msg) {
        mMessage.setText(msg);
        return this;
    }
}
