/*
 * Maps three theme broadcasts to ThemeManage's static setters, which store the new value and
 * notify the widget.
 */
package com.lenovo.lewea.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ThemeReceiver extends BroadcastReceiver {
    private static final String TAG = "ThemeReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Launcher theme names are dropped when a suitable theme center exists, because
        // getThemeValue ignores them then.
        if (ThemeManage.LAUNCHER_THEME_CHANGE_ACTION.equals(action)) {
            if (!ThemeManage.hasProperThemeCenter(context)) {
                String themePackageName = intent.getStringExtra("theme_value");
                Log.d(TAG, "themePackageName = " + themePackageName);
                ThemeManage.onLauncherChange(context, themePackageName);
            }
         } else if (ThemeManage.THEME2_LEWIDGET_DO_ACTION.equals(action)) {
            String themeId=intent.getStringExtra("resId");
            Log.d(TAG, "themeId = " + themeId);
            ThemeManage.onZipThemeChange(context, themeId);
         } else if (ThemeManage.THEME_WEATHER_DO_ACTION.equals(action)) {
            String themeId = intent.getStringExtra("ThemeId");
            Log.d(TAG, "action = " + action+" ; themeId = " + themeId);
            ThemeManage.onZipThemeChange(context, themeId);
        }
    }
}
