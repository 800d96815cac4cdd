/*
 * A ViewPager whose touch interception can be switched off by two public flags; with the defaults
 * (giveupbybutton true, giveup false) it pages normally.
 */
package com.lanmerel.cloud.obd.two.ui.diyview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ClassNewViewPager extends ViewPager {
	public boolean giveup = false;
	public boolean giveupbybutton = true;
	public ClassNewViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/** Only when giveupbybutton and giveup are both set, touch events are not intercepted */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		
		// With giveupbybutton false it defers to ViewPager whatever giveup holds, so child views
		// only get swipes when both flags are true.
		if (!getgiveupbybutton())
		{
			return super.onInterceptTouchEvent(ev);
		}
		else
		{	if (getgiveup())
			return false;
			else
			return super.onInterceptTouchEvent(ev);
		}

	}
	
	public void setgiveup(boolean cmd)
	{
		giveup = cmd;
	}
	public void setgiveupbybutton(boolean cmd)
	{
		giveupbybutton = cmd;
	}
	public boolean getgiveup()
	{
		return giveup;
	}
	public boolean getgiveupbybutton()
	{
		return giveupbybutton;
	}

}
