/*
 * Builds a pop-up menu: addItem turns a list of int arrays into a three-column GridView backed by
 * MenuAdapter, create wraps the current grid in a vertical LinearLayout inside a focusable
 * PopupWindow, and showAtLocation, isShowing and cancel then act on that window. Calls must come
 * in that order, since isShowing and showAtLocation use the window that only create assigns.
 * Pressing the menu key while the window shows dismisses it through a key listener on the root
 * layout.
 */
package com.lanmerel.cloud.obd.two.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lanmerel.cloud.obd.two.R;

import java.util.ArrayList;
import java.util.List;

public class Menu extends Activity {
	private Context context;
	private GridView mMenu_gridview;
	/**
	 * Keeps every list passed to addItem, although only the grid from the latest call is shown.
	 */
	private List<List<int[]>> datas;

	private LinearLayout ll_main;
	private PopupWindow popwindow;

	/**
	 * 初始化Pop界面
	 * 
	 * @param context
	 */
	public Menu(Context context) {
		this.context = context;
		mMenu_gridview = new GridView(context);
		datas = new ArrayList<List<int[]>>();
		ll_main = new LinearLayout(context);

		ll_main.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ll_main.setGravity(View.GONE);
		ll_main.setOrientation(LinearLayout.VERTICAL);
		ll_main.setFocusableInTouchMode(true);
		// The layout is focusable in touch mode so it can receive key events; returning true only
		// when it dismissed the window consumes the menu key, and every other key passes on.
		ll_main.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				System.out.println("keycode = "+keyCode);
				// 菜单键监听
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					// popuwindow消失
					if (isShowing() && popwindow != null) {
						popwindow.dismiss();
						result = true;
					}
				}
				return result;
			}
		});
		ll_main.setBackgroundResource(R.color.menu_bg_focus);
	}

	/**
	 * Each call replaces mMenu_gridview, so after two calls create shows only the second list's
	 * items.
	 */
	public void addItem(List<int[]> items, final MenuAdapter.ItemListener listener) {
		datas.add(items);
		mMenu_gridview = createGridView(items, listener);
	}

	public void cancel() {
		if (popwindow != null) {
			popwindow.dismiss();
		}
	}

	/**
	 * 创建弹出窗口
	 */
	public PopupWindow create() {
		popwindow = new PopupWindow(context);

		// Adds whichever grid addItem built last, or the empty grid from the constructor if
		// addItem was never called.
		ll_main.addView(mMenu_gridview);

		// 设置弹出窗体的宽高
		popwindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popwindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		popwindow.setFocusable(true);
		// 设置弹出窗体动画效果
		popwindow.setAnimationStyle(R.style.popwindow_anim_style);

		Drawable dw = context.getResources().getDrawable(R.color.popupwindow_bg_normal);
		popwindow.setBackgroundDrawable(dw);
		popwindow.setContentView(ll_main);

		return popwindow;
	}

	private GridView createGridView(List<int[]> items, final MenuAdapter.ItemListener listener) {

		// 创建GridView
		GridView gridView = new GridView(context);

		// 设置GridView的布局参数
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,  AbsListView.LayoutParams.MATCH_PARENT);
		gridView.setLayoutParams(params);

		// With three columns and stretched widths, seven items fill rows of 3, 3 and 1.
		gridView.setNumColumns(3); // 设置列数
		gridView.setHorizontalSpacing(3);
		gridView.setVerticalSpacing(3);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); // 设置拉伸模式
		gridView.setGravity(Gravity.CENTER);
		gridView.setBackgroundResource(R.color.popupwindow_bg_normal);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Passes the clicked position and cell view straight to the caller's listener.
				listener.onClickListener(position, view);
			}
		});

		// 添加Adapter
		MenuAdapter mAdapter = new MenuAdapter(context, items);
		mAdapter.setmItemListener(listener);
		gridView.setAdapter(mAdapter);

		return gridView;
	}

	public boolean isShowing() {
		return popwindow.isShowing();
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		popwindow.showAtLocation(parent, gravity, x, y);
	}
}
