/*
 * Binds router-scanned external networks to rows showing SSID, signal text and description. The
 * list is held by reference, so the caller's later edits appear after notifyDataSetChanged.
 */
package com.lanmerel.cloud.obd.three.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmerel.cloud.obd.three.wifi.ExtranetWifiInfo;
import com.lanmerel.cloud.obd.two.R;

import java.util.ArrayList;

/**
 * 路由器扫描到的外网 WIFI 列表适配器 (SettingRouterActivity)：SSID、信号强度、描述（"已连接"）。
 */
public class ExtranetWifiAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<ExtranetWifiInfo> mInfos;

    public ExtranetWifiAdapter(Context context, ArrayList<ExtranetWifiInfo> infos) {
        mContext = context;
        mInfos = infos;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView never asks getItem or getView for a
        // position.
        return mInfos == null ? 0 : mInfos.size();
    }

    @Override
    public ExtranetWifiInfo getItem(int position) {
        return mInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated once and then reused. Every text is written again below, so a recycled
        // row keeps nothing from its previous entry.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_extranet_wifi, parent, false);
        }
        // A null signal strength is formatted as an empty string, so the signal text never shows
        // the word null.
        ExtranetWifiInfo info = mInfos.get(position);
        ((TextView) convertView.findViewById(R.id.item_extranet_ssid)).setText(info.getSSID());
        ((TextView) convertView.findViewById(R.id.item_extranet_signal)).setText(
                mContext.getString(R.string.view_signal, info.getSignalstrength() == null ? "" : info.getSignalstrength()));
        ((TextView) convertView.findViewById(R.id.item_extranet_dec)).setText(info.getDec());
        return convertView;
    }
}
