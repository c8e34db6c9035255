/*
 * Holds shared intent action strings used to launch the calendar and desk clock screens.
 */
package com.lenovo.weather.global;

public class Constant {
    private Constant() {
    }
	/* launch weather calendar*/
    public static final String ACTION_SHOW_CALENDAR = "com.lenovo.acwea.action.launchCalendar";
    public static final String RECEIVER_ACTION_LAUNCH_CALENDAR = "com.lenovo.acwea.launchCalendar.action";


    // Broadcast
    public static final String RECEIVER_ACTION_LAUNCH_DESKCLOCK = "com.lenovo.weather.action.launchDeskclock";
}
