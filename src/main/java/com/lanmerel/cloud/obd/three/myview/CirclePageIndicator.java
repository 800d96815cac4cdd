/*
 * Attaches to a ViewPager as its page change listener and forwards every scroll, selection and
 * state event to an optional listener set by the host. setViewPager must come before
 * setCurrentItem, which only moves the attached pager.
 */
package com.lanmerel.cloud.obd.three.myview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 页面指示器：跟随 ViewPager 翻页，并把翻页事件转给设置的监听。
 */
public class CirclePageIndicator extends View implements IPageIndicator {
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        // Registering itself replaces any listener already on the pager, so the host must pass its
        // own listener through setOnPageChangeListener instead.
        mViewPager.setOnPageChangeListener(this);
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Needs a pager attached first; before that mViewPager is null.
        mViewPager.setCurrentItem(item);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The host listener may be set at any time or left null; while it is null, events are
        // dropped.
        if (mListener != null)
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        if (mListener != null)
            mListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null)
            mListener.onPageScrollStateChanged(state);
    }
}
