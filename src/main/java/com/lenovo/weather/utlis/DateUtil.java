/*
 * Converts between epoch seconds, Date objects and formatted strings, and computes day boundaries
 * for today, tomorrow and weekday checks. Most epoch arguments are seconds and are multiplied by
 * 1000 before building a Date; getEpochDateFromStr instead returns milliseconds. Each call creates
 * its own SimpleDateFormat, so no formatter is shared between threads; without an explicit zone,
 * formatting uses the device default zone and locale. Integer time-zone arguments are whole hours
 * turned into GMT offset ids, and parse failures surface as RuntimeException.
 */
package com.lenovo.weather.utlis;

import android.content.Context;
import android.text.format.Time;

import com.lenovo.lewea.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateUtil {
    /**
     * Default full date-time pattern, used both for formatting and for parsing in getDate(String).
     */
    private static final String dateTimePattern = "yyyy-MM-dd HH:mm:ss";
    /**
     * Timestamp with no separators, used by the no-argument getDateStr.
     */
    private static final String compactDatePattern = "yyyyMMddHHmmss";

    public static Date getDateFromEpoch(long epochDate) {
	Date date = new Date();
	// The input is in seconds: 1 becomes 1000 ms after the epoch.
	date.setTime(epochDate * 1000);
	return date;
    }

    public static String getDateStrFromEpoch(long epochDate) {
	return getDateStr(epochDate, DateUtil.dateTimePattern);
    }

    public static String getDateStrFromEpoch(long epochDate, TimeZone timeZone) {
	return getDateStrFromEpoch(epochDate, DateUtil.dateTimePattern, timeZone);
    }

    public static String getDateStrFromEpoch(long epochDate, String pattern, TimeZone timeZone) {
	Date date = new Date();
	date.setTime(epochDate * 1000);
	SimpleDateFormat sf = new SimpleDateFormat(pattern);
	sf.setTimeZone(timeZone);
	return sf.format(date);
    }

    /**
     * Both values are formatted in the device default zone, so the result depends on that zone.
     */
    public static boolean ifSameDay(long epochDate1, long epochDate2) {
	// compare only the calendar day, not the time of day
	return getDateStr(epochDate1, "yyyy-MM-dd").equals(getDateStr(epochDate2, "yyyy-MM-dd"));
    }

    /**
     * Appends midnight to a yyyy-MM-dd string and parses it in the default zone, returning the
     * start of that day in epoch seconds.
     */
    public static long getEpochAfter(String dayStr) {
	return getEpochBefore(dayStr + " 00:00:00");
    }

    /**
     * Rounds epoch seconds down to local midnight by formatting the day and parsing it back; a
     * value at 15:30 local gives the value for 00:00 of that day.
     */
    public static long getEpochAfter(long epochDay) {
	return getEpochBefore(getDateStr(epochDay, "yyyy-MM-dd") + " 00:00:00");
    }

    /**
     * Expects the full yyyy-MM-dd HH:mm:ss form; any other input throws RuntimeException from
     * getDate.
     */
    public static long getEpochBefore(String dayStr) {
	Date date = getDate(dayStr);
	return date.getTime() / 1000;
    }

    public static String getDateStr() {
	SimpleDateFormat f = new SimpleDateFormat(compactDatePattern);
	return f.format(Calendar.getInstance().getTime());
    }

    public static String getDateStr(long epoch, String pattern) {
	SimpleDateFormat f = new SimpleDateFormat(pattern);
	Date date = new Date();
	date.setTime(epoch * 1000);
	return f.format(date);
    }

    public static String getDateStrByLocal(Locale locale, long epoch, String skeleton, boolean replace) {
	// getBestDateTimePattern turns the skeleton into the field order and separators the locale
	// prefers; when replace is true, slashes in the output become dashes.
	DateFormat mFormat = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton));
	Date date = new Date();
	date.setTime(epoch * 1000);
	return replace ? mFormat.format(date).replace("/", "-") : mFormat.format(date);
    }

    public static String getDateStr(long epoch, String pattern, int timeZone) {
	String timeZoneStr = "";
	// Zero and positive offsets need an explicit plus sign, while negative values already carry a
	// minus from %d; 8 gives GMT+8 and -5 gives GMT-5.
	if (timeZone >= 0) {
	    timeZoneStr = String.format("+%d", timeZone);
	} else {
	    timeZoneStr = String.format("%d", timeZone);
	}
	// TimeZone.getTimeZone falls back to GMT for an id it cannot parse, so an out-of-range hour
	// yields GMT rather than an error.
	TimeZone timeZoneInstance = TimeZone.getTimeZone("GMT" + timeZoneStr);
	SimpleDateFormat f = new SimpleDateFormat(pattern);
	f.setTimeZone(timeZoneInstance);
	Date date = new Date();
	date.setTime(epoch * 1000);
	return f.format(date);
    }

    public static String getDateStrByLocal(Locale locale, long epoch, String skeleton, int timeZone,
	    boolean replace) {
	String timeZoneStr = "";
	if (timeZone >= 0) {
	    timeZoneStr = String.format("+%d", timeZone);
	} else {
	    timeZoneStr = String.format("%d", timeZone);
	}
	TimeZone timeZoneInstance = TimeZone.getTimeZone("GMT" + timeZoneStr);
	DateFormat mFormat = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton));
	mFormat.setTimeZone(timeZoneInstance);
	Date date = new Date();
	date.setTime(epoch * 1000);
	return replace ? mFormat.format(date).replace("/", "-") : mFormat.format(date);
    }

    public static String getDateStr(Context context, long epoch, int timeZone) {
	String timeZoneStr = "";
	if (timeZone >= 0) {
	    timeZoneStr = String.format("+%d", timeZone);
	} else {
	    timeZoneStr = String.format("%d", timeZone);
	}
	TimeZone timeZoneInstance = TimeZone.getTimeZone("GMT" + timeZoneStr);
	// Uses the user's system date format for this context, which shows the date without a time.
	DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
	dateFormat.setTimeZone(timeZoneInstance);
	Date date = new Date();
	date.setTime(epoch * 1000);
	return dateFormat.format(date);
    }

    public static Date getDate() {
	return Calendar.getInstance().getTime();
    }

    public static String getDateTimeStr() {
	SimpleDateFormat f = new SimpleDateFormat(dateTimePattern);
	return f.format(Calendar.getInstance().getTime());
    }

    public static String getDateStr(String format) {
	SimpleDateFormat f = new SimpleDateFormat(format);
	return f.format(Calendar.getInstance().getTime());
    }

    public static String getDateStr(String date, String pattern) {
	Date d = getDate(date);
	return getDate(d, pattern);
    }

    public static String getDate(Date date, String pattern) {
	SimpleDateFormat f = new SimpleDateFormat();
	f.applyPattern(pattern);
	return f.format(date);
    }

    public static Date getDate(String string, String pattern) {
	SimpleDateFormat dateFormat = new SimpleDateFormat();
	dateFormat.applyPattern(pattern);
	Date date;
	try {
	    date = dateFormat.parse(string);
	} catch (ParseException e) {
	    // Unparseable input becomes an unchecked exception, so callers never receive a null Date.
	    throw new RuntimeException("时间转换错误!", e);
	}
	return date;
    }

    public static String getDate(Date date) {
	SimpleDateFormat f = new SimpleDateFormat();
	f.applyPattern(dateTimePattern);
	return f.format(date);
    }

    public static Date getDate(String string) {
	SimpleDateFormat dateFormat = new SimpleDateFormat();
	dateFormat.applyPattern(dateTimePattern);
	Date date;
	try {
	    date = dateFormat.parse(string);
	} catch (ParseException e) {
	    throw new RuntimeException("时间转换错误!", e);
	}
	return date;
    }

    public static String getCurrentDate() {
	return getCurrentDate(new Date(), dateTimePattern);
    }

    public static String getCurrentDate(Date date) {
	return getCurrentDate(date, dateTimePattern);
    }

    public static long getCurrentEpochDate() {
	Date date = new Date();
	return date.getTime() / 1000;
    }

    public static long getEpochDateFromStr(String dateStr) {
	// Returns milliseconds, unlike the epoch-second helpers.
	return getDate(dateStr).getTime();
    }

    public static long getEpochDateFromStr(String dateStr, String pattern) {
	return getDate(dateStr, pattern).getTime();
    }

    public static String getCurrentDate(Date date, String pattern) {
	SimpleDateFormat f = new SimpleDateFormat();
	f.applyPattern(pattern);
	return f.format(date);
    }

    public static long getEpochAfter(int timeZone) {
	String timeZoneStr = "";
	if (timeZone >= 0) {
	    timeZoneStr = String.format("+%d", timeZone);
	} else {
	    timeZoneStr = String.format("%d", timeZone);
	}
	TimeZone timeZoneInstance = TimeZone.getTimeZone("GMT" + timeZoneStr);
	// The current instant in the given zone with the clock set to 00:00:00.000, returned as epoch
	// seconds; with timeZone 8 this is the start of today at UTC+8.
	Calendar calendar = Calendar.getInstance();
	calendar.setTimeZone(timeZoneInstance);
	calendar.setTimeInMillis(new Date().getTime());
	calendar.set(Calendar.HOUR_OF_DAY, 0);
	calendar.set(Calendar.MINUTE, 0);
	calendar.set(Calendar.SECOND, 0);
	calendar.set(Calendar.MILLISECOND, 0);
	return calendar.getTimeInMillis() / 1000;
    }

    public static long getEpochBefore(int timeZone) {
	String timeZoneStr = "";
	if (timeZone >= 0) {
	    timeZoneStr = String.format("+%d", timeZone);
	} else {
	    timeZoneStr = String.format("%d", timeZone);
	}
	TimeZone timeZoneInstance = TimeZone.getTimeZone("GMT" + timeZoneStr);
	Calendar calendar = Calendar.getInstance();
	calendar.setTimeZone(timeZoneInstance);
	calendar.setTimeInMillis(new Date().getTime());
	// Sets 23:59:59.999 of today in that zone; dividing by 1000 drops the milliseconds, leaving
	// the last whole second of the day.
	calendar.set(Calendar.HOUR_OF_DAY, 23);
	calendar.set(Calendar.MINUTE, 59);
	calendar.set(Calendar.SECOND, 59);
	calendar.set(Calendar.MILLISECOND, 999);
	return calendar.getTimeInMillis() / 1000;
    }

    public static boolean isToday(long epochDay, int timeZone) {
	long todayBegin = getEpochAfter(timeZone);
	long todayEnd = getEpochBefore(timeZone);
	// Both ends are inclusive, so every second from local midnight through 23:59:59 counts.
	return epochDay >= todayBegin && epochDay <= todayEnd;
    }

    public static boolean isTomorrow(long epochDay, int timeZone) {
	long todayBegin = getEpochAfter(timeZone);
	long todayEnd = getEpochBefore(timeZone);
	// Both bounds move by exactly 86400 seconds; fixed GMT offsets have no daylight saving, so
	// each day is that long.
	todayBegin += 24 * 3600;
	todayEnd += 24 * 3600;
	return epochDay >= todayBegin && epochDay <= todayEnd;
    }

    public static boolean isTheDayAfterTomorrow(long epochDay, int timeZone) {
	long todayBegin = getEpochAfter(timeZone);
	long todayEnd = getEpochBefore(timeZone);
	// Two days ahead, so 172800 seconds are added to each bound.
	todayBegin += 24 * 3600 * 2;
	todayEnd += 24 * 3600 * 2;
	return epochDay >= todayBegin && epochDay <= todayEnd;
    }

    public static String getTodayWeek(Context c) {
	Time time = new Time();
	time.setToNow();
	// Time.weekDay runs from 0 for Sunday to 6 for Saturday, matching the cases in getDayofWeek.
	int dayOfWeek = time.weekDay;
	return getDayofWeek(c, dayOfWeek);
    }

    public static String getDayofWeek(Context c, int day) {
	String week;
	switch (day) {
	case 0:
	    week = c.getString(R.string.sunday);
	    break;
	case 1:
	    week = c.getString(R.string.monday);
	    break;
	case 2:
	    week = c.getString(R.string.tuesday);
	    break;
	case 3:
	    week = c.getString(R.string.wednesday);
	    break;
	case 4:
	    week = c.getString(R.string.thursday);
	    break;
	case 5:
	    week = c.getString(R.string.friday);
	    break;
	case 6:
	    week = c.getString(R.string.saturday);
	    break;
	// Any value outside 0 to 6 falls back to Sunday's name.
	default:
	    week = c.getString(R.string.sunday);
	    break;
	}
	return week;
    }
}
