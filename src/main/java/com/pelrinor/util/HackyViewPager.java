/*
 * A ViewPager whose intercept step catches the IllegalArgumentException that ViewPager can throw.
 * It reports the event as not intercepted instead, so a bad touch sequence does not crash the
 * screen.
 */
package com.pelrinor.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for PhotoView pages: a zoomed PhotoView can make ViewPager's touch interception throw
 * IllegalArgumentException (pointer index out of range); that event is then not intercepted.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// Returning false leaves the event with the child page.
			return false;
		}
	}
}
