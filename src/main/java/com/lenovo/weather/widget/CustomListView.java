package com.lenovo.weather.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.lenovo.lewea.R;
import com.lenovo.widget.PullToRefreshListView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * The pull-to-refresh list of PullToRefreshListView with any number of scroll listeners and rows
 * whose front view (R.id.front) slides away on a left swipe to reveal the back view (R.id.back),
 * through CustomListViewTouchListener.
 */
public class CustomListView extends PullToRefreshListView {
    private CustomListViewListener mCustomListViewListener;
    private List<OnScrollListener> mOnScrollListeners = new ArrayList<OnScrollListener>();
    private CustomListViewTouchListener mTouchListener;
    private ListAdapter mAdapter;

    /**
     * Row positions change with the data, so the revealed-row flags are rebuilt on each change.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mTouchListener.resetItems();
        }
    };

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for (OnScrollListener l : mOnScrollListeners) {
                    l.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                for (OnScrollListener l : mOnScrollListeners) {
                    l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });

        mTouchListener = new CustomListViewTouchListener(this, R.id.front, R.id.back);
        mTouchListener.setOnSwapEndListener(new CustomListViewTouchListener.OnSwapEndListener() {
            @Override
            public void onSwapStartListener(View frontView, View backView, boolean swap, int position) {
                backView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSwapEndListener(View frontView, View backView, boolean swap, int position) {
                // A closed row hides its back view again.
                if (!swap) {
                    backView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void setonRefreshListener(OnRefreshListener onRefreshListener) {
        setOnRefreshListener(onRefreshListener);
    }

    public void setCustomListViewListener(CustomListViewListener customListViewListener) {
        mCustomListViewListener = customListViewListener;
    }

    public void addCustomOnScrollListener(OnScrollListener onScrollListener) {
        mOnScrollListeners.add(onScrollListener);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        super.setAdapter(adapter);
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        mTouchListener.resetItems();
    }

    public void closeTranslationedItems() {
        mTouchListener.closeTranslationedItems();
    }

    /**
     * Slides the row of this adapter position out to the left, then puts the row view back in
     * place (it is reused for another city) and reports the position to onItemDeled.
     */
    public void delItem(final int adapterPosition) {
        View child = getChildAt(adapterPosition + getHeaderViewsCount() - getFirstVisiblePosition());
        final View frontView = child.findViewById(R.id.front);
        final View backView = child.findViewById(R.id.back);
        ViewPropertyAnimator.animate(frontView)
                .translationX(-getWidth())
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ViewHelper.setTranslationX(frontView, 0);
                        backView.setVisibility(View.INVISIBLE);
                        if (mCustomListViewListener != null) {
                            mCustomListViewListener.onItemDeled(adapterPosition);
                        }
                    }
                });
    }

    /**
     * A swipe that starts on a clickable child of a row is taken over from the child once the
     * touch listener starts sliding.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mTouchListener.onTouch(this, ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ACTION_DOWN always passes onInterceptTouchEvent first, so the touch listener has it.
        if (ev.getAction() != MotionEvent.ACTION_DOWN && mTouchListener.onTouch(this, ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public interface CustomListViewListener {
        void onItemDeled(int position);
    }
}
