/*
 * A ViewPager whose swiping can be switched on or off. While paging is off, touches are neither
 * intercepted nor handled by the pager, so drags go to child views and the pages do not move by
 * finger.
 */
package com.elnovio.wings.viewlistners;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Both constructors leave paging off until setPagingEnabled(true) is called.
 */
public class NonSwipeableViewPager extends ViewPager {
	public NonSwipeableViewPager(Context context) {
		super(context);
	}

	public NonSwipeableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		pagingEnabled = false;
	}

	private boolean pagingEnabled;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false lets child views receive the gesture instead of the pager.
		if(pagingEnabled) {
			return super.onInterceptTouchEvent(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(pagingEnabled) {
			return super.onTouchEvent(ev);
		}

		return false;
	}

	/**
	 * Affects only touch handling, so page changes made from code still work.
	 */
	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

}
