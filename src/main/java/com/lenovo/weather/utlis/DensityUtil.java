package com.lenovo.weather.utlis;

import android.content.Context;

public class DensityUtil {

    private DensityUtil() {
    }

    /**
     * dp to pixels, rounded.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Pixels (as TextView.getTextSize returns them) to the sp value that setTextSize(float)
     * takes, so that setting it back keeps the same size.
     */
    public static float transWidgetPx(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }
}
