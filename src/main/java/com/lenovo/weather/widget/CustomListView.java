package com.lenovo.weather.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * List with a pull-to-refresh header (one header view, customerlistview_head), any number of
 * scroll listeners and rows whose front view (R.id.front) slides away on a left swipe to reveal
 * the back view (R.id.back), through CustomListViewTouchListener.
 */
public class CustomListView extends ListView {
    /**
     * The header follows the finger at a third of the pull distance.
     */
    private static final int RATIO = 3;

    private static final int DONE = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;

    private View mHeadView;
    private ImageView mArrowImageView;
    private ProgressBar mProgressBar;
    private TextView mTipsTextView;
    private TextView mLastUpdatedTextView;
    private int mHeadContentHeight;

    private int mState = DONE;
    /**
     * True once the start of a pull is recorded in this gesture; only a list at its top records.
     */
    private boolean mIsRecorded = false;
    private int mStartY;

    private OnRefreshListener mOnRefreshListener;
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

        mHeadView = LayoutInflater.from(context).inflate(R.layout.customerlistview_head, this, false);
        mArrowImageView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
        mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
        mTipsTextView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
        mLastUpdatedTextView = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);
        mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeadContentHeight = mHeadView.getMeasuredHeight();
        // A negative top padding of the full height hides the header while no pull is going on.
        mHeadView.setPadding(0, -mHeadContentHeight, 0, 0);
        addHeaderView(mHeadView, null, false);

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
        changeHeaderViewByState();
    }

    public void setonRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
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

    public void onRefreshComplete() {
        mState = DONE;
        mLastUpdatedTextView.setText(getResources().getString(R.string.head_lastupdate)
                + new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
        changeHeaderViewByState();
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
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getFirstVisiblePosition() == 0) {
                    mIsRecorded = true;
                    mStartY = y;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsRecorded && getFirstVisiblePosition() == 0) {
                    mIsRecorded = true;
                    mStartY = y;
                }
                if (mState != REFRESHING && mIsRecorded) {
                    int pull = (y - mStartY) / RATIO;
                    int oldState = mState;
                    if (pull <= 0) {
                        mState = DONE;
                    } else if (pull >= mHeadContentHeight) {
                        mState = RELEASE_TO_REFRESH;
                    } else {
                        mState = PULL_TO_REFRESH;
                    }
                    if (mState != oldState) {
                        changeHeaderViewByState();
                    }
                    if (mState != DONE) {
                        // The list stays at its top while the header is pulled.
                        setSelection(0);
                        mHeadView.setPadding(0, pull - mHeadContentHeight, 0, 0);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mState == RELEASE_TO_REFRESH) {
                    mState = REFRESHING;
                    changeHeaderViewByState();
                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onRefresh();
                    }
                } else if (mState == PULL_TO_REFRESH) {
                    mState = DONE;
                    changeHeaderViewByState();
                }
                mIsRecorded = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mState == RELEASE_TO_REFRESH || mState == PULL_TO_REFRESH) {
                    mState = DONE;
                    changeHeaderViewByState();
                }
                mIsRecorded = false;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void changeHeaderViewByState() {
        switch (mState) {
            case RELEASE_TO_REFRESH:
                mArrowImageView.setVisibility(View.VISIBLE);
                mArrowImageView.setRotation(180);
                mProgressBar.setVisibility(View.GONE);
                mTipsTextView.setText(R.string.head_songkai);
                break;
            case PULL_TO_REFRESH:
                mArrowImageView.setVisibility(View.VISIBLE);
                mArrowImageView.setRotation(0);
                mProgressBar.setVisibility(View.GONE);
                mTipsTextView.setText(R.string.head_pulldowm);
                break;
            case REFRESHING:
                mHeadView.setPadding(0, 0, 0, 0);
                mArrowImageView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mTipsTextView.setText(R.string.head_refreshing);
                break;
            default:
                mHeadView.setPadding(0, -mHeadContentHeight, 0, 0);
                mArrowImageView.setVisibility(View.VISIBLE);
                mArrowImageView.setRotation(0);
                mProgressBar.setVisibility(View.GONE);
                mTipsTextView.setText(R.string.head_pulldowm);
                break;
        }
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface CustomListViewListener {
        void onItemDeled(int position);
    }
}
