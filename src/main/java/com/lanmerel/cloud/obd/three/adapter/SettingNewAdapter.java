/*
 * Works like the settings adapter on the same item_setting layout, and also greys out the title of
 * any bean whose isClick is false. The description shows only when it has text, and the list is
 * read by reference, so in-place edits appear after notifyDataSetChanged.
 */
package com.lanmerel.cloud.obd.three.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmerel.cloud.obd.three.ui.SettingNewActivity;
import com.lanmerel.cloud.obd.two.R;

import java.util.ArrayList;

/**
 * 设置选项适配器 (SettingNewActivity)：图标 imgRes、标题 nameRes、描述 desRes；isClick 为 false 的行置灰。
 * The activity changes the beans in place and calls notifyDataSetChanged, so the list is kept by
 * reference.
 */
public class SettingNewAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<SettingNewActivity.ResBean> mBeans;

    public SettingNewAdapter(Context context, ArrayList<SettingNewActivity.ResBean> beans) {
        mContext = context;
        mBeans = beans;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView never requests a row.
        return mBeans == null ? 0 : mBeans.size();
    }

    @Override
    public SettingNewActivity.ResBean getItem(int position) {
        return mBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every bind sets icon, title, description, visibility and title
        // colour again.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_setting, parent, false);
        }
        SettingNewActivity.ResBean bean = mBeans.get(position);
        ((ImageView) convertView.findViewById(R.id.item_setting_img)).setImageResource(bean.imgRes);
        TextView name = (TextView) convertView.findViewById(R.id.item_setting_name);
        name.setText(mContext.getString(bean.nameRes));
        TextView des = (TextView) convertView.findViewById(R.id.item_setting_des);
        des.setText(bean.desRes);
        des.setVisibility(bean.desRes == null || bean.desRes.length() == 0 ? View.GONE : View.VISIBLE);
        // 不可点击的选项（非 CCDP 网络下的路由设置）显示为灰色
        if (bean.isClick) {
            // Both branches set a colour because rows are recycled. Without the normal colour
            // here, a grey title left from a disabled bean would carry over to a clickable one.
            name.setTextColor(mContext.getResources().getColor(R.color.text_main));
        } else {
            name.setTextColor(Color.parseColor("#FFAAAAAA"));
        }
        return convertView;
    }
}
