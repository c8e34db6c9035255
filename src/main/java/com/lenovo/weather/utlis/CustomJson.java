package com.lenovo.weather.utlis;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Readers for the JSON of the weibo server.
 */
public class CustomJson {

    private CustomJson() {
    }

    /**
     * Null when the key is missing or its value is JSON null; a number comes back as its text.
     */
    public static String getString(String key, JSONObject json) throws JSONException {
        if (json.isNull(key)) {
            return null;
        }
        return json.getString(key);
    }

    /**
     * The value may be a number or a numeric string.
     */
    public static int getInt(String key, JSONObject json) throws JSONException {
        return json.getInt(key);
    }

    /**
     * The value may be a number or a numeric string.
     */
    public static double getDouble(String key, JSONObject json) throws JSONException {
        return json.getDouble(key);
    }

    /**
     * Parses with the pattern in Locale.US, e.g. "Tue May 31 17:46:55 +0800 2011" with
     * "EEE MMM dd HH:mm:ss z yyyy".
     */
    public static Date parseDate(String str, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern, Locale.US).parse(str);
    }
}
