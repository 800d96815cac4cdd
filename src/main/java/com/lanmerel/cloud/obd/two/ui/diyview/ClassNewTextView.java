/*
 * A TextView that drops its top padding when longer text would no longer fit the screen width.
 */
package com.lanmerel.cloud.obd.two.ui.diyview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;

public  class ClassNewTextView extends TextView
{
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
    
    public ClassNewTextView(Context c, AttributeSet attrs) {
            super(c, attrs);
    }

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (lengthAfter > 4) {
			//如果字串过长.那么就减小PADDING
			this.measure(0, 0);
			if (this.getMeasuredWidth() > ModelManager.GetClassConfig()
					.getDisplay().getWidth() - 60) {
				this.setPadding(10, 0, 50, 0);
			} else {
				this.setPadding(10, 15, 50, 0);
			}
		}
	}
}
