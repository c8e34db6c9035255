/*
 * Lets the user swipe a list row left to slide its front view aside and reveal the back view
 * beneath. onTouch records the row on ACTION_DOWN and decides on ACTION_MOVE whether the gesture
 * is a horizontal slide; if it is, onTouch cancels the list's own handling and drags the front
 * view. On ACTION_UP the front view animates either to minus the back view's width or back to
 * zero. mTranslationed records which rows are revealed, by adapter position, and the scroll
 * listener registered in the constructor pauses swiping and closes revealed rows while the list
 * scrolls.
 */
package com.lenovo.weather.widget;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.lenovo.weather.utlis.Logging;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;

public class CustomListViewTouchListener implements View.OnTouchListener {
    public static final int ACTION_NONE = 0;
    public static final int ACTION_REVEAL = 1;

    private int mTouchSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    /**
     * Duration of the reveal and close animations: the system's short animation time, in
     * milliseconds.
     */
    private long mAnimationTime;
    private CustomListView mCustomListView;
    private OnSwapEndListener mOnSwapEndListener;
    private int mDownPosition = ListView.INVALID_POSITION;
    private int mFrontViewId;
    private View mFrontView;
    private int mBackViewId;
    private View mBackView;
    private int mBackViewWidth;
    /**
     * The front view's translation when the slide began, negative if the row was already revealed;
     * it is added to the finger's movement so a revealed row is dragged from where it rests.
     */
    private float mTranslationXOfffset;
    private boolean mIsSliding = false;
    private VelocityTracker mVelocityTracker;
    private int mFirstDownPointX;
    private int mFirstDownPointY;
    /**
     * Set to ACTION_REVEAL once a slide starts and cleared only by the next ACTION_DOWN, so the
     * slide decision is made at most once per gesture.
     */
    private int mCurAction = ACTION_NONE;
    private int mViewWidth = 0;
    private List<Boolean> mTranslationed  = new ArrayList<Boolean>();
    private boolean mPaused = false;

    public CustomListViewTouchListener(CustomListView customListView, int frontViewId, int backViewId) {
        mCustomListView = customListView;
        mFrontViewId = frontViewId;
        mBackViewId = backViewId;
        ViewConfiguration vc = ViewConfiguration.get(customListView.getContext());
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = customListView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        customListView.addCustomOnScrollListener(new CustomOnScrollListener());
    }

    /**
     * Marks every item of the adapter as not revealed.
     */
    public void resetItems() {
        // closeTranslationedItems and each animation's end index this list by adapter position, so
        // it must be refilled after the adapter or its count changes; it gets count + 1 entries.
        mTranslationed.clear();
        if(mCustomListView.getAdapter() != null) {
            int count = mCustomListView.getAdapter().getCount();
            for (int i = 0; i <= count; i++)
                mTranslationed.add(false);
        }
    }

    /**
     * Set the flag to know if the view can be swipe or not
     *
     * @param isPause
     */
    public void setPausedd(boolean isPause) {
        mPaused = isPause;
    }

    public void setOnSwapEndListener(OnSwapEndListener f) {
        mOnSwapEndListener = f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mViewWidth < 2) {
            mViewWidth = mCustomListView.getWidth();
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // While the list is scrolling and a row is still tracked, a new touch is left to
                // the list.
                if (mPaused && mDownPosition != ListView.INVALID_POSITION) {
                    return false;
                }
                mIsSliding = false;
                mCurAction = ACTION_NONE;
                mTranslationXOfffset = 0;
                int x =(int)event.getX();
                int y =(int)event.getY();
                mFirstDownPointX = x;
                mFirstDownPointY = y;
                mDownPosition = mCustomListView.pointToPosition(x, y);
                if (mDownPosition != ListView.INVALID_POSITION) {
                    // getChildAt takes an index among the visible children, hence the position
                    // minus the first visible position.
                    mFrontView = mCustomListView.getChildAt(mDownPosition - mCustomListView.getFirstVisiblePosition()).findViewById(mFrontViewId);
                    mBackView = mCustomListView.getChildAt(mDownPosition - mCustomListView.getFirstVisiblePosition()).findViewById(mBackViewId);
                    // Widths stay 0 until layout, so the back view's width is read on the first
                    // touch where it is known and then reused for every row.
                    if (mBackView != null && mBackViewWidth < 2) {
                        mBackViewWidth = mBackView.getWidth();
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mBackView != null && mIsSliding && mDownPosition != ListView.INVALID_POSITION) {
                    // Uses the velocity last computed on ACTION_MOVE, in pixels per second because
                    // of computeCurrentVelocity(1000).
                    float velocityX = mVelocityTracker.getXVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                    float moveX = event.getX() - mFirstDownPointX;
                    moveX += mTranslationXOfffset;
                    boolean swap = false;
                    // A leftward fling between the system's minimum and maximum fling speeds, more
                    // than twice as fast horizontally as vertically, reveals the row whatever the
                    // distance.
                    if (velocityX < 0
                            && mMinFlingVelocity <= absVelocityX
                            && absVelocityX <= mMaxFlingVelocity
                            && absVelocityY * 2 < absVelocityX) {
                        swap = true;
                    } else if (moveX < 0) {
                        if (Math.abs(moveX) > mBackViewWidth
                                || Math.abs(moveX) > (int)(mViewWidth / 2.0)) {
                            swap = true;
                        }
                    }
                    if(swap) {
                        // Revealing one row first closes other revealed rows on screen so they do
                        // not stay open beside it.
                        closeTranslationedItems();
                    }
                    startAnimate(mFrontView, mBackView, swap, mDownPosition);
                    mIsSliding = false;
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                    mTranslationXOfffset = 0;
                    mDownPosition = ListView.INVALID_POSITION;
                    return false;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mBackView == null || mPaused || mDownPosition == ListView.INVALID_POSITION) {
                    break;
                }
                float x = event.getX();
                float moveX = x - mFirstDownPointX;
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = Math.abs(mVelocityTracker.getXVelocity());
                float velocityY = Math.abs(mVelocityTracker.getYVelocity());
                if (!mIsSliding && mCurAction == ACTION_NONE) {
                    mTranslationXOfffset = getTranslationX();
                    // A slide starts when the finger moves left, or moves either way on a row
                    // already revealed, and only if it passes the touch slop and is faster
                    // horizontally than vertically.
                    if (((moveX < 0) || (mTranslationXOfffset < 0))
                            && (Math.abs(moveX) > mTouchSlop)
                            && (velocityY < velocityX)) {
                        mIsSliding = true;
                        mCurAction = ACTION_REVEAL;
                        // cancel the list's own handling of this gesture
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        // The copy keeps the pointer index in the action, so the list sees a
                        // cancel for the same pointer.
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                                (MotionEventCompat.getActionIndex(event)
                                        << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                        mCustomListView.onTouchEvent(cancelEvent);
                        if (mOnSwapEndListener != null) {
                            mOnSwapEndListener.onSwapStartListener(mFrontView, mBackView, moveX < 0, mDownPosition);
                        }
                    } else {
                        // A mostly vertical move past the slop releases the row, so the rest of
                        // the gesture is left to the list's scrolling.
                        if (Math.abs(moveX) > mTouchSlop && velocityY >= velocityX) {
                            mDownPosition = ListView.INVALID_POSITION;
                        }
                    }
                }

                if (mIsSliding) {
                    // Example: an offset of -200 and a finger 80px to the right give -120; a net
                    // move to the right is clamped to 0, so the front view never passes its rest
                    // position.
                    moveX = moveX + mTranslationXOfffset;
                    if( moveX > 0) {
                        moveX = 0;
                    }
                    move(moveX);
                    return true;
                }
                break;
            }
            default:
                break;

        }
        return false;
    }

    private void move(float moveX) {
        ViewHelper.setTranslationX(mFrontView, moveX);
    }

    private float getTranslationX() {
        return ViewHelper.getTranslationX(mFrontView);
    }

    /**
     * Animates the front view so that the back view is revealed, or back to its default position
     *
     * @param frondView
     * @param backView
     * @param swap
     */
    private void startAnimate(final View frondView, final View backView, final boolean swap, final int position) {
        // Only the front view's translationX is animated. When the animation ends, the row's entry
        // in mTranslationed takes the result and the listener's end callback receives the final
        // state.
        ViewPropertyAnimator animator = ViewPropertyAnimator.animate(frondView);
        int moveTo = 0;
        if (swap) {
            moveTo = -mBackViewWidth;
        }
        animator.translationX(moveTo)
                .setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Logging.d("startAnimate swap=" + swap);
                        if (swap) {
                            mTranslationed.set(position, true);
                        } else {
                            mTranslationed.set(position, false);
                        }
                        if (mOnSwapEndListener != null) {
                            mOnSwapEndListener.onSwapEndListener(frondView, backView, swap, position);
                        }
                    }
                });
    }


    /**
     * Scroll listener that pauses swiping and closes revealed items while the list scrolls
     *
     */
    private class CustomOnScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // Any scroll movement pauses new slides and closes revealed rows on screen; reaching
            // idle releases the tracked row and enables sliding again.
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                setPausedd(true);
                closeTranslationedItems();
            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                mDownPosition = ListView.INVALID_POSITION;
                setPausedd(false);
            }
        }


    }

    public void closeTranslationedItems(){
        if(mTranslationed != null) {
            // Only visible positions are checked, since closing needs the row's child views;
            // revealed rows off screen keep their flag.
            for (int i = mCustomListView.getFirstVisiblePosition();i <= mCustomListView.getLastVisiblePosition();i++)
            if(mTranslationed.get(i)) {
                startAnimate(mCustomListView.getChildAt(i - mCustomListView.getFirstVisiblePosition()).findViewById(mFrontViewId),
                        mCustomListView.getChildAt(i - mCustomListView.getFirstVisiblePosition()).findViewById(mBackViewId), false, i);
            }
        }
    }


    /**
     * onSwapStartListener fires when a slide begins, with swap true when the finger moved left;
     * onSwapEndListener fires after each animation with the row's final state.
     */
    public interface OnSwapEndListener {

        void onSwapEndListener(View frontView, View backView, boolean swap, int position);

        void onSwapStartListener(View frontView, View backView, boolean swap, int position);
    }
}
