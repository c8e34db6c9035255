/*
 * Builds and refreshes the home-screen weather-and-clock widget. The provider callbacks never
 * build views; they only start UpdateAppWidgetService. The public static builders produce the
 * RemoteViews, each nesting one layout inside the widgetInitLayout container of widget_init.
 * updateAll picks one of two layouts. The stock one is filled directly through RemoteViews by
 * updateWeatherWidget and updateTimeWidget. The theme one is inflated from the theme package as a
 * real View, filled, drawn to a bitmap and set as the widget background by updateFitTheme through
 * buildViewByLayout. updateCodeThemeWeather instead passes a Bundle of city, temperature, icon
 * index and weekday to a custom view. Every path reads the default city and today's forecast, and
 * picks day or night fields through WeatherIconUtil.isDayTime.
 */
package com.lenovo.lewea.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.AlarmTaskApi;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.TimeTickApi;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.receiver.CommonReceiver;
import com.lenovo.weather.service.UpdateAppWidgetService;
import com.lenovo.weather.utlis.CommonUtil;
import com.lenovo.weather.utlis.DensityUtil;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weather.utlis.WeatherIconUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * The lifecycle callbacks below only start services or log, and the static builders further down
 * compute the widget content.
 */
public class WeatherWidget extends AppWidgetProvider {

    public static final String TAG = "WeatherWidget";

    public static final int SUNNY = 0;

    public static final int CLOUDY = 1;

    public static final int DUSTY = 10;

    public static final int RAINY = 3;

    public static final int FOGGY = 9;

    public static final int RAINY_THUNDER = 6;

    public static final int SNOWY = 4;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Runs when the first instance of the widget is added: it restarts the alarm task and the
        // time-tick service, and sets a flag on UpdateAppWidgetService before any update arrives.
        AlarmTaskApi.restartAlarmTask(context);
        TimeTickApi.startTimeTickService(context);
        UpdateAppWidgetService.setIsNeedGenDex(context, true);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent updateIntent = new Intent(context, UpdateAppWidgetService.class);
        // The service receives the isAnim extra only from this path; onReceive starts the same
        // service without any extra, so the two refresh paths differ only in this value.
        updateIntent.putExtra("isAnim", 3);
        context.startService(updateIntent);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Deletion only logs each removed id; no per-widget state is kept or cleared here.
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            Logging.v("this is [" + appWidgetId + "] onDelete!");
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Logging.d("WeatherWidget action = " + action);
        // Eight actions trigger a refresh: the two system clock changes and six app broadcasts
        // (theme, default city, forecast, temperature unit, tick and current conditions). Any
        // other action, including the standard widget broadcasts, just goes on to super.onReceive,
        // which dispatches them to onUpdate, onDeleted, onEnabled and onDisabled.
        if (action.equals("android.intent.action.TIMEZONE_CHANGED")
                || action.equals("android.intent.action.TIME_SET")
                || action.equals("com.lenovo.weather.appwidget.action.THEME_CHANGED")
                || action.equals("com.lenovo.weather.action.DEF_CITY_CHANGE")
                || action.equals("com.lenovo.weather.action.FORCAST_UPDATE")
                || action.equals("com.lenovo.weather.action.TEMPERATURE_UNIT_CHANGE")
                || action.equals("com.lenovo.weather.action.TIME_TICK")
                || action.equals("com.lenovo.weather.action.CURRENT_CONDITIONS_UPDATE")) {
            Intent updateIntent = new Intent(context, UpdateAppWidgetService.class);
            try {
                // startService can throw SecurityException. Catching it here lets the broadcast
                // still reach super.onReceive instead of aborting the receiver.
                context.startService(updateIntent);
            } catch (SecurityException e) {
                Logging.d("SecurityException : " + e.getMessage());
            }
        }

        super.onReceive(context, intent);
    }

    /**
     * Returns a new widget_init RemoteViews whose container holds exactly one themed layout, built
     * by one of two paths chosen below.
     */
    public static RemoteViews updateAll(Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_init);
        ThemeManage tm = new ThemeManage(context);
        boolean useTimeWidget = false;

        RemoteViews views = null;
        try {
            // The theme package's own resources are read through a package context. If that
            // package is not installed, NameNotFoundException sends the code to the stock layout.
            Context themeContext = tm.getThemeContext().createPackageContext(
                    tm.getThemePackageName(), Context.CONTEXT_IGNORE_SECURITY);
            Resources resources = themeContext.getResources();
            int layoutId = resources.getIdentifier(
                    "letheme_widget_main", "layout", tm.getThemePackageName());

            Logging.v("layoutId:" + layoutId);
            Logging.v("themeCenter:"+ThemeManage.hasProperThemeCenter(context));

            // The theme layout is used only when the theme package defines letheme_widget_main
            // (getIdentifier returns 0 when it does not) and hasProperThemeCenter is false. For
            // example, a layout id of 0 or a proper theme center both select the stock
            // weather_widget_provider layout.
            if ((0 != layoutId) && !ThemeManage.hasProperThemeCenter(context) ) {
                useTimeWidget = false;
            } else {
                useTimeWidget = true;
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            useTimeWidget = true;
        }

        if (useTimeWidget) {
            views = tm.creatCurThemeWidgetRemoteViews("weather_widget_provider");
            // Weather is written before time, and both helpers write into the same RemoteViews.
            // Each helper resolves its own ids through a fresh ThemeManage.
            updateWeatherWidget(context, views);
            updateTimeWidget(context, views);
        } else {
            views = tm.creatCurThemeWidgetRemoteViews("letheme_widget_main");
            updateFitTheme(context, views);
        }

        // Clearing the container before adding means that, when the actions are applied on the
        // host, widgetInitLayout ends up with only this nested layout and not whatever widget_init
        // inflated into it.
        rv.removeAllViews(R.id.widgetInitLayout);
        rv.addView(R.id.widgetInitLayout, views);
        return rv;
    }

    /**
     * Shows the theme layout as one static bitmap of the fully filled template, then adds click
     * targets on the areas named area_clock and area_weather.
     */
    private static void updateFitTheme(Context context, RemoteViews views) {
        ThemeManage tm = new ThemeManage(context);
        View view = buildViewByLayout(context, tm);
        // buildViewByLayout has already measured and laid out the view at its template size, so
        // the drawing cache and the bitmap taken from it get that exact size.
        view.buildDrawingCache();
        Bitmap b = CommonUtil.loadBitmapFromView(view);

        // set widget bg
        views.setImageViewBitmap(tm.getIdByName("widget_bg"), b);

        Intent intent = new Intent(context, CommonReceiver.class);
        intent.setAction("com.lenovo.weather.action.launchDeskclock");
        // The clock broadcast here and in updateWeatherWidget use the same receiver, action and
        // request code 0, so they resolve to one shared PendingIntent.
        PendingIntent clockPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // time view onclick event
        views.setOnClickPendingIntent(tm.getIdByName("area_clock"), clockPendingIntent);

        Intent weatherIntent = new Intent();

        // The explicit component targets the app's welcome activity. The city extras are added
        // only when a default city exists, and FLAG_UPDATE_CURRENT below replaces the extras of
        // the existing PendingIntent, so a tap always carries the current default city.
        weatherIntent.setComponent(new ComponentName("com.lenovo.lewea", "com.lenovo.weather.activity.WelcomeActivity"));
        AddedCity defCity = CityApi.getDefCity(context);

        if (defCity != null) {
            weatherIntent.putExtra("cityDbId", defCity.getmId());
            weatherIntent.putExtra("cityServerId",
                    defCity.getmCityServerId());
        }

        weatherIntent.setAction("android.intent.action.MAIN");
        // NEW_TASK is required because the activity is started from a widget, outside any activity
        // task.
        weatherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        PendingIntent weatherPendingIntent = PendingIntent.getActivity(context, 0,
                weatherIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // weather view onclick event
        views.setOnClickPendingIntent(tm.getIdByName("area_weather"), weatherPendingIntent);

    }

    /**
     * Inflates the theme package's letheme_widget_templete layout and fills its date, digit
     * images, AM/PM mark, city, weather, icon, background and temperatures. It then forces a
     * fixed-size measure and layout so the view can be drawn off-screen. All ids and drawables are
     * looked up by name through tm.
     */
    private static View buildViewByLayout(Context context, ThemeManage tm) {
        View view = null;

        try {
            Context themeContext = tm.getThemeContext().createPackageContext(
                    tm.getThemePackageName(), Context.CONTEXT_IGNORE_SECURITY);
            LayoutInflater inflater = LayoutInflater.from(themeContext);
            view = inflater.inflate(tm.getLayoutIdByName("letheme_widget_templete"), null);
        } catch (PackageManager.NameNotFoundException e) {

        }

        TextView widgetWeekText = (TextView) view.findViewById(tm.getIdByName("widgetWeekText"));
        // getTextSize returns pixels while setTextSize(float) takes sp, so each inflated size is
        // passed through DensityUtil.transWidgetPx before being set back. The same step is
        // repeated for every text view below.
        widgetWeekText.setTextSize(DensityUtil.transWidgetPx(context, widgetWeekText.getTextSize()));

        TextView widgetDateText = (TextView) view.findViewById(tm.getIdByName("widgetDateText"));
        widgetDateText.setTextSize(DensityUtil.transWidgetPx(context, widgetDateText.getTextSize()));

        //Display date
        Time time = new Time();
        time.setToNow();
        int dayOfWeek = time.weekDay;

        //Display time.
        Calendar calendar = Calendar.getInstance();
        int curHour = 0;
        // Calendar.HOUR runs 0 to 11, so 0 becomes 12 on a 12-hour clock. For example, 00:30 shows
        // as 12 and 12:30 also shows as 12. HOUR_OF_DAY runs 0 to 23.
        if (!DateFormat.is24HourFormat(context)) {  // 12-hour mode
            curHour = calendar.get(Calendar.HOUR);
            if (0 == curHour) {
                curHour = 12;
            }
        } else { // 24-hour mode
            curHour = calendar.get(Calendar.HOUR_OF_DAY);
        }

        // The hour and the minute are split into tens and units digits, each shown as one image.
        // For example, 14:07 in 24-hour mode gives 1, 4, 0, 7, and 9:05 gives 0, 9, 0, 5, so a
        // leading zero digit is always drawn.
        int hour1 = curHour / 10;
        int hour2 = curHour % 10;
        int minute1 = time.minute / 10;
        int minute2 = time.minute % 10;

        java.text.DateFormat df = DateFormat.getDateFormat(context);
        // The date pattern follows the user's locale settings, and any '-' separators are shown as
        // '/'.
        String dt = df.format(new Date()).replaceAll("-", "/");
        widgetDateText.setText(dt);
        widgetWeekText.setText(getDayofWeek(context, dayOfWeek));

        // Time image
        ImageView widgetHour01Image = (ImageView) view.findViewById(tm.getIdByName("widgetHour01Image"));
        // The theme path uses the "_no" digit drawables from getNumResName, while the stock path
        // in updateTimeWidget uses the plain names from getImageTime.
        widgetHour01Image.setImageResource(tm.getDrawableIdByName(getNumResName(hour1)));

        ImageView widgetHour02Image = (ImageView) view.findViewById(tm.getIdByName("widgetHour02Image"));
        widgetHour02Image.setImageResource(tm.getDrawableIdByName(getNumResName(hour2)));

        ImageView widgetMinute01Image = (ImageView) view.findViewById(tm.getIdByName("widgetMinute01Image"));
        widgetMinute01Image.setImageResource(tm.getDrawableIdByName(getNumResName(minute1)));

        ImageView widgetMinute02Image = (ImageView) view.findViewById(tm.getIdByName("widgetMinute02Image"));
        widgetMinute02Image.setImageResource(tm.getDrawableIdByName(getNumResName(minute2)));
        ImageView widgetAPMImage = (ImageView) view.findViewById(tm.getIdByName("widgetAPMImage"));
        if (!DateFormat.is24HourFormat(context)) { // 12-hour mode
            widgetAPMImage.setVisibility(View.VISIBLE);
            // time.hour runs 0 to 23, so 12:00 onward is PM. For example, 11:59 shows AM and 12:05
            // shows PM.
            if (time.hour > 11) {
                // AM/PM image
                widgetAPMImage.setImageResource(tm.getDrawableIdByName("lenweather_widget_time_pm_no"));
            } else {
                // AM/PM image
                widgetAPMImage.setImageResource(tm.getDrawableIdByName("lenweather_widget_time_am_no"));
            }
        } else {

            // INVISIBLE keeps the image's space, so the rest of the template does not shift
            // between 12-hour and 24-hour modes.
            widgetAPMImage.setVisibility(View.INVISIBLE);
        }

        TextView widgetCityNameText = (TextView) view.findViewById(tm.getIdByName("widgetCityNameText"));
        widgetCityNameText.setTextSize(DensityUtil.transWidgetPx(context, widgetCityNameText.getTextSize()));

        TextView widgetWeatherText = (TextView) view.findViewById(tm.getIdByName("widgetWeatherText"));
        widgetWeatherText.setTextSize(DensityUtil.transWidgetPx(context, widgetWeatherText.getTextSize()));

        ImageView weather_img = (ImageView) view.findViewById(tm.getIdByName("weather_img"));
        ImageView bg_widget = (ImageView) view.findViewById(tm.getIdByName("bg_widget"));

        TextView temperature_max = (TextView) view.findViewById(tm.getIdByName("temperature_max"));
        TextView temperature_min = (TextView) view.findViewById(tm.getIdByName("temperature_min"));
        TextView temperature_to = (TextView) view.findViewById(tm.getIdByName("temperature_to"));
        TextView temperature_unit = (TextView) view.findViewById(tm.getIdByName("temperature_unit"));

        temperature_max.setTextSize(DensityUtil.transWidgetPx(context, temperature_max.getTextSize()));
        temperature_min.setTextSize(DensityUtil.transWidgetPx(context, temperature_min.getTextSize()));
        temperature_to.setTextSize(DensityUtil.transWidgetPx(context, temperature_to.getTextSize()));
        temperature_unit.setTextSize(DensityUtil.transWidgetPx(context, temperature_unit.getTextSize()));

        // Any exception while loading the city or forecast is logged. Text set before the failure
        // stays, and the view is still measured and returned.
        try {
            AddedCity defCity = CityApi.getDefCity(context);
            Forcast forcast = null;
            if (defCity != null) {
                widgetCityNameText.setText(defCity.getmCityName());
                // Today's forecast is looked up by the city's server id in the city's own time
                // zone.
                forcast = WeaherApi.getTodayForcasts(context, defCity.getmCityServerId(), defCity.getmTimeZone());
            } else {
                widgetCityNameText.setText(context.getString(R.string.city_unset));
            }
            if (forcast != null) {
                widgetWeatherText.setText(getStatus(context, forcast));

                // The icon and background names from WeatherIconUtil get the "_no" suffix,
                // matching the naming of the theme digit drawables.
                weather_img.setImageResource(tm.getDrawableIdByName(
                        WeatherIconUtil.getWidgetIconRes(
                        context, getWeatherId(context, forcast)) + "_no"));

                bg_widget.setImageResource(tm.getDrawableIdByName(
                        WeatherIconUtil.getWidgetBgRes(
                        context, getWeatherId(context, forcast)) + "_no"));

                temperature_max.setText(WeatherConfig.getTemperatureValue(context,
                        forcast.getmMaxTemperature()));
                temperature_min.setText(WeatherConfig.getTemperatureValue(context,
                        forcast.getmMinTemperature()));
                temperature_unit.setText(WeatherConfig.getTemperatureUnitString(context));
            } else {
                // With no forecast, only the weather text changes. The icon, background and
                // temperature views keep whatever the template inflated with.
                widgetWeatherText.setText(context.getString(R.string.wea_unknow));
            }
        } catch (Exception e) {
            Logging.e("WeatherWidget updateWeatherWidget", e);
        }
        view.setDrawingCacheEnabled(true);
        RelativeLayout template_root = (RelativeLayout) view.findViewById(tm.getIdByName("template_root"));

        // the template root's content description holds its size as "width,height"
        String[] widthHeight = template_root.getContentDescription().toString().split(",");
        // An unattached view has no size until it is measured and laid out. Both dimensions are
        // forced EXACTLY to the parsed numbers, so for "360,180" the view is laid out 360 by 180
        // before drawing.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(Integer.parseInt(widthHeight[0]),
                        View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(Integer.parseInt(widthHeight[1]),
                                View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(),
                view.getMeasuredHeight());

        return view;
    }

    /*
     * updateWeatherWidget fills the city, weather, temperature and background
     * of the widget and sets its click actions.
     * @param	Context; RemoteViews
     */
    private static void updateWeatherWidget(Context context, RemoteViews views) {
        // The accessibility text starts as a generic resource string. A default city replaces it
        // with the city name, and a forecast then appends the status, the minimum temperature, the
        // "to" string, the maximum temperature and the unit, all without separators. The result is
        // applied to widgetWeatherLayout at the end.
        String contDesStr = context.getResources().getString(R.string.cvaa_widget_weather_area);
        ThemeManage tm = new ThemeManage(context);

        // The ivLogo view is made visible only for the SOURCE_TYPE_ACCU weather source while the
        // active theme package is this app's own package.
        if (WeatherConfig.getWeatherSourceType(context) == WeatherConfig.SOURCE_TYPE_ACCU &&
                tm.getThemePackageName().equals(context.getPackageName())) {
            views.setViewVisibility(R.id.ivLogo, View.VISIBLE);
        }

        // defCity is declared outside the try so the click intent below can still use it. If
        // getDefCity throws, it stays null and the intent carries no city extras.
        AddedCity defCity = null;
        try {
            defCity = CityApi.getDefCity(context);
            Forcast forcast = null;
            if (defCity != null) {
                views.setTextViewText(tm.getIdByName("widgetCityNameText"), defCity.getmCityName());
                forcast = WeaherApi.getTodayForcasts(context, defCity.getmCityServerId(), defCity.getmTimeZone());
                contDesStr = defCity.getmCityName();
            } else {
                views.setTextViewText(tm.getIdByName("widgetCityNameText"), context.getString(R.string.city_unset));
            }
            if (forcast != null) {
                views.setTextViewText(tm.getIdByName("widgetWeatherText"), getStatus(context, forcast));
                contDesStr += getStatus(context, forcast);

                // Unlike the theme path, the stock layout uses the plain icon and background
                // names, with no "_no" suffix.
                views.setImageViewResource(tm.getIdByName("weather_img"),
                        tm.getDrawableIdByName(
                        WeatherIconUtil.getWidgetIconRes(context, getWeatherId(context, forcast))));

                views.setImageViewResource(tm.getIdByName("widget_bg_2"),
                        tm.getDrawableIdByName(WeatherIconUtil.getWidgetBgRes(context,
                                getWeatherId(context, forcast))));

                String minTemp = WeatherConfig.getTemperatureValue(context, forcast.getmMinTemperature());
                String maxTemp = WeatherConfig.getTemperatureValue(context, forcast.getmMaxTemperature());
                // This path uses the widget-specific unit string, while SetWeatherDataToBundle and
                // buildViewByLayout use getTemperatureUnitString.
                String unitTemp = WeatherConfig.getTemperatureUnitStringForWidget(context);

                views.setTextViewText(tm.getIdByName("temperature_min"), minTemp);
                views.setTextViewText(tm.getIdByName("temperature_max"), maxTemp);
                views.setTextViewText(tm.getIdByName("temperature_unit"), unitTemp);
                contDesStr += minTemp
                        + context.getResources().getString(R.string.cvaa_temp_to) + maxTemp + unitTemp;
            } else {
                views.setTextViewText(tm.getIdByName("widgetWeatherText"), context.getString(R.string.wea_unknow));
            }
        } catch (Exception e) {
            Logging.e("WeatherWidget updateWeatherWidget", e);
        }

        Intent intent = new Intent();

        intent.setComponent(new ComponentName("com.lenovo.lewea", "com.lenovo.weather.activity.WelcomeActivity"));

        if (defCity != null) {
            intent.putExtra("cityDbId", defCity.getmId());
            intent.putExtra("cityServerId",
                    defCity.getmCityServerId());
        }

        intent.setAction("android.intent.action.MAIN");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Request code 0 with FLAG_UPDATE_CURRENT matches the activity PendingIntent built in
        // updateFitTheme, so whichever path runs last decides which city extras a tap delivers.
        PendingIntent weatherPendingIntent = PendingIntent.getActivity(context, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // weather view onclick event
        views.setOnClickPendingIntent(tm.getIdByName("widgetWeatherLayout"), weatherPendingIntent);

        // The stock layout's click areas are widgetWeatherLayout and widgetTimeLayout, where the
        // theme path uses area_weather and area_clock.
        Intent clockIntent = new Intent(context, CommonReceiver.class);
        clockIntent.setAction("com.lenovo.weather.action.launchDeskclock");
        PendingIntent clockPendingIntent = PendingIntent.getBroadcast(context, 0, clockIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // time view onclick event
        views.setOnClickPendingIntent(tm.getIdByName("widgetTimeLayout"), clockPendingIntent);

        views.setContentDescription(R.id.widgetWeatherLayout, contDesStr);
    }

    /**
     * Returns the day or night weather text of the forecast, depending on
     * WeatherIconUtil.isDayTime at the moment of the call.
     */
    private static String getStatus(Context context, Forcast forcast) {
        // Hours 7 to 17 use the day status and the others the night status. For example, 17:59
        // reads day and 18:00 reads night.
        return isDayTime() ? forcast.getmWeatherDay() : forcast.getmWeatherNight();
    }

    /**
     * Uses the same day/night test as getStatus to choose the day or night weather id, which then
     * selects the icon and background names.
     */
    private static int getWeatherId(Context context, Forcast forcast) {
        return isDayTime() ? forcast.getmWeatherIdDay() : forcast.getmWeatherIdNight();
    }

    /**
     * Fills the stock layout's date, weekday, clock digits and AM/PM mark through RemoteViews,
     * using drawable ids rather than a bitmap, and makes the date and weekday open the calendar
     * through a broadcast.
     */
    private static void updateTimeWidget(Context context, RemoteViews views) {
        ThemeManage tm = new ThemeManage(context);
        //Display date
        Time time = new Time();
        time.setToNow();
        int dayOfWeek = time.weekDay;

        //Display time.
        Calendar calendar = Calendar.getInstance();
        int curHour = 0;
        if (!DateFormat.is24HourFormat(context)) {  // 12-hour mode
            // Same hour rule as buildViewByLayout: a Calendar.HOUR of 0 shows as 12, so midnight
            // and noon both read 12 on a 12-hour clock.
            curHour = calendar.get(Calendar.HOUR);
            if (0 == curHour) {
                curHour = 12;
            }
        } else { // 24-hour mode
            curHour = calendar.get(Calendar.HOUR_OF_DAY);
        }

        int hour1 = curHour / 10;
        int hour2 = curHour % 10;
        int minute1 = time.minute / 10;
        int minute2 = time.minute % 10;

        java.text.DateFormat df = DateFormat.getDateFormat(context);
        String dt = df.format(new Date()).replaceAll("-", "/");
        views.setTextViewText(tm.getIdByName("widgetDateText"), dt);

        views.setTextViewText(tm.getIdByName("widgetWeekText"), getDayofWeek(context, dayOfWeek));

        // Time image
        views.setImageViewResource(tm.getIdByName("widgetHour01Image"), getImageTime(context, hour1));
        // Each digit maps to a drawable id through getImageTime. A value outside 0 to 9 would draw
        // digit 0.
        views.setImageViewResource(tm.getIdByName("widgetHour02Image"), getImageTime(context, hour2));
        views.setImageViewResource(tm.getIdByName("widgetMinute01Image"), getImageTime(context, minute1));
        views.setImageViewResource(tm.getIdByName("widgetMinute02Image"), getImageTime(context, minute2));

        if (!DateFormat.is24HourFormat(context)) { // 12-hour mode
            views.setViewVisibility(tm.getIdByName("widgetAPMImage"), View.VISIBLE);
            if (time.hour > 11) {
                // AM/PM image
                views.setImageViewResource(tm.getIdByName("widgetAPMImage"),
                        tm.getDrawableIdByName("lenweather_widget_time_pm"));
            } else {
                // AM/PM image
                views.setImageViewResource(tm.getIdByName("widgetAPMImage"),
                        tm.getDrawableIdByName("lenweather_widget_time_am"));
            }
        } else {

            // INVISIBLE rather than GONE keeps the clock's layout fixed in 24-hour mode.
            views.setViewVisibility(tm.getIdByName("widgetAPMImage"), View.INVISIBLE);
        }

        Intent intent = new Intent(context, CommonReceiver.class);
        // One PendingIntent serves both the date and the weekday, so a tap on either sends the
        // same calendar-launch broadcast to CommonReceiver.
        intent.setAction("com.lenovo.acwea.launchCalendar.action");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // date view onclick event
        views.setOnClickPendingIntent(tm.getIdByName("widgetDateText"), pendingIntent);

        // week view onclick event
        views.setOnClickPendingIntent(tm.getIdByName("widgetWeekText"), pendingIntent);

    }

    private static boolean isDayTime() {
        // Every day/night choice in this class goes through WeatherIconUtil.isDayTime.
        return WeatherIconUtil.isDayTime();
    }

    /**
     * Maps Time.weekDay, where 0 is Sunday and 6 is Saturday, to a localized name. Any other value
     * falls back to Sunday.
     */
    private static String getDayofWeek(Context c, int i) {

        switch (i) {
            case 0:
                return c.getString(R.string.sunday);
            case 1:
                return c.getString(R.string.monday);
            case 2:
                return c.getString(R.string.tuesday);
            case 3:
                return c.getString(R.string.wednesday);
            case 4:
                return c.getString(R.string.thursday);
            case 5:
                return c.getString(R.string.friday);
            case 6:
                return c.getString(R.string.saturday);
            default:
                return c.getString(R.string.sunday);
        }

    }

    /**
     * Builds a digit drawable name, for example 7 gives lenweather_widget_num_7, and falls back to
     * 0 outside 0 to 9. A new ThemeManage is created on every call, so one time update creates
     * four.
     */
    private static int getImageTime(Context context, int index) {
        String strNum = "lenweather_widget_num_0";
        if (index >= 0 && index <= 9) {
            strNum = "lenweather_widget_num_" + index;
        }
        ThemeManage tm = new ThemeManage(context);
        return tm.getDrawableIdByName(strNum);
    }

    /**
     * Same digit mapping with the "_no" suffix used by the theme template. For example, 5 gives
     * lenweather_widget_num_5_no, and any value outside 0 to 9 gives the digit 0 name.
     */
    private static String getNumResName(int index) {
        String strNum1;
        switch (index) {
            case 0:
                strNum1 = "lenweather_widget_num_0_no";
                break;
            case 1:
                strNum1 = "lenweather_widget_num_1_no";
                break;
            case 2:
                strNum1 = "lenweather_widget_num_2_no";
                break;
            case 3:
                strNum1 = "lenweather_widget_num_3_no";
                break;
            case 4:
                strNum1 = "lenweather_widget_num_4_no";
                break;
            case 5:
                strNum1 = "lenweather_widget_num_5_no";
                break;
            case 6:
                strNum1 = "lenweather_widget_num_6_no";
                break;
            case 7:
                strNum1 = "lenweather_widget_num_7_no";
                break;
            case 8:
                strNum1 = "lenweather_widget_num_8_no";
                break;
            case 9:
                strNum1 = "lenweather_widget_num_9_no";
                break;
            default:
                strNum1 = "lenweather_widget_num_0_no";
                break;
        }
        return strNum1;
    }

    /**
     * Base content URI of the theme center's file provider. fileExist appends the path of the file
     * it probes.
     */
    private static final String CONTENT_URI = "content://com.lenovo.themecenter.fileprovider/res/";

    /**
     * Wraps the custom lenovo_weather_custom_layout in widget_init. The else branch builds it
     * every time when the first-run flag is already cleared or the SDK is below M. On M or later
     * with the flag still set, it is built only if the provider file can be opened, and that
     * success clears the flag for all later calls. If the file cannot be opened, the returned
     * RemoteViews leaves the container untouched and the flag stays set.
     */
    public static RemoteViews updateCodeThemeWeather(Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_init);
        if (getFirstCutomTheme(context)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (fileExist(context)) {
                setFirstCustomeTheme(context);
                RemoteViews theme_weather_widget = new RemoteViews(context.getPackageName(),
                        R.layout.lenovo_weather_custom_layout);
                Bundle bundle = SetWeatherDataToBundle(context);
                // setBundle makes the host call a method named SetWeatherData, taking this Bundle,
                // on the view with id lenovo_weather_custom_widget.
                theme_weather_widget.setBundle(R.id.lenovo_weather_custom_widget,
                        "SetWeatherData", bundle);
                rv.removeAllViews(R.id.widgetInitLayout);
                rv.addView(R.id.widgetInitLayout, theme_weather_widget);
            }
        } else {
            RemoteViews theme_weather_widget = new RemoteViews(context.getPackageName(),
                    R.layout.lenovo_weather_custom_layout);
            Bundle bundle = SetWeatherDataToBundle(context);
            theme_weather_widget.setBundle(R.id.lenovo_weather_custom_widget,
                    "SetWeatherData", bundle);
            rv.removeAllViews(R.id.widgetInitLayout);
            rv.addView(R.id.widgetInitLayout, theme_weather_widget);
        }
        return rv;
    }

    /**
     * Collects the values for the custom view under the keys cityName, weatherTemperature,
     * weatheimgIndex1, weatherDescription and week. The weekday is always filled, since it is
     * computed after the try.
     */
    public static Bundle SetWeatherDataToBundle(Context mApp) {
        String cityName = null;
        int weatheimgIndex1 = 0;
        String weatherDescription = null;
        String weatherTemperature = null;
        Bundle bundle = new Bundle();
        try {
            AddedCity defCity = CityApi.getDefCity(mApp);
            Forcast forcast = null;
            Log.d(TAG, "updateWeatherLayout defCity:" + defCity);
            if (defCity != null) {
                cityName = defCity.getmCityName();
                forcast = WeaherApi.getTodayForcasts(mApp, defCity.getmCityServerId(),
                        defCity.getmTimeZone());
            } else {
                cityName = mApp.getString(R.string.city_unset);

            }
            if (forcast != null) {
                // This path takes status, weather id and icon index from WeatherIconUtil rather
                // than from this class's getStatus and getWeatherId helpers.
                weatherDescription = WeatherIconUtil.getStatus(mApp, forcast);
                int weatherID = WeatherIconUtil.getWeatherId(mApp, forcast);
                Log.d(TAG, " weatherID:" + weatherID);
                weatheimgIndex1 = WeatherIconUtil.getwidgetThemeIconRes(mApp, weatherID);
                String minTemp = WeatherConfig.getTemperatureValue(mApp, forcast
                        .getmMinTemperature());
                String maxTemp = WeatherConfig.getTemperatureValue(mApp, forcast
                        .getmMaxTemperature());
                String unitTemp = WeatherConfig.getTemperatureUnitString(mApp);
                Log.d(TAG, "updateWeatherWidget minTemp:" + minTemp + ";maxTemp" + maxTemp
                        + ";unitTemp:" + unitTemp + ";weatheimgIndex1:" + weatheimgIndex1);
                // Builds min/max followed by the unit, for example a minimum of 12 and a maximum
                // of 20 give "12/20" plus the unit string.
                weatherTemperature = minTemp + "/" + maxTemp + unitTemp;
                Log.v(TAG, "updateWeatherContent weatherTemperature: " + weatherTemperature);
            } else {
                Log.d(TAG, "updateWeatherWidget null == forcast");
                weatheimgIndex1 = 0;
                String unitTemp = WeatherConfig.getTemperatureUnitString(mApp);
                // With no forecast, the icon index stays 0, the description stays null and the
                // temperature becomes "--/--" plus the unit.
                weatherTemperature = "--/--" + unitTemp;
            }
        } catch (Exception e) {
            // Only a message is logged, without the exception. Values assigned before the throw
            // are still put into the bundle, and the rest keep their defaults: null strings and
            // index 0.
            Log.e(TAG, "WeatherWidget updateWeatherWidget");
        }
        bundle.putString("cityName", cityName);
        bundle.putString("weatherTemperature", weatherTemperature);
        bundle.putInt("weatheimgIndex1", weatheimgIndex1);
        bundle.putString("weatherDescription", weatherDescription);

        //Display date
        Time time = new Time();
        time.setToNow();
        int dayOfWeek = time.weekDay;
        String week = WeatherIconUtil.getDayofWeek(mApp, dayOfWeek);
        bundle.putString("week", week);
        return bundle;

    }

    private static boolean fileExist(Context context) {
        boolean isExist = true;
        // The probe path begins with '/', and it is appended to a base that already ends with '/'.
        Uri tempUri = Uri.parse(CONTENT_URI + "/drawable-xxhdpi/weatherconfig.xml");
        InputStream inputStream = null;
        try {
            // The file counts as present when openInputStream returns a stream. An IOException,
            // which includes FileNotFoundException, counts as absent.
            inputStream = context.getContentResolver().openInputStream(tempUri);
            if (inputStream != null) {
                isExist = true;
            } else {
                isExist = false;
            }
        } catch (IOException e) {
            isExist = false;
            e.printStackTrace();
        } finally {
            // The opened stream is only a probe, so it is closed in finally whether or not it was
            // returned.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isExist;
    }

    /**
     * Preference key of the first-run flag checked by updateCodeThemeWeather. When the key is
     * absent, the flag reads as true.
     */
    private static final String FIRST_CUSTOM_THEME = "FIRST_CUSTOM_THEME";

    private static void setFirstCustomeTheme(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(FIRST_CUSTOM_THEME, false);
        // commit writes the flag synchronously, so an update that follows at once already sees
        // false. No shown code sets the flag back to true.
        editor.commit();
    }

    private static boolean getFirstCutomTheme(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so the first-run branch of updateCodeThemeWeather applies until
        // setFirstCustomeTheme has run once.
        return settings.getBoolean(FIRST_CUSTOM_THEME, true);
    }
}
