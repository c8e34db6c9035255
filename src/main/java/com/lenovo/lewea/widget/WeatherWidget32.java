/*
 * Draws a home-screen widget showing a digital clock and today's forecast for the default city.
 * Lifecycle callbacks and a set of time, city, forecast and unlock broadcasts only start
 * UpdateAppWidgetService32. updateAll builds the widget's RemoteViews. It inflates an ordinary
 * view off-screen, fills the clock digits and weather fields, lays the view out at a fixed size,
 * and turns it into one bitmap set on widget_bg. Click intents are then attached to the clock and
 * weather areas. The helpers are stateless: every call reads the current time and the default city
 * again.
 */
package com.lenovo.lewea.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.TimeTickApi;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.receiver.CommonReceiver;
import com.lenovo.weather.service.UpdateAppWidgetService32;
import com.lenovo.weather.utlis.CommonUtil;
import com.lenovo.weather.utlis.DensityUtil;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weather.utlis.WeatherIconUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public class WeatherWidget32 extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // The framework calls onEnabled when the first instance of this provider is placed, so the
        // tick service is started once per enable rather than once per widget.
        TimeTickApi.startTimeTickService(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent dataService = new Intent(context, UpdateAppWidgetService32.class);
        // Nothing is drawn here; rendering is handed to the service for all the given IDs at once.
        context.startService(dataService);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Deletion only logs each ID; this provider keeps no per-widget state that needs clearing.
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            Logging.v("this is [" + appWidgetId + "] onDelete!");
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Each listed action changes either the clock face, the default city, the forecast or the
        // unit, so each one triggers a full redraw through the service. Other actions fall through
        // to super.onReceive.
        if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)
                || action.equals(Intent.ACTION_TIME_CHANGED)
                || action.equals("com.lenovo.weather.action.DEF_CITY_CHANGE")
                || action.equals("com.lenovo.weather.action.FORCAST_UPDATE")
                || action.equals("com.lenovo.weather.action.TEMPERATURE_UNIT_CHANGE")
                || action.equals("com.lenovo.weather.action.TIME_TICK")
                || action.equals(Intent.ACTION_USER_PRESENT)) {
            final Intent dataService = new Intent(context, UpdateAppWidgetService32.class);
            context.startService(dataService);
        }

        // super.onReceive still dispatches the standard widget broadcasts (update, enabled,
        // deleted and so on) to the callbacks above.
        super.onReceive(context, intent);
    }

    public static RemoteViews updateAll(Context context) {
        RemoteViews updateView = new RemoteViews(context.getPackageName(), R.layout.widget_init);

        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget32);
        updateTheme(context, view);

        // Clearing the container first means repeated calls replace the nested widget32 view
        // instead of stacking copies of it.
        updateView.removeAllViews(R.id.widgetInitLayout);
        updateView.addView(R.id.widgetInitLayout, view);

        return updateView;
    }

    private static void updateTheme(Context context, RemoteViews view) {

        ThemeManage manage = new ThemeManage(context);
        // The whole face is rendered as a normal View and shipped as a single bitmap, so its
        // sizing and digit images never have to pass through RemoteViews setters.
        View v = buildViewByLayout(context, manage);
        v.buildDrawingCache();
        Bitmap bitmap = CommonUtil.loadBitmapFromView(v);
        view.setImageViewBitmap(R.id.widget_bg, bitmap);

        Intent intentBroad = new Intent(context, CommonReceiver.class);
        intentBroad.setAction("com.lenovo.weather.action.launchDeskclock");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across redraws and
        // replaces its extras each time.
        PendingIntent pendingIntentReceiver = PendingIntent.getBroadcast(context, 0, intentBroad, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.area_clock, pendingIntentReceiver);

        Intent itent = new Intent();
        itent.setComponent(new ComponentName("com.lenovo.lewea", "com.lenovo.weather.activity.WelcomeActivity"));
        AddedCity city = CityApi.getDefCity(context);
        // With no default city the intent carries no city extras. Because of FLAG_UPDATE_CURRENT,
        // extras from an earlier redraw are dropped.
        if (city != null) {
            itent.putExtra("cityDbId", city.getmId());
            itent.putExtra("cityServerId", city.getmCityServerId());
        }
        itent.setAction("android.intent.action.MAIN");
        itent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, itent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.area_weather, pendingIntent);
    }

    @SuppressWarnings("deprecation")
    private static View buildViewByLayout(Context context, ThemeManage manage) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.widget32_content, null);
        // Clock
        TextView widgetWeekText = (TextView) view.findViewById(R.id.widgetWeekText);
        // getTextSize returns pixels, while setTextSize(float) reads its argument as sp, so every
        // size is passed through DensityUtil.transWidgetPx before it is set back.
        widgetWeekText.setTextSize(DensityUtil.transWidgetPx(context, widgetWeekText.getTextSize()));
        TextView widgetDateText = (TextView) view.findViewById(R.id.widgetDateText);
        widgetDateText.setTextSize(DensityUtil.transWidgetPx(context, widgetDateText.getTextSize()));

        Time time = new Time();
        time.setToNow();
        int currentWeekDay = time.weekDay;

        final Calendar calendar = Calendar.getInstance();
        int hour = 0;
        // In 12-hour mode Calendar.HOUR runs 0–11 and 0 is shown as 12. For example, 00:30 gives
        // HOUR 0, which becomes 12 and the digits 1 and 2. At 13:07 it gives HOUR 1, so hour_0 is
        // 0 and a leading zero image is drawn, showing "01". In 24-hour mode 09:xx gives the
        // digits 0 and 9.
        if (!DateFormat.is24HourFormat(context)) {
            hour = calendar.get(Calendar.HOUR);
            if (hour == 0) {
                hour = 12;
            }
        } else {
            hour = calendar.get(Calendar.HOUR_OF_DAY);
        }

        // Each digit is 0–9, so getNumResId maps it straight to its image. The tens digit of the
        // hour is only ever 0, 1 or 2.
        int hour_0 = hour / 10;
        int hour_1 = hour % 10;
        int minute_0 = time.minute / 10;
        int minute_1 = time.minute % 10;

        // The default locale's SHORT date style decides the order and separators of the date text.
        java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
        String date = dateFormat.format(new Date());

        widgetDateText.setText(date);
        widgetWeekText.setText(getDayofWeek(context, currentWeekDay));

        ImageView widgetHour01Image = (ImageView) view.findViewById(R.id.widgetHour01Image);
        widgetHour01Image.setImageResource(getNumResId(hour_0));

        ImageView widgetHour02Image = (ImageView) view.findViewById(R.id.widgetHour02Image);
        widgetHour02Image.setImageResource(getNumResId(hour_1));

        ImageView widgetMinute01Image = (ImageView) view.findViewById(R.id.widgetMinute01Image);
        widgetMinute01Image.setImageResource(getNumResId(minute_0));

        ImageView widgetMinute02Image = (ImageView) view.findViewById(R.id.widgetMinute02Image);
        widgetMinute02Image.setImageResource(getNumResId(minute_1));

        ImageView widgetAPMImage = (ImageView) view.findViewById(R.id.widgetAPMImage);

        if (!DateFormat.is24HourFormat(context)) {
            widgetAPMImage.setVisibility(View.VISIBLE);
            // time.hour is 0–23, so 12:xx counts as PM and 00:xx as AM, which matches the 12 shown
            // for both.
            if (time.hour > 11) {
                widgetAPMImage.setImageResource(R.drawable.appwidget32_pm);
            } else {
                widgetAPMImage.setImageResource(R.drawable.appwidget32_am);
            }
        } else {
            // INVISIBLE rather than GONE keeps the AM/PM slot's space, so the digits stay in the
            // same place in both modes.
            widgetAPMImage.setVisibility(View.INVISIBLE);
        }

        // Weather
        TextView widgetCityNameText = (TextView) view.findViewById(R.id.widgetCityNameText);
        widgetCityNameText.setTextSize(DensityUtil.transWidgetPx(context, widgetCityNameText.getTextSize()));
        TextView widgetWeatherText = (TextView) view.findViewById(R.id.widgetWeatherText);
        widgetWeatherText.setTextSize(DensityUtil.transWidgetPx(context, widgetWeatherText.getTextSize()));
        ImageView weather_img = (ImageView) view.findViewById(R.id.weather_img);
        TextView temperature_max = (TextView) view.findViewById(R.id.temperature_max);
        TextView temperature_min = (TextView) view.findViewById(R.id.temperature_min);
        TextView temperature_to = (TextView) view.findViewById(R.id.temperature_to);
        TextView temperature_unit = (TextView) view.findViewById(R.id.temperature_unit);
        temperature_max.setTextSize(DensityUtil.transWidgetPx(context, temperature_max.getTextSize()));
        temperature_min.setTextSize(DensityUtil.transWidgetPx(context, temperature_min.getTextSize()));
        temperature_to.setTextSize(DensityUtil.transWidgetPx(context, temperature_to.getTextSize()));
        temperature_unit.setTextSize(DensityUtil.transWidgetPx(context, temperature_unit.getTextSize()));
        // The loop body runs exactly once. The try/catch logs any failure and leaves each view
        // with whatever was already set or with its layout default.
        do {
            try {
                AddedCity city = CityApi.getDefCity(context);
                Forcast forcast = null;

                // Without a default city, forcast stays null, so the weather text becomes
                // wea_unknow and the temperature fields keep their layout values.
                if (city != null) {
                    widgetCityNameText.setText(city.getmCityName());
                    forcast = WeaherApi.getTodayForcasts(context, city.getmCityServerId(), city.getmTimeZone());
                } else {
                    widgetCityNameText.setText(context.getString(R.string.city_unset));
                }

                // The day/night choice is made separately in getStatus and getWeatherId, so the
                // text and the icon are each picked by their own isDayTime call.
                if (forcast != null) {
                    widgetWeatherText.setText(getStatus(context, forcast));
                    weather_img.setImageResource(WeatherIconUtil.getWidget32IconRes(context, getWeatherId(context, forcast)));

                    temperature_max.setText(WeatherConfig.getTemperatureValue(context, forcast.getmMaxTemperature()));
                    temperature_min.setText(WeatherConfig.getTemperatureValue(context, forcast.getmMinTemperature()));
                    temperature_unit.setText(WeatherConfig.getTemperatureUnitString(context));
                } else {
                    widgetWeatherText.setText(context.getString(R.string.wea_unknow));
                }
            } catch (Exception e) {
                Logging.e("WeatherWidget updateWeatherWidget", e);
            }
        } while (false);

        view.setDrawingCacheEnabled(true);
        // The root's content description holds the target size as "width,height".
        RelativeLayout template_root = (RelativeLayout) view.findViewById(R.id.template_root);
        // A malformed description makes parseInt throw NumberFormatException; one with no comma
        // makes widthHeight[1] throw an index exception. Either one escapes this method, because
        // it is outside the try above.
        String[] widthHeight = template_root.getContentDescription().toString().split(",");
        // EXACTLY forces the measured size to the parsed width and height whatever the children
        // ask for. Without measure and layout the view would keep zero size and produce an empty
        // bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(Integer.parseInt(widthHeight[0]), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Integer.parseInt(widthHeight[1]), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    private static String getStatus(Context c, Forcast f) {
        String weatherStatus = null;
        boolean isDayTime = isDayTime();
        if (isDayTime) {
            // Daytime picks the day description and night picks the night description; nothing
            // else in the Forcast is read.
            weatherStatus = f.getmWeatherDay();
        } else {
            weatherStatus = f.getmWeatherNight();
        }
        return weatherStatus;
    }

    private static int getWeatherId(Context c, Forcast f) {
        // The -1 start value is always overwritten, since both branches assign from the Forcast.
        int weatherId = -1;
        boolean isDayTime = isDayTime();
        if (isDayTime) {
            weatherId = f.getmWeatherIdDay();
        } else {
            weatherId = f.getmWeatherIdNight();
        }
        return weatherId;
    }

    /**
     * Day is the app's day window (WeatherIconUtil.isDayTime, 7:00 to 17:59). This choice decides
     * both the status text and the icon.
     */
    private static boolean isDayTime() {
        return WeatherIconUtil.isDayTime();
    }

    private static String getDayofWeek(Context c, int day) {
        String week = null;
        // Time.weekDay runs from SUNDAY (0) to SATURDAY (6); any other value also falls back to
        // the Sunday string.
        switch (day) {
            case Time.SUNDAY:
                week = c.getString(R.string.sunday);
                break;
            case Time.MONDAY:
                week = c.getString(R.string.monday);
                break;
            case Time.TUESDAY:
                week = c.getString(R.string.tuesday);
                break;
            case Time.WEDNESDAY:
                week = c.getString(R.string.wednesday);
                break;
            case Time.THURSDAY:
                week = c.getString(R.string.thursday);
                break;
            case Time.FRIDAY:
                week = c.getString(R.string.friday);
                break;
            case Time.SATURDAY:
                week = c.getString(R.string.saturday);
                break;
            default:
                week = c.getString(R.string.sunday);
        }
        return week;
    }

    private static int getNumResId(int input) {
        // The default covers 0 and every value outside 1–9, all of which show the zero image.
        // Negative or two-digit input therefore draws 0.
        int resId = R.drawable.appwidget32_num_0;
        switch (input) {
            case 1:
                resId = R.drawable.appwidget32_num_1;
                break;
            case 2:
                resId = R.drawable.appwidget32_num_2;
                break;
            case 3:
                resId = R.drawable.appwidget32_num_3;
                break;
            case 4:
                resId = R.drawable.appwidget32_num_4;
                break;
            case 5:
                resId = R.drawable.appwidget32_num_5;
                break;
            case 6:
                resId = R.drawable.appwidget32_num_6;
                break;
            case 7:
                resId = R.drawable.appwidget32_num_7;
                break;
            case 8:
                resId = R.drawable.appwidget32_num_8;
                break;
            case 9:
                resId = R.drawable.appwidget32_num_9;
                break;
        }
        return resId;
    }

    static boolean saveBitmap2file(Bitmap bmp, String filename) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        int quality = 100;
        OutputStream stream = null;
        // An open failure is only printed; the null check below turns it into a false result.
        try {
            stream = new FileOutputStream("/sdcard/" + filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (stream == null) {
            return false;
        }
        try {
            // The result is whatever compress reports, here JPEG at quality 100. The finally block
            // closes the stream even when compress throws.
            return bmp.compress(format, quality, stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
