/*
 * Resolves the device's latitude, longitude and city for a HabitLocationListener. It first looks
 * up the current GSM cell id, then the area code, in a cached habit-location table; only if
 * neither matches does it start the Baidu LocationClient. Both the cache path and
 * MyLocationListenner store their result in mLatitude, mLongitude and mCityName and then post a
 * message to mHandler. The handler records a success in the habit table and calls the listener.
 * The table keeps a use count per row and evicts the least used row once it holds 1000 rows.
 */
package com.lenovo.weather.location;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lenovo.lewea.R;
import com.lenovo.weather.utlis.Logging;

import java.text.DecimalFormat;

public class LeBDLocation implements Location{

    public LocationClient mLocationClient = null;
    public HabitLocationListener mListener = null;
    private Context mContext = null;
    /**
     * Upper bound on rows in the habit-location table; once this many exist, addHabitLocation
     * deletes the lowest-Freq row before inserting.
     */
    private static final int MAX_RECORD_COUNT = 1000;
    /**
     * Last resolved coordinates and city. They are written just before MSG_SUCCESS is sent and are
     * read by the handler when that message runs.
     */
    private double mLatitude = 0.0;
    private double mLongitude = 0.0;
    private String mCityName = null;
    
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAIL = 1;
    
    /**
     * Built with the no-argument constructor, the handler runs on the Looper of the thread that
     * creates this object, so listener callbacks and habit-table writes happen there. Messages
     * that arrive while no listener is set are dropped.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message m){
            if(mListener != null){
                switch(m.what){
                case MSG_SUCCESS:
                    Logging.d("LeBDLocation handleMessage SUCCESS");
                    // The habit table is updated before the listener is told, so a success served
                    // from the cell cache also raises that row's Freq.
                    updateHabitLocation(mLatitude, mLongitude, mCityName);
                    mListener.onLocationChanged(mLatitude, mLongitude);
                    break;
                default:
                    Logging.d("LeBDLocation handleMessage FAIL");
                    mListener.onLocationFail();
                    break;
                }
            }
        }
    };
    
    /**
     * Registers one listener with the client and builds the option once; requestLocationUpdates
     * reapplies that option before each start.
     */
    public LeBDLocation(Context ctx){
        mContext = ctx;
        myListener = new MyLocationListenner();
        mLocationClient = new LocationClient(mContext);
        mLocationClient.registerLocationListener(myListener);
        locationOption = getLocationOption();
    }
    
    /**
     * Override method from Location
     * @param listener the HabitLocationListener to listen the result
     * 
     * The location is first looked up in the database by cid and lac.
     * If nothing is found there, Baidu location service is started.
     */
    public void requestLocationUpdates(HabitLocationListener listener) {
        // A later call replaces this listener, and every later message goes to the new one.
        mListener = listener;
        
        /**
         * check cid and lac in Database
         */
        GsmCellLocation gsmCellLocation = getGsmCellLocation();
        if(gsmCellLocation != null){
            int cid = gsmCellLocation.getCid();
            int lac = gsmCellLocation.getLac();
            Logging.d("LeBDLocation requestLocationUpdates cid=" + cid);
            Logging.d("LeBDLocation requestLocationUpdates lac=" + lac);
            
            DecimalFormat decimalFormat=new DecimalFormat("######0.00");
            
            // The cid lookup runs even for an invalid cid, but its row is used only when
            // isCidOrLacValid accepts the cid; the lac lookup is the fallback.
            String[] latiLongResult = getLatiLongByCid(cid);
            if(isCidOrLacValid(cid) && latiLongResult != null){
                //reslt[0]latitude, result[1]longitude, result[2]cityname
                mLatitude = Double.parseDouble(latiLongResult[0]);
                mLongitude = Double.parseDouble(latiLongResult[1]);
                // Rounds to two decimals by formatting and reparsing: 39.91567 becomes "39.92" and
                // then 39.92.
                mLatitude = Double.parseDouble(decimalFormat.format(mLatitude));
                mLongitude = Double.parseDouble(decimalFormat.format(mLongitude));
                mCityName = latiLongResult[2];
                // A cache hit is delivered through the handler, like a result from the location
                // client, rather than by calling the listener here.
                mHandler.sendEmptyMessage(MSG_SUCCESS);
                Logging.d("LeBDLocation requestLocationUpdates cid success mCityName=" + mCityName);
                Logging.d("LeBDLocation requestLocationUpdates mLatitude=" + mLatitude);
                Logging.d("LeBDLocation requestLocationUpdates mLongitude=" + mLongitude);
                return;
            }
            
            latiLongResult = getLatiLongByLac(lac);
            if(isCidOrLacValid(lac) && latiLongResult != null){
                //reslt[0]latitude, result[1]longitude, result[2]cityname
                mLatitude = Double.parseDouble(latiLongResult[0]);
                mLongitude = Double.parseDouble(latiLongResult[1]);
                mLatitude = Double.parseDouble(decimalFormat.format(mLatitude));
                mLongitude = Double.parseDouble(decimalFormat.format(mLongitude));
                mCityName = latiLongResult[2];
                mHandler.sendEmptyMessage(MSG_SUCCESS);
                Logging.d("LeBDLocation requestLocationUpdates lac success mCityName=" + mCityName);
                Logging.d("LeBDLocation requestLocationUpdates mLatitude=" + mLatitude);
                Logging.d("LeBDLocation requestLocationUpdates mLongitude=" + mLongitude);
                return;
            }
        }
        
        /**
         * start baidu location service 
         */
        mLocationClient.setLocOption(locationOption);
        // Reached when there is no GSM cell or neither cache lookup matched; results then arrive
        // through MyLocationListenner.
        mLocationClient.start();
    }

    public void cancleRequest(){
        // Stops the location client; a message already queued on the handler is still delivered.
        mLocationClient.stop();
    }
      
    
    /**
     * LeBDLocation implement BDLocationListener
     */
	public MyLocationListenner myListener = null;
    /**
     * Receives fixes from the location client. It only stores values and posts a message, leaving
     * listener calls and table writes to the handler.
     */
    public class MyLocationListenner implements BDLocationListener {

        public void onReceiveLocation(BDLocation location) {
        	
        	Logging.d("LeBDLocation onReceiveLocation");
        	
            // A null fix, or a coordinate equal to Double.MIN_VALUE, is reported as MSG_FAIL.
            if (location == null || !isLocationValid(location.getLatitude(), location.getLongitude())) {

            	if (location == null) {
                	Logging.d("LeBDLocation onReceiveLocation location==null");
                } else {
                    Logging.d("LeBDLocation onReceiveLocation LocationIsValid ");
                }
            	mHandler.sendEmptyMessage(MSG_FAIL);
            	Logging.d("LeBDLocation onReceiveLocation fail");
            	return;
            }
            
            DecimalFormat decimalFormat=new DecimalFormat("######0.00");//每位小数保留两位
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
            mLatitude = Double.parseDouble(decimalFormat.format(mLatitude));//format 返回的是字符串
            mLongitude = Double.parseDouble(decimalFormat.format(mLongitude));
            // The city comes from the address details requested in getLocationOption; a null city
            // becomes an empty string.
            mCityName = formatCityName(mContext, location.getCity());
            mHandler.sendEmptyMessage(MSG_SUCCESS);
            Logging.d("LeBDLocation onReceiveLocation mLatitude Fr=" + mLatitude);
            Logging.d("LeBDLocation onReceiveLocation mLongitude=" + mLongitude);
            Logging.d("LeBDLocation onReceiveLocation mCityName=" + mCityName);
            Logging.d("LeBDLocation onReceiveLocation location=" + location.toString());
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }
    
    /**
     * Treats Double.MIN_VALUE, the smallest positive double, in either coordinate as no fix; any
     * other value, including 0.0, is accepted.
     */
    boolean isLocationValid(double latitude, double longitude) {
        if (Double.MIN_VALUE == latitude || Double.MIN_VALUE == longitude) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Returns the cell only for a GSM phone whose current cell is a GsmCellLocation. Otherwise it
     * returns null, which skips the cache lookups and makes updateHabitLocation match rows by
     * coordinates.
     */
    private GsmCellLocation getGsmCellLocation(){
        TelephonyManager tel = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        CellLocation cell = tel.getCellLocation();
        if(tel.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM && cell instanceof GsmCellLocation){
            cell = (GsmCellLocation)cell;
        }else{
            cell = null;
        }
        return (GsmCellLocation)cell;
    }
    
    /**
     * cid and lac is illegal if cid = -1 or >= 65535
     * @param cidOrLac int cid or lac
     */
    private boolean isCidOrLacValid(int cidOrLac){
        // Accepts any value other than -1 that is below 65535: 0 and 65534 pass, while 65535 and
        // -1 fail.
        if (-1 != cidOrLac && 65535 > cidOrLac) {
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Takes the first row whose Cid matches. It returns latitude and longitude as decimal strings
     * plus the Area name, or null when no row matches.
     */
    private String[] getLatiLongByCid(int cid){
        String[] result = null;
        String[] projection = new String[]{"_id", 
                "Latitud", 
                "Longitude",
                "Area"};
        String selection = "Cid=" + cid;
        Cursor cur = mContext.getContentResolver().query(Habit.LOCATION_CONTENT_URI, projection, selection, null, null);
        try {
            if (cur != null && cur.moveToFirst()) {
                result = new String[]{String.valueOf(cur.getDouble(cur.getColumnIndex("Latitud"))),
                        String.valueOf(cur.getDouble(cur.getColumnIndex("Longitude"))),
                        cur.getString(cur.getColumnIndex("Area"))};
                if ("".equals(result[0]) || "".equals(result[1])) {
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
     * Same lookup as getLatiLongByCid but matched on Lac, so any cell in the same area can reuse a
     * stored position.
     */
    private String[] getLatiLongByLac(int lac) {
        String[] result = null;
        String[] projection = new String[]{"_id", 
                "Latitud", 
                "Longitude",
                "Area"};
        String selection = "Lac=" + lac;
        Cursor cur = mContext.getContentResolver().query(Habit.LOCATION_CONTENT_URI, projection, selection, null, null);
        try {
            if (cur != null && cur.moveToFirst()) {
                result = new String[]{String.valueOf(cur.getDouble(cur.getColumnIndex("Latitud"))),
                        String.valueOf(cur.getDouble(cur.getColumnIndex("Longitude"))),
                        cur.getString(cur.getColumnIndex("Area"))};
                if ("".equals(result[0]) || "".equals(result[1])) {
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
     * Update table LOCATION_CONTENT_URI
     */
    private void updateHabitLocation(double latitude, double longitude, String name){
        // With a GSM cell, a row is matched on both Cid and Lac; without one, it is matched on the
        // exact rounded coordinates.
        int cid = 0;
        int lac = 0;
        String selection;
        GsmCellLocation gsmCellLocation = getGsmCellLocation();
        if(gsmCellLocation != null){
            cid = gsmCellLocation.getCid();
            lac = gsmCellLocation.getLac();
            selection = "Cid=" + cid + " AND "
                + "Lac=" + lac;
        }else{
            selection = "Latitud=" + latitude + " AND "
                + "Longitude=" + longitude;
        }
        
        String[] projection = new String[]{"_id", "Freq"};
        Cursor cur = mContext.getContentResolver().query(Habit.LOCATION_CONTENT_URI, projection, selection, null, null);
        try{
            // An existing row has its Freq raised by one; when no row matches, a new row is
            // inserted with Freq 1.
            if(cur != null && cur.moveToFirst()){
                int freq = cur.getInt(cur.getColumnIndex("Freq"));
                freq++;
                Uri updateUri = ContentUris.withAppendedId(
                    Habit.LOCATION_CONTENT_URI, 
                    cur.getInt(cur.getColumnIndex("_id")));
                ContentValues values = new ContentValues();
                values.put("Freq", freq);
                mContext.getContentResolver().update(updateUri, values, null, null);
            }else{
                addHabitLocation(latitude, longitude, name, cid, lac);
            }
        }finally{
            if(cur != null){
                cur.close();
            }
        }
    }
    
    private void addHabitLocation(double latitude, double longitude, String name, int cid, int lac){
        String[] projection = new String[]{"_id"};
        // Rows are read in ascending Freq, so the first one is the least used. At most one row is
        // deleted per insert, which keeps the table at MAX_RECORD_COUNT rows.
        Cursor cur = mContext.getContentResolver().query(Habit.LOCATION_CONTENT_URI, projection, null, null, "Freq ASC");
        try{
            if(cur != null && cur.getCount() >= MAX_RECORD_COUNT){
                cur.moveToFirst();
                Uri delUri = ContentUris.withAppendedId(Habit.LOCATION_CONTENT_URI, cur.getInt(cur.getColumnIndex("_id")));
                mContext.getContentResolver().delete(delUri, null, null);
            }
        }finally{
            if(cur != null){
                cur.close();
            }
        }
        
        ContentValues values = new ContentValues();
        // Cid and Lac are stored only when they are non-zero and valid. A value of 0 also means
        // there was no GSM cell, since updateHabitLocation starts both at 0.
        if(0 != cid && isCidOrLacValid(cid)){
            values.put("Cid", cid);
        }
        
        if(0 != lac && isCidOrLacValid(lac)){
            values.put("Lac", lac);
        }
        values.put("Latitud", latitude);
        values.put("Longitude", longitude);
        values.put("Freq", 1);//first
        values.put("Area", name);
        mContext.getContentResolver().insert(Habit.LOCATION_CONTENT_URI, values);
    }
    

    /**
     * Built once in the constructor and reapplied on every start of the client.
     */
    LocationClientOption locationOption;
    /**
     * Baidu location option and result type configures
     */
    private LocationClientOption getLocationOption(){
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(false);
        // Asks for latitude and longitude in the bd09ll coordinate system, which is what gets
        // cached and reported.
        option.setCoorType("bd09ll");
        option.setAddrType("all");
        option.setScanSpan(100);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // Address details are requested so the fix carries a city name for formatCityName.
        option.setIsNeedAddress(true);
        return option;
    }

    /**
     * Strips the city suffix from the Baidu city name.
     * @param name the baidu cityName
     */
    private String formatCityName(Context context, String name) {
        if(name == null) return "";
    
        //get a suffix of cityName 
        String suffix = context.getString(R.string.filter_string_city);
        
        // The suffix is removed only when something remains: with suffix "X", "FooX" becomes "Foo"
        // while "X" stays "X".
        if(name.endsWith(suffix)) {
            String stripped = name.substring(0, name.length() - suffix.length());
            if(stripped != null && stripped.length() > 0){
                name = stripped;
            }
        }
        return name;
    }
}
