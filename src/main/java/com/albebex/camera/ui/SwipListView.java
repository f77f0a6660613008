/*
 * A ListView where a horizontal swipe on a row tagged Boolean.TRUE hides any open row's delete
 * button and, for a leftward swipe, shows this row's. At most one row is open, tracked in openRow.
 * Once a swipe starts, the list gets a cancel and no further events for that gesture.
 */
package com.albebex.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.albebex.camera.R;

public class SwipListView extends ListView {
	private float downX, downY;
	private View downRow, openRow;
	private boolean swiping;
	private int slop;

	public SwipListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void hideExtra() {
		if (openRow != null) extra(openRow).setVisibility(View.GONE);
		openRow = null;
	}

	private View extra(View row) {
		View v = row.findViewById(R.id.message_del_btn);
		// Rows carry one of two delete buttons; the message one is looked up first.
		return v != null ? v : row.findViewById(R.id.friend_del_btn);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			int position = pointToPosition((int) downX, (int) downY);
			// getChildAt takes an index among visible children, so the first visible position is
			// subtracted.
			downRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			// Touching another row or empty space closes the open row.
			if (openRow != downRow) hideExtra();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX, dy = ev.getY() - downY;
			// A swipe starts when the horizontal move passes the touch slop and outweighs the
			// vertical one: with slop 16, dx -20 and dy 5, the row opens.
			if (!swiping && downRow != null && Boolean.TRUE.equals(downRow.getTag()) && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) {
				swiping = true;
				hideExtra();
				// A rightward swipe only closes.
				if (dx < 0) {
					openRow = downRow;
					extra(openRow).setVisibility(View.VISIBLE);
				}
				// A cancel copy tells the list to drop the press, click or scroll it had begun for
				// this gesture.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			} else if (!swiping && Math.abs(dy) > slop) {
				hideExtra();
			}
			if (swiping) return true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The up that ends a swipe is swallowed so it does not also click the row.
			if (swiping) {
				swiping = false;
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
