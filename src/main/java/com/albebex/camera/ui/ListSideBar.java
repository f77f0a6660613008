/*
 * A vertical strip of index labels, each given an equal slice of the height. Touching reports the
 * label under the finger to the listener whenever the slice changes, and highlights it until the
 * finger lifts.
 */
package com.albebex.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class ListSideBar extends View {
	private String[] sideTexts = new String[0];
	private OnLetterChangedListener listener;
	private int choose = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public interface OnLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public ListSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
	}

	public void setOnLetterChangedListener(OnLetterChangedListener listener) {
		this.listener = listener;
	}

	public void setSideTexts(String[] sideTexts) {
		this.sideTexts = sideTexts;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Slice height per label; max(1, …) avoids dividing by zero when there are no labels.
		float h = (float) getHeight() / Math.max(1, sideTexts.length);
		for (int i = 0; i < sideTexts.length; i++) {
			paint.setColor(i == choose ? Color.rgb(0xf4, 0x65, 0x6f) : Color.GRAY);
			// Baseline at the slice start plus half of the slice and text size: with h 20 and text
			// size 10, label 0 is drawn at y 15.
			canvas.drawText(sideTexts[i], getWidth() / 2f, h * i + (h + paint.getTextSize()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Slice under the finger; touches above or below the strip give indices outside the array,
		// which the range check below ignores.
		int i = (int) (event.getY() / getHeight() * sideTexts.length);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			choose = -1;
		} else if (i != choose && i >= 0 && i < sideTexts.length) {
			choose = i;
			if (listener != null) listener.onTouchingLetterChanged(sideTexts[i]);
		}
		invalidate();
		// Consumes every event so the view keeps receiving moves and the final up.
		return true;
	}
}
