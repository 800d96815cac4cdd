/*
 * Shows one image full-screen in a DragImageView: the image URL comes from the intent extra "URL"
 * and is loaded through the shared image cache, then the view is given this activity and, after
 * the first layout, the usable screen size.
 */
package com.lanmerel.cloud.obd.two.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.base.MainApplication;
import com.lanmerel.cloud.obd.two.ui.diyview.DragImageView;

public class ShowBitmapActivity extends Activity{

	private String URL;
	private DragImageView dragImageView;
	private ViewTreeObserver viewTreeObserver;
	private int window_width;
	private int window_height;
	private int state_height;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏标题栏.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_showbitmap);
		Intent intent = getIntent();
		URL = intent.getStringExtra("URL");
		
		WindowManager manager = getWindowManager();
		window_width = manager.getDefaultDisplay().getWidth();
		window_height = manager.getDefaultDisplay().getHeight();
		
		//获取自定义控件
		dragImageView = (DragImageView)findViewById(R.id.dragimageview);
		
		//显示图片.
		if(URL != null){
			//通过图片缓存获取图片并设置到控件
			MainApplication.IMAGE_CACHE.get(URL,dragImageView);
		}
		//将Activity传入控件.
		dragImageView.setmActivity(this);
		
		// 测量状态栏高度
		viewTreeObserver = dragImageView.getViewTreeObserver();
		// The status bar height is only known once the window is laid out, so it is read from the
		// visible frame's top inside a layout listener; the zero check stops repeats once set,
		// e.g. height 1280 with top 50 gives the view 1230.
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (state_height == 0) {
					// 获取状况栏高度
					Rect frame = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
					state_height = frame.top;
					dragImageView.setScreen_H(window_height - state_height);
					dragImageView.setScreen_W(window_width);
				}

			}
		});
	}
}
