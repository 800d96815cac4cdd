/*
 * Adds a pull-down header to a ListView whose visible height comes from its top padding.
 * onTouchEvent tracks the finger from where the list was at the top, moves the state between DONE,
 * PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING, and still passes every event to ListView for
 * normal scrolling. REFRESHING blocks new pulls until onRefreshComplete resets it.
 */
package com.lanmerel.cloud.obd.two.ui.diyview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmerel.cloud.obd.two.R;

/**
 * 下拉刷新 ListView。列表首项为刷新头部（不可点击），所以数据项的 position 从 1 开始。
 * Pulling down from the top shows the header: "下拉刷新" while shorter than the header height,
 * "松开刷新" beyond it; releasing there shows "正在刷新" and calls onRefresh, until
 * onRefreshComplete hides the header again.
 */
public class MyListView extends ListView {
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** 手指移动距离与头部露出高度之比 */
	private static final int RATIO = 2;

	private TextView headView;
	private int headPadding;
	private int headHeight;
	private int state = DONE;
	private boolean isRecored = false;
	private float startY;
	private OnRefreshListener refreshListener;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 15 dp is converted to px, for example 30 px at density 2.0.
		headPadding = (int) (15 * context.getResources().getDisplayMetrics().density);
		headView = new TextView(context);
		headView.setGravity(Gravity.CENTER);
		headView.setText(R.string.view_pull_to_refresh);
		headView.setPadding(0, headPadding, 0, headPadding);
		// Measuring with unspecified specs gives the header's full natural height, including both
		// paddings.
		headView.measure(0, 0);
		headHeight = headView.getMeasuredHeight();
		setHeadShown(0);
		addHeaderView(headView, null, false);
	}

	/** 头部露出 shown 像素 */
	private void setHeadShown(int shown) {
		// At shown 0 the top padding is negative by the full header height less headPadding, which
		// collapses the header to zero height; at shown equal to headHeight it shows completely.
		headView.setPadding(0, headPadding - headHeight + shown, 0, headPadding);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getFirstVisiblePosition() == 0 && state != REFRESHING) {
				isRecored = true;
				startY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Starts tracking mid-gesture if the list reaches the top while the finger is already
			// moving.
			if (!isRecored && getFirstVisiblePosition() == 0 && state != REFRESHING) {
				isRecored = true;
				startY = ev.getY();
			}
			if (isRecored) {
				// The cast applies to the distance before the integer division. For example, a 300
				// px pull shows 150 px of header.
				int shown = (int) (ev.getY() - startY) / RATIO;
				if (shown > 0) {
					int newState = shown >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					if (newState != state) {
						state = newState;
						headView.setText(state == RELEASE_TO_REFRESH ? R.string.view_release_to_refresh
								: R.string.view_pull_to_refresh);
					}
					setHeadShown(shown);
					// Keeps the list at its first row while the header grows.
					setSelection(0);
				} else if (state != DONE) {
					state = DONE;
					setHeadShown(0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture past the threshold also starts a refresh.
			if (state == RELEASE_TO_REFRESH) {
				state = REFRESHING;
				headView.setText(R.string.view_refreshing);
				setHeadShown(headHeight);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				state = DONE;
				setHeadShown(0);
			}
			isRecored = false;
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/** 刷新完成，收起头部 */
	public void onRefreshComplete() {
		state = DONE;
		headView.setText(R.string.view_pull_to_refresh);
		setHeadShown(0);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
