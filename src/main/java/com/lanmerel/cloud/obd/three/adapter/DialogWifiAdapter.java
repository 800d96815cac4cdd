/*
 * Reuses WifiNewAdapter's hotspot rows and its snapshot copying unchanged, only under a separate
 * type for the connect dialog list.
 */
package com.lanmerel.cloud.obd.three.adapter;

import android.content.Context;

import com.lanmerel.cloud.obd.three.model.InnerInfo;

import java.util.List;

/**
 * 连接弹窗的热点列表适配器 (ConnectActivity)，行同 WifiNewAdapter。
 */
public class DialogWifiAdapter extends WifiNewAdapter {

    public DialogWifiAdapter(Context context, List<InnerInfo> infos) {
        super(context, infos);
    }
}
