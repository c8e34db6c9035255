/*
 * Extends ListView with a header row whose top padding follows vertical drags: a touch that starts
 * at the top of the list, or reaches it, opens the header by half the finger's travel, and how far
 * that is compared with the header's height picks the pull or release state. setState is the
 * single place that switches the arrow, spinner and tip text and snaps the header shut or fully
 * open, while onTouchEvent sets the partial padding in between. Every event is still passed on to
 * ListView.
 */
package com.lenovo.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.lewea.R;

/**
 * A ListView whose first row is a refresh header: pulled down far enough from the top and released,
 * it shows "refreshing" and calls the OnRefreshListener (without one it just closes again);
 * onRefreshComplete hides it again.
 * clickRefresh shows the refreshing state without calling the listener.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;
	/** The header moves by half the finger's way. */
	private static final int RATIO = 2;

	private OnRefreshListener mOnRefreshListener;
	private View mHeader;
	private View mArrow;
	private View mSpinner;
	private TextView mTip;
	private TextView mLastUpdated;
	private int mHeaderHeight;
	private int mState = STATE_DONE;
	private float mStartY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeader = LayoutInflater.from(context).inflate(R.layout.ptr_header, this, false);
		mArrow = mHeader.findViewById(R.id.ptr_id_image);
		mSpinner = mHeader.findViewById(R.id.ptr_id_spinner);
		mTip = (TextView) mHeader.findViewById(R.id.ptr_id_text);
		mLastUpdated = (TextView) mHeader.findViewById(R.id.ptr_id_last_updated);
		// Measured unspecified so the header's natural height is known before any layout; that
		// height is the padding needed to hide it.
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		addHeaderView(mHeader, null, false);
		setState(STATE_DONE);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void clickRefresh() {
		setState(STATE_REFRESHING);
		setSelection(0);
	}

	public void onRefreshComplete() {
		mLastUpdated.setText(getContext().getString(R.string.head_lastupdate) + DateFormat.format("MM-dd kk:mm", System.currentTimeMillis()));
		mLastUpdated.setVisibility(View.VISIBLE);
		setState(STATE_DONE);
	}

	private void setState(int state) {
		mState = state;
		mArrow.setVisibility(state == STATE_PULL || state == STATE_RELEASE ? View.VISIBLE : View.GONE);
		mSpinner.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		mTip.setText(state == STATE_RELEASE ? R.string.head_songkai : state == STATE_REFRESHING ? R.string.head_refreshing : R.string.head_pulldowm);
		if (state == STATE_DONE) {
			// A top padding of minus its height moves the whole header out of view.
			setHeaderPadding(-mHeaderHeight);
		} else if (state == STATE_REFRESHING) {
			setHeaderPadding(0);
		}
	}

	private void setHeaderPadding(int top) {
		mHeader.setPadding(mHeader.getPaddingLeft(), top, mHeader.getPaddingRight(), mHeader.getPaddingBottom());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// -1 marks no drag being tracked, so a press below the first row is not tracked.
			mStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that began lower in the list starts tracking from where it reaches the top.
			if (mStartY < 0 && getFirstVisiblePosition() == 0) {
				mStartY = ev.getY();
			}
			if (mStartY >= 0 && mState != STATE_REFRESHING) {
				// Example: with a 60px header, a finger 150px below its start gives 75, more than
				// 60, so RELEASE with top padding 15; at 100px it gives 50, so PULL with padding
				// -10.
				int pull = (int) (ev.getY() - mStartY) / RATIO;
				if (pull > 0) {
					setState(pull > mHeaderHeight ? STATE_RELEASE : STATE_PULL);
					setHeaderPadding(pull - mHeaderHeight);
				} else if (mState != STATE_DONE) {
					setState(STATE_DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mStartY = -1;
			// Without a listener, a RELEASE falls to the next branch and closes.
			if (mState == STATE_RELEASE && mOnRefreshListener != null) {
				setState(STATE_REFRESHING);
				mOnRefreshListener.onRefresh();
			} else if (mState == STATE_PULL || mState == STATE_RELEASE) {
				setState(STATE_DONE);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
