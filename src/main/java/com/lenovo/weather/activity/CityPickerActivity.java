/*
 * Lets the user pick a city to add, or to become the default when the intent asks for a change,
 * from a hot-city grid, a local search list, a web search or the current location. Typing swaps
 * the grid for a list filled from preset cities. Choosing a row or a hot city runs the database
 * write on a DefCityThread, whose result comes back through myHandler to UIUpdate on the UI
 * thread. Web search and location hand off to other activities for a result, and onActivityResult
 * finishes this screen with their outcome. existCity, loaded once in onCreate, is the map whose
 * keys decide which rows in both adapters show the added marker.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.lewea.R;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.data.HotCity;
import com.lenovo.weather.data.PresetCity;
import com.lenovo.weather.data.ServerCity;
import com.lenovo.weather.location.HabitLocationListener;
import com.lenovo.weather.location.Location;
import com.lenovo.weather.source.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityPickerActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Intent extra keys: KEY_ID is the city id passed on to the location screen, and
	 * KEY_IS_CHANGE_CITY chooses between changing the default city and adding a new one.
	 */
	public static final String KEY_ID = "KEY_ID";
	public static final String KEY_IS_CHANGE_CITY = "KEY_IS_CHANGE_CITY";
	
	private ProgressDialog mProDialog;
	private GridView mGridView;
	private ListView mListView;
	private LinearLayout mSearchGridLayout;
	private EditText mSearchEditText;
	private String mCityId;
	
	/**
	 * Rows of the search list, one map per preset city with keys text, city_name, city_id,
	 * timezone and is_add; updateSearchView rebuilds it in place and the list click handler reads
	 * it by position.
	 */
	private List<Map<String,Object>> mItems=new ArrayList<Map<String,Object>>();
	
	/**
	 * Created on the UI thread in onCreate, so worker threads post their results through it and
	 * those results run on the UI thread.
	 */
	Handler myHandler;
	/**
	 * When false a list tap selects the tapped preset city; when true it starts a web search for
	 * the typed text. updateSearchView sets it to false each time it refills the list.
	 */
	private boolean mBSearchFromWeb=false;
	private Location mLocation;
	private boolean mIsChangeCity=false;
	/**
	 * When true and the grid is visible, Back restores the hot-city adapter instead of taking the
	 * default path.
	 */
	private boolean mBGridViewInSecondScreen=false;
	
	ArrayList<HotCity> hotCityList;
	
	/**
	 * Request codes that onActivityResult uses to tell the web result screen from the location
	 * screen.
	 */
	private static final int REQUSET_CODE_WEB_SEARCH=1;
	private static final int REQUSET_CODE_LOCATION=2;
	
	/**
	 * Callbacks for the location request started by startRepositionCurCity.
	 */
	private HabitLocationListener mLocationListener = new HabitLocationListener() {
		
		@Override
		public void onLocationChanged(double latitude, double longitude) {
			// Acts only while the progress dialog is still showing, so a fix that arrives after
			// the user cancelled the dialog is ignored; otherwise it opens the location city list
			// for a result and ends the request.
			if( true == mProDialog.isShowing()){
				LocationCityListActivity.actionShow(CityPickerActivity.this, latitude, longitude, mIsChangeCity, mCityId,REQUSET_CODE_LOCATION);
				stopRepositionCurCity();
			}
		}
		
		@Override
		public void onLocationFail() {
			repositionCurCityFail();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 设置显示为不带标题模式
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		//获取Location
		mLocation = Source.getLocationInstance(this);
		
		// Both extras fall back when absent: add mode, and a null city id.
		mIsChangeCity = getIntent().getBooleanExtra(KEY_IS_CHANGE_CITY, false);
		mCityId = getIntent().getStringExtra(KEY_ID);
		
		myHandler = new Handler();
		
		mProDialog=new ProgressDialog(this);
		// Cancelling it by an outside touch or back stops the location request.
		mProDialog.setCanceledOnTouchOutside( true );
		mProDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mLocation.cancleRequest();
			}
		});
		
		mListView=(ListView)findViewById(R.id.searchList);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Local mode selects the tapped preset row by its position in mItems; web mode
				// starts a background search for the current trimmed text, and the result arrives
				// through WebCityUISel.
				if( !mBSearchFromWeb ){
					 Map<String,Object> currentItem = mItems.get(position);
					 selCityFinsh((String)currentItem.get("city_id"), (String)currentItem.get("city_name"), (Integer) currentItem.get("timezone"));
				 }else{
					 WebSearchThread webSearch=new WebSearchThread(mSearchEditText.getText().toString().trim());
					 webSearch.start();
				 }
			}
		});
		// 城市列表 GridView
		mSearchGridLayout=(LinearLayout)findViewById(R.id.searchGridLayout);
		mGridView = (GridView)findViewById(R.id.searchGrid); 
        
	 	// The grid adapter and the grid click handler share hotCityList, so a grid position
	 	// indexes the same HotCity in both.
	 	hotCityList = CityApi.getHotCityList(this);
	 	
    	mGridView.setAdapter(new HotCityAdapter(this, hotCityList));  
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				HotCity hotCityItem = hotCityList.get(position);
				String cityId = hotCityItem.getmCityServerId();
				String cityName = hotCityItem.getmCityName();
				int timeZone = hotCityItem.getmTimeZone();
				
				selCityFinsh(cityId, cityName, timeZone);
			}
        	
		});
		
        //输入框
        mSearchEditText=(EditText)findViewById(R.id.searchInput);
        mSearchEditText.setHint(R.string.inputCItyNameHint);
		mSearchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				 // Text that is empty after trimming, including spaces only, shows the hot-city
				 // grid; any other text hides the grid and refills the list on every change.
				 String text = mSearchEditText.getText().toString().trim();
	             if( text.length()<=0 )
	             {
	             	mListView.setVisibility(View.GONE);
	                mSearchGridLayout.setVisibility(View.VISIBLE);
	             }
	             else
	             {
						mListView.setVisibility(View.VISIBLE);
						mSearchGridLayout.setVisibility(View.GONE);
						updateSearchView();
	             }
			}
			 
        });
	    	    
	    mSearchEditText.setOnKeyListener( new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true consumes Enter so it never reaches the EditText; other keys fall
				// through.
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
					return true;
				}
				return false;
			}
			
		});
	    ImageButton btnLocate=(ImageButton)findViewById(R.id.btn_locate);
	    btnLocate.setOnClickListener( this );
	    
	    // Read after the grid adapter is set; both adapters consult it only when they build rows.
	    existCity = CityApi.getUnLocationCity(getApplicationContext());
	}	
	
	@Override
	public void onDestroy(){
		// Cancels any pending location request and dismisses the dialog so neither outlives the
		// activity.
		stopRepositionCurCity();
		super.onDestroy();
	}
	
	public void onClick(View v) {
		switch( v.getId() )
		{
		case (R.id.btn_locate):
			startRepositionCurCity();
			break;
		default:
			break;
		}
	}

	public boolean onKeyUp(int keyCode, KeyEvent event){
		switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        {
        	// Back is consumed only in this second-screen grid state; otherwise it goes to the
        	// default handling.
        	if(mBGridViewInSecondScreen && mGridView.getVisibility() == View.VISIBLE){
        		mBGridViewInSecondScreen = false;
        		mGridView.setAdapter(new HotCityAdapter(this, hotCityList));
        		return true;
        	}else{
        		return super.onKeyUp(keyCode, event);
        	}
        }
		default:
			return super.onKeyUp(keyCode, event);
        }
	}
	
	private void startRepositionCurCity(){
		// The dialog is shown before the request starts, which matters because onLocationChanged
		// ignores fixes while the dialog is hidden.
		mProDialog.setMessage( getResources().getString( R.string.repositioning ) );
		mProDialog.show();
		mLocation.requestLocationUpdates( mLocationListener );
	}
	
	private void stopRepositionCurCity(){
		mLocation.cancleRequest();
		mProDialog.dismiss();
	}
	
	/**
	 * Called on location failure: stops the request, hides the dialog, then shows the failure
	 * toast.
	 */
	private void repositionCurCityFail(){
		stopRepositionCurCity();
		DisplayToast(R.string.repositionFail);
	}
	
	private void DisplayToast(String text) 
	{
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	private void DisplayToast(int resId) 
	{
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Runs the database write off the UI thread; UIUpdate shows the outcome.
	 */
	private void selCityFinsh(String cityId, String cityName, int timeZone)
	{
		DefCityThread defCityThread=new DefCityThread( cityId, cityName, timeZone );
	 	defCityThread.start();
	}
	
	/**
	 * Returns -1 if the city is already added. Otherwise it returns the row id from changeDefCity
	 * or addNormalCity, and callers treat only values above 0 as an added city.
	 */
	private synchronized long addUsualCity(String cityId, String cityName,int timeZone)
	{
		long rowId=0;
		if( mIsChangeCity )
		{
			//对于切换默认城市，完全容许本地或者网络插入原来已经存在的城市
			rowId=CityApi.changeDefCity( this, cityId, cityName, null, timeZone );
		}
		else
		{
			// The duplicate check and insert happen only in add mode; synchronized keeps a second
			// thread from passing the check before the first insert has finished.
			if( !CityApi.isCityAlreadyAdded(this, cityId) ){
				rowId=CityApi.addNormalCity( this, cityId, cityName, null, timeZone );
			}else{
				rowId=-1;
			}
		}
		return rowId;
	}
	
	/**
	 * Worker that performs one city write and posts a UIUpdate with the row id back to the UI
	 * thread.
	 */
	public class DefCityThread extends Thread{
		private String cityId;
		private String cityName;
		private int timeZone;
		
		public DefCityThread(String cityId, String cityName, int timeZone){
			this.cityId=cityId;
			this.cityName=cityName;
			this.timeZone=timeZone;
		}
		
		public void run() {
			long rowId=addUsualCity(cityId, cityName, timeZone);
			myHandler.post(new UIUpdate(cityName, rowId));
		}
	}
	
	Map<String,String> existCity=null;
	/**
	 * Rebuilds mItems from a preset-city search on the current text and attaches a fresh adapter,
	 * which puts the list into local-selection mode.
	 */
	private void updateSearchView()
	{
		 mItems.clear(); //清空数据
   	 
	     String searchCityName = mSearchEditText.getText().toString().trim();
	     // Every single quote in the input is doubled, so a'b becomes a''b, the form SQL string
	     // literals use for an embedded quote.
	     final StringBuilder quote = new StringBuilder("'");
		 final StringBuilder doubledQuote = new StringBuilder("''");
		 String searchInput = searchCityName.replace(quote, doubledQuote);
		 List<PresetCity> presetCities = CityApi.searchPresetCity(this, searchInput);
		 PresetCity presetCity;
		 for( int i = 0; i < presetCities.size(); i++ )
		 {
			presetCity = presetCities.get(i);
			Map<String,Object> map = new HashMap<String,Object>();
            map.put("text", presetCity.getmCityName() );
            map.put("city_name", presetCity.getmCityName());
            map.put("city_id", presetCity.getmCityServerId());
            map.put("timezone", presetCity.getmTimeZone());
            // Every row gets is_add because SearchAdapter unboxes it without a null check; it is
            // true only when the city id is a key of existCity.
            if( existCity!=null && existCity.containsKey(presetCity.getmCityServerId()))
        		map.put("is_add", true);
        	else
        		map.put("is_add", false);
			mItems.add(map);
		 }
		
		mBSearchFromWeb=false;
		SearchAdapter adapter=new SearchAdapter(this, mItems); //创建适配器
        mListView.setAdapter(adapter);             // 为ListView绑定适配器
        adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Web search result: timeZone falls back to 8 when the extra is missing, and the write
		// runs here on the UI thread. A rowId of 0, or a negative value other than -1, shows no
		// toast.
		if( requestCode == REQUSET_CODE_WEB_SEARCH && RESULT_OK==resultCode)
		{
			String cityId=data.getStringExtra("cityId");
			String cityName=data.getStringExtra("cityName");
			int timeZone = data.getIntExtra("timeZone", 8);
			long rowId=addUsualCity(cityId, cityName, timeZone);
			// Above 0 means added and -1 means a duplicate.
			if(rowId>0){
				DisplayToast( getResources().getString(R.string.cityHasAdd, cityName) );
			}else if(-1==rowId){
				DisplayToast( getResources().getString(R.string.cityFailHasAdd) + cityName );
			}
 	       	// The result is returned and the screen finishes whatever rowId is, including -1.
 	       	Intent intent = new Intent();
 	       	intent.putExtra("_id",rowId);
 	       	setResult( resultCode, intent );		// 将确认返回值传回
 	       	finish(); 								// 结束本Activity
		}
		else if( requestCode == REQUSET_CODE_LOCATION && RESULT_OK==resultCode )
		{
			setResult( resultCode, data );		// 将确认返回值传回
 	       	finish(); 								// 结束本Activity
		}
	}
	
	/**
	 * Grid adapter over the hot-city list; item ids are the positions.
	 */
	public class HotCityAdapter extends BaseAdapter {  
        
        private LayoutInflater mInflater;  
        ArrayList<HotCity> mHotCityList;
          
        public HotCityAdapter(Context context, ArrayList<HotCity> hotCityList) {  
            mInflater = LayoutInflater.from(context);  
            mHotCityList = hotCityList;
        }  
      
        public int getCount() {  
            return mHotCityList.size();
        }  
      
        public Object getItem(int position) {
            return mHotCityList.get(position);
        }  
      
        public long getItemId(int position) {  
            return position;  
        }  
         
        public View getView(int position, View convertView, ViewGroup par) {  
            
        	// A fresh row is inflated on each call, so the added marker only needs switching on
        	// for cities whose id is a key of existCity.
        	View view=mInflater.inflate(R.layout.hot_city_item, null);
        	
        	HotCity hotCityItem = mHotCityList.get(position);
        	
        	TextView nameTextView = (TextView) view.findViewById(R.id.hotCityName);  
        	ImageView isAdded = (ImageView) view.findViewById(R.id.isAdded);
        	nameTextView.setText(hotCityItem.getmCityName());  
        	if(existCity!=null && existCity.containsKey( hotCityItem.getmCityServerId() ))
        		isAdded.setVisibility(View.VISIBLE);
        	
        	return view;
        }  
      
    }  
	
	
	 /**
	  * List adapter over the mItems maps; each row shows the text, id and name fields and the
	  * is_add marker.
	  */
	 class SearchAdapter extends BaseAdapter {
	        private LayoutInflater mLayoutInflater;
	        List<Map<String,Object>> listData;
	        Activity context;
	        
	        
	        public SearchAdapter(Activity context,List<Map<String,Object>> data) {
	            mLayoutInflater = context.getLayoutInflater();
	            listData=data;
	            this.context = context;
	        }

	        public int getCount() {
	            return listData.size();
	        }

	        public Object getItem(int position) {
	            return listData.get(position);
	        }

	        public long getItemId(int position) {
	            return 0;
	        }

	        public View getView(int position, View convertView, ViewGroup parent) {
	            View view=mLayoutInflater.inflate(R.layout.simple_list_item_1,null); 
	            ImageView isAdded=(ImageView)view.findViewById(R.id.isAdded);
	            TextView textTv=(TextView)view.findViewById(R.id.text);
	            TextView textIdTv=(TextView)view.findViewById(R.id.text_id);
	            TextView cityNameTv=(TextView)view.findViewById(R.id.city_name);
	             
	            Map<String,Object> mListItem=listData.get(position);
	            // Unboxing would throw if is_add were missing, so updateSearchView always sets it.
	            boolean isAddedFlag=((Boolean)mListItem.get("is_add")).booleanValue();
	            if( isAddedFlag ){
	            	isAdded.setVisibility(View.VISIBLE);
	            }
	            
	            textTv.setText((String)mListItem.get("text"));
	            textIdTv.setText((String)mListItem.get("city_id"));
	            cityNameTv.setText((String)mListItem.get("city_name"));
	            
	            return view;
	        }
	  
	  }
	
	 /**
	  * Runs on the UI thread with the result of addUsualCity.
	  */
	 class UIUpdate implements Runnable {
			private String cityName;
			private long rowId;
			
			public UIUpdate(String cityName, long rowId){
				this.cityName=cityName;
				this.rowId=rowId;
			}

			public void run() {
				// Above 0 it shows a toast, returns the row id as _id with RESULT_OK and closes;
				// any other value, including the -1 duplicate marker, shows the failure toast and
				// leaves the screen open for another choice.
				if(rowId>0){
					DisplayToast( getResources().getString(R.string.cityHasAdd, cityName) );
					Intent intent = new Intent();
					intent.putExtra("_id", rowId);
					setResult(RESULT_OK, intent);
					finish();
				}else{
					DisplayToast( getResources().getString(R.string.cityFailHasAdd) );
				}
			}
	 }
	 
	 /**
	  * Fetches matching cities from the web off the UI thread and posts them to WebCityUISel.
	  */
	 class WebSearchThread extends Thread {
		 	
		 private String word;
		 public WebSearchThread(String word){
			 this.word=word;
		 }
		 
		 public void run() {
			 ArrayList<ServerCity> cityList=CityApi.searchCityByWeb( CityPickerActivity.this, word );
		     myHandler.post(new WebCityUISel( cityList ));
		 }
	 }

	 class WebCityUISel implements Runnable {
		private ArrayList<ServerCity> cityList;
		
		public WebCityUISel(ArrayList<ServerCity> cityList){
			this.cityList=cityList;
		}

		public void run() {
			 // A null list means the search failed; an empty non-null list still opens the result
			 // screen. The dialog is dismissed in both cases.
			 if(cityList==null){
				 DisplayToast( getResources().getString(R.string.citySearchFail) );
			 }else{
				 Intent intent = new Intent();
				 intent.setClass(CityPickerActivity.this,WebCityListActivity.class);
				 intent.putExtra("cityList", cityList);
				 startActivityForResult(intent, REQUSET_CODE_WEB_SEARCH);
			 }
			 mProDialog.dismiss();
		}
	}
	 
	 
}
