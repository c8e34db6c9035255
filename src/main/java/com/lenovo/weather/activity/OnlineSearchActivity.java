/*
 * Lets the user find a city by a web search by name or by current position, then adds it or makes
 * it the default city and returns the new row id to the caller. A search click runs SearchTask off
 * the main thread, and its results replace both mServerCityList and the list adapter. A row click
 * reads that same list by position, so the two must stay in step. The locate button starts a
 * location request whose callback hands the coordinates to LocationCityListActivity, and that
 * screen's OK result is forwarded back as this screen's result. Search and locate share one
 * ProgressDialog, and cancelling it cancels any pending location request.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.data.ServerCity;
import com.lenovo.weather.location.HabitLocationListener;
import com.lenovo.weather.location.Location;
import com.lenovo.weather.net.HttpHelper;
import com.lenovo.weather.source.Source;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weather.utlis.SmplToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OnlineSearchActivity extends Activity implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Intent extra with the id of the city in use; it is read into mCityId and only passed on to
     * LocationCityListActivity.
     */
    public static final String KEY_ID = "KEY_ID";
    /**
     * Request code for LocationCityListActivity; onActivityResult matches it to forward that
     * screen's result.
     */
    private static final int REQUSET_CODE_LOCATION = 2;
    /**
     * Boolean intent extra; when true, a picked city goes through CityApi.changeDefCity instead of
     * CityApi.addNormalCity.
     */
    public static final String KEY_IS_CHANGE_CITY = "KEY_IS_CHANGE_CITY";

    private EditText mSearchEditText;
    private Button mBtnSearch;
    private ImageButton mBtnLocate;
    private ListView mListView;
    /**
     * Results of the last successful search, and the same list the adapter shows, so a clicked
     * position indexes it directly. It stays null until a search succeeds.
     */
    private ArrayList<ServerCity> mServerCityList;
    /**
     * At most one search task is kept; starting a new one cancels the previous task, and onDestroy
     * cancels it too.
     */
    private SearchTask mSearchTask;
    private Location mLocation;
    /**
     * Shared by searching and locating; each sets its own message before showing it.
     */
    private ProgressDialog mProDialog;
    private String mCityId; //目前用的城市id;
    private boolean mIsChangeCity = false; //是否更改默认城市；

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 无标签
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.online_search_activity);
        mLocation = Source.getLocationInstance(OnlineSearchActivity.this);
        mIsChangeCity = getIntent().getBooleanExtra(KEY_IS_CHANGE_CITY, false);

        mSearchEditText = (EditText) findViewById(R.id.searchInput);
        mBtnSearch = (Button) findViewById(R.id.btnSearch);
        mBtnLocate = (ImageButton) findViewById(R.id.btnLocate);
        mListView = (ListView) findViewById(R.id.searchList);

        mBtnSearch.setOnClickListener(this);
        mBtnLocate.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        mProDialog = new ProgressDialog(OnlineSearchActivity.this);
        mProDialog.setCanceledOnTouchOutside(true);
        // Cancelling it by an outside touch or back stops a pending location request.
        mProDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mLocation.cancleRequest();
            }
        });
        mCityId = getIntent().getStringExtra(KEY_ID);
        // The already-added cities are read once here, so the marks in the result list show the
        // state when the screen opened.
        existCity = CityApi
                .getUnLocationCity(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // Cancelling the task keeps onPostExecute from running against a destroyed activity, and
        // the location request is stopped for the same reason.
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
        stopRepositionCurCity();

        super.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only an OK result from the location picker closes this screen, and its data is passed
        // straight through; a cancelled pick leaves the user here to search again.
        if (REQUSET_CODE_LOCATION == requestCode && RESULT_OK == resultCode) {
            this.setResult(resultCode, data);
            finish();
        }

    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        ServerCity selectCity = mServerCityList.get(position);
        // A city whose server id is already stored is refused with a toast, and the screen stays
        // open.
        if (CityApi.isCityAlreadyAdded(getApplicationContext(),
                selectCity.getmCityServerId())) {
            SmplToast
                    .show(getApplicationContext(), R.string.cityFailHasAdd);

        } else {
            long inserted;
            if (mIsChangeCity) {
                inserted = CityApi.changeDefCity(getApplicationContext(),
                        selectCity.getmCityServerId(),
                        selectCity.getmCityName(),
                        selectCity.getmCityNameLanguage(),
                        selectCity.getmTimeZone());
            } else {
                inserted = CityApi
                        .addNormalCity(getApplicationContext(),
                                selectCity.getmCityServerId(),
                                selectCity.getmCityName(),
                                selectCity.getmCityNameLanguage(),
                                selectCity.getmTimeZone());
            }

            // The id returned by the add or change call is sent back under "_id" as a long.
            Intent i = new Intent();
            i.putExtra("_id", inserted);
            this.setResult(RESULT_OK, i);
            finish();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnSearch:
            // Input is trimmed first, so text of only spaces counts as empty and shows the hint
            // instead of searching.
            String searchKey = mSearchEditText.getText().toString().trim();
            if (!TextUtils.isEmpty(searchKey)) {
                if (mSearchTask != null) {
                    mSearchTask.cancel(true);
                    mSearchTask = null;
                }

                mSearchTask = new SearchTask();
                mSearchTask.execute(searchKey);
            } else {
                SmplToast.show(getApplicationContext(),
                        R.string.inputCItyNameHint);
            }

            break;
        case R.id.btnLocate:
            // Locating needs both a network connection and the network location provider; the GPS
            // provider is not checked.
            if (!HttpHelper.netable(OnlineSearchActivity.this)) {
                SmplToast.show(getApplicationContext(), R.string.netErrorMsg);
            } else {
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

                boolean isNetWorkOpen = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // With the network provider off, the user is sent to the system location settings
                // in a new task rather than waiting on a request.
                if (!isNetWorkOpen) {
                    SmplToast.show(getApplicationContext(),
                            R.string.repositionFail);
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                } else {
                    startRepositionCurCity();
                }
            }
            break;
        default:
            break;
        }
    }

    private void startRepositionCurCity() {
        // The dialog is shown before the request starts because the listener only acts while the
        // dialog is showing.
        mProDialog.setMessage(getResources()
                .getString(R.string.repositioning));
        mProDialog.setCanceledOnTouchOutside(true);
        mProDialog.show();
        mLocation.requestLocationUpdates(mLocationListener);

    }

    private HabitLocationListener mLocationListener = new HabitLocationListener() {

        @Override
        public void onLocationChanged(double lat, double lon) {

            // Only act while the positioning dialog is still shown
            if (true == mProDialog.isShowing()) {
                // A fix hands latitude, longitude, the change-city flag and the current city id to
                // the picker, which replies under REQUSET_CODE_LOCATION. Stopping afterwards
                // dismisses the dialog, so any later fix is ignored.
                LocationCityListActivity.actionShow(
                        OnlineSearchActivity.this, lat, lon, mIsChangeCity,
                        mCityId, REQUSET_CODE_LOCATION);
                stopRepositionCurCity();
            }
        }

        @Override
        public void onLocationFail() {
            // A failure only stops the request and closes the dialog; no message is shown.
            stopRepositionCurCity();
        }

    };

    private void stopRepositionCurCity() {
        // The request is cancelled first so no callback arrives after the dialog is gone. The
        // dismiss is skipped while the activity is finishing, since onDestroy also calls this.
        mLocation.cancleRequest();

        if (null != OnlineSearchActivity.this
                && !isFinishing()) {
            mProDialog.dismiss();
        }
    }

    private class SearchTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Filled on the background thread and read in onPostExecute on the main thread.
         */
        private ArrayList<ServerCity> mCityList;

        @Override
        protected Boolean doInBackground(String... params) {
            String searchKey = params[0];
            // Any exception from the web search is logged and reported as failure, so
            // onPostExecute shows the same toast as for an empty result.
            try {
                mCityList = CityApi.searchCityByWeb(
                        getApplicationContext(), searchKey);
            } catch (Exception e) {
                Logging.d("OnlineSearchActivity SearchTask error", e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProDialog.setMessage(getResources().getString(
                    R.string.searching));
            mProDialog.setCanceledOnTouchOutside(true);
            mProDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            mProDialog.dismiss();

            // Failure, a null list and an empty list all show one toast and leave the previous
            // results and adapter in place, so earlier rows stay clickable.
            if (!result || mCityList == null || mCityList.size() == 0) {
                SmplToast.show(getApplicationContext(),
                        R.string.citySearchFail);
            } else {
                // The field and the adapter get the same list, so positions in onItemClick match
                // the rows shown.
                mServerCityList = mCityList;
                mListView.setAdapter(new ServerCityListAdapter(
                        getApplicationContext(), mServerCityList));
                super.onPostExecute(result);
            }
        }
    }

    private class ServerCityListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<ServerCity> mServerCityList;
        private Context mContext;

        public ServerCityListAdapter(Context context, List<ServerCity> cityList) {
            mInflater = LayoutInflater.from(context);
            mServerCityList = cityList;
            mContext = context;
        }

        public int getCount() {
            return mServerCityList.size();
        }

        public Object getItem(int position) {
            return mServerCityList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view is set below on each call, including the added-mark
            // visibility in both branches.
            if (null == convertView) {
                convertView = mInflater.inflate(
                        R.layout.simple_list_item_2, null);
            }

            TextView text1 = (TextView) convertView
                    .findViewById(R.id.text1);
            TextView text2 = (TextView) convertView
                    .findViewById(R.id.text2);
            ImageView isAdded = (ImageView) convertView
                    .findViewById(R.id.isAdded);

            ServerCity city = mServerCityList.get(position);
            text1.setText(city.getmCityName());
            // The second line is a fixed prefix string followed by the city descriptor.
            text2.setText(getResources().getString(R.string.prex_str)
                    + city.getmCityDescriptor());
            // A row is marked as added when its server id is a key of existCity; a null map marks
            // nothing.
            if (existCity != null
                    && existCity.containsKey(city.getmCityServerId())) {
                isAdded.setVisibility(View.VISIBLE);
            } else {
                isAdded.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    // 已经添加的（非定位）城市
    Map<String, String> existCity = null;

}
