/*
 * A ListView that takes the full height of all its rows, for use inside another scrolling
 * container.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AutoListView extends ListView {

	public AutoListView(Context context) {
		super(context);
	}

	public AutoListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shifting by 2 keeps the size within the bits a MeasureSpec leaves beside its mode.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// expand to show all rows instead of scrolling
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
