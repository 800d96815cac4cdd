/*
 * Draws a row of page dots for a ClassNewViewPager. bindScrollViewGroup creates one ImageView per
 * adapter page, onPageSelected is called with the new page to swap focused and plain images and
 * toggle the pager's giveupbybutton flag, and clearView and initView collapse the row to the
 * second dot or restore it. listDots holds the dots in page order, so a dot's list index is its
 * page number.
 */
package com.lanmerel.cloud.obd.two.ui.diyview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.ui.adapter.AwesomePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PageControlView extends LinearLayout {
	private int oldPosition;
	private List<ImageView> listDots;
	private ClassNewViewPager m_viewpager = null;
	private Context context;// 上下文
	/**
	 * m_res supplies only the plain dot image at index 0; m_res_f holds one focused image per page
	 * and must have at least as many entries as the adapter has pages.
	 */
	private int[] m_res = null;
	private int[] m_res_f = null;
	private LinearLayout titlayout = null;

	public PageControlView(Context context) {
		super(context);
		listDots = new ArrayList<ImageView>();
		init(context);
	}

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		listDots = new ArrayList<ImageView>();
		init(context);
	}

	/**
	 * 绑定ViewPager,并初始化为Point
	 * 
	 * @param viewpage
	 * @param adapter
	 *            数据适配器
	 */
	public void bindScrollViewGroup(ClassNewViewPager viewpage,
			AwesomePagerAdapter adapter, View tilview, int[] res, int[] res_ff) {
		m_viewpager = viewpage;
		m_res = res;
		m_res_f = res_ff;
		listDots.clear();
		removeAllViews();
		titlayout = new LinearLayout(context);
		titlayout.setGravity(Gravity.CENTER);
		addView(titlayout);

		// Dots go into a centred inner layout, so clearView and initView work only after this
		// overload has run; a click maps a dot back to its page through indexOf.
		for (int i = 0; i < adapter.getCount(); i++) {
			ImageView imageView = new ImageView(context);
			listDots.add(imageView);
			titlayout.addView(imageView);
			imageView.setImageResource(res[0]);

			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = listDots.indexOf(v);
					m_viewpager.setCurrentItem(position);
				}
			});
		}
		oldPosition = 0;
		listDots.get(oldPosition).setImageResource(m_res_f[oldPosition]);
	}

	/**
	 * 根据适配器初始化为Point
	 * 
	 * @param adapter
	 *            数据适配器
	 */
	public void bindScrollViewGroup(AwesomePagerAdapter adapter, View tilview) {
		// This overload adds dots straight to this view, gives every dot the same focused image
		// and leaves the pager and titlayout unset.
		listDots.clear();
		removeAllViews();

		for (int i = 0; i < adapter.getCount(); i++) {
			ImageView imageView = new ImageView(context);
			listDots.add(imageView);
			addView(imageView);
			imageView.setImageResource(R.drawable.page_indicator_focused);
		}
		oldPosition = 0;
		listDots.get(oldPosition).setImageResource(
				R.drawable.page_indicator_focused);
	}

	public int GetCurrPosintion() {
		return oldPosition;
	}

	private void init(Context context) {
		this.context = context;
	}

	public void onPageSelected(int position) {
		synchronized (this) {
			if (m_res_f != null) {
				// Only page 1 sets giveupbybutton, letting the pager hand touches to its children
				// there once giveup is also true.
				if (position != 1)
					m_viewpager.setgiveupbybutton(false);
				else
					m_viewpager.setgiveupbybutton(true);

				listDots.get(position).setImageResource(m_res_f[position]);
				listDots.get(oldPosition).setImageResource(m_res[0]);
				oldPosition = position;
			} else {
				listDots.get(position).setImageResource(
						R.drawable.page_indicator_focused);
				listDots.get(oldPosition).setImageResource(
						R.drawable.page_indicator_focused);
				oldPosition = position;
			}
		}
	};

	public void clearView() {
		synchronized (this) {
			// With pages 0 to 2 shown this leaves only the dot for page 1; initView, which needs
			// exactly one child, puts all three back in order. Both need at least two pages.
			if (titlayout.getChildCount() > 1) {
				titlayout.removeAllViews();
				listDots.get(1).setImageResource(R.drawable.page_indicator_focused);
				titlayout.addView(listDots.get(1));
			}
		}
	}

	public void initView() {
		synchronized (this) {
			if (titlayout.getChildCount() == 1) {
				titlayout.removeAllViews();
				listDots.get(1).setImageResource(m_res_f[1]);
				for (int i = 0; i < listDots.size(); i++)
					titlayout.addView(listDots.get(i));
			}
		}
	}
};
