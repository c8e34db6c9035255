package com.lenovo.weather.utlis;

import java.lang.reflect.Method;

/**
 * Reads system properties through android.os.SystemProperties, which is hidden from the SDK.
 */
public class SysProp {

    private SysProp() {
    }

    /**
     * Returns def when the property is unset or cannot be read.
     */
    public static String get(String key, String def) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
