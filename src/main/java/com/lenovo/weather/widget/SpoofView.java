package com.lenovo.weather.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stands in for another view: draws that view's current look at the place it has on screen, even
 * while the original itself is hidden.
 */
public class SpoofView extends View {
    private View mOriginalView;
    private int[] mOriginalLocation = new int[2];
    private int[] mLocation = new int[2];

    public SpoofView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOriginalView(View originalView) {
        mOriginalView = originalView;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mOriginalView != null) {
            mOriginalView.getLocationInWindow(mOriginalLocation);
            getLocationInWindow(mLocation);
            canvas.save();
            canvas.translate(mOriginalLocation[0] - mLocation[0], mOriginalLocation[1] - mLocation[1]);
            mOriginalView.draw(canvas);
            canvas.restore();
        }
    }
}
