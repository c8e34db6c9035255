package com.lenovo.weather.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: each child is one screen as wide as this layout. A swipe snaps to the
 * neighbouring screen; the handler gets what=0 on each scroll step and what=1 when a snap ends,
 * and the listener is told the screen it settled on.
 */
public class ScrollLayout extends ViewGroup {

    /**
     * A fling faster than this (px per second) moves one screen whatever the distance.
     */
    private static final int SNAP_VELOCITY = 600;

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mCurScreen;
    private int mTouchSlop;
    private float mLastMotionX;
    private float mLastMotionY;
    private boolean mIsBeingDragged;
    private boolean mCanInterceptTouch = true;
    /**
     * True while the scroller runs a snap, so its end is reported once.
     */
    private boolean mIsSnapping;
    /**
     * True while the hint of screen 1 runs; its end snaps back to the current screen.
     */
    private boolean mIsHinting;
    private Handler mHandler;
    private OnViewChangeListener mOnViewChangeListener;

    public interface OnViewChangeListener {
        void OnViewChange(int view);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnViewChangeListener(OnViewChangeListener listener) {
        mOnViewChangeListener = listener;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setCanInterceptTouch(boolean canInterceptTouch) {
        mCanInterceptTouch = canInterceptTouch;
    }

    public int getCurScreen() {
        return mCurScreen;
    }

    public int getLayoutWidth() {
        return getWidth();
    }

    /**
     * Children added without layout params fill one whole screen.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        // A screen set before the first layout (width 0) is scrolled to here.
        if (changed) {
            scrollTo(mCurScreen * width, 0);
        }
    }

    /**
     * Shows the screen at once, without animation, and tells the listener.
     */
    public void setToScreen(int whichScreen) {
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        mScroller.forceFinished(true);
        mIsSnapping = false;
        mIsHinting = false;
        mCurScreen = whichScreen;
        scrollTo(whichScreen * getWidth(), 0);
        if (mOnViewChangeListener != null) {
            mOnViewChangeListener.OnViewChange(mCurScreen);
        }
    }

    public void snapToScreen(int whichScreen) {
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        mCurScreen = whichScreen;
        int delta = whichScreen * getWidth() - getScrollX();
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
        mIsSnapping = true;
        invalidate();
    }

    private void snapToDestination() {
        int width = getWidth();
        snapToScreen((getScrollX() + width / 2) / width);
    }

    /**
     * Scrolls a fifth of screen 1 into view and back, a hint that it is there.
     */
    public void startOptionAnimation() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCurScreen == 0 && getChildCount() > 1 && mScroller.isFinished()) {
                    mIsHinting = true;
                    mScroller.startScroll(getScrollX(), 0, getWidth() / 5, 0, 400);
                    invalidate();
                }
            }
        }, 500);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (mIsHinting) {
            mIsHinting = false;
            snapToScreen(mCurScreen);
        } else if (mIsSnapping) {
            mIsSnapping = false;
            if (mHandler != null) {
                mHandler.sendEmptyMessage(1);
            }
            if (mOnViewChangeListener != null) {
                mOnViewChangeListener.OnViewChange(mCurScreen);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mHandler != null) {
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Takes the gesture over once it moves sideways more than it moves up or down, or at once
     * while a snap is still running.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mCanInterceptTouch) {
            return false;
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = ev.getX();
            mLastMotionY = ev.getY();
            mIsBeingDragged = !mScroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = Math.abs(ev.getX() - mLastMotionX);
            if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mLastMotionY)) {
                mIsBeingDragged = true;
                mLastMotionX = ev.getX();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mIsBeingDragged = false;
            break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mCanInterceptTouch) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mScroller.abortAnimation();
            mIsSnapping = false;
            mIsHinting = false;
            mLastMotionX = x;
            break;
        case MotionEvent.ACTION_MOVE:
            int maxX = (getChildCount() - 1) * getWidth();
            int scrollX = getScrollX() + (int) (mLastMotionX - x);
            mLastMotionX = x;
            scrollTo(Math.max(0, Math.min(scrollX, maxX)), 0);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mVelocityTracker.computeCurrentVelocity(1000);
            int velocityX = (int) mVelocityTracker.getXVelocity();
            if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
                snapToScreen(mCurScreen - 1);
            } else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
                snapToScreen(mCurScreen + 1);
            } else {
                snapToDestination();
            }
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mIsBeingDragged = false;
            break;
        }
        return true;
    }
}
