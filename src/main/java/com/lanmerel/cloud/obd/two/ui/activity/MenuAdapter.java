/*
 * Turns a list of resource-id pairs into grid cells, inflating item_menu only when no recycled
 * view is supplied. The listener passed to setmItemListener is only stored here.
 */
package com.lanmerel.cloud.obd.two.ui.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmerel.cloud.obd.two.R;

import java.util.List;

/**
 * Menu 弹出窗口的 GridView 适配器。每项 int[]：[0] 图标 drawable，[1] 标题 string（可缺省）。
 * Clicks reach the listener through the grid's item click listener set by Menu.
 */
public class MenuAdapter extends BaseAdapter {
	private Context context;
	private List<int[]> items;
	private ItemListener mItemListener;

	public MenuAdapter(Context context, List<int[]> items) {
		this.context = context;
		this.items = items;
	}

	public void setmItemListener(ItemListener mItemListener) {
		this.mItemListener = mItemListener;
	}

	@Override
	public int getCount() {
		// A null list shows an empty grid.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with parent and attachToRoot=false keeps the layout params of item_menu
			// without attaching the view twice.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false);
		}
		int[] item = items.get(position);
		((ImageView) convertView.findViewById(R.id.item_menu_img)).setImageResource(item[0]);
		TextView text = (TextView) convertView.findViewById(R.id.item_menu_text);
		// The text is hidden explicitly for one-element items, because a recycled view may still
		// show a previous item's title.
		if (item.length > 1) {
			text.setText(item[1]);
			text.setVisibility(View.VISIBLE);
		} else {
			text.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * 菜单项点击回调
	 */
	public interface ItemListener {
		void onClickListener(int position, View view);
	}
}
