/*
 * Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption: the request
 * options LocationClient is given. The stand-in keeps them only; its client always uses the
 * device's network provider, then GPS (see LocationClient).
 */
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    private boolean mOpenGps;
    private String mCoorType;
    private String mAddrType;
    private int mScanSpan;
    private LocationMode mLocationMode = LocationMode.Hight_Accuracy;
    private boolean mIsNeedAddress;

    public void setOpenGps(boolean openGps) {
        mOpenGps = openGps;
    }

    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    public void setAddrType(String addrType) {
        mAddrType = addrType;
    }

    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    public void setLocationMode(LocationMode mode) {
        mLocationMode = mode;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        mIsNeedAddress = isNeedAddress;
    }
}
