/*
 * Shows hotspot wrappers as rows with the SSID, a status description and a default marker. The
 * data comes from the constructor or updateData, which copy the given list into a private list.
 * The ListView only ever reads that copy, and the caller's own list can be re-sorted without
 * affecting what is shown.
 */
package com.lanmerel.cloud.obd.three.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmerel.cloud.obd.three.model.InnerInfo;
import com.lanmerel.cloud.obd.three.wifi.YhWifiInfo;
import com.lanmerel.cloud.obd.two.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 热点列表适配器 (SettingWifiNewActivity；ConnectActivity、SettingWifiActivity 的适配器同此)：每行显示 SSID、状态描述和默认标志。
 * The hosts' worker threads edit and sort their lists in place, so the adapter keeps its own copy,
 * taken on the main thread in updateData.
 */
public class WifiNewAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Never null: both the constructor and updateData only add to it or replace it with a new
     * list, so getCount needs no null check.
     */
    private List<InnerInfo> mInfos = new ArrayList<InnerInfo>();

    public WifiNewAdapter(Context context, List<? extends InnerInfo> infos) {
        mInflater = LayoutInflater.from(context);
        if (infos != null) {
            mInfos.addAll(infos);
        }
    }

    public void updateData(List<? extends InnerInfo> infos) {
        // A new list replaces the old one instead of clearing it. A null argument leaves an empty
        // list, and notifying afterwards makes the view redraw from the new copy.
        mInfos = new ArrayList<InnerInfo>();
        if (infos != null) {
            mInfos.addAll(infos);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mInfos.size();
    }

    @Override
    public InnerInfo getItem(int position) {
        return mInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_wifi, parent, false);
        }
        InnerInfo info = mInfos.get(position);
        // A wrapper may carry no Wi-Fi info. Its row then shows an empty SSID and no default
        // marker.
        YhWifiInfo yhWifiInfo = info.getYhWifiInfo();
        ((TextView) convertView.findViewById(R.id.item_wifi_ssid)).setText(yhWifiInfo == null ? "" : yhWifiInfo.getSSID());
        ((TextView) convertView.findViewById(R.id.item_wifi_desc)).setText(info.desc);
        // Visibility is set on every bind, so a recycled row that showed the marker loses it when
        // the new entry is not the default.
        convertView.findViewById(R.id.item_wifi_default).setVisibility(
                yhWifiInfo != null && yhWifiInfo.getIsDefaultBoolean() ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
