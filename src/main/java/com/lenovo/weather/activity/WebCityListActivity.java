/*
 * Shows a list of cities passed in as a serialized "cityList" extra and returns the one picked. A
 * row click reads listData by position and finishes with RESULT_OK and the extras "cityId",
 * "cityName" and "timeZone". Leaving without a pick sets no result here.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.data.ServerCity;

import java.util.ArrayList;

public class WebCityListActivity extends Activity {

    private ListView mListView;
    ArrayList<ServerCity> listData = new ArrayList<ServerCity>();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_results);

        mListView = (ListView) findViewById(R.id.searchResultsList);

        // get city list from the intent
        listData = (ArrayList<ServerCity>) getIntent()
                .getSerializableExtra("cityList");
        // The adapter and the click handler use the same list object, so positions match. The
        // extra must be present, since the adapter calls size on it.
        WebCitAdapter adapter = new WebCitAdapter(this, listData);

        // bindview
        mListView.setAdapter(adapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // get city id, name and timezone of the selected city
                ServerCity cityInfo = listData.get(position);
                String cityId = cityInfo.getmCityServerId();
                String cityName = cityInfo.getmCityName();
                // The time zone is read as an int and returned as an int extra.
                int timezone = cityInfo.getmTimeZone();

                //back to last activity
                Intent intent = new Intent();
                intent.putExtra("cityId", cityId);
                intent.putExtra("cityName", cityName);
                intent.putExtra("timeZone", timezone);
                setResult(RESULT_OK, intent);
                finish();
            }

        });

    }

    public class WebCitAdapter extends BaseAdapter {

        ArrayList<ServerCity> mWebCityList;
        private LayoutInflater mInflater;

        public WebCitAdapter(Context context, ArrayList<ServerCity> webCityList) {
            mInflater = LayoutInflater.from(context);
            mWebCityList = webCityList;
        }

        public int getCount() {
            return mWebCityList.size();
        }

        public Object getItem(int position) {
            return mWebCityList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call rather than reusing convertView. The row shows
            // the city name, its server id, and the name again in a third view.
            View view = mInflater.inflate(R.layout.simple_list_item_1, null);
            ServerCity city = mWebCityList.get(position);

            // show city name and city id
            TextView textTV = (TextView) view.findViewById(R.id.text);
            TextView textIdTV = (TextView) view.findViewById(R.id.text_id);
            TextView cityTV = (TextView) view.findViewById(R.id.city_name);
            textTV.setText(city.getmCityName());
            textIdTV.setText(city.getmCityServerId());
            cityTV.setText(city.getmCityName());

            return view;
        }

    }

}
