/*
 * Holds one day of chart data: a 1-based slot index read by CubicLineView, a day label, integer
 * highs and lows, and day and night icons. The temperature setters also build display strings from
 * WeatherConfig's value and unit at the time of the call, so those strings follow a later unit
 * change only when set again. Icon bitmaps sit behind SoftReferences so the collector may drop
 * them, and the getters decode them again from the stored resource id when that happens.
 */
package com.lenovo.weather.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lenovo.weather.WeatherConfig;

import java.lang.ref.SoftReference;

/*
 * 单独天的气温天气信息，只包含温度信息
 */
public class WeatherChartInfo {

	private int index;
	private String day;
	private int tempMax;
	private int tempMin;
	private String tempMinStr;
	private String tempMaxStr;
	private int mWeatherIconResIdDay;
	private int mWeatherIconResIdNight;
	/**
	 * The collector may clear these references under memory pressure, which is why the getters
	 * check get() for null.
	 */
	private SoftReference<Bitmap> mWeatherBitmapDay;
	private SoftReference<Bitmap> mWeatherBitmapNight;
	
	public String getTempMaxStr() {
		return tempMaxStr;
	}

	public String getTempMinStr() {
		return tempMinStr;
	}
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public int getTempMax() {
		return tempMax;
	}

	public void setTempMax(Context context,int tempMax) {
		this.tempMax = tempMax;
		tempMaxStr = WeatherConfig.getTemperatureValue(context, tempMax)
		        + WeatherConfig.getTemperatureUnitString(context);
	}

	public int getTempMin() {
		return tempMin;
	}

	public void setTempMin(Context context,int tempMin) {
		this.tempMin = tempMin;
		tempMinStr = WeatherConfig.getTemperatureValue(context, tempMin)
		        + WeatherConfig.getTemperatureUnitString(context);
	}
	
	public int getWeatherIconResIdDay() {
        return mWeatherIconResIdDay;
    }

    public void setWeatherIconResIdDay(Context context,int weatherIconResIdDay) {
        this.mWeatherIconResIdDay = weatherIconResIdDay;
        // The old bitmap is recycled before the new one is decoded, so a bitmap returned earlier
        // by getWeatherBitmapDay must not be drawn after this call.
        if (null != mWeatherBitmapDay)
        {
            Bitmap temp = mWeatherBitmapDay.get();
            if (null != temp) temp.recycle();
        }
        mWeatherBitmapDay = new SoftReference<Bitmap>(BitmapFactory.decodeResource(context.getResources(), mWeatherIconResIdDay));
    }
    
    public Bitmap getWeatherBitmapDay(Context context)
    {
        if (null != mWeatherBitmapDay)
        {
            final Bitmap temp = mWeatherBitmapDay.get();
            if (null != temp)
            {
                return temp;
            }
        }
        // Decodes again from the stored id; this call replaces mWeatherBitmapDay, so the get()
        // below reads the new reference.
        setWeatherIconResIdDay(context,mWeatherIconResIdDay);
        // 解码失败时返回null，避免无限递归
        return mWeatherBitmapDay.get();
    }

    public int getmWeatherIconResIdNight() {
        return mWeatherIconResIdNight;
    }
    
    public Bitmap getWeatherBitmapNight(Context context)
    {
        if (null != mWeatherBitmapNight)
        {
            final Bitmap temp = mWeatherBitmapNight.get();
            if (null != temp)
            {
                return temp;
            }
        }
        // Follows the same path as the day icon: the night bitmap is decoded again from its stored
        // id, and that call replaces the reference read below.
        setWeatherIconResIdNight(context,mWeatherIconResIdNight);
        // 解码失败时返回null，避免无限递归
        return mWeatherBitmapNight.get();
    }

    public void setWeatherIconResIdNight(Context context,int mWeatherIconResIdNight) {
        this.mWeatherIconResIdNight = mWeatherIconResIdNight;
        // As with the day icon, a night bitmap returned earlier is recycled here before the new
        // decode.
        if (null != mWeatherBitmapNight)
        {
            Bitmap temp = mWeatherBitmapNight.get();
            if (null != temp) temp.recycle();
        }
        mWeatherBitmapNight = new SoftReference<Bitmap>(BitmapFactory.decodeResource(context.getResources(), mWeatherIconResIdNight));
    }
}
