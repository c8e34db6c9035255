/*
 * Answers one URI pattern, filter/<name>, by matching the name exactly against the preset city
 * list and querying WeatherProvider's forecast URI for that city's server id. If no row is stored,
 * or the first row's epoch date is below the current epoch for the city's time zone, the city id
 * is handed to RequestWeatherProviderSyncPool for a background refresh. Whatever was read, even a
 * stale cursor or null, is still returned on the same call. insert, delete and update change
 * nothing.
 */
package com.lenovo.weather.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.data.PresetCity;
import com.lenovo.weather.utlis.DateUtil;
import com.lenovo.weather.utlis.Logging;

import java.util.List;

public class RequestWeatherProvider extends ContentProvider {

    /** 
     * The authority for this content provider contract
     */
    public static final String AUTHORITY = "com.lenovo.weather.requestprovider";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lenovo.weather";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lenovo.weather";


    private static final int CITY_FILTER = 1;

    private static final String TAG = "RequestWeatherProvider";

    /**
     * URI for the 'city' category or table
     */
    public static final Uri CONTENT_URI_CITY = Uri.parse("content://" + AUTHORITY + "/filter");

    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // "*" matches exactly one path segment, so filter/Paris matches but filter/New/York does
        // not; query reads the name from segment index 1.
        mUriMatcher.addURI(AUTHORITY, "filter/*", CITY_FILTER);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Only filter URIs are known; any other URI throws IllegalArgumentException instead of
        // returning null.
        switch (mUriMatcher.match(uri)) {
            case CITY_FILTER:
                return CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        switch (mUriMatcher.match(uri)) {
            case CITY_FILTER:
                // Segment 0 is "filter", so segment 1 is the city name; Uri.getPathSegments
                // returns it already decoded.
                String cityName = uri.getPathSegments().get(1);
                Logging.d(TAG + "query:" + "cityName = " + cityName);
                Cursor result = null;
                // The do/while(false) block lets each outcome leave with break and reach the
                // single return below.
                do {
                    if (TextUtils.isEmpty(cityName)) {
                        break;
                    }
                    List<PresetCity> lstresult =  CityApi.searchExactPresetCity(getContext(), cityName);
                    if (lstresult != null && lstresult.size() > 0) {
                        // When several preset cities match the name exactly, only the first one is
                        // used.
                        PresetCity mcity = lstresult.get(0);
                        // The sort order is null, so the order of the rows, and which one is
                        // checked for staleness, is whatever WeatherProvider returns.
                        result = getContext().getContentResolver().query(WeatherProvider.CONTENT_URI_FORCAST, null, "cityServerId=?", new String[] {mcity.getmCityServerId()}, null);
                        try {
                            if (result != null && result.moveToFirst()) {
                                Logging.d(TAG + "query:" + "Great!You have get the forcast data of " + mcity.getmCityName());
                                Forcast cf = new Forcast(result);
                                // Staleness is judged from the first row only; a refresh is queued
                                // when its epoch date is smaller than the current epoch DateUtil
                                // gives for the city's zone, yet the old cursor is still returned.
                                long lasttime = cf.getmEpochDate();
                                int timezone = mcity.getmTimeZone();
                                long currentTime = DateUtil.getEpochAfter(timezone);
                                if(lasttime < currentTime){
                                    Logging.d(TAG + "query:" + "But!It seem that the " + mcity.getmCityName() + "'s forcast data is overdue");
                                    syncForcast(mcity.getmCityServerId());
                                }
                                result.move(-1);
                                break;
                            } else {
                                Logging.d(TAG + "query:" + "Forcast data is null.It will sync later.");
                                // No stored rows: a refresh is queued and result is returned as
                                // read, with no forecast rows.
                                syncForcast(mcity.getmCityServerId());
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Logging.d(TAG + "query:" + "Can not match " + cityName);
                        break;
                    }
                } while(false);
                return result;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
    
    /**
     * Delegating to the shared pool runs the fetch off the calling thread and merges repeated
     * requests for the same city into one.
     */
    private void syncForcast(String mServerCityId){
        RequestWeatherProviderSyncPool.getInstance().syncForcast(mServerCityId, getContext());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
