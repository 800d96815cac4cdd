/*
 * Leaves all row binding and list copying to WifiNewAdapter. The nested InnerInfo only subclasses
 * the model InnerInfo with no added state, so its instances fit the base adapter's list type.
 */
package com.lanmerel.cloud.obd.three.adapter;

import android.content.Context;

import java.util.List;

/**
 * 热点列表适配器 (SettingWifiActivity，列表首项为 MyListView 的下拉刷新头部)，行同 WifiNewAdapter。
 */
public class WifiAdapter extends WifiNewAdapter {

    /**
     * 扫描结果与默认 WIFI 信息的包装，排序同 three.model.InnerInfo：默认的在前，其次按 sortLevel 降序。
     */
    public static class InnerInfo extends com.lanmerel.cloud.obd.three.model.InnerInfo {
        public InnerInfo() {
            super();
        }
    }

    public WifiAdapter(Context context, List<InnerInfo> infos) {
        super(context, infos);
    }
}
