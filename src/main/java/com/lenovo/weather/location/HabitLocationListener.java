package com.lenovo.weather.location;

/**
 * Receives the result of Location.requestLocationUpdates.
 */
public interface HabitLocationListener {

    void onLocationChanged(double latitude, double longitude);

    void onLocationFail();
}
