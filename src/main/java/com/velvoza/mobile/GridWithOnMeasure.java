/*
 * GridView that, when expanded, measures with a very large AT_MOST height so every row is laid
 * out, then fixes its own layout height to the result. When not expanded, it measures normally.
 */
package com.velvoza.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridWithOnMeasure extends GridView {

	private boolean expanded = false;
	
	public boolean getExpanded() {
		return expanded;
	}

	public GridWithOnMeasure(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public GridWithOnMeasure(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getExpanded()) {
			// Measure with a very large height limit so all rows are laid out
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0xffffff, MeasureSpec.AT_MOST));
			// Writing the height into the layout params makes the parent size it to show all rows;
			// this needs layout params to be set.
			getLayoutParams().height = getMeasuredHeight();
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * The new value only takes effect at the next measure pass; nothing here requests a layout.
	 */
	public void setExpanded(boolean value)	{
		expanded = value;
	}
}
