/*
 * Resolves the device's coordinates for a HabitLocationListener. It first looks up a local table
 * of coordinates keyed by GSM cell id, then by location area code, and only when neither gives a
 * usable row does it ask the platform network provider for a fix. Every result is rounded to two
 * decimals and recorded in that table, either by bumping a row's Freq or by inserting a row and
 * evicting a low-Freq row at the cap. It is then delivered through mHandler.
 * requestLocationUpdates sets the listener and must come first; cancleRequest clears it and stops
 * platform updates.
 */
package com.lenovo.weather.location;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.lenovo.weather.utlis.Logging;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class OldLocation implements Location {

    /**
     * Message codes posted to mHandler; handleMessage treats anything other than MSG_SUCCESS as a
     * failure.
     */
    private static final int MSG_SUCCESS = 0;

    private static final int MSG_FAIL = 1;

    /**
     * Row cap checked by addHabitLocation before each insert; at 1000 or more rows, one row is
     * deleted first.
     */
    private static final int MAX_RECORD_COUNT = 1000;

    /**
     * Last resolved coordinates, already rounded; handleMessage reads them when MSG_SUCCESS
     * arrives, so they are always written before that message is sent.
     */
    private double mLatitude;

    private double mLongitude;

    /**
     * Null before requestLocationUpdates and after cancleRequest, and in either case handleMessage
     * drops incoming messages.
     */
    private HabitLocationListener mListener = null;

    private Context mContext = null;

    @SuppressWarnings("deprecation")
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location location) {
            Logging.d("W-Location 18 : OldLocation LocationListener onLocationChanged");
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
            // Locale.US keeps a dot as the decimal separator so Double.parseDouble can read the
            // text back; with this pattern 39.91567 formats as "39.92".
            DecimalFormat df = (DecimalFormat) NumberFormat
                    .getInstance(Locale.US);
            df.applyPattern("######0.00");
            mLatitude = Double.parseDouble(df.format(mLatitude));
            mLongitude = Double.parseDouble(df.format(mLongitude));
            // The fix is recorded against the current cell before the listener is told, then
            // updates stop so no further fixes follow.
            updateHabitLocation(mLatitude, mLongitude);
            mHandler.sendEmptyMessage(MSG_SUCCESS);
            closeSystemLocation();
        }

        @Override
        public void onProviderDisabled(String provider) {
            Logging.d("W-Location 19 : OldLocation LocationListener onProviderDisabled");
            mHandler.sendEmptyMessage(MSG_FAIL);
            closeSystemLocation();
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Maps the two codes to listener callbacks; the listener is read when the message is handled,
     * not when it was sent.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mListener != null) {
                switch (msg.what) {
                case MSG_SUCCESS:
                    mListener.onLocationChanged(mLatitude, mLongitude);
                    break;
                default:
                    mListener.onLocationFail();
                    break;
                }
            }
        }
    };

    public OldLocation(Context context) {
        mContext = context;
    }

    @Override
    public void requestLocationUpdates(HabitLocationListener listener) {
        Logging.v("W-Location 9 : OldLocation start to request location updates.");
        if (listener == null) {
            throw new IllegalArgumentException("listener==null");
        }
        mListener = listener;

        GsmCellLocation gsmCellLocation = getGsmCellLocation();
        if (gsmCellLocation != null) {
            int cid = gsmCellLocation.getCid();
            int lac = gsmCellLocation.getLac();
            Logging.d("W-Location 10 : OldLocation requestLocationUpdates cid=" + cid);
            Logging.d("W-Location 11 : OldLocation requestLocationUpdates lac=" + lac);
            DecimalFormat df = (DecimalFormat) NumberFormat
                    .getInstance(Locale.US);
            df.applyPattern("######0.00");

            // The cid lookup runs regardless, but its row is used only if isCidOrLacValid(cid)
            // also holds; a zero coordinate already makes the result null.
            double[] latiLongResult = getLatiLongByCid(cid);
            if (isCidOrLacValid(cid) && latiLongResult != null) {
                mLatitude = latiLongResult[0];
                mLongitude = latiLongResult[1];
                mLatitude = Double.parseDouble(df.format(mLatitude));
                mLongitude = Double.parseDouble(df.format(mLongitude));
                updateHabitLocation(mLatitude, mLongitude);
                mHandler.sendEmptyMessage(MSG_SUCCESS);
                Logging.d("W-Location 12 : mLatitude = " + mLatitude);
                Logging.d("W-Location 13 : mLongitude = " + mLongitude);
                return;
            } else {
                // Reached when the cid is out of range or no usable row matched it; any row with
                // the same area code is accepted.
                latiLongResult = getLatiLongByLac(lac);
                if (isCidOrLacValid(lac) && latiLongResult != null) {
                    mLatitude = latiLongResult[0];
                    mLongitude = latiLongResult[1];
                    mLatitude = Double.parseDouble(df.format(mLatitude));
                    mLongitude = Double.parseDouble(df.format(mLongitude));
                    updateHabitLocation(mLatitude, mLongitude);
                    mHandler.sendEmptyMessage(MSG_SUCCESS);
                    Logging.d("W-Location 14 : mLatitude = " + mLatitude);
                    Logging.d("W-Location 15 : mLongitude = " + mLongitude);
                    return;
                }
            }
        }

        // Reached on a non-GSM phone, when no cell location is available, or when both lookups
        // fail; any exception while starting the request is reported as MSG_FAIL.
        try {
            Logging.d("W-Location 16 : Google location service start.");
            startSystemLocation();
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(MSG_FAIL);
        }
    }

    @Override
    public void cancleRequest() {
        mListener = null;
        closeSystemLocation();
    }

    private void startSystemLocation() {
        Logging.d("W-Location 17 : OldLocation startSystemLocation cid=");
        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        // Drops any earlier registration of mLocationListener, then asks the network provider for
        // updates at most every 1000 ms with no minimum distance.
        locationManager.removeUpdates(mLocationListener);
        locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 1000, 0, mLocationListener);
    }

    private void closeSystemLocation() {
        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(mLocationListener);
    }

    /**
     * Returns null unless the phone type is GSM and the cell location is a GsmCellLocation; null
     * skips both the table lookup and habit recording.
     */
    private GsmCellLocation getGsmCellLocation() {
        TelephonyManager tel = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        CellLocation cellLocation = tel.getCellLocation();
        if (tel.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            if (cellLocation instanceof GsmCellLocation) {
                return (GsmCellLocation) cellLocation;
            }
        }
        return null;
    }

    /**
     * Rejects -1 and anything from 0xFFFF up, so 65535 fails while 0 and 65534 pass.
     */
    private boolean isCidOrLacValid(int value) {
        int IMP_CDIM = 0xFFFF;
        if (-1 != value && value < IMP_CDIM) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes the first matching row; returns null when no row matches or either coordinate is
     * exactly 0, and the cursor is closed in the finally block.
     */
    private double[] getLatiLongByCid(int cid) {
        String[] columns = new String[] { "_id", "Latitud",
                "Longitude" };
        Cursor cur = mContext.getContentResolver().query(
                Habit.LOCATION_CONTENT_URI, columns, "Cid=" + cid,
                null, null);
        double[] result = null;
        try {
            if (cur != null && cur.moveToFirst()) {
                result = new double[] {
                        cur.getDouble(cur.getColumnIndex("Latitud")),
                        cur.getDouble(cur.getColumnIndex("Longitude")), };
                if (result[0] == 0 || result[1] == 0) {
                    result = null;
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }

    /**
     * Same as getLatiLongByCid but filters on the Lac column.
     */
    private double[] getLatiLongByLac(int lac) {
        String[] columns = new String[] { "_id", "Latitud",
                "Longitude" };
        Cursor cur = mContext.getContentResolver().query(
                Habit.LOCATION_CONTENT_URI, columns, "Lac=" + lac,
                null, null);
        double[] result = null;
        try {
            if (cur != null && cur.moveToFirst()) {
                result = new double[] {
                        cur.getDouble(cur.getColumnIndex("Latitud")),
                        cur.getDouble(cur.getColumnIndex("Longitude")) };
                if (result[0] == 0 || result[1] == 0) {
                    result = null;
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }

    /**
     * If a row exists for the current cid and lac pair, its Freq goes up by one (for example 4
     * becomes 5) through its id URI and its stored coordinates are left as they are; otherwise a
     * new row is added with these coordinates.
     */
    private void updateHabitLocation(double latitud, double longitude) {
        // The cell is read again here, so the row touched is for the cell current at the time of
        // the fix.
        GsmCellLocation gsmCellLocation = getGsmCellLocation();
        if (gsmCellLocation != null) {
            int cid = gsmCellLocation.getCid();
            int lac = gsmCellLocation.getLac();
            String[] columns = new String[] { "_id", "Freq" };
            Cursor cur = mContext.getContentResolver().query(
                    Habit.LOCATION_CONTENT_URI, columns,
                    "Cid=" + cid + " AND " + "Lac=" + lac,
                    null, null);
            try {
                if (cur != null && cur.moveToFirst()) {
                    int freq = cur.getInt(cur.getColumnIndex("Freq"));
                    freq++;
                    Uri updateUri = ContentUris.withAppendedId(
                            Habit.LOCATION_CONTENT_URI,
                            cur.getInt(cur.getColumnIndex("_id")));
                    ContentValues values = new ContentValues();
                    values.put("Freq", freq);
                    mContext.getContentResolver().update(updateUri, values,
                            null, null);
                } else {
                    addHabitLocation(latitud, longitude, cid, lac);
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
    }

    private void addHabitLocation(double latitud, double longitude, int cid,
            int lac) {
        String columns[] = new String[] { "_id" };
        Cursor cur = mContext.getContentResolver().query(
                Habit.LOCATION_CONTENT_URI, columns, null, null, "Freq"
                        + " ASC");
        try {
            // Drop the least frequently used record once the table is full
            if (cur != null && cur.getCount() >= MAX_RECORD_COUNT) {
                // Ascending Freq order puts the smallest count first, so that row's id is the one
                // removed.
                cur.moveToFirst();
                Uri delUri = ContentUris.withAppendedId(
                        Habit.LOCATION_CONTENT_URI,
                        cur.getInt(cur.getColumnIndex("_id")));
                mContext.getContentResolver().delete(delUri, null, null);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        // New rows start at Freq 1, so they are the first eviction candidates until they are
        // matched again.
        ContentValues values = new ContentValues();
        values.put("Cid", cid);
        values.put("Lac", lac);
        values.put("Latitud", latitud);
        values.put("Longitude", longitude);
        values.put("Freq", 1);
        mContext.getContentResolver().insert(Habit.LOCATION_CONTENT_URI, values);
        Logging.d("addHabitLocation : Habit.CID = " + cid + ";"
                + "Habit.LAC = " + lac + ";" + "Habit.LATITUD = " + latitud
                + ";" + "Habit.LONGITUD = " + longitude);
    }

    /**
     * A false result does not stop requestLocationUpdates, which can still succeed from the table
     * without this provider.
     */
    public static boolean isGpsProviderEnabled(Context context) {
        android.location.LocationManager locManager = (android.location.LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // Reports the state of NETWORK_PROVIDER, the same provider startSystemLocation uses.
        return locManager
                .isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }
}
