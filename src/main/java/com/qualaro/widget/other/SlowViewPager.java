/*
 * A ViewPager whose page changes animate over a fixed time, by replacing its internal scroller
 * through reflection when built from XML.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class SlowViewPager extends ViewPager {
	public SlowViewPager(Context context, AttributeSet attrs) {
	  super(context, attrs);
	  replaceScroller();
	}
	
	// swaps ViewPager's private scroller for one with a fixed duration
	private void replaceScroller(){
		try {
			// Reads a private ViewPager field by name; if it is absent, the error is printed and
			// the stock scroller stays.
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			scroller.set(this, new FixedDurationScroller(getContext()));
			} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public class FixedDurationScroller extends Scroller {
	  private static final int DURATION = 300;

	  public FixedDurationScroller(Context context) {
		super(context, new DecelerateInterpolator());
	  }

	  @Override
	  public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The duration ViewPager asks for is ignored, so every scroll takes 300 ms.
		super.startScroll(startX, startY, dx, dy, DURATION);
	  }
	}
}
