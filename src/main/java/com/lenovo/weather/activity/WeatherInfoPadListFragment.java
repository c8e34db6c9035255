/*
 * Shows the saved cities as a pull-to-refresh list with a trailing add-city row, each row giving
 * the city name and today's weather and temperature range from a map filled from stored forecast
 * data. initView reloads the cities on every resume, moves the default city to the top, restores
 * the selected row by its stored id and binds a fresh adapter. Tapping a row highlights it and
 * passes the city id to the host's OnCityItemClickListener; long-pressing opens a dialog to make
 * the city default or delete it, and both choices update storage first and then the in-memory
 * list, default index and selection. Pull-to-refresh runs RefreshTask to download forecasts for
 * every city and reloads the list on success, while a receiver registered between onCreateView and
 * onDestroyView refreshes only today's forecasts. When no cities remain, the add-city screen is
 * started and the host activity finished.
 */
package com.lenovo.weather.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.utlis.StartAvtUtil;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.CurrentConditions;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.net.HttpHelper;
import com.lenovo.weather.utlis.CustomToast;
import com.lenovo.weather.widget.AlwaysMarqueeTextView;
import com.lenovo.weather.widget.CustomListView;
import com.lenovo.weather.widget.WeatherInfoPageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherInfoPadListFragment extends Fragment implements AbsListView.OnScrollListener {

	/**
	 * Request code passed with each start of the add-city screen.
	 */
	private static final int REQUSET_CODE_ADD_CITY = 0;
	/**
	 * Results returned by RefreshTask.doInBackground; one failed forecast download makes the
	 * result REFRESH_FAILURE.
	 */
	private static final int REFRESH_FAILURE = 1;
	private static final int REFRESH_SUCCESS = 0;
    /**
     * True while the list flings, false after it goes idle or is touch-scrolled; set only in
     * onScrollStateChanged.
     */
    private boolean mAdapterLock = false;
    private OnCityItemClickListener mOnCityItemClickListener;
	CustomListView mListView;
	FrameLayout mWeatherInfoList;
	WeatherAdapter weatherAdapter;
	private MyReceiver mMyReceiver;

	/**
	 * Index into mCityList of the highlighted city, not a list row; getView compares it with each
	 * row's city index.
	 */
	int mSelectedPosition = 0;
	// accord id to got the position 
	long mSelectedId = 0;
	/**
	 * The running refresh, if any; a new pull cancels it before starting another, and
	 * onDestroyView cancels it.
	 */
	RefreshTask mRefreshTask;
	/**
	 * Same list object the adapter holds, since the adapter is built from it and updateCityList
	 * passes it again, so removing or reordering here changes what the adapter shows.
	 */
	List<AddedCity> mCityList = new ArrayList<AddedCity>();
	/**
	 * Index of the default (type 1) city in mCityList, or -1 before one is found.
	 */
	private int mDefCityIndex = -1;
    private long mShowCityDbId = -1;
    /**
     * Today's forecast per city, keyed by city server id; rows with no entry show blank weather
     * and temperature.
     */
    Map<String, Forcast> cityInfoMap = new HashMap<String, Forcast>();
    /**
     * Set in onCreate; decides whether an empty city list opens the add-city screen before the
     * activity finishes.
     */
    private boolean mBFistLaunchActivity;
	

    public static WeatherInfoPadListFragment newInstance() {
        return new WeatherInfoPadListFragment();
    }
    
    /**
     * Stores the city id under "id" so onCreate can copy it into mSelectedId and initView can
     * highlight that city.
     */
    public static WeatherInfoPadListFragment newInstance(long selectedId) {
    	WeatherInfoPadListFragment f = new WeatherInfoPadListFragment();

        Bundle args = new Bundle();
        args.putLong("id", selectedId);
        f.setArguments(args);

        return f;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBFistLaunchActivity = true;
				
		Bundle bundle = getArguments();
        if (bundle != null){
        	mSelectedId = bundle.getLong("id");
        }
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.weather_info_pad_list_fragment, container, false);

		setupViews(root);
		
		// Registered here and unregistered in onDestroyView, so the receiver lives only as long as
		// the view.
		mMyReceiver = new MyReceiver(getActivity());
		mMyReceiver.registerAction();
		
		return root;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A task cancelled this way does not run onPostExecute, so it cannot touch the list after
		// the view is gone.
		if(mRefreshTask != null){
			mRefreshTask.cancel(true);
			mRefreshTask = null;
		}
		
		if(mMyReceiver != null){
			getActivity().unregisterReceiver(mMyReceiver);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so cities added or changed in another screen appear after
		// returning.
		initView();

	}

	private void setupViews(View root) {
		
		mListView =   (CustomListView) root.findViewById(R.id.listView1);  
		mListView.addCustomOnScrollListener(this); 
		
		mListView.setonRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {

			    // Without network the refresh animation is ended at once, since no task will call
			    // onRefreshComplete.
			    if(!HttpHelper.netable(getActivity())) {
	                CustomToast.show(getActivity(), R.string.netErrorMsg);
	                mListView.onRefreshComplete();
	            }else{
					// At most one refresh runs: an earlier task is cancelled before the new one
					// starts.
					if(mRefreshTask != null){
						mRefreshTask.cancel(true);
						mRefreshTask = null;
					}
					mRefreshTask = new RefreshTask();
					mRefreshTask.execute();
				}
			}
		});

		// Footer row after the last city; tapping it opens the add-city screen.
		View footerView = getActivity().getLayoutInflater().inflate(R.layout.list_fragment_add_city_item, null);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Click positions count header rows, so they are shifted to city indexes. Example:
				// with one header and three cities the footer is at list position 4, becomes 3,
				// equals getCount and opens the add-city screen.
				int headerViewsCount = mListView.getHeaderViewsCount();  
		        position -= headerViewsCount;

				// the footer item after the last city opens the add-city screen
				if(position == weatherAdapter.getCount()){
					StartAvtUtil.startAddCityActivity(WeatherInfoPadListFragment.this, REQUSET_CODE_ADD_CITY);
					return;
				}else if (position >= 0 && position<mCityList.size() && mOnCityItemClickListener !=null){
	        		// Highlights the row, then notifies the host with the city's database id,
	        		// onCityItemClickPre before onCityItemClick.
	        		long cityId = mCityList.get(position).getmId();
	        		setItemSelected(position);
	        		weatherAdapter.notifyDataSetChanged();
	        		mOnCityItemClickListener.onCityItemClickPre(cityId);
	        		mOnCityItemClickListener.onCityItemClick(cityId);
	        		return;
	        	}
			}  

		});

		mListView.setOnItemLongClickListener(new ListLongClickListener());
		mListView.addFooterView(footerView);
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,  
            int visibleItemCount, int totalItemCount) {  
   
    }  

    @Override 
    public void onScrollStateChanged(AbsListView view, int scrollState) { 
    	// Idle and touch scrolling clear the lock and bring locked WeatherInfoPageView children up
    	// to date; a fling sets the lock.
    	switch (scrollState) { 
    	       case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
    	       case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                   mAdapterLock = false;
                   int count = mListView.getCount();
                   for (int i = 0; i<count; i++) {
                       View child = mListView.getChildAt(i);
                       if (child instanceof WeatherInfoPageView) {
                       	WeatherInfoPageView pageView = (WeatherInfoPageView) child;
                       	if (pageView.isLock()) {
                       		pageView.updateViewSync(true, false);
                       	}
                       }
                   }
                   break;  
    	    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                   mAdapterLock = true;
    	    	break; 
    	    default:
    	    	break;
              
            }  
    	
    }
    
	/**
	 * Maps the long-pressed row to a city with position - 1, treating list position 1 as the first
	 * city, and offers the default and delete actions in a dialog.
	 */
	class ListLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (mCityList == null || mCityList.size() == 0) {
				return false;
			}
			// Rejects rows past the last city, such as the footer: with three cities the footer at
			// position 4 gives index 3, and 3 <= 3 returns false.
			if (mCityList.size() <= position-1) {
				return false;
			}

			final AddedCity cityInfo = mCityList.get(position-1);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
			// The dialog listener keeps the city index, used later to set the default or delete.
			CityDialogClickListener dialogListener = new CityDialogClickListener(
					getActivity(), cityInfo.getmCityServerId(),
					position - 1);
				dialogBuilder.setTitle(cityInfo.getmCityName());
				dialogBuilder
						.setItems(R.array.city_oper_items, dialogListener);
				dialogBuilder.show();
			// Returning true consumes the press, so no item click follows it.
			return true;
			
						
		}
		
	}
    
    /**
     * Both methods get the city's database id. Row clicks and deleting the selected city call
     * onCityItemClickPre then onCityItemClick; making a city default calls only
     * onCityItemClickPre.
     */
    public interface OnCityItemClickListener {
    	public void onCityItemClickPre(long cityId);
    	public void onCityItemClick(long cityId);
    }
    
    /**
     * Applies the long-press dialog's choice to the city at index mPosition in mCityList.
     */
    class CityDialogClickListener implements DialogInterface.OnClickListener {

		private String mCityServerId;
		private int mPosition;
		@SuppressWarnings("unused")
		private Context mContext;

		public CityDialogClickListener(Context context, String cityServerId,
				int position) {
			mContext = context;
			mCityServerId = cityServerId;
			mPosition = position;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// item 0: set as default city, item 1: delete city
			if (which == 0) {
				// Type 1 marks the default city and type 2 a regular one. Until initView finds a
				// type 1 city mDefCityIndex is -1, and nothing is demoted.
				if (mDefCityIndex >= 0 && mDefCityIndex < mCityList.size()) {
					mCityList.get(mDefCityIndex).setmType(2);
				}
				mDefCityIndex = mPosition;
				mCityList.get(mDefCityIndex).setmType(1);
				long id = mCityList.get(mPosition).getmId();
				// Stores the new default before the in-memory list is reordered.
				CityApi.setDefCity(getActivity(), id);

				// Moves the new default to the top to match initView's order. Example: [A default,
				// B, C] with C chosen gives A type 2, C type 1, then [C, A, B] with mDefCityIndex
				// 0.
				AddedCity defCityInfo = mCityList.get(mPosition);
				mCityList.remove(mPosition);
				mCityList.add(0, defCityInfo);
				mDefCityIndex = 0;
				weatherAdapter.updateCityList(mCityList);
				
				mListView.closeTranslationedItems();
				weatherAdapter.notifyDataSetChanged();
				// The default city is now selected at index 0, and the host is told through
				// onCityItemClickPre only.
				setItemSelected(0);
				mOnCityItemClickListener.onCityItemClickPre(id);
					
			} else if (which == 1) {
				onItemDeled(mPosition);

			}
		}

	}
    
    
    /**
     * Deletes the city at index pos from storage and, only if that succeeds, from the shared list,
     * then fixes mDefCityIndex and the selection. Indexes at or past the list size are ignored.
     */
    public void onItemDeled(int pos) {
    	if( pos  < weatherAdapter.mCityList.size()){
    		long id = weatherAdapter.mCityList.get(pos).getmId();
    		boolean isDelete = CityApi.delCity(getActivity(), id);
    		if(isDelete){
    			weatherAdapter.mCityList.remove(pos);
    			// When the default itself was removed, the stored default is looked up again and
    			// marked type 1 at its index in the shortened list.
    			if(mDefCityIndex == pos){
        			AddedCity addCity = CityApi.getDefCity(getActivity());
        			if(addCity != null)
        			for(int i = 0; i < mCityList.size(); i++){
        				AddedCity cityInfo = mCityList.get(i);
        				if(cityInfo.getmId() == addCity.getmId()){
        					cityInfo.setmType(1);
        					mDefCityIndex = i;
        					break;
        				}
        			}
        		}
        		else if(pos < mDefCityIndex){
        			mDefCityIndex--;
        		}

        		// Deleting the selected city selects the first one and notifies the host as a
        		// click does; deleting one above it keeps the same city selected at its shifted
        		// index.
        		if (pos == mSelectedPosition && mCityList != null && mCityList.size()>0) {
        			long defId = mCityList.get(0).getmId();
        			setItemSelected(0);
            		mOnCityItemClickListener.onCityItemClickPre(defId);
            		mOnCityItemClickListener.onCityItemClick(defId);
        		} else if (pos < mSelectedPosition) {
        			setItemSelected(mSelectedPosition - 1);
        		}
        		
        		weatherAdapter.notifyDataSetChanged();
        		// With no cities left the add-city screen is opened and the host activity
        		// finished.
        		if(mCityList == null || mCityList.size() <= 0){
        			StartAvtUtil.startAddCityActivity(this, REQUSET_CODE_ADD_CITY);
        			getActivity().finish();
        		}

    		}
    		
    	}
    }

    
    /**
     * Reloads the visible cities from CityApi, fills today's forecasts, puts the default city
     * first, restores the selected index from mSelectedId and binds a new adapter.
     */
    private void initView(){
    	mCityList = CityApi.getAllVisibleCity(getActivity());
		if(mCityList != null && mCityList.size()>0){
			initCityTodayInfoByList();
			// move the city whose type equals 1 (default city) to the first item
			for (int i = 0; i < mCityList.size(); i++) {
				AddedCity cityInfo = mCityList.get(i);
				if(cityInfo.getmType() == 1){
					mCityList.remove(i);
					mCityList.add(0, cityInfo);
					mDefCityIndex = 0;
					break;
				}
			}
			if(mShowCityDbId>0){
				for (int i = 0; i < mCityList.size(); i++) {
					AddedCity cityInfo = mCityList.get(i);
					if(cityInfo.getmId() == mShowCityDbId){
						break;
					}
				}
				mShowCityDbId = -1;
			}
			// Runs after the reorder so the index points at the city's new place.
			setItemSelectedPositionById(mSelectedId);
			weatherAdapter = new WeatherAdapter(getActivity(), mCityList);
    		mListView.setAdapter(weatherAdapter);
    		weatherAdapter.notifyDataSetChanged();
		}else{
			// With no cities, the add-city screen opens only while the flag from onCreate is set;
			// the activity is finished either way.
			if(mBFistLaunchActivity)
				StartAvtUtil.startAddCityActivity(this, REQUSET_CODE_ADD_CITY);
			getActivity().finish();
		}    	
    }
    
    /**
     * Reads each city's stored forecast for today in its time zone and keeps it in cityInfoMap;
     * entries are added or replaced here, not removed. Redraws only if an adapter exists, since
     * initView calls this before creating one.
     */
    private void initCityTodayInfoByList() {
        for (int i=0; i <  mCityList.size(); i++) {
    		AddedCity cityInfo =  mCityList.get(i);
    		Forcast forcast = WeaherApi.getTodayForcasts(getActivity(), cityInfo.getmCityServerId(), cityInfo.getmTimeZone());
    		cityInfoMap.put(cityInfo.getmCityServerId(), forcast);
    	}
        if(weatherAdapter != null)
        	weatherAdapter.notifyDataSetChanged();
	}
    
	/**
	 * Precondition: position must be a valid index into mCityList.
	 */
	public void setItemSelected(int position) {
    	mSelectedPosition = position;
    	// initView finds the picked city again by this id on resume.
    	mSelectedId = mCityList.get(position).getmId();
    }

    /**
     * Finds the index of the city with this database id; if none matches, mSelectedPosition is
     * left as it was.
     */
    public void setItemSelectedPositionById(long id) {
        for (int i = 0; i < mCityList.size(); i++) {
			AddedCity city = mCityList.get(i);
			if(id == city.getmId()) {
				mSelectedPosition = i;
				break;
			}
		}
    }
    
	public void setOnCityItemClickListener(
			OnCityItemClickListener onCityItemClickListener) {
		mOnCityItemClickListener = onCityItemClickListener;
	}

  
  
    
	/**
	 * Binds one row per city from mCityList and cityInfoMap; the add-city footer is not counted.
	 */
	private class WeatherAdapter extends BaseAdapter {
    	List<AddedCity>	mCityList;
    	String strWeaTo="";
    	Context mContext;
        private LayoutInflater mInflater;
        public WeatherAdapter(Context context,List<AddedCity>	CityList) {
        	mContext = context;
        	mCityList = CityList;
            mInflater = LayoutInflater.from(context);
            // The connector between day and night weather depends on the configured weather
            // source.
            switch (WeatherConfig.getWeatherSourceType(context)) {
			case WeatherConfig.SOURCE_TYPE_ACCU:
				strWeaTo=context.getString(R.string.weather_to);
				break;
			default:
				strWeaTo=context.getString(R.string.weather_to_sina);
				break;
			}
        }
        
        public void updateCityList(List<AddedCity>	CityList){
        	mCityList = CityList;
        }
        
        @Override  
        public int getCount() {  
        	return mCityList.size();
        }

        @Override  
        public Object getItem(int position) {  
            return mCityList.get(position);  
        }  
  
        @Override  
        public long getItemId(int position){  
            // Returns the position as id; the click handler reads city ids from mCityList, not
            // this value.
            return position;  
        }  
        @Override  
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHold holder;
        	
            if (convertView == null) {  
                convertView = mInflater.inflate(R.layout.weather_info_city_item, null);
            }
            // Resets the background because a recycled row may still carry another city's
            // highlight.
            convertView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            holder = (ViewHold)convertView.getTag(); 
            
            // The holder is made once per inflated row and stored as its tag; later binds only
            // update its position.
            if(holder==null){
            	AlwaysMarqueeTextView weatherTV;
            	AlwaysMarqueeTextView cityTV;
            	TextView temperatureTV;
            	ImageView cityLocate;
            	ImageView cityDef;
            	weatherTV = (AlwaysMarqueeTextView) convertView.findViewById(R.id.weather_page_weather);
            	cityTV = (AlwaysMarqueeTextView) convertView.findViewById(R.id.weather_page_city);
        		temperatureTV = (TextView) convertView.findViewById(R.id.temperature_txt);
        		cityLocate = (ImageView) convertView.findViewById(R.id.city_locate);
        		cityDef = (ImageView) convertView.findViewById(R.id.city_def);
        		
            	holder = new ViewHold(position, weatherTV, cityTV, temperatureTV, cityDef, cityLocate);
            	convertView.setTag(holder);
            }
            else{
            	holder.mPosition = position;
            }
            AddedCity city = mCityList.get(position);
            // Highlights the row whose city index equals mSelectedPosition.
            if(holder.mPosition == mSelectedPosition) {
            	convertView.setBackgroundResource(R.drawable.city_item_pressed);

			}
            Forcast forcast = cityInfoMap.get(city.getmCityServerId());
            
            holder.mCityTV.setText(city.getmCityName());
        	if (forcast != null) {  
        		holder.mWeatherTV.setVisibility(View.VISIBLE);
        		String status = forcast.getmWeatherDay();
            	String statusNight = forcast.getmWeatherNight();
            	// When day and night differ the text is day, connector, night, e.g. Sunny and Rain
            	// become Sunny + strWeaTo + Rain; equal values show once.
            	if (!status.equals(statusNight)) {
            		status += strWeaTo + statusNight;
            	}         	
            	holder.mWeatherTV.setText(status);
            	// Shows max, the "to" string, then min, each converted by WeatherConfig, followed
            	// by the unit string.
            	holder.mTemperatureTV.setText(
            			WeatherConfig.getTemperatureValue(mContext,forcast.getmMaxTemperature())
    					+ mContext.getResources().getString(R.string.to)
    					+ WeatherConfig.getTemperatureValue(mContext,forcast.getmMinTemperature())
						+ WeatherConfig.getTemperatureUnitString(mContext));
	        } else {
	        	holder.mWeatherTV.setText("");
	        	holder.mTemperatureTV.setText("");
	        }    	
            
            
        	return convertView;  
        }  
        
    	
    	
    }
    
    /**
     * Caches a row's child views and the city index it last showed, which getView compares with
     * mSelectedPosition.
     */
    class ViewHold{
    	int mPosition;
    	AlwaysMarqueeTextView mWeatherTV;
    	AlwaysMarqueeTextView mCityTV;
    	TextView mTemperatureTV;
    	ImageView mCityDef;
    	ImageView mCityLocate;
    	
    	ViewHold(int position, AlwaysMarqueeTextView weatherTV, AlwaysMarqueeTextView cityTV,
    			TextView temperatureTV, ImageView cityDef,ImageView cityLocate){
    		mPosition = position;
    		mWeatherTV = weatherTV;
    		mCityTV = cityTV;
    		mTemperatureTV = temperatureTV;
    		mCityDef = cityDef;
    		mCityLocate = cityLocate;
    	}
    }


	class RefreshTask extends AsyncTask<String, Void, Integer> {
		// Copied on the UI thread, where a delete or initView changes mCityList.
		private final List<AddedCity> mCities = new ArrayList<AddedCity>(mCityList);

		@Override  
	    protected Integer doInBackground(String... params) {	        
			// Downloads forecasts and current conditions for each city and stores them through
			// WeaherApi. One failed forecast download marks the whole refresh failed, yet later
			// cities are still fetched; a failed current-conditions download leaves the result
			// unchanged.
			int result = REFRESH_SUCCESS;
			for(int i = 0; i < mCities.size(); i++){
				String cityServerId = mCities.get(i).getmCityServerId();
				ArrayList<Forcast> forcastList= WeaherApi.syncForcastByWeb(getActivity(), cityServerId);
				if (forcastList!=null) {
					WeaherApi.fillForcastData(getActivity(), cityServerId, forcastList);
				}else {
					result = REFRESH_FAILURE;
				}	

				CurrentConditions currentConditions = WeaherApi.syncCurrentConditionsByWeb(getActivity(), cityServerId);
				if (currentConditions!=null) {
					WeaherApi.fillCurrentConditionsData(getActivity(), cityServerId, currentConditions);
				}
			}
			return result;
		}  
		  
	    @Override  
	    protected void onPreExecute() {  
	    	super.onPreExecute();
        }  
	  
	    @Override  
	    protected void onPostExecute(Integer result) { 
			// On success the last update time is saved in milliseconds and initView reloads the
			// list from stored data; the refresh animation ends in both cases.
			if(REFRESH_FAILURE == result) {
				CustomToast.show(getActivity(), R.string.refresh_failure);				
			} else {
				WeatherConfig.setLastUpdateTime(getActivity(), new Date().getTime());
				CustomToast.show(getActivity(), R.string.refresh_success);
				initView();
			}
			
			mListView.onRefreshComplete();
	     }  
	    
	}

	/**
	 * Registered on the given context for four city and forecast actions; each one reloads today's
	 * forecasts into cityInfoMap without reloading the city list.
	 */
	class MyReceiver extends BroadcastReceiver {

		Context context;
		
		public MyReceiver(Context context) {
			this.context = context;
		}
		
		public void registerAction() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.lenovo.weather.action.CITY_CHANGE");
			filter.addAction("com.lenovo.weather.action.DEF_CITY_CHANGE");
			filter.addAction("com.lenovo.weather.action.LOCATION_CITY_CHANGE");
			filter.addAction("com.lenovo.weather.action.FORCAST_UPDATE");
			this.context.registerReceiver(this, filter);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Checks the action again, so only the four registered actions trigger a reload.
			if ("com.lenovo.weather.action.CITY_CHANGE".equals(action) ||
					"com.lenovo.weather.action.DEF_CITY_CHANGE".equals(action) ||
					"com.lenovo.weather.action.LOCATION_CITY_CHANGE".equals(action) ||
					"com.lenovo.weather.action.FORCAST_UPDATE".equals(action)) {
				initCityTodayInfoByList();
			}
		}
	    
	}

}
