/*
 * Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption: the request
 * options LocationClient is given. The stand-in ignores them; its client always uses the
 * device's network provider, then GPS (see LocationClient).
 */
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    public void setOpenGps(boolean openGps) {
    }

    public void setCoorType(String coorType) {
    }

    public void setAddrType(String addrType) {
    }

    public void setScanSpan(int scanSpan) {
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
    }
}
