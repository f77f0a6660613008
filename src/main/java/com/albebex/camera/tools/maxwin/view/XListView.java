/*
 * A ListView with a pull-down refresh header and a load-more footer. The constructor adds a header
 * whose text starts at height 0 and a footer that starts hidden. Touch moves grow the header
 * through setVisibleHeight. Releasing it taller than mHeaderHeight calls startRefresh, which calls
 * the listener's onRefresh, and the header stays open until the caller calls stopRefresh. Load
 * more starts on a footer tap, or when scrolling goes idle at the last row after an upward drag;
 * mLoading blocks repeats until stopLoadMore. The view is its own scroll listener and forwards
 * every callback to the one given through setOnScrollListener.
 */
package com.albebex.camera.tools.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.albebex.camera.R;

public class XListView extends ListView implements AbsListView.OnScrollListener {
	private IXListViewListener mListener;
	private OnScrollListener mScrollListener;
	private TextView mHeaderText, mFooterText;
	/**
	 * Hint texts by state: index 0 while pulling, 1 once pulled past full height, 2 while
	 * refreshing.
	 */
	private int[] mHintRes = { R.string.xlv_header_normal, R.string.xlv_header_ready, R.string.xlv_header_loading };
	private int mUpdateRes = R.string.xlv_header_time;
	private String mTime = "";
	private int mHeaderHeight, mVisibleHeight;
	/**
	 * -1 means there is no earlier touch sample to measure a drag from.
	 */
	private float mLastY = -1;
	/**
	 * mUp holds the direction of the latest move, read when scrolling stops to decide on load
	 * more.
	 */
	private boolean mEnableRefresh = true, mEnableLoad, mRefreshing, mLoading, mUp;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Goes to super because the override below only stores a forwarding target; passing this
		// to it would make every callback forward to itself without end.
		super.setOnScrollListener(this);
		float density = getResources().getDisplayMetrics().density;
		// Full header height is 60 dp, for example 120 px at density 2; a pull taller than this
		// counts as ready to refresh.
		mHeaderHeight = (int) (60 * density);
		LinearLayout header = new LinearLayout(context);
		mHeaderText = new TextView(context);
		mHeaderText.setGravity(Gravity.CENTER);
		// Height 0 keeps the header collapsed until a pull sets it through setVisibleHeight.
		header.addView(mHeaderText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);
		LinearLayout footer = new LinearLayout(context);
		mFooterText = new TextView(context);
		mFooterText.setGravity(Gravity.CENTER);
		mFooterText.setPadding(0, (int) (14 * density), 0, (int) (14 * density));
		mFooterText.setVisibility(GONE);
		// A tap on the footer runs the same guarded start as reaching the end by scrolling.
		mFooterText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footer.addView(mFooterText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnableRefresh = enable;
		if (!enable) stopRefresh();
	}

	public void setPullLoadEnable(boolean enable) {
		mEnableLoad = enable;
		// Also clears a load in progress and resets the footer text, so re-enabling shows the idle
		// footer.
		mLoading = false;
		mFooterText.setText(R.string.xlv_footer_normal);
		mFooterText.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setHeaderHintText(int normalRes, int readyRes, int refreshingRes) {
		mHintRes = new int[] { normalRes, readyRes, refreshingRes };
		// Redraws at the current height so the new texts show without moving the header.
		setVisibleHeight(mVisibleHeight);
	}

	public void setHeaderUpdateText(int res) {
		mUpdateRes = res;
		setVisibleHeight(mVisibleHeight);
	}

	public void setRefreshTime(String time) {
		mTime = time;
		setVisibleHeight(mVisibleHeight);
	}

	public void showHeader() {
		// mRefreshing is set before the height so setVisibleHeight picks the refreshing hint; the
		// listener is not called here.
		mRefreshing = true;
		setVisibleHeight(mHeaderHeight);
	}

	public void startRefresh() {
		showHeader();
		if (mListener != null) mListener.onRefresh();
	}

	public void stopRefresh() {
		mRefreshing = false;
		setVisibleHeight(0);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooterText.setText(R.string.xlv_footer_normal);
	}

	private void startLoadMore() {
		// Ignored when disabled or already loading, so repeated taps or scrolls call onLoadMore
		// once until stopLoadMore or setPullLoadEnable.
		if (!mEnableLoad || mLoading) return;
		mLoading = true;
		mFooterText.setText(R.string.xlv_footer_loading);
		if (mListener != null) mListener.onLoadMore();
	}

	private void setVisibleHeight(int height) {
		mVisibleHeight = Math.max(0, height);
		// With mHeaderHeight 120 and no refresh running: height 130 picks the ready hint, and 120
		// still picks the normal hint because the test is strictly greater.
		int hint = mRefreshing ? mHintRes[2] : mVisibleHeight > mHeaderHeight ? mHintRes[1] : mHintRes[0];
		mHeaderText.setText(getContext().getString(hint) + "\n" + getContext().getString(mUpdateRes) + mTime);
		// Negative heights were clamped to 0 above; the header's size is driven by the text view's
		// layout height.
		mHeaderText.getLayoutParams().height = mVisibleHeight;
		mHeaderText.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no earlier sample, for example when the down went elsewhere, starts
			// measuring here with dy 0.
			if (mLastY == -1) mLastY = ev.getRawY();
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			mUp = dy < 0;
			// The header only grows while the first row is visible, and only if it is already open
			// or the finger moves down. Dividing by 1.8 damps the pull, so a 90 px drag adds 50
			// px.
			if (mEnableRefresh && !mRefreshing && getFirstVisiblePosition() == 0 && (mVisibleHeight > 0 || dy > 0)) {
				setVisibleHeight((int) (mVisibleHeight + dy / 1.8f));
				// Keeps the list pinned to its top while the header grows.
				setSelection(0);
			}
			break;
		default:
			// Any other action, UP and CANCEL included, ends the drag: a header taller than full
			// height starts a refresh, otherwise it snaps shut.
			mLastY = -1;
			if (mEnableRefresh && !mRefreshing && mVisibleHeight > 0) {
				if (mVisibleHeight > mHeaderHeight) startRefresh();
				else setVisibleHeight(0);
			}
			break;
		}
		// Events always reach ListView as well, so normal scrolling and clicks go on.
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so this holds when the footer row is on screen
		// after an upward drag.
		if (scrollState == SCROLL_STATE_IDLE && mUp && getLastVisiblePosition() == getCount() - 1) startLoadMore();
		if (mScrollListener != null) mScrollListener.onScrollStateChanged(view, scrollState);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null) mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}
}
