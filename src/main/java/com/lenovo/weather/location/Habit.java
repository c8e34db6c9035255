package com.lenovo.weather.location;

import android.net.Uri;

/**
 * The learned cell-tower cache served by HabitProvider: one row per cell (Cid, Lac) or position,
 * with its coordinates (Latitud, Longitude), the area name (Area) and how often it was hit (Freq).
 */
public class Habit {

    public static final String AUTHORITY = "com.lenovo.weather.habit";

    public static final Uri LOCATION_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/location");

    private Habit() {
    }
}
