/*
 * Serves a fixed, growing list of prebuilt Views to a ViewPager, adding each page's View to the
 * container when the pager needs it and removing it when the pager discards it. Each View is its
 * own key.
 */
package com.lanmerel.cloud.obd.two.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager 页面适配器：页面为 MaddView 依次加入的 View，第一个加入的为第 0 页。
 */
public class AwesomePagerAdapter extends PagerAdapter {
	private List<View> mListViews = new ArrayList<View>();

	public AwesomePagerAdapter() {
		super();
	}

	/** 加入一页 */
	public void MaddView(View view) {
		// As with any PagerAdapter, a page added after the adapter is attached needs
		// notifyDataSetChanged before the pager shows it.
		mListViews.add(view);
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mListViews.get(position);
		container.addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The View must be removed here, because a View can have only one parent and
		// instantiateItem adds the same object again later.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
