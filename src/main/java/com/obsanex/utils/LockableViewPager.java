/*
 * A ViewPager whose swiping can be switched off: while swipeLocked is true, interception, touch
 * handling and horizontal-scroll checks all return false, so the pager ignores touches.
 */
package com.obsanex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockableViewPager extends ViewPager {

	/**
	 * Defaults to false, so a new pager swipes normally.
	 */
	private boolean swipeLocked;

	public LockableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	public boolean canScrollHorizontally(int direction) {
		return !this.swipeLocked && super.canScrollHorizontally(direction);
	}

	public boolean getSwipeLocked() {
		return this.swipeLocked;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return !this.swipeLocked && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		return !this.swipeLocked && super.onTouchEvent(event);
	}

	public void setSwipeLocked(final boolean locked) {
		this.swipeLocked = locked;
	}
}
