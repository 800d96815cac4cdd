/*
 * Adds nothing to ViewPager; only the layout-inflation constructor is provided.
 */
package com.lanmerel.cloud.obd.three.myview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 首页头部的 ViewPager (MainActivity)。
 */
public class HeadViewPager extends ViewPager {

    public HeadViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
