/*
 * Turns a list of WeatherChartInfo items into screen positions and paints them. onDraw holds the
 * lock it shares with setWeatherChartInfo. When the reinit flag is set, onDraw first runs
 * initChart to find the highest high and lowest low, then initPoints to place each day in a fixed
 * column at a height within that range. Pixel sizes, colours and the two marker bitmaps are
 * static, so the first instance's init loads them and every later instance reuses them.
 */
package com.lenovo.weather.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lenovo.lewea.R;
import com.lenovo.weather.utlis.DensityUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws up to five days of highs and lows as two lines, with labels, weather icons and point
 * markers. Point positions are cached and rebuilt after new data is set or the size changes.
 */
public class LineView extends View {
    private Paint mPaint;
    private Context mContext;
    private static Bitmap mHotPoint;
    private static Bitmap mColdPoint;

    /**
     * Also serves as the loaded flag: init fills the static values only while this is still 0.
     */
    private static int mLineWidth = 0;
    private static int mMaxColor = 0;
    private static int mMinColor = 0;
    private static float mDip8Px = 0;
    private static float mDip10Px = 0;
    private static float mDip15Px = 0;
    private static float mDip16Px = 0;
    private static float mDip20Px = 0;

    private List<WeatherChartInfo> mWeatherInfoList;
    private double mChartMax = -100;
    private double mChartMin = 100;
    /**
     * Holds x, y pairs per day: slot 2*(index-1) is x and the next slot is y, so ten floats cover
     * days 1 to 5.
     */
    private float[] maxPoints = new float[10];
    private float[] minPoints = new float[10];
    private Rect mRect = new Rect();
    /**
     * Set by new data and by size changes, and cleared when onDraw recomputes the points.
     */
    private boolean mIsNeedReinit = true;
    /**
     * Guards the list, the reinit flag and the point arrays between setWeatherChartInfo and
     * onDraw.
     */
    private final Object _lock = new Object();

    public LineView(Context context, List<WeatherChartInfo> weatherInfoList){
        super(context);
        this.mContext = context;
        init();
        setWeatherChartInfo(weatherInfoList);
    }
    /**
     * Views built from a layout start with no list and draw nothing until setWeatherChartInfo is
     * called.
     */
    public LineView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }
    public LineView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        this.mContext = context;
        init();
    }
    private void init(){
        this.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
        if(mLineWidth == 0){
            mLineWidth = DensityUtil.dip2px(mContext, 2);
            mMaxColor = mContext.getResources().getColor(R.color.chart_temp_max_line);
            mMinColor = mContext.getResources().getColor(R.color.chart_temp_min_line);

            mDip8Px = DensityUtil.dip2px(mContext, 8);
            mDip10Px = DensityUtil.dip2px(mContext, 10);
            mDip15Px = DensityUtil.dip2px(mContext, 15);
            mDip16Px = DensityUtil.dip2px(mContext, 16);
            mDip20Px = DensityUtil.dip2px(mContext, 20);

            mHotPoint = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_point_hot);
            mColdPoint = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_point_cold);
        }
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(mLineWidth);
    }
    /**
     * Only swaps the list and marks the points stale; the new values are laid out on the next
     * onDraw pass.
     */
    public final void setWeatherChartInfo(List<WeatherChartInfo> weatherInfoList){
        synchronized (_lock) {
            this.mWeatherInfoList = weatherInfoList;
            mIsNeedReinit = true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mIsNeedReinit = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (_lock) {
            if (mWeatherInfoList == null || mWeatherInfoList.size() == 0) return;
            int w = this.getWidth();
            int h = this.getHeight();
            if (mIsNeedReinit) {
                mIsNeedReinit = false;
                // initChart must run first, because initPoints scales each temperature by the
                // range it stores.
                initChart();
                initPoints(w, h);
            }
            int count = mWeatherInfoList.size() * 2;
            // Keyed by each item's day index so the loops below can look days 1 to 5 up by number;
            // an item with a repeated index replaces the earlier one.
            Map<Integer, WeatherChartInfo> chartMap = new HashMap<>();
            WeatherChartInfo weatherChartInfo;
            for (int i = 0; i < count; i += 2) {
                weatherChartInfo = mWeatherInfoList.get(i / 2);
                chartMap.put(weatherChartInfo.getIndex(), weatherChartInfo);
            }
            // Labels, lines and icons are drawn in this pass and the point markers in the next, so
            // the markers sit on top of the line ends.
            for (int i = 0; i < 5; i++) {
                if (!chartMap.containsKey(i + 1)) {
                    continue;
                }
                weatherChartInfo = chartMap.get(i + 1);
                mPaint.setColor(mMaxColor);
                mPaint.setTextSize(mDip10Px);
                // The high label starts 8dp left of the point, with its baseline 10dp above it.
                canvas.drawText(weatherChartInfo.getTempMaxStr(), maxPoints[i * 2] - mDip8Px, maxPoints[i * 2 + 1] - mDip10Px, mPaint);

                // A line joins back to the day before only when that day is present: with day 3
                // missing, day 4 gets no line and day 5 joins back to day 4.
                if (chartMap.containsKey(i)) {
                    canvas.drawLine(maxPoints[i * 2 - 2], maxPoints[i * 2 - 1], maxPoints[i * 2], maxPoints[i * 2 + 1], mPaint);
                }
                Bitmap bmp = weatherChartInfo.getWeatherBitmapDay(mContext);
                // The day icon is centred on the point horizontally, with its bottom edge 20dp
                // above it.
                canvas.drawBitmap(bmp,maxPoints[i * 2] - (float) (bmp.getWidth() / 2.0), maxPoints[i * 2 + 1] - mDip20Px - bmp.getHeight(), mPaint);

                mPaint.setColor(mMinColor);
                   // Keeps the text size set for the high label; the baseline is 16dp below the
                   // point, and the night icon below starts 15dp under it.
                   canvas.drawText(weatherChartInfo.getTempMinStr(), minPoints[i * 2] - mDip8Px, minPoints[i * 2 + 1] + mDip16Px, mPaint);
                if (chartMap.containsKey(i)) {
                    canvas.drawLine(minPoints[i * 2 - 2], minPoints[i * 2 - 1], minPoints[i * 2], minPoints[i * 2 + 1], mPaint);
                }
                Bitmap bmp1 = weatherChartInfo.getWeatherBitmapNight(mContext);
                canvas.drawBitmap(bmp1,minPoints[i * 2] - (float) (bmp1.getWidth() / 2.0), minPoints[i * 2 + 1] + mDip15Px, mPaint);
            }

            for (int i = 0; i < 5; i++) {
                if (!chartMap.containsKey(i + 1)) {
                    continue;
                }
                canvas.drawBitmap(mHotPoint, maxPoints[i * 2] - (float) (mHotPoint.getWidth() / 2.0), maxPoints[i * 2 + 1] - (float) (mHotPoint.getHeight() / 2.0), mPaint);
                canvas.drawBitmap(mColdPoint, minPoints[i * 2] - (float) (mColdPoint.getWidth() / 2.0), minPoints[i * 2 + 1] - (float) (mColdPoint.getHeight() / 2.0), mPaint);
            }
        }
    }

    /**
     * Highs and lows share one vertical scale: the range r = max - min is padded by 1.5r above and
     * 1.8r below, so the denominator is 4.3r. With max 30, min 20 and h 430, r is 10, the padding
     * is 15 and the denominator is 43. A high of 30 lands at 15/43*430 = 150 and a low of 20 at
     * 25/43*430 = 250.
     */
    private void initPoints(int w, int h){
        for(int i = 0; i < mWeatherInfoList.size(); i++){
            WeatherChartInfo weatherChartInfo = mWeatherInfoList.get(i);
            double maxTemp = weatherChartInfo.getTempMax();
            double minTemp = weatherChartInfo.getTempMin();
            int index =  weatherChartInfo.getIndex();

            double tempMoveY = (mChartMax - mChartMin) * 1.5;
            double maxPiontY = (mChartMax - maxTemp + tempMoveY) / (mChartMax - mChartMin + tempMoveY * 2.2) * 1.0 * h;
            double minPiontY = (mChartMax - minTemp + tempMoveY) / (mChartMax - mChartMin + tempMoveY * 2.2) * 1.0 * h;

            // x is the centre of the index's fifth of the width: with w 1000, indices 1 to 5 sit
            // at 100, 300, 500, 700 and 900. Indices outside 1 to 5 do not fit the ten-slot
            // arrays.
            double pointX = (2 * index - 1) / 10.0 * w;
            maxPoints[2 * index - 2] = (float) pointX;
            maxPoints[2 * index - 1] = (float)maxPiontY;

            minPoints[2 * index - 2] = (float) pointX;
            minPoints[2 * index - 1] = (float)minPiontY;
        }
    }
    /**
     * Resets to -100 and 100 before the scan so an earlier list's range does not carry over;
     * afterwards mChartMax is the highest high and mChartMin the lowest low.
     */
    private void initChart(){
        mChartMax = -100;
        mChartMin = 100;
        WeatherChartInfo weatherChartInfo;
        double temp;
        for (int i = 0; i < mWeatherInfoList.size(); i++) {
            weatherChartInfo = mWeatherInfoList.get(i);
            temp = weatherChartInfo.getTempMax();
            if (mChartMax < temp) {
                mChartMax = temp;
            }

            temp = weatherChartInfo.getTempMin();
            if (mChartMin > temp) {
                mChartMin = temp;
            }
        }
    }
}
