/*
 * Fills settings rows with an icon, a title looked up from a string resource, and an optional
 * description text, all taken from the beans shared with the activity.
 */
package com.lanmerel.cloud.obd.three.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmerel.cloud.obd.three.ui.SettingActivity;
import com.lanmerel.cloud.obd.two.R;

import java.util.ArrayList;

/**
 * 设置选项适配器 (SettingActivity)：图标 imgRes、标题 nameRes、描述 desRes。
 * The activity changes the beans in place and calls notifyDataSetChanged, so the list is kept by
 * reference.
 */
public class SettingAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<SettingActivity.ResBean> mBeans;

    public SettingAdapter(Context context, ArrayList<SettingActivity.ResBean> beans) {
        mContext = context;
        mBeans = beans;
    }

    @Override
    public int getCount() {
        // A null bean list shows as an empty list instead of failing.
        return mBeans == null ? 0 : mBeans.size();
    }

    @Override
    public SettingActivity.ResBean getItem(int position) {
        return mBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so icon, title, description and the description's
        // visibility are all set again for each bean.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_setting, parent, false);
        }
        SettingActivity.ResBean bean = mBeans.get(position);
        ((ImageView) convertView.findViewById(R.id.item_setting_img)).setImageResource(bean.imgRes);
        ((TextView) convertView.findViewById(R.id.item_setting_name)).setText(mContext.getString(bean.nameRes));
        TextView des = (TextView) convertView.findViewById(R.id.item_setting_des);
        des.setText(bean.desRes);
        // A null or empty description hides its view, leaving the title alone in the row. A row
        // hidden earlier becomes visible again once its new bean has text.
        des.setVisibility(bean.desRes == null || bean.desRes.length() == 0 ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
