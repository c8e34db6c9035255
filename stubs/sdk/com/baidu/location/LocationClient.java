/*
 * Stand-in for the Baidu location SDK's com.baidu.location.LocationClient, i.e. for the device's
 * location service behind it. On start() it hands each registered listener, on the main looper,
 * one fix from Android's LocationManager: the network provider's last known location, else the
 * GPS one, else the next update of an enabled provider; with none of these (or no location
 * permission) a BDLocation whose latitude and longitude are Double.MIN_VALUE. stop() drops a fix
 * still to come.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private boolean mStarted;

    private final LocationListener mUpdateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        mContext = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void start() {
        mStarted = true;
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last == null) {
                last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (last != null) {
                deliver(last);
                return;
            }
            for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
                if (lm.isProviderEnabled(provider)) {
                    lm.requestLocationUpdates(provider, 0, 0, mUpdateListener, Looper.getMainLooper());
                    return;
                }
            }
        } catch (SecurityException e) {
            // no location permission: no fix
        }
        deliver(null);
    }

    public void stop() {
        mStarted = false;
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        lm.removeUpdates(mUpdateListener);
    }

    private void deliver(Location location) {
        ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mUpdateListener);
        final BDLocation bd = new BDLocation();
        if (location != null) {
            bd.setLatitude(location.getLatitude());
            bd.setLongitude(location.getLongitude());
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mStarted) {
                    return;
                }
                mStarted = false;
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                    listener.onReceiveLocation(bd);
                }
            }
        });
    }
}
