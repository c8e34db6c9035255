package com.lenovo.weather.location;

/**
 * A one-shot position request. Results reach the listener on the looper of the thread that built
 * the Location.
 */
public interface Location {

    void requestLocationUpdates(HabitLocationListener listener);

    void cancleRequest();
}
