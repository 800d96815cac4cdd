package com.lanmerel.cloud.obd.three.myview;

import android.support.v4.view.ViewPager;

/**
 * The interface Page indicator.
 */
public interface IPageIndicator extends ViewPager.OnPageChangeListener {
	/**
	 * Bind the indicator to a ViewPager.
	 *
	 * @param view the view
	 */
	public void setViewPager(ViewPager view);

	/**
	 * Bind the indicator to a ViewPager.
	 *
	 * @param view    the view
	 * @param initialPosition the initial position
	 */
	public void setViewPager(ViewPager view, int initialPosition);

	/**
	 * <p>
	 * Set the current page of both the ViewPager and indicator.
	 * </p>
	 * <p>
	 * This <strong>must</strong> be used if you need to set the page before the views are drawn on
	 * screen (e.g., default start page).
	 * </p>
	 *
	 * @param item the item
	 */
	public void setCurrentItem(int item);

	/**
	 * Set a page change listener which will receive forwarded events.
	 *
	 * @param listener the listener
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/**
	 * <p>Notify the indicator that the fragment list has changed.</p>
	 */
	public void notifyDataSetChanged();

}
