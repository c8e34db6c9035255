/*
 * Stand-in for the Baidu location SDK's com.baidu.location.BDLocationListener (the SDK is not
 * served by any registry): receives the fixes of LocationClient.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
