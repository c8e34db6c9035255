/*
 * Lets the user pick a city near given coordinates and saves it as the location city. A caller
 * starts it for a result through actionShow, passing latitude, longitude, a change flag and the id
 * of the city to replace. onCreate reads those extras and starts SearchTask, which fetches nearby
 * cities from the weather source off the main thread while a progress dialog shows, fills mItems
 * and binds them to the list. Tapping a row saves that city through CityApi, returns its row id
 * under "_id" and finishes.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.lenovo.lewea.R;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.ServerCity;
import com.lenovo.weather.source.Source;
import com.lenovo.weather.utlis.CustomToast;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weather.utlis.SmplToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationCityListActivity extends Activity {
    private static final String EXTRA_LATITUDE   = "EXTRA_LATITUDE";
    private static final String EXTRA_LONGITUDE  = "EXTRA_LONGITUDE";
    private static final String EXTRA_IS_CHANGE_CITY = "EXTRA_IS_CHANGE_CITY";
    private static final String EXTRA_CHANGE_ID  = "EXTRA_CHANGE_ID";
    /**
     * Passed to SearchTask as its third parameter, which doInBackground does not read.
     */
    private String              mArea;
    /**
     * Database id, as text, of the city to replace; used only when mIsChangeCity is set.
     */
    private String              mChangeId;
    private double      mLatitude;
    private ListView            mListView;
    private double      mLongitude;
    private ProgressDialog      mProDialog;
    private SearchTask          mSearchTask;
    /**
     * Holds one map per result row with the keys city_id, city_name, city_des and timezone. The
     * click listener and the adapter read these keys, so they must stay in step with
     * onPostExecute.
     */
    private List<Map<String, Object>> mItems       = new ArrayList<Map<String, Object>>();
    // 标记是否是修改城市
    private boolean                   mIsChangeCity   = false;

    /**
     * Both overloads build the same intent; the Fragment overload delivers the result to that
     * fragment's onActivityResult.
     */
    public static void actionShow(Activity activity, double latitude, double longitude, boolean isChangeCity,
            String id, int requestCode) {
        Intent intent = new Intent(activity, LocationCityListActivity.class);
        intent.putExtra(EXTRA_LATITUDE, latitude);
        intent.putExtra(EXTRA_LONGITUDE, longitude);
        intent.putExtra(EXTRA_IS_CHANGE_CITY, isChangeCity);
        intent.putExtra(EXTRA_CHANGE_ID, id);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void actionShow(Fragment fragment, double latitude, double longitude, boolean isChangeCity,
            String id, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), LocationCityListActivity.class);
        intent.putExtra(EXTRA_LATITUDE, latitude);
        intent.putExtra(EXTRA_LONGITUDE, longitude);
        intent.putExtra(EXTRA_IS_CHANGE_CITY, isChangeCity);
        intent.putExtra(EXTRA_CHANGE_ID, id);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_results);
        mIsChangeCity = getIntent().getBooleanExtra(EXTRA_IS_CHANGE_CITY, false);
        mChangeId = getIntent().getStringExtra(EXTRA_CHANGE_ID);
        // Missing coordinates fall back to 0.0.
        mLatitude = getIntent().getDoubleExtra(EXTRA_LATITUDE, 0.0D);
        mLongitude = getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0.0D);
        mListView = (ListView) findViewById(R.id.searchResultsList);
        mProDialog = new ProgressDialog(this);
        mProDialog.setCanceledOnTouchOutside(true);
        init();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mItems directly, which holds because the adapter is built over
                // this same list.
                Map<String, Object> cityItem = mItems.get(position);
                // The timezone value is cast to Integer and unboxed, so onPostExecute must have
                // stored it as an Integer.
                long rowId = selCityFinsh((String) cityItem.get("city_id"), (String) cityItem.get("city_name"),
                        (Integer) cityItem.get("timezone"));
                Toast.makeText(LocationCityListActivity.this, R.string.relocation_success, Toast.LENGTH_SHORT).show();
                Intent resultIntent = new Intent();
                // The row id from CityApi.addUpdateLocationCity is what the caller receives.
                resultIntent.putExtra("_id", rowId);

                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancelling the task makes AsyncTask skip onPostExecute, so the list of a destroyed
        // activity is not touched; its dialog is dismissed here.
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
        mProDialog.dismiss();

        CustomToast.dissmissAllCustomToast(this);
        super.onDestroy();
    }

    /**
     * In change mode the old city is deleted first, then the location city is added or updated,
     * then it is made the default city.
     */
    private long selCityFinsh(final String cityId, final String cityName, final int timeZone) {
        // if choicely change the locationcity
        if (mIsChangeCity) {
            try {
                // Long.parseLong throws NumberFormatException for a null or non-numeric id. That
                // is caught, so the new city is still added with nothing deleted.
                CityApi.delCity(this, Long.parseLong(mChangeId));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        long rowId = CityApi.addUpdateLocationCity(this, cityId, cityName, null, timeZone);
        if (mIsChangeCity) {
            // Reads the location city back to get the id that setDefCity needs.
            AddedCity locationCity = CityApi.getLocationCity(this);
            CityApi.setDefCity(this, locationCity.getmId());
        }

        return rowId;
    }

    /**
     * Clears old rows and cancels any running task before starting a new one, so only one task
     * fills mItems at a time.
     */
    private void init() {
        mItems.clear();
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
        mSearchTask = new SearchTask();
        // The coordinates travel as strings and are parsed back in doInBackground.
        mSearchTask.execute(new String[] { String.valueOf(mLatitude), String.valueOf(mLongitude), mArea });
    }

    // search task, in the process of showing ProgressDialog
    private class SearchTask extends AsyncTask<String, Integer, Boolean> {
        private ArrayList<ServerCity> mCityList;

        @Override
        protected Boolean doInBackground(String... params) {
            // Only params[0] and params[1] are read.
            double latitude = Double.parseDouble(params[0]);
            double longitude = Double.parseDouble(params[1]);

            // Any exception from the source is logged and reported as false, and onPostExecute
            // then shows the failure toast.
            try {
                // get the locate info from the source
                mCityList = Source.getSourceInstance(LocationCityListActivity.this).getLocateInfoByLongLati(
                        LocationCityListActivity.this, latitude, longitude);
            } catch (Exception e) {
                Logging.d("OnlineSearchActivity SearchTask error", e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProDialog.setMessage(getResources().getString(R.string.searching));
            mProDialog.setCanceledOnTouchOutside(true);
            mProDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread, and the dialog is dismissed whatever the outcome.
            mProDialog.dismiss();
            // On failure, or when no cities come back, the activity stays open with an empty list.
            if (!result || mCityList == null || mCityList.size() == 0) {
                SmplToast.show(LocationCityListActivity.this, R.string.citySearchFail);
                return;
            }

            for (int i = 0; i < mCityList.size(); i++) {
                ServerCity city = mCityList.get(i);

                Map<String, Object> searchItem = new HashMap<String, Object>();
                searchItem.put("city_id", city.getmCityServerId());
                searchItem.put("city_name", city.getmCityName());
                searchItem.put("city_des", city.getmCityDescriptor());
                searchItem.put("timezone", city.getmTimeZone());
                mItems.add(searchItem);
            }

            if (mItems.size() < 1) {
                CustomToast.show(LocationCityListActivity.this, R.string.relocation_city_null);
                finish();
                return;
            }

            // Each row shows city_name and city_des in its two text views.
            SimpleAdapter adapter = new SimpleAdapter(LocationCityListActivity.this, mItems, R.layout.simple_list_item_2, new String[] {
                    "city_name", "city_des" }, new int[] { R.id.text1, R.id.text2 });

            mListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }

}
