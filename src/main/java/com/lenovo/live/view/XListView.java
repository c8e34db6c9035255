/*
 * Lays out a ScrollView that holds a vertical stack: a header TextView, a row of equal-width
 * column LinearLayouts, and a footer TextView. Each adapter item is measured and put into the
 * column whose summed height is smallest. onInterceptTouchEvent decides, at the first move past
 * the touch slop, whether a gesture at the top or bottom edge becomes a header or footer pull.
 * onTouchEvent then resizes the header or changes the footer hint, and calls the listener on a
 * release past the pull distance. Callers end each load with stopRefresh or stopLoadMore, because
 * a header or footer in the loading state refuses new pulls of its kind. Item views are kept by
 * position in mItemViews and offered back to the adapter as convert views on the next fill.
 */
package com.lenovo.live.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.live.Constants;
import com.lenovo.live.pla.internal.PLA_AdapterView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A scrolling list of Constants.COLUMN_COUNT columns: a pull-down refresh header, the adapter's
 * items (each into the shortest column, refilled on every data change) and a load-more footer.
 * Item click positions count the header, so adapter position = position - 1.
 */
public class XListView extends PLA_AdapterView<ListAdapter> {

	/**
	 * onRefresh follows a header pull released in the ready state. onLoadMore follows a footer
	 * pull released when ready, or a footer tap. The caller answers them with stopRefresh and
	 * stopLoadMore.
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** Told when the list is scrolled back (onShow) or on (onHide), for a menu over the list. */
	public interface IXListViewMenuListener {
		void onShow();

		void onHide();
	}

	/**
	 * The header and footer share these states: NORMAL shows the pull hint, READY means letting go
	 * now starts a load, and LOADING means a load is running and another pull of that kind is
	 * refused.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;
	/**
	 * The edge the current gesture is pulling. It is reset to PULL_NONE on each ACTION_DOWN and
	 * after each release or cancel.
	 */
	private static final int PULL_NONE = 0;
	private static final int PULL_HEADER = 1;
	private static final int PULL_FOOTER = 2;
	private static final int PULL_DISTANCE_DP = 60; // header height, and the pull that starts a load

	private ScrollView mScrollView;
	private TextView mHeaderView;
	private LinearLayout[] mColumns = new LinearLayout[Constants.COLUMN_COUNT];
	private TextView mFooterView;
	private ListAdapter mAdapter;
	/**
	 * Item views indexed by adapter position, passed back to getView as convert views. The list is
	 * trimmed to the adapter's count after each fill.
	 */
	private List<View> mItemViews = new ArrayList<View>();
	private IXListViewListener mListener;
	private IXListViewMenuListener mMenuListener;
	private boolean mPullLoadEnable;
	private boolean mPullLoadClickEnable;
	private int mHeaderState = STATE_NORMAL;
	private int mFooterState = STATE_NORMAL;
	private String mLastRefreshTime;
	private int mPullDistance;
	private int mTouchSlop;
	private int mPulling = PULL_NONE;
	/**
	 * The y that the pull is measured from: the down position until a pull is chosen, then the
	 * position where the pull began.
	 */
	private float mStartY;

	/**
	 * Both a change and an invalidation rebuild all columns from scratch, because each item's
	 * column depends on the heights of all the items before it.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillColumns();
		}

		@Override
		public void onInvalidated() {
			fillColumns();
		}
	};

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Converts dp to pixels, e.g. 60 dp at density 2.0 gives 120 px, and at density 1.5 gives
		// 90 px.
		mPullDistance = (int) (PULL_DISTANCE_DP * getResources().getDisplayMetrics().density);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);

		mHeaderView = new TextView(context);
		mHeaderView.setGravity(Gravity.CENTER);
		// The header starts at zero height, so it stays hidden until a pull or startRefreshManual
		// gives it height.
		content.addView(mHeaderView, LinearLayout.LayoutParams.MATCH_PARENT, 0);
		setHeaderState(STATE_NORMAL);

		LinearLayout columns = new LinearLayout(context);
		for (int i = 0; i < mColumns.length; i++) {
			mColumns[i] = new LinearLayout(context);
			mColumns[i].setOrientation(LinearLayout.VERTICAL);
			// Zero width with weight 1 splits the row evenly, so every column gets the same width.
			columns.addView(mColumns[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		content.addView(columns, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setMinHeight(mPullDistance);
		mFooterView.setVisibility(View.GONE);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while a load runs, so no second onLoadMore is sent before
				// stopLoadMore.
				if (mPullLoadClickEnable && mFooterState != STATE_LOADING) {
					startLoadMore();
				}
			}
		});
		content.addView(mFooterView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setFooterState(STATE_NORMAL);

		mScrollView = new ScrollView(context) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				// Scrolling further into the content (t grows) hides the menu, and scrolling back
				// shows it; equal offsets call neither.
				if (mMenuListener != null && t > oldt) {
					mMenuListener.onHide();
				} else if (mMenuListener != null && t < oldt) {
					mMenuListener.onShow();
				}
			}
		};
		mScrollView.addView(content, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(mScrollView);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregisters from the previous adapter so its later changes no longer refill this list.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		// Rows of the old adapter are not handed to the new one.
		mItemViews.clear();
		fillColumns();
	}

	/** Pulling up at the end of the list loads more. */
	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		// The footer is visible whenever either pulling up or tapping can load more.
		mFooterView.setVisibility(mPullLoadEnable || mPullLoadClickEnable ? View.VISIBLE : View.GONE);
	}

	/** A tap on the footer loads more. */
	public void setPullLoadClickEnable(boolean enable) {
		mPullLoadClickEnable = enable;
		mFooterView.setVisibility(mPullLoadEnable || mPullLoadClickEnable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setXListViewMenuListener(IXListViewMenuListener listener) {
		mMenuListener = listener;
	}

	/** Shows the refreshing header for a load the caller starts itself; onRefresh is not called. */
	public void startRefreshManual() {
		// Scrolls to the top so the expanded header is in view.
		mScrollView.scrollTo(0, 0);
		setHeaderState(STATE_LOADING);
		setHeaderHeight(mPullDistance);
	}

	public void stopRefresh() {
		// The time is recorded only when a refresh was actually loading, so calling stopRefresh
		// without a refresh keeps the earlier time.
		if (mHeaderState == STATE_LOADING) {
			mLastRefreshTime = DateFormat.getTimeFormat(getContext()).format(new Date());
		}
		setHeaderState(STATE_NORMAL);
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		setFooterState(STATE_NORMAL);
	}

	private void startLoadMore() {
		setFooterState(STATE_LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private void setHeaderState(int state) {
		mHeaderState = state;
		int hint = state == STATE_NORMAL ? R.string.xlistview_header_hint_normal
				: state == STATE_READY ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_loading;
		String text = getContext().getString(hint);
		// Once a refresh has finished, every header hint carries a second line with the time it
		// ended.
		if (mLastRefreshTime != null) {
			text += "\n" + getContext().getString(R.string.xlistview_header_last_time) + " " + mLastRefreshTime;
		}
		mHeaderView.setText(text);
		// The arrow drawable sits left of the text in the normal and ready states and is removed
		// while loading.
		mHeaderView.setCompoundDrawablesWithIntrinsicBounds(state == STATE_LOADING ? 0 : R.drawable.xlistview_arrow,
				0, 0, 0);
	}

	private void setHeaderHeight(int height) {
		// The header was added to a LinearLayout, so its params are LinearLayout.LayoutParams and
		// the cast holds.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderView.getLayoutParams();
		lp.height = height;
		mHeaderView.setLayoutParams(lp);
	}

	private void setFooterState(int state) {
		mFooterState = state;
		mFooterView.setText(state == STATE_NORMAL ? R.string.xlistview_footer_hint_normal
				: state == STATE_READY ? R.string.xlistview_footer_hint_ready : R.string.xlistview_header_hint_loading);
	}

	private void fillColumns() {
		for (LinearLayout column : mColumns) {
			column.removeAllViews();
		}
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// The width is 0 before the first layout; the items are then measured with an unspecified
		// width, so placement uses their natural widths.
		int columnWidth = mColumns[0].getWidth();
		int[] heights = new int[mColumns.length];
		for (int i = 0; i < count; i++) {
			// Finds the column with the smallest summed height, taking the leftmost on ties; e.g.
			// heights {300, 200, 200} place the item in column 1.
			int shortest = 0;
			for (int c = 1; c < heights.length; c++) {
				if (heights[c] < heights[shortest]) {
					shortest = c;
				}
			}
			// The convert view is the view last built for the same position, or null for a
			// position not built before.
			View item = mAdapter.getView(i, i < mItemViews.size() ? mItemViews.get(i) : null, mColumns[shortest]);
			if (i < mItemViews.size()) {
				mItemViews.set(i, item);
			} else {
				mItemViews.add(item);
			}
			final int position = i;
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Adds 1 for the header, since PLA_AdapterView positions count it, while the
					// id is asked of the adapter with the plain adapter position.
					performItemClick(v, position + 1, mAdapter.getItemId(position));
				}
			});
			// Measures before attaching, so the height can be added to this column before the next
			// item picks its column.
			item.measure(MeasureSpec.makeMeasureSpec(columnWidth, columnWidth > 0 ? MeasureSpec.EXACTLY
					: MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			heights[shortest] += item.getMeasuredHeight();
			mColumns[shortest].addView(item, LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		// Drops views for positions past the new count, so they are not offered as convert views
		// if the adapter grows again.
		while (mItemViews.size() > count) {
			mItemViews.remove(mItemViews.size() - 1);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returns true only once a pull is chosen, so taps and ordinary scrolls still reach the
		// ScrollView and the items.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mStartY = ev.getY();
			mPulling = PULL_NONE;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && mPulling == PULL_NONE) {
			float dy = ev.getY() - mStartY;
			// A header pull needs a downward move past the slop, content that cannot scroll
			// further up, and no refresh running. A footer pull needs an upward move past the
			// slop, pull-load enabled, no load running, and content that cannot scroll further
			// down.
			if (dy > mTouchSlop && mHeaderState != STATE_LOADING && !mScrollView.canScrollVertically(-1)) {
				mPulling = PULL_HEADER;
			} else if (dy < -mTouchSlop && mPullLoadEnable && mFooterState != STATE_LOADING
					&& !mScrollView.canScrollVertically(1)) {
				mPulling = PULL_FOOTER;
			}
			if (mPulling != PULL_NONE) {
				// The pull starts here, and no parent takes the gesture over.
				mStartY = ev.getY();
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return mPulling != PULL_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The header follows half of the finger's move; the footer only changes its hint.
		int pulled = (int) (ev.getY() - mStartY) / 2;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Example with mPullDistance 120: the finger 250 px below the start gives pulled 125,
			// so the header becomes 125 px tall and READY; at 200 px it is 100 px tall and NORMAL.
			if (mPulling == PULL_HEADER) {
				setHeaderHeight(Math.max(0, pulled));
				setHeaderState(pulled >= mPullDistance ? STATE_READY : STATE_NORMAL);
			} else if (mPulling == PULL_FOOTER) {
				// For the footer, the finger 250 px above the start gives pulled -125; since 125 ≥
				// 120, the footer becomes READY.
				setFooterState(-pulled >= mPullDistance ? STATE_READY : STATE_NORMAL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a release starts a load; a cancelled pull springs back.
			boolean released = ev.getAction() == MotionEvent.ACTION_UP;
			// startRefreshManual keeps the header open at the pull distance in the loading state,
			// and only then is onRefresh called.
			if (mPulling == PULL_HEADER && released && mHeaderState == STATE_READY) {
				startRefreshManual();
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else if (mPulling == PULL_HEADER) {
				setHeaderState(STATE_NORMAL);
				setHeaderHeight(0);
			} else if (mPulling == PULL_FOOTER && released && mFooterState == STATE_READY) {
				startLoadMore();
			} else if (mPulling == PULL_FOOTER) {
				setFooterState(STATE_NORMAL);
			}
			// Clears the pull, so the next gesture has to pass interception again.
			mPulling = PULL_NONE;
			break;
		default:
			break;
		}
		// Returning true keeps the rest of the gesture, including its release, coming here.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The ScrollView is the only child and always fills this view exactly.
		mScrollView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Places the ScrollView at this view's own origin, using r - l and b - t as its width and
		// height.
		mScrollView.layout(0, 0, r - l, b - t);
	}
}
