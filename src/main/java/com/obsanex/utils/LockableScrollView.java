package com.obsanex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * To lock Scroll view
 */
public class LockableScrollView extends ScrollView {
	// true if we can scroll (not locked)
	// false if we cannot scroll (locked)
	private boolean scrollingEnabled = true;

	public LockableScrollView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public boolean getScrollingEnabled() {
		return this.scrollingEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While locked, ACTION_DOWN is not intercepted. All other actions still go to ScrollView.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// if we can scroll pass the event to the superclass
			if (this.scrollingEnabled) {
				return super.onInterceptTouchEvent(ev);
			}
			// only continue to handle the touch event if scrolling enabled
			return this.scrollingEnabled;

		default:
			return super.onInterceptTouchEvent(ev);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		// Returning false for ACTION_DOWN while locked means the rest of that gesture is not
		// delivered to this view, so it cannot scroll.
		case MotionEvent.ACTION_DOWN:
			// if we can scroll pass the event to the superclass
			if (this.scrollingEnabled) {
				return super.onTouchEvent(ev);
			}
			// only continue to handle the touch event if scrolling enabled
			return this.scrollingEnabled;

		default:
			return super.onTouchEvent(ev);
		}
	}

	public void setScrollingEnabled(final boolean scrollingEnabled) {
		this.scrollingEnabled = scrollingEnabled;
	}
}
