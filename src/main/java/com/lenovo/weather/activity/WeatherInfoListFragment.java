/*
 * Shows the user's visible cities as a list of weather pages, with an add-city footer row, and
 * keeps that list in step with the city store. The list is rebuilt from CityApi in initView on any
 * resume after onCreate, a city broadcast or a destroyed view has set mBCityListChange, with the
 * default city (type 1) moved to the top. Pull-to-refresh runs RefreshTask, which fetches weather
 * for a snapshot of the cities off the UI thread and rebuilds the list on success. Row buttons act
 * through ViewHold, and mDefCityIndex tracks the default row across set-default and delete edits.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.anim.Rotate3dAnimationX;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.utlis.StartAvtUtil;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.CurrentConditions;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.net.HttpHelper;
import com.lenovo.weather.utlis.CustomToast;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weather.widget.CustomListView;
import com.lenovo.weather.widget.SharePopupWindow;
import com.lenovo.weather.widget.SpoofView;
import com.lenovo.weather.widget.WeatherInfoPageView;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the list's item-click, custom list and scroll listener, all wired in setupViews.
 */
public class WeatherInfoListFragment extends Fragment implements
		AdapterView.OnItemClickListener, CustomListView.CustomListViewListener,
		AbsListView.OnScrollListener {
	
	/**
	 * Outcome codes of RefreshTask; one city whose forecast fetch returns null makes the whole run
	 * report failure.
	 */
	private static final int REFRESH_SUCCESS = 0;
	private static final int REFRESH_FAILURE = 1;
	/**
	 * Request code used to start the add-city screen; onActivityResult matches it to pick up the
	 * new row id.
	 */
	private static final int REQUSET_CODE_ADD_CITY = 0;

	CustomListView mListView;
	WeatherAdapter weatherAdapter;
	RefreshTask refreshTask;
	FrameLayout mWeatherInfoList;

	/**
	 * After initView the adapter holds this same list object, so its indexes match adapter
	 * positions and removals in onItemDeled show up in both.
	 */
	List<AddedCity> cityList = new ArrayList<AddedCity>();
	/**
	 * Marks the shown list as possibly stale; onResume clears it and calls initView. It starts
	 * true in onCreate and is set again by MyReceiver and onDestroyView.
	 */
	private boolean mBCityListChange;
	private MyReceiver mMyReceiver;
	/**
	 * True until the first onResume ends; only then does an empty city list open the add-city
	 * screen before the activity finishes.
	 */
	private boolean mBFistLaunchActivity;
	/**
	 * Index in cityList of the default (type 1) city, or -1 before one is found; initView puts the
	 * default at index 0.
	 */
	private int mDefCityIndex = -1;
	/**
	 * Database row id of a city to scroll to on the next initView, taken from the add-city result
	 * and reset to -1 once used.
	 */
	private long mShowCityDbId = -1; 
	/**
	 * True while the list flings; passed to each recycled page's reInit so it can hold back its
	 * update.
	 */
	private boolean mAdapterLock = false;
	private SpoofView mSpoofView;
	private ImageView mAnimImageView;
	/**
	 * Snapshot of the tapped row drawn during the transition; stopAnim recycles it.
	 */
	private Bitmap mAnimBitmap;
	private OnCityItemClickListener mOnCityItemClickListener;
	private SharePopupWindow.OnSharePopupWindowShowDismissListener mOnSharePopupWindowShowDismissListener;
	
	public static WeatherInfoListFragment newInstance() {
		return new WeatherInfoListFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBFistLaunchActivity = true;
		mBCityListChange = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.weather_info_list_fragment, container, false);
		setupViews(root);
		// 注册广播
		mMyReceiver = new MyReceiver(getActivity());
		// The receiver is registered on the activity here and unregistered in onDestroyView, so
		// each view lifetime holds one registration.
		mMyReceiver.registerAction();
		return root;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The intent is read only for a RESULT_OK add-city result, and only a positive row id is
		// kept; nothing is reloaded here, the id just waits for the next initView to scroll to it.
		if (requestCode == REQUSET_CODE_ADD_CITY && Activity.RESULT_OK == resultCode) {
			long rowId = data.getLongExtra("_id", -1);
			if(rowId>0) {
				this.mShowCityDbId = rowId;
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Releases the snapshot bitmap before the view goes away.
		stopAnim();
		super.onDestroyView();
		// 注消广播接收者  
        getActivity().unregisterReceiver(mMyReceiver); 
		// Cancelling a running refresh keeps its onPostExecute from reaching the destroyed list
		// and calling initView.
		if (this.refreshTask != null) {
			this.refreshTask.cancel(true);
			this.refreshTask = null;
		}
		// The next view gets a new adapter and the list is rebuilt on resume.
		weatherAdapter = null;
		mBCityListChange = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 如果城市列表有变化，则要刷新页面
		if(true == this.mBCityListChange) {
			this.mBCityListChange = false;
			initView();
		}
		// Cleared after the first resume, so a later empty list only finishes the activity.
		this.mBFistLaunchActivity = false;
	}
	
	// 对 UI 控件的操作由这个函数包揽
	private void setupViews(View root) {
		this.mListView = (CustomListView) root.findViewById(R.id.listView1);
		this.mListView.setOnItemClickListener(this);
		this.mListView.setCustomListViewListener(this);
		this.mListView.addCustomOnScrollListener(this);
		this.mWeatherInfoList = (FrameLayout) root.findViewById(R.id.weatherInfoList);
		// With no network the spinner is dismissed at once; otherwise any task in flight is
		// cancelled and replaced, so only the newest task reaches onPostExecute.
		this.mListView.setonRefreshListener(new CustomListView.OnRefreshListener() {
			public void onRefresh() {
				if (HttpHelper.netable(getActivity()) == false) {
					CustomToast.show(getActivity(), R.string.netErrorMsg);
					mListView.onRefreshComplete(); //刷新消失
					return;
				} else {
					if (refreshTask != null) {
						refreshTask.cancel(true);
						refreshTask = null;
					}
					refreshTask = new RefreshTask();
					refreshTask.execute();
				}
			}
		});
		
		// The footer sits after the last city; onItemClick treats the position equal to the
		// adapter count as this footer and opens add-city.
		View footerView = getActivity().getLayoutInflater().inflate(R.layout.list_fragment_add_city_item, null);
		this.mListView.addFooterView(footerView);
		
		this.mSpoofView = (SpoofView) root.findViewById(R.id.spoofView);
		this.mAnimImageView = (ImageView) root.findViewById(R.id.animImageView);
		
        // Each row fades in over 200 ms while sliding up from half its height and running a
        // Rotate3dAnimationX from 15 to 0 with a decelerating pace over 800 ms; the controller's
        // 0.3 delay starts each row 30% of the duration (240 ms) after the one before.
        AnimationSet animationSet = new AnimationSet(true);  
        animationSet.setDuration(800);
        
        //  item1_1: 透明度
		Animation alphaIn = new AlphaAnimation(0.0f, 1.0f);
		alphaIn.setDuration(200);
		alphaIn.initialize(-1, -1, -1, -1);
		alphaIn.setFillAfter(false);
		animationSet.addAnimation(alphaIn);
		//item2_1: 平移
		Animation moveTran = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		moveTran.setDuration(800);
		moveTran.initialize(-1, -1, -1, -1);
		animationSet.addAnimation(moveTran);
		//item3_1: 旋转
		Rotate3dAnimationX rotate = new Rotate3dAnimationX(15, 0, 0, 0, 0, false);
		rotate.setDuration(800);
		rotate.setFillAfter(false);
		rotate.setInterpolator(new DecelerateInterpolator());
		animationSet.addAnimation(rotate);

        LayoutAnimationController controller = new LayoutAnimationController(animationSet, 0.3f); 

        this.mListView.setLayoutAnimation(controller);  
        this.mListView.setLayoutAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {
				Logging.d("first_animation====");
				// Picks the first weather page whose top is on screen: child 0, or child 1 when
				// child 0 is missing, is another view type, or is scrolled partly above the list.
				ViewGroup childView = (ViewGroup)WeatherInfoListFragment.this.mListView.getChildAt(0);
				if (childView == null || ( !(childView instanceof WeatherInfoPageView)) || childView.getTop()<0){
					childView = (ViewGroup)WeatherInfoListFragment.this.mListView.getChildAt(1);
				}
				if (childView != null && childView instanceof WeatherInfoPageView && childView.getTop()>=0) {
					View frontView = childView.findViewById(R.id.front);
					// 仅当前景未被滑开时才播放提示动画
					if (ViewHelper.getTranslationX(frontView) == 0 ) {
						final View backView = childView.findViewById(R.id.back);
						backView.setVisibility(View.VISIBLE);
						// After an 800 ms offset the front moves over 1000 ms from backViewWidth
						// pixels to the left back to its place, with the back panel made visible
						// for the run and hidden again when it ends.
						final int backViewWidth = backView.getWidth();
						
				        AnimationSet animationSet = new AnimationSet(true);  
				        animationSet.setDuration(1000);
				        
						Animation moveTran = new TranslateAnimation(-backViewWidth, 0, 0, 0);
						moveTran.setStartOffset(800);
						moveTran.setDuration(1000);
						moveTran.initialize(-1, -1, -1, -1);
						animationSet.addAnimation(moveTran);
						animationSet.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {}
							
							@Override
							public void onAnimationRepeat(Animation animation) {}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								backView.setVisibility(View.INVISIBLE);
							}
						});
						
						frontView.startAnimation(animationSet);
					}
				}
			}
        	
        });
        
	}

	/**
	 * Reloads visible cities from CityApi. With cities, it moves the default to the top, reuses or
	 * creates the adapter and scrolls to the pending row; with none, it finishes the activity,
	 * first opening add-city on the first launch.
	 */
	private void initView() {
		this.cityList = CityApi.getAllVisibleCity(getActivity());
		if (cityList != null && cityList.size() > 0 ){
			int i;
			for (i=0; i<cityList.size(); i++) {
				AddedCity cityInfo = cityList.get(i);
				// Removing then inserting at 0 keeps the rest in order, e.g. [A, B, D(default), C]
				// becomes [D, A, B, C]. Only the first type-1 city moves; with none, mDefCityIndex
				// keeps its earlier value.
				if (cityInfo.getmType() == 1) {
					cityList.remove(i);
					cityList.add(0, cityInfo);
					this.mDefCityIndex = 0;
					break;
				}
			}
			
			int scollPos = 0;
			if (mShowCityDbId > 0) {
				// Searched after the default moved to the top, so scollPos is an index in the
				// reordered list; an id not found leaves it at 0 and no scroll happens.
				for (i=0; i<cityList.size(); i++) {
					AddedCity cityInfo = cityList.get(i);
					if (cityInfo.getmId() == mShowCityDbId) {
						scollPos = i;
						break;
					}
				}
				mShowCityDbId = -1;
			}
			
			// The adapter is null after onDestroyView; otherwise the existing one takes the new
			// list, with swiped-open rows closed first.
			if (weatherAdapter == null) {
				weatherAdapter = new WeatherAdapter(getActivity(), cityList);
				this.mListView.setAdapter(weatherAdapter);
			} else {
				this.mListView.closeTranslationedItems();
				weatherAdapter.updateCityList(cityList);
				weatherAdapter.notifyDataSetChanged();
			}
			if (scollPos != 0) {
				// Header rows come before the cities in list positions, e.g. one header and city
				// index 2 scrolls to position 3.
				this.mListView.smoothScrollToPosition(this.mListView.getHeaderViewsCount() + scollPos);
			}	
		} else {
			if (mBFistLaunchActivity == true) {
				StartAvtUtil.startAddCityActivity(WeatherInfoListFragment.this, REQUSET_CODE_ADD_CITY);
			}
			getActivity().finish();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// After subtracting headers, 0 is the first city and getCount() is the footer.
		position = position - this.mListView.getHeaderViewsCount();
		
		if (position == weatherAdapter.getCount()) {
			StartAvtUtil.startAddCityActivity(WeatherInfoListFragment.this, REQUSET_CODE_ADD_CITY);
		} else  {
			
			if ( position >= 0 && position < this.cityList.size()){
				// A registered listener gets the pre-click call and then the click call with the
				// city's row id; without one the detail screen opens directly.
				if (mOnCityItemClickListener != null) {
					final long theId = cityList.get(position).getmId();
					mOnCityItemClickListener.onCityItemClickPre(theId);
					mOnCityItemClickListener.onCityItemClick(theId);
				} else {
					WeatherDetailActivity.actionShow(getActivity(), cityList.get(position).getmId());
				}
			}
		}
		
	}
	
	/**
	 * Cities are fetched one at a time, forecasts then current conditions. A null forecast marks
	 * the run failed but the loop goes on; a null current-conditions result is skipped and does
	 * not change the outcome.
	 */
	class RefreshTask extends AsyncTask<String, Void, Integer> {
		// Copied on the UI thread, where a delete changes cityList.
		private final List<AddedCity> mCities = new ArrayList<AddedCity>(cityList);

		@Override
		protected Integer doInBackground(String... params) {
			Integer result = REFRESH_SUCCESS;
			for (int i = 0; i < mCities.size(); i++) {
				String cityServerId = mCities.get(i).getmCityServerId();
				ArrayList<Forcast> forcastList = WeaherApi.syncForcastByWeb(getActivity(), cityServerId);
				if (forcastList == null) {
					result = REFRESH_FAILURE;
				} else {
					WeaherApi.fillForcastData(getActivity(), cityServerId, forcastList);
				}
				CurrentConditions currentConditions = WeaherApi.syncCurrentConditionsByWeb(getActivity(), cityServerId);
				if (currentConditions != null) {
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
			// Only a full success stores the update time and reloads the list; in both cases the
			// pull spinner is dismissed.
			if (REFRESH_FAILURE == result) {
				CustomToast.show(getActivity(), R.string.refresh_failure);
			} else {
				WeatherConfig.setLastUpdateTime(getActivity(), new Date()
						.getTime());
				CustomToast.show(getActivity(), R.string.refresh_success);
				initView();
			}
			mListView.onRefreshComplete(); //刷新消失
		}
	}
	
	/**
	 * Stored as the row view's tag, so the button listeners are made once per view; getView
	 * rewrites mPosition on reuse so the listeners act on the city now shown.
	 */
	class ViewHold {
		int mPosition;
		View mDelView;
		View mSetDefault;
		ViewHold(int position, View delView, View setDefault){
			this.mPosition = position;
			this.mDelView = delView;
			this.mSetDefault = setDefault;
			this.mDelView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Logging.v("mDelView.isFocusable():" + mDelView.isFocusable());
					// Removal goes through the list view using the adapter position the row
					// currently shows.
					WeatherInfoListFragment.this.mListView.delItem(mPosition);
				}
			});
			this.mSetDefault.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The old default becomes type 2 and the clicked row becomes type 1. With no
					// default found, mDefCityIndex is -1 or stale and nothing is demoted.
					if (mDefCityIndex >= 0 && mDefCityIndex < cityList.size()) {
						cityList.get(mDefCityIndex).setmType(2);
					}
					mDefCityIndex = mPosition;
					cityList.get(mDefCityIndex).setmType(1);
					
					// The store's default is changed by row id and the rows are redrawn; list
					// order stays as is, so the new default moves to the top only on the next
					// initView.
					CityApi.setDefCity(getActivity(), cityList.get(mPosition).getmId());					
					mListView.closeTranslationedItems();
					weatherAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Builds one WeatherInfoPageView per city; item ids are plain positions, not database ids.
	 */
	private class WeatherAdapter extends BaseAdapter {
		
		Activity mActivity;
		List<AddedCity> mCityList;
		
		public WeatherAdapter(Activity activity, List<AddedCity> cityList) {
			mActivity = activity;
			mCityList = cityList;
		}

		public void updateCityList(List<AddedCity> cityList) {
			this.mCityList = cityList;
		}
		
		public int getCount() {
			return mCityList.size();
		}

		public Object getItem(int position) {
			return mCityList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// New page views get the share popup listener; recycled ones are reinitialised for
				// the new city and given the current mAdapterLock.
				convertView = new WeatherInfoPageView(mActivity, mCityList.get(position), position);
				((WeatherInfoPageView)convertView).setOnSharePopupWindowShowDismissListener(mOnSharePopupWindowShowDismissListener);
			} else {
				WeatherInfoPageView subViews = (WeatherInfoPageView) convertView;
				subViews.reInit(mActivity, mCityList.get(position), position, mAdapterLock);
			}
			
			ViewHold viewHold = (ViewHold) convertView.getTag();
			if (viewHold == null) {
				View delView = convertView.findViewById(R.id.ivDelCity);
				View setDefault = convertView.findViewById(R.id.ivSetDefault);
				// Both buttons start unclickable here; their click handlers are set in ViewHold.
				delView.setClickable(false);
				setDefault.setClickable(false);
				viewHold = new ViewHold(position, delView, setDefault);
				convertView.setTag(viewHold);
			} else {
				viewHold.mPosition = position;
			}
			return convertView;
		}

	}

	/**
	 * Deletes the city's row in the store and in the adapter list, then fixes mDefCityIndex.
	 * Deleting the default asks CityApi for the new default and marks it type 1; deleting a row
	 * above the default shifts the index down, e.g. default at 3 and row 1 deleted gives 2.
	 * Positions at or past the list size are ignored.
	 */
	public void onItemDeled(int position) {
		if (position < weatherAdapter.mCityList.size()) {
			long cityDbId = weatherAdapter.mCityList.get(position).getmId();				
			CityApi.delCity(getActivity(), cityDbId);
			weatherAdapter.mCityList.remove(position);
			
			if (mDefCityIndex == position) {
				AddedCity addCity = CityApi.getDefCity(getActivity());
				if (addCity != null) {
					int i;
					for (i=0; i<this.cityList.size(); i++) {
						final AddedCity cityInfo = this.cityList.get(i);
						if (cityInfo.getmId() == addCity.getmId()) {
							cityInfo.setmType(1);
							mDefCityIndex = i;
							break;
						}
					}
				}
			} else {
				if (position < mDefCityIndex) {
					mDefCityIndex--;
				}
			}
			
			weatherAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Replays the staggered row entrance set up in setupViews; does nothing before the view is
	 * created.
	 */
	public void startAppearAnim() {
		if (this.mListView != null) {
			this.mListView.scheduleLayoutAnimation();
		}
	}
	
	/**
	 * Any of the three city actions only marks the list stale; the reload waits for onResume.
	 */
	class MyReceiver extends BroadcastReceiver  {
		  
		Context context;  
	  
		public MyReceiver(Context context) {  
		    this.context = context;  
		}  
		  
		public void registerAction() {  
		    IntentFilter filter = new IntentFilter();  
		    filter.addAction("com.lenovo.weather.action.CITY_CHANGE");
		    filter.addAction("com.lenovo.weather.action.DEF_CITY_CHANGE");
		    filter.addAction("com.lenovo.weather.action.LOCATION_CITY_CHANGE");
		    context.registerReceiver(this, filter);  
		}  
	  
		@Override  
		public void onReceive(Context context, Intent intent) {  
		    String action = intent.getAction();  
		    if("com.lenovo.weather.action.CITY_CHANGE".equals(action) ||  
		    		"com.lenovo.weather.action.DEF_CITY_CHANGE".equals(action) ||  
		    		"com.lenovo.weather.action.LOCATION_CITY_CHANGE".equals(action)) {  
		    	WeatherInfoListFragment.this.mBCityListChange = true;
		    }
		}  
	}

	/**
	 * When set, row clicks go to this listener instead of opening WeatherDetailActivity.
	 */
	public void setOnCityItemClickListener(OnCityItemClickListener li) {
		this.mOnCityItemClickListener = li;
	}
	
	/**
	 * The adapter reads this only when it creates a page view, so pages made earlier keep the
	 * listener they were given.
	 */
	public void setOnSharePopupWindowShowDismissListener(SharePopupWindow.OnSharePopupWindowShowDismissListener l) {
		this.mOnSharePopupWindowShowDismissListener = l;
	}
	
	/**
	 * The image view is cleared before the bitmap is recycled so it no longer draws from it.
	 */
	private void stopAnim() {
		if (this.mAnimImageView != null) {
			this.mAnimImageView.setImageDrawable(null);
		}
		if (this.mAnimBitmap != null) {
			this.mAnimBitmap.recycle();
			this.mAnimBitmap = null;
		}
	}
	
	
    /**
     * Zoom transition from a tapped row: the row is copied to a bitmap and hidden, the copy moves
     * for 250 ms, then scales and fades for 250 ms while the list fades out and is set GONE. At
     * the end the row and list are shown again and the listener's onCityItemClick gets the id.
     */
    private void startAnim(final View view, final long id) {
    	this.stopAnim();
    	
    	this.mSpoofView.setOriginalView(view);

		view.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
		view.setVisibility(View.INVISIBLE);
        this.mAnimImageView.setImageBitmap(bitmap);
        mAnimBitmap = bitmap;
        
        AnimationSet animationSet = new AnimationSet(true); 
        animationSet.setDuration(500);
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				WeatherInfoListFragment.this.stopAnim();
				
				WeatherInfoListFragment.this.mOnCityItemClickListener.onCityItemClick(id);
				
				view.setVisibility(View.VISIBLE);
				WeatherInfoListFragment.this.mListView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});
		
		
        //item1_1: 平移
        Animation moveTran = new TranslateAnimation(0.0f, 0.0f, 
    			0.0f, 0 - (view.getTop() - (mListView.getHeight()-view.getMeasuredHeight())/2));
        moveTran.setDuration(250);
        moveTran.initialize(-1, -1, -1, -1);
    	animationSet.addAnimation(moveTran);
    	
    	//item1_2: 缩放
    	Animation scale = new ScaleAnimation(1f, 0.2f + (float)mListView.getWidth()/(view.getWidth()-getActivity().getResources().getDimensionPixelSize(R.dimen.main_list_padding)*2), 1f, 
    			0.2f + (float)mListView.getHeight()/(float)view.getMeasuredHeight(), 
    			Animation.RELATIVE_TO_SELF, 0.5f, Animation.ABSOLUTE, (view.getMeasuredHeight() /2 - (view.getTop() - (mListView.getHeight()-view.getMeasuredHeight())/2)));
    	scale.setStartOffset(250);
        scale.setDuration(250);
        scale.setFillAfter(false);
        scale.initialize(-1, -1, -1, -1);
        animationSet.addAnimation(scale);
        

        Animation alphaOut = new AlphaAnimation(1.0f, 0.0f);
        alphaOut.setStartOffset(250);
        alphaOut.setDuration(250);
        alphaOut.initialize(-1,-1,-1,-1);
        alphaOut.setFillAfter(false);
        animationSet.addAnimation(alphaOut);
        
        this.mAnimImageView.startAnimation(animationSet);
        //item1_2: 淡出
        Animation listAlphaOut = new AlphaAnimation(1.0f, 0.0f);
        listAlphaOut.setDuration(200);
        listAlphaOut.initialize(-1,-1,-1,-1);
        listAlphaOut.setFillAfter(false);
        listAlphaOut.setAnimationListener(new Animation.AnimationListener(){


			@Override
			public void onAnimationEnd(Animation animation) {
				WeatherInfoListFragment.this.mListView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
        	
        });
        mListView.startAnimation(listAlphaOut);
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	// 快速滑动时锁定列表项更新，停止后再刷新被锁定的页面
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Touch scrolling clears the lock as idle does. The loop runs to the adapter count, but
		// getChildAt gives only on-screen rows and null past them, which the instanceof check
		// skips.
		switch(scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING :
			this.mAdapterLock = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE :
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
			this.mAdapterLock = false;
			int count = this.mListView.getCount();
			for (int i=0; i<count; i++) {
				View child = this.mListView.getChildAt(i);
				if (child instanceof WeatherInfoPageView) {
					WeatherInfoPageView pageView = (WeatherInfoPageView) child;
					if (pageView.isLock()) {
						pageView.updateViewSync(true, false);
					}
				}
			}
			break;
		default : break;
		}
	}
	
	/**
	 * onItemClick calls onCityItemClickPre then onCityItemClick with the same row id; startAnim
	 * calls only onCityItemClick when its animation ends.
	 */
	public interface OnCityItemClickListener {
		public void onCityItemClick(long id);
		public void onCityItemClickPre(long id);
	}
}
