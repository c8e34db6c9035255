/*
 * Drives the header through four states, DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING.
 * onInterceptTouchEvent claims a downward drag at the top. onTouchEvent turns the finger's
 * distance from the recorded start into a header top padding and picks the state, and
 * changeHeaderViewByState sets the arrow, text and spinner for it. State changes also reach the
 * optional OnPullMoveListener, which gets the raw y values so it can follow the pull itself. Once
 * onRefresh has been called the view stays in REFRESHING, passing further moves to the content,
 * until onRefreshComplete is called.
 */
package com.lenovo.weather.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lenovo.lewea.R;

/**
 * ScrollView with a pull-to-refresh header (ptr_header) above the content given to addChild.
 * Pulled down from the top by more than the header height (after dividing the drag by RATIO) and
 * released, it shows the spinner and calls onRefresh; onRefreshComplete hides the header again.
 * The content goes in through addChild only: the view holds its own single child.
 */
public class RefreshScrollView extends ScrollView {

    /**
     * The header follows the finger at a third of the drag distance.
     */
    private static final int RATIO = 3;

    /**
     * mState leaves REFRESHING only through onRefreshComplete; the touch code never changes it
     * from there.
     */
    private static final int RELEASE_TO_REFRESH = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int DONE = 3;

    private LinearLayout mInnerLayout;
    private View mHeadView;
    private ImageView mArrowImageView;
    private ProgressBar mProgressBar;
    private TextView mTipsTextView;
    private TextView mLastUpdatedTextView;
    /**
     * Measured once in the constructor; both the hidden padding (minus this height) and the pull
     * that arms a refresh use it.
     */
    private int mHeadContentHeight;
    private int mTouchSlop;
    /**
     * Y of the last ACTION_DOWN seen by onInterceptTouchEvent, the base for the touch-slop test.
     */
    private float mDownY;
    /**
     * The y where the pull started, recorded once per gesture while the view is at its top.
     */
    private int mStartY;
    /**
     * True when mStartY belongs to the current gesture; cleared on ACTION_UP or ACTION_CANCEL and
     * when the content has scrolled away from the top.
     */
    private boolean mIsRecored;
    private int mState = DONE;
    private boolean mCanInterceptTouch = true;
    private OnRefreshListener mRefreshListener;
    private OnPullMoveListener mOnPullMoveListener;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnPullMoveListener {
        void onTouchEventDo();

        void onPullToRefresh(int tempY, int startY, int RATIO);

        void onReleaseToRefresh(int tempY, int startY, int RATIO);

        void onRefreshing(int headContentHeight);

        void onRefreshDone();
    }

    public RefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mInnerLayout = new LinearLayout(context);
        mInnerLayout.setOrientation(LinearLayout.VERTICAL);
        mHeadView = LayoutInflater.from(context).inflate(R.layout.ptr_header, mInnerLayout, false);
        mArrowImageView = (ImageView) mHeadView.findViewById(R.id.ptr_id_image);
        mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.ptr_id_spinner);
        mTipsTextView = (TextView) mHeadView.findViewById(R.id.ptr_id_text);
        mLastUpdatedTextView = (TextView) mHeadView.findViewById(R.id.ptr_id_last_updated);
        // UNSPECIFIED specs give the header its natural height before any layout pass.
        mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeadContentHeight = mHeadView.getMeasuredHeight();
        // hidden above the top until pulled
        mHeadView.setPadding(0, -mHeadContentHeight, 0, 0);
        mInnerLayout.addView(mHeadView);
        // The inner layout becomes the one child a ScrollView may hold, so further content must go
        // in through addChild.
        addView(mInnerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Puts the content below the header; it takes the height the header leaves free.
     */
    public void addChild(View child) {
        mInnerLayout.addView(child, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setonRefreshListener(OnRefreshListener refreshListener) {
        mRefreshListener = refreshListener;
    }

    public void setOnPullMoveListener(OnPullMoveListener onPullMoveListener) {
        mOnPullMoveListener = onPullMoveListener;
    }

    public void setLastUpdateTime(String time) {
        mLastUpdatedTextView.setText(getContext().getString(R.string.head_lastupdate) + time);
        mLastUpdatedTextView.setVisibility(VISIBLE);
    }

    public void setCanInterceptTouch(boolean canInterceptTouch) {
        mCanInterceptTouch = canInterceptTouch;
    }

    /**
     * Works from any state: the DONE branch of changeHeaderViewByState hides the header and calls
     * onRefreshDone.
     */
    public void onRefreshComplete() {
        mState = DONE;
        changeHeaderViewByState();
    }

    /**
     * Also takes a downward drag at the top that began on a clickable child, which the ScrollView
     * would leave alone when its content does not scroll.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mCanInterceptTouch) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && getScrollY() == 0
                && ev.getY() - mDownY > mTouchSlop) {
            // Returning true sends the rest of the gesture to onTouchEvent without an ACTION_DOWN
            // there, so its ACTION_MOVE branch records mStartY. For example, with a slop of 8 px
            // and a press at y 100, the move at 109 is taken and the next move, at 115, becomes
            // the start.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mOnPullMoveListener != null) {
            mOnPullMoveListener.onTouchEventDo();
        }
        int tempY = (int) ev.getY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A press below the top records nothing; the first move made back at the top records
            // the start instead.
            if (getScrollY() == 0) {
                mIsRecored = true;
                mStartY = tempY;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mState == DONE && getScrollY() > 0) {
                // scrolled into the content: a pull starts afresh once back at the top
                mIsRecored = false;
            } else if (!mIsRecored && getScrollY() == 0) {
                mIsRecored = true;
                mStartY = tempY;
            }
            // While refreshing, or with no start recorded, moves fall through to the ScrollView
            // and scroll the content.
            if (mState == REFRESHING || !mIsRecored) {
                break;
            }
            // Example: header 150 px, start 100. At y 400 the pull is 100, so PULL_TO_REFRESH with
            // padding -50; at 550 the pull is 150, RELEASE_TO_REFRESH with padding 0; at 700 the
            // padding is 50 and the header sinks lower.
            int pull = (tempY - mStartY) / RATIO;
            int state;
            // A finger back at or above the start returns to DONE, which hides the header and lets
            // the ScrollView scroll.
            if (tempY - mStartY <= 0) {
                state = DONE;
            } else if (pull >= mHeadContentHeight) {
                state = RELEASE_TO_REFRESH;
            } else {
                state = PULL_TO_REFRESH;
            }
            // Views and listener callbacks change only on a transition, not on every move.
            if (state != mState) {
                mState = state;
                changeHeaderViewByState();
            }
            if (mState == DONE) {
                break;
            }
            // Set after the state change, since leaving DONE must override its hidden padding; the
            // header moves one pixel per RATIO pixels of drag.
            mHeadView.setPadding(0, pull - mHeadContentHeight, 0, 0);
            if (mOnPullMoveListener != null) {
                if (mState == PULL_TO_REFRESH) {
                    mOnPullMoveListener.onPullToRefresh(tempY, mStartY, RATIO);
                } else {
                    mOnPullMoveListener.onReleaseToRefresh(tempY, mStartY, RATIO);
                }
            }
            // the pull moves the header, not the content
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // A release short of the threshold hides the header again; one past it pins the header
            // open and calls onRefresh. Releases in REFRESHING or DONE change nothing.
            if (mState == PULL_TO_REFRESH) {
                mState = DONE;
                changeHeaderViewByState();
            } else if (mState == RELEASE_TO_REFRESH) {
                mState = REFRESHING;
                changeHeaderViewByState();
                if (mRefreshListener != null) {
                    mRefreshListener.onRefresh();
                }
            }
            mIsRecored = false;
            break;
        }
        // The ScrollView still gets every event not consumed by a pull, so presses, scrolls and
        // flings of the content work.
        return super.onTouchEvent(ev);
    }

    private void changeHeaderViewByState() {
        switch (mState) {
        case RELEASE_TO_REFRESH:
            mArrowImageView.setRotation(180);
            mTipsTextView.setText(R.string.head_songkai);
            break;
        case PULL_TO_REFRESH:
            mArrowImageView.setRotation(0);
            mTipsTextView.setText(R.string.head_pulldowm);
            break;
        case REFRESHING:
            mHeadView.setPadding(0, 0, 0, 0);
            mArrowImageView.setVisibility(GONE);
            mProgressBar.setVisibility(VISIBLE);
            mTipsTextView.setText(R.string.head_refreshing);
            if (mOnPullMoveListener != null) {
                mOnPullMoveListener.onRefreshing(mHeadContentHeight);
            }
            break;
        case DONE:
            mHeadView.setPadding(0, -mHeadContentHeight, 0, 0);
            mArrowImageView.setRotation(0);
            mArrowImageView.setVisibility(VISIBLE);
            mProgressBar.setVisibility(GONE);
            mTipsTextView.setText(R.string.head_pulldowm);
            if (mOnPullMoveListener != null) {
                mOnPullMoveListener.onRefreshDone();
            }
            break;
        }
    }
}
