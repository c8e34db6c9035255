/*
 * Stand-in for the Baidu location SDK's com.baidu.location.BDLocation: one fix. Latitude and
 * longitude equal to Double.MIN_VALUE mean no fix. The stand-in resolves no address, so getCity()
 * is null.
 */
package com.baidu.location;

public class BDLocation {

    private double mLatitude = Double.MIN_VALUE;
    private double mLongitude = Double.MIN_VALUE;

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public String getCity() {
        return null;
    }

    @Override
    public String toString() {
        return "BDLocation[latitude=" + mLatitude + ", longitude=" + mLongitude + "]";
    }
}
