package com.lenovo.weather.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.lewea.R;

/**
 * Touch listener of the city list. A horizontal swipe over a row opens the sliding_menu layout
 * over that row: its left part reports onLeftViewClick (set default) and its right part
 * onRightViewClick (delete), both with the row's list position, header rows included. Any tap
 * closes the menu; a tap outside it only closes it.
 */
public class SlidingMenu implements View.OnTouchListener, View.OnClickListener {

    public interface OnSlideMenuListener {
        void onLeftViewClick(int pos);

        void onRightViewClick(int pos);
    }

    private ListView mListView;
    private PopupWindow mPopupWindow;
    private OnSlideMenuListener mOnSlideMenuListener;
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mDownPosition = ListView.INVALID_POSITION;
    private int mMenuPosition = ListView.INVALID_POSITION;
    private boolean mIsSliding = false;

    public SlidingMenu(Context context, ListView listView) {
        mListView = listView;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        View menu = LayoutInflater.from(context).inflate(R.layout.sliding_menu, null);
        // Same words as the long-press menu: [0] set default, [1] delete.
        String[] items = context.getResources().getStringArray(R.array.city_oper_items);
        ((TextView) menu.findViewById(R.id.txLeft)).setText(items[0]);
        ((TextView) menu.findViewById(R.id.txRight)).setText(items[1]);
        menu.findViewById(R.id.lyLeft).setOnClickListener(this);
        menu.findViewById(R.id.lyRight).setOnClickListener(this);
        mPopupWindow = new PopupWindow(menu);
        // Focusable with a background: a touch outside or the back key closes the menu and does
        // not reach the list.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setOnSlideMenuListener(OnSlideMenuListener listener) {
        mOnSlideMenuListener = listener;
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = event.getX();
            mDownY = event.getY();
            mIsSliding = false;
            mDownPosition = mListView.pointToPosition((int) mDownX, (int) mDownY);
            // Header and footer rows (the unit switch) get no menu.
            if (mDownPosition < mListView.getHeaderViewsCount()
                    || mDownPosition >= mListView.getCount() - mListView.getFooterViewsCount()) {
                mDownPosition = ListView.INVALID_POSITION;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = Math.abs(event.getX() - mDownX);
            if (!mIsSliding && mDownPosition != ListView.INVALID_POSITION
                    && dx > mTouchSlop && dx > Math.abs(event.getY() - mDownY)) {
                mIsSliding = true;
                // The list drops the gesture, so it neither scrolls nor clicks nor long-presses.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                mListView.onTouchEvent(cancel);
                cancel.recycle();
                show(mDownPosition);
            }
            break;
        default:
            break;
        }
        // Once sliding, the rest of the gesture is kept from the list.
        return mIsSliding;
    }

    private void show(int position) {
        View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        if (row == null) {
            return;
        }
        mMenuPosition = position;
        int[] location = new int[2];
        row.getLocationOnScreen(location);
        mPopupWindow.setWidth(row.getWidth());
        mPopupWindow.setHeight(row.getHeight());
        mPopupWindow.showAtLocation(mListView, Gravity.LEFT | Gravity.TOP, location[0], location[1]);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.lyLeft) {
            mOnSlideMenuListener.onLeftViewClick(mMenuPosition);
        } else {
            mOnSlideMenuListener.onRightViewClick(mMenuPosition);
        }
    }
}
