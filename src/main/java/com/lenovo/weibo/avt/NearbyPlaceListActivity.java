/*
 * Lets the user choose one nearby place around a given latitude and longitude, returning it as a
 * Place under EXTRA_PLACE, or RESULT_CODE_DEL_PLACE from the title bar's right button. A caller
 * may pass places it already loaded; init fetches only when that list is empty. LoadingTask
 * requests page 1 for a sync or mPageIndex + 1 for a load-more, COUNT_ONCE_SYNC places at a time.
 * It parses the JSON "pois" array in the background, and onPostExecute merges the page into
 * mPlaceList on the main thread. The footer row triggers load-more and is removed once an empty
 * page arrives or the loaded count reaches the server's total_number.
 */
package com.lenovo.weibo.avt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.utlis.CustomJson;
import com.lenovo.weibo.Place;
import com.lenovo.weibo.WeiboApi;
import com.lenovo.weibo.WeiboException;
import com.lenovo.weibo.sina.SinaWeiboException;
import com.lenovo.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyPlaceListActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Page size sent with every placeNearbyPois request.
	 */
	public static final int COUNT_ONCE_SYNC              = 20;
	
	public static final String EXTRA_PLACE               = "EXTRA_PLACE";
	
	private static final String EXTRA_LAT				= "EXTRA_LAT";
	private static final String EXTRA_LON				= "EXTRA_LON";
	private static final String EXTRA_POIID             = "EXTRA_POIID";
	private static final String EXTRA_PLACES            = "EXTRA_PLACES";

	private static final int LOAD_TYPE_SYNC 	= 0;
	private static final int LOAD_TYPE_MORE 	= 1;
	
	/**
	 * Sent back when the title bar's ibRight button is pressed; no place extra comes with it.
	 */
	public static final int RESULT_CODE_DEL_PLACE 	= 1;
	
	private int mLoadType = LOAD_TYPE_SYNC;
	
	private WeiboApi mWeiboApi;
	
	private PullToRefreshListView mListView;
	
	private PlaceListAdapter mPlaceListAdapter;
	
	private LoadingTask mLoadPlaceTask;
	
	private String mNextCursor = null;
	private double mOriginalLat;
	private double mOriginalLon;
	private String mPoiid;
	/**
	 * The adapter wraps this same list, so clear and addAll on it show up after
	 * notifyDataSetChanged.
	 */
	ArrayList<Place> mPlaceList = new ArrayList<Place>();
	
	private View mLoadMoreView = null;
	private View mNoDataView = null;
	
	/**
	 * Number of the last page loaded successfully. A sync sets it to 1, and each load-more raises
	 * it by one.
	 */
	private int mPageIndex = 1;
	/**
	 * total_number from the latest response, used to decide whether another page exists.
	 */
	private int mTotalPlaceNum = 0;
	
	public static void actionShow(Activity fromActivity, long accountId, double lat, double lon, String poiid, ArrayList<Place> placeList, int requestCode)
	{
		Intent i = new Intent(fromActivity, NearbyPlaceListActivity.class);
		i.putExtra("EXTRA_ACCOUNT_ID", accountId);
		i.putExtra(EXTRA_LAT, lat);
		i.putExtra(EXTRA_LON, lon);
		i.putExtra(EXTRA_POIID, poiid);
		i.putParcelableArrayListExtra(EXTRA_PLACES, placeList);
		fromActivity.startActivityForResult(i, requestCode);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.place_list_activity);
		
		mWeiboApi = WeiboApi.getWeiboApiInstance(1);

		initTitleBar(R.string.poi_list_title, TITLE_BUTTON_CANCEL, TITLE_BUTTON_NO_PLACE);
		mListView = (PullToRefreshListView) findViewById(R.id.lvPlaceList);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				onSync();
			}
		});
		
		Intent intent = getIntent();
		// Missing coordinates default to 0.0.
		mOriginalLat = intent.getDoubleExtra(EXTRA_LAT, 0.0);
		mOriginalLon = intent.getDoubleExtra(EXTRA_LON, 0.0);
		mPoiid = intent.getStringExtra(EXTRA_POIID);
		// A missing list becomes an empty one, so the size checks in init and updateListView hold.
		mPlaceList = intent.getParcelableArrayListExtra(EXTRA_PLACES);
		if (mPlaceList == null) {
			mPlaceList = new ArrayList<Place>();
		}
		init();
	}
	
	private void init() {
		// Passing true keeps the no-data header off the first layout, since nothing has been
		// fetched yet.
		updateListView(true);
		
		// Places passed by the caller are shown as they are; only an empty list starts a sync and
		// shows the refreshing header.
		if (mPlaceList == null || mPlaceList.size() <= 0) {
			onSync();
			mListView.clickRefresh();
		}
	}
	
	private void onSync()
	{
		if(mLoadPlaceTask != null) {
			mLoadPlaceTask.cancel(true);
			mLoadPlaceTask = null;
		}
		
		mLoadType = LOAD_TYPE_SYNC;
		mLoadPlaceTask = new LoadingTask();
		mLoadPlaceTask.execute();
	}
	
	private void onLoadMore()
	{
		if(mLoadPlaceTask != null) {
			mLoadPlaceTask.cancel(true);
			mLoadPlaceTask = null;
		}
		
		mLoadType = LOAD_TYPE_MORE;
		mLoadPlaceTask = new LoadingTask();
		mLoadPlaceTask.execute(mNextCursor);
	}
	
	/**
	 * Non-empty list: the footer is attached and any no-data header removed. Empty list with a
	 * footer: only the footer is removed in this call. Empty list, no footer, after a fetch: the
	 * no-data header is removed first and re-added, so it appears once.
	 */
	private void updateListView(boolean isFirstInit) {
		if(mPlaceList.size() > 0) {
			if (mLoadMoreView == null)
				mLoadMoreView = getLayoutInflater().inflate(R.layout.more_item, null);
			
			if (mListView.getFooterViewsCount() <= 0)
				mListView.addFooterView(mLoadMoreView);
			
			if(mNoDataView != null) {
				mListView.removeHeaderView(mNoDataView);
			}
		} else if (mListView.getFooterViewsCount() > 0) {
			mListView.removeFooterView(mLoadMoreView);
		} else if(!isFirstInit && mPlaceList.size() <= 0) {
			if(mNoDataView == null) {
				mNoDataView = getLayoutInflater().inflate(R.layout.no_data_item, null);
			} else {
				mListView.removeHeaderView(mNoDataView);
			}
			
			mListView.addHeaderView(mNoDataView);
		}
		
		// Each call builds a new adapter on mPlaceList and sets the title listener again.
		mPlaceListAdapter = new PlaceListAdapter(this, mPlaceList);
		mListView.setAdapter(mPlaceListAdapter);
		
		setOnTitleViewClickListener(new OnTitleViewClickListener()
		{
			@Override
			public void OnTitleViewClick(View v)
			{
				switch (v.getId())
				{
					case R.id.ibRight:
						setResult(RESULT_CODE_DEL_PLACE);
						finish();
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	public void onDestroy()
	{
		if (mLoadPlaceTask != null)
		{
			mLoadPlaceTask.cancel(true);
			mLoadPlaceTask = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The no-data header counts among the header views, so taps on it fall outside the place
		// positions.
		if (position >= mListView.getHeaderViewsCount())
		{
			int pos = position - mListView.getHeaderViewsCount();
			if (pos < mPlaceList.size())
			{
				Place place = mPlaceList.get(pos);
				Intent intent = new Intent();
				intent.putExtra(EXTRA_PLACE, place);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			else if (pos == mPlaceList.size())
				onLoadMore();
		}
	}
	
	public class PlaceListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private List<Place> mItems;
		private Context mContext;
		
		public PlaceListAdapter(Context context, List<Place> it)
		{
			mInflater = LayoutInflater.from(context);
			mItems = it;
			mContext = context;
		}
		
		@Override
		public int getCount()
		{
			return mItems.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return mItems.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup par)
		{
			if (view == null)
			{
				view = mInflater.inflate(R.layout.location_item_view, null);
			}
			
			Place place = mItems.get(position);
			ImageView iv = (ImageView)view.findViewById(R.id.ivSeledPlace);
			// Marks the row whose poiid matches the one the caller passed as already selected.
			if (place.getPoiid() != null && place.getPoiid().equals(mPoiid)){
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.GONE);
			}
			TextView tv = (TextView) view.findViewById(R.id.tvItemName);
			
			// A missing or empty title or address is shown as a single space.
			if(place.getTitle() != null && place.getTitle().length() > 0){
				tv.setText(place.getTitle());
			}else {
				tv.setText(" ");
			}
			
			tv = (TextView) view.findViewById(R.id.tvItemContent);
			if(place.getAddress() != null && place.getAddress().length() > 0){
				tv.setText(place.getAddress());
			}else {
				tv.setText(" ");
			}
			
			iv = (ImageView) view.findViewById(R.id.head_icon);
			// The icon shows whether anyone has checked in there; the count follows, with the
			// localized R.string.num text.
			if(place.getCheckinUserNum() > 0){
				iv.setImageResource(R.drawable.near_count1);
			}else {
				iv.setImageResource(R.drawable.near_count0);
			}
			
			TextView tvUserCount = (TextView) view.findViewById(R.id.near_user_count);
			tvUserCount.setText(String.valueOf(place.getCheckinUserNum()) + " " + getString(R.string.num));
			
			return view;
		}
	}
	
	private class LoadingTask extends AsyncTask<String, Integer, WeiboException>
	{
		/**
		 * True when a page comes back empty or the loaded count reaches the total; onPostExecute
		 * then removes the footer.
		 */
		boolean mIsNomoreData = false;
		// The page fetched and its index; onPostExecute hands them to the list on the main thread.
		List<Place> mPage;
		int mPageLoaded;
		
		@Override
		protected WeiboException doInBackground(String ... params)
		{
			WeiboException result = null;
			try {
				// For example, after pages 1 and 2 mPageIndex is 2, so a load-more asks for page
				// 3. A sync always asks for page 1.
				int pageIndex = 1;
				if(mLoadType == LOAD_TYPE_MORE) {
					pageIndex = mPageIndex + 1;
				}
				
				String retString = mWeiboApi.placeNearbyPois(NearbyPlaceListActivity.this, (float) mOriginalLat, (float) mOriginalLon, null, COUNT_ONCE_SYNC, pageIndex, mAccount.getmToken());
				List<Place> placeList = new ArrayList<Place>();
				if(retString != null) {
					JSONObject json = new JSONObject(retString);
					JSONArray placeArray = json.getJSONArray("pois");
					for(int i=0; i<placeArray.length(); i++) {
						Place place = new Place(placeArray.getJSONObject(i));
						placeList.add(place);
					}
					mTotalPlaceNum = CustomJson.getInt("total_number", json);
				}
				
				if(placeList.size() > 0) {
					mPage = placeList;
					
					// Counts places held after this page: a sync starts from 0, a load-more from
					// the current size. For example, a total of 45, 40 shown and a page of 5 gives
					// 45 >= 45, so no more data.
					if ((mLoadType == LOAD_TYPE_SYNC ? 0 : mPlaceList.size()) + placeList.size() >= mTotalPlaceNum){
						mIsNomoreData = true;
					}
				} else {
					mIsNomoreData = true;
				}
				
				// Stored only when no exception was thrown, and applied to mPageIndex in
				// onPostExecute, so a failed load-more requests the same page next time.
				mPageLoaded = pageIndex;
			}catch (WeiboException e) {
				result = e;
			} catch (JSONException e) {
				// JSON errors are wrapped as a WeiboException so that onPostExecute has a single
				// error path.
				result = new SinaWeiboException(e);
			}
			
			return result;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if(mLoadType == LOAD_TYPE_MORE) {
				mLoadMoreView.findViewById(R.id.loadingProgress).setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onPostExecute(WeiboException result)
		{
			if(result != null) {
				onWeiboException(result);
				
				// If nothing could be shown, the screen closes after reporting the error.
				if(mPlaceList == null || mPlaceList.size() <= 0) {
					NearbyPlaceListActivity.this.finish();
				}
			} else {
				mPageIndex = mPageLoaded;
				if (mPage != null) {
					// A sync replaces the old places with this page; a load-more appends to them.
					if (mLoadType == LOAD_TYPE_SYNC) {
						mPlaceList.clear();
					}
					mPlaceList.addAll(mPage);
				}
				// A load-more only notifies the existing adapter. A sync goes through
				// updateListView so the footer and no-data header match the new contents.
				if(mLoadType == LOAD_TYPE_MORE) {
					mPlaceListAdapter.notifyDataSetChanged();
				} else {
					updateListView(false);
				}
			}
			
			if(mLoadType == LOAD_TYPE_MORE) {
				mLoadMoreView.findViewById(R.id.loadingProgress).setVisibility(View.GONE);
			} else {
				mListView.onRefreshComplete();
			}
			
			// This runs after updateListView, which may have just re-added the footer.
			if(mIsNomoreData) {
				mListView.removeFooterView(mLoadMoreView);
			}
			
			super.onPostExecute(result);
		}
	}
}
