package com.lenovo.weather.data;

import java.io.Serializable;

/**
 * A city as the weather server describes it (search or location results); not stored. It is
 * Serializable because a list of them travels as an Intent extra.
 */
public class ServerCity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mCityServerId;
    private String mCityName;
    private String mCityNameLanguage;
    private int mTimeZone;
    private String mCityDescriptor;

    public String getmCityServerId() {
        return mCityServerId;
    }

    public void setmCityServerId(String mCityServerId) {
        this.mCityServerId = mCityServerId;
    }

    public String getmCityName() {
        return mCityName;
    }

    public void setmCityName(String mCityName) {
        this.mCityName = mCityName;
    }

    /**
     * May be null: the server language is meant then.
     */
    public String getmCityNameLanguage() {
        return mCityNameLanguage;
    }

    public void setmCityNameLanguage(String mCityNameLanguage) {
        this.mCityNameLanguage = mCityNameLanguage;
    }

    public int getmTimeZone() {
        return mTimeZone;
    }

    public void setmTimeZone(int mTimeZone) {
        this.mTimeZone = mTimeZone;
    }

    /**
     * The line shown under the name, e.g. the region and country.
     */
    public String getmCityDescriptor() {
        return mCityDescriptor;
    }

    public void setmCityDescriptor(String mCityDescriptor) {
        this.mCityDescriptor = mCityDescriptor;
    }

}
