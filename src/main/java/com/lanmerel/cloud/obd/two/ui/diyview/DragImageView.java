/*
 * Shows an image through an ImageView matrix: fitImage recomputes the fitted scale whenever the
 * drawable, the view size or the screen size changes. onTouchEvent copies the matrix at touch-down
 * into savedMatrix and rebuilds each drag or pinch from that copy plus the total motion. minScale,
 * set by fitImage, also bounds the pinch zoom, so the two parts share it.
 */
package com.lanmerel.cloud.obd.two.ui.diyview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * 可拖动、双指缩放的图片控件 (ShowBitmapActivity)。图片先按屏幕区域 (setScreen_W/H) 等比缩放居中，
 * 缩放范围为该比例的 1 到 4 倍；单击（未拖动）关闭所在的 Activity。
 */
public class DragImageView extends ImageView {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final float MAX_ZOOM = 4f;

	private Activity mActivity;
	private int screen_W, screen_H;
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;
	private float minScale = 1f;
	private int mode = NONE;
	private boolean moved = false;
	/**
	 * Movement within this system slop counts as a tap rather than a drag.
	 */
	private int touchSlop;

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
		fitImage();
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** 按显示区域等比缩放并居中 */
	private void fitImage() {
		Drawable d = getDrawable();
		// 父类构造时 matrix 还未创建
		if (matrix == null || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		// An explicit screen size takes precedence over the view's own size, which is 0 before
		// layout.
		int w = screen_W > 0 ? screen_W : getWidth();
		int h = screen_H > 0 ? screen_H : getHeight();
		if (w <= 0 || h <= 0)
			return;
		// For example, a 1000x500 image in a 500x500 area gives minScale 0.5, draws 500x250 and is
		// shifted 125 down to centre it.
		minScale = Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
		matrix.setScale(minScale, minScale);
		matrix.postTranslate((w - d.getIntrinsicWidth() * minScale) / 2, (h - d.getIntrinsicHeight() * minScale) / 2);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Later drags and pinches apply to this copy, so they are absolute offsets from the
			// touch-down state rather than accumulated steps.
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			moved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// A second finger closer than 10 px is ignored, which avoids dividing by a near-zero
			// spacing when zooming.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
				// Marks the gesture as moved so lifting fingers after a pinch never counts as a
				// tap.
				moved = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				float dx = event.getX() - start.x;
				float dy = event.getY() - start.y;
				if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)
					moved = true;
				if (moved) {
					matrix.set(savedMatrix);
					matrix.postTranslate(dx, dy);
				}
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					float[] values = new float[9];
					savedMatrix.getValues(values);
					float current = values[Matrix.MSCALE_X];
					// The new scale is clamped to [minScale, 4*minScale]. For example, with
					// minScale 0.5, a current scale of 1.5 and fingers moving from 100 to 200
					// apart, 3.0 is clamped to 2.0 and the saved matrix is scaled by 2.0/1.5
					// around the pinch centre.
					float target = Math.max(minScale, Math.min(minScale * MAX_ZOOM, current * newDist / oldDist));
					matrix.set(savedMatrix);
					matrix.postScale(target / current, target / current, mid.x, mid.y);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mode == DRAG && !moved && mActivity != null) {
				mActivity.finish();
			}
			mode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one of two fingers ends the gesture, so the remaining finger does not start
			// dragging.
			mode = NONE;
			break;
		default:
			break;
		}
		setImageMatrix(matrix);
		// Consuming every event keeps the whole gesture in this view.
		return true;
	}

	/** 两指间距 */
	private float spacing(MotionEvent event) {
		if (event.getPointerCount() < 2)
			return 0f;
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
