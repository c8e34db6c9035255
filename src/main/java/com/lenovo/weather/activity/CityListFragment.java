/*
 * Shows the saved weather cities as a list and a city search screen in one layout, switching
 * between the two with alpha animations. When a broadcast or onCreate has flagged a change,
 * onResume calls initView, which reloads the cities from CityApi, moves the default city (type 1)
 * to the head and hands the list to WeatherAdapter. mCityList, the adapter's list and
 * mDefCityIndex are shared state that the default and delete actions must keep in step. A city can
 * be picked from the hot-city grid, a preset search, an online search or a location lookup
 * (requestRepositionCurCity, then mLocationListener, then SearchTask). On success the pick is
 * written through CityApi, its row id goes back through setResult and the activity finishes. The
 * host activity must implement OnListViewScrollListener, which receives a background resource for
 * the city at the top.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.CurrentConditions;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.data.HotCity;
import com.lenovo.weather.data.PresetCity;
import com.lenovo.weather.data.ServerCity;
import com.lenovo.weather.location.HabitLocationListener;
import com.lenovo.weather.location.Location;
import com.lenovo.weather.net.HttpHelper;
import com.lenovo.weather.source.Source;
import com.lenovo.weather.utlis.CustomToast;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weather.utlis.SmplToast;
import com.lenovo.weather.utlis.WeatherIconUtil;
import com.lenovo.weather.widget.AlwaysMarqueeTextView;
import com.lenovo.weather.widget.SlidingMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Also acts as the SlidingMenu listener, so the left and right actions revealed on a list row come
 * back through onLeftViewClick and onRightViewClick.
 */
public class CityListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener,SlidingMenu.OnSlideMenuListener {

	/**
	 * Callback for the host activity. resId is a drawable or color resource for the host to use as
	 * the page background, picked from the weather of the top visible city.
	 */
	public interface OnListViewScrollListener {
        public void onListViewScroll(int resId);
    }

    /**
     * Assigned in onAttach by casting the host activity, so it is set before any view callback
     * runs.
     */
    private OnListViewScrollListener mScrollListener;
	/**
	 * Typing exactly this text, untrimmed, into the search box opens AppPickerActivity instead of
	 * searching.
	 */
	private static final String DEBUG_KEY_CODES = "_DEBUG";
	/**
	 * Matched in onActivityResult, where the "_id" extra of an OK result is kept in mShowCityDbId
	 * so the next reload scrolls to that row.
	 */
	private static final int REQUSET_CODE_ADD_CITY = 0;
	private static final int REQUSET_CODE_LOCATION = 2;
	/**
	 * Cap on saved cities. addCityFinsh and SearchTask refuse to add once mCityList holds 9 or
	 * more entries.
	 */
	private static final int MAX_SIZE_OF_CITYLIST = 9;

	public static final int STATE_SHOW_LIST = 0;
	public static final int STATE_ADD_CITY = 1;

	/**
	 * Set to STATE_ADD_CITY while the search layout is shown. onKeycodeBack uses it to decide
	 * whether Back only closes the search.
	 */
	private int mCurScreenState = STATE_SHOW_LIST;

    private ViewGroup mLyCity;
	private MyReceiver mMyReceiver;
	/**
	 * Dirty flag for the city list. onCreate and MyReceiver set it, and onResume clears it and
	 * rebuilds the list only when it is set.
	 */
	private boolean mBCityListChange;

	private Button mVAddCity;
	private ListView mListView;
	private View mFooterView;

	private ViewGroup mLlSearch;
	private Button mBtLocationCity;
	private ViewGroup mLlHotCity;
	private TextView mTvLocationCityHint;

	private EditText mEtCityInput;
	private Button mBtSearch;
	private ViewGroup mFlSearchOther;
	private ListView mLvSearchCity;
	private GridView mGvHotCity;
	private HotCityAdapter hotCityAdapter;

	private ArrayList<HotCity> mHotCityList;

	private InputMethodManager mImm;
	private OnlineSearchTask mOnlineSearchTask;
	private ProgressDialog mProDialog;
	private SearchTask mSearchTask;
	private List<ServerCity> mServerCityList;

	private WeatherAdapter mWeatherAdapter;

	/**
	 * List shown by WeatherAdapter. After construction or updateCityList the adapter holds this
	 * same object, so removing through mWeatherAdapter.mCityList also removes from this list.
	 */
	private List<AddedCity> mCityList = new ArrayList<AddedCity>();
	/**
	 * Database row id to scroll to on the next initView. -1 or any value of 0 or below means no
	 * scroll, and initView resets it to -1 after use.
	 */
	private long mShowCityDbId = -1;
	/**
	 * Index of the default city in mCityList. initView and the set-default paths put the default
	 * at 0, and the delete paths shift or re-find it.
	 */
	private int mDefCityIndex;
	private SlidingMenu mSlidingMenu;

	/**
	 * Server ids of already added cities, from CityApi.getUnLocationCity. It is used to reject
	 * duplicate adds and to mark added entries in the search lists, and stays null until the first
	 * initView.
	 */
	private Map<String, String> mExistCity = null;

	/**
	 * Results of the latest preset search. Row positions in mLvSearchCity index straight into this
	 * list.
	 */
	private List<PresetCity> mPresetCityItems = new ArrayList<PresetCity>();
	/**
	 * First visible row reported by onScroll. After a deletion it picks the background to send to
	 * the host.
	 */
	private int nowVisibleItem = 0;
	private ServerCityListAdapter mServerCityAdapter = null;
	private Location mLocation;
	/**
	 * Saved coordinates as strings, with "" meaning none. They are reloaded from preferences only
	 * in onConfigurationChanged.
	 */
	private String locatedLong = "";
	private String locatedLati = "";
	/**
	 * Set in SearchTask.onPostExecute. onPause dismisses it when it is showing.
	 */
	AlertDialog cityDlg;
	/**
	 * Row layout that WeatherAdapter inflates, switched between the portrait and landscape item
	 * layouts by orientation.
	 */
	int fragementItemLayoutId = R.layout.city_list_fragment_item;

	public static CityListFragment newInstance() {
		return new CityListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts out dirty so the first onResume builds the list.
		mBCityListChange = true;
		mImm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Cleared on each create. Unless a configuration change reloads them from preferences, an
		// empty city list leads to the location hint dialog, not a coordinate lookup.
		locatedLong = "";
		locatedLati = "";
	}

	@Override
	public void onStop() {
		// Hides the soft keyboard the search box may have opened before the fragment stops.
		hideInputMethod();
		super.onStop();
	}

	private void hideInputMethod(){
		Context context = getActivity();
		InputMethodManager inputMethodManager = 
				(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
		// The window can have no focused view. The keyboard is hidden using the window token of
		// the focused view, so both checks are needed first.
		if(((Activity) context).getWindow() != null && ((Activity) context).getWindow().getCurrentFocus() != null){
			inputMethodManager.hideSoftInputFromWindow(((Activity) context).getWindow().getCurrentFocus().getWindowToken(), 0);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.city_list_fragment, container, false);
		// The views must exist before the receiver is registered, because a broadcast only sets
		// mBCityListChange and onResume later reads those views.
		setupViews(root);
		mMyReceiver = new MyReceiver(getActivity());
		// Registered with the activity here and unregistered in onDestroyView, so the receiver
		// lives as long as this view.
		mMyReceiver.registerAction();
		return root;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reloads the saved coordinates from preferences so a later empty-list reload can look
		// them up.
		getLocatedLongLati(getActivity());
		if(mSlidingMenu != null){
			// Closes any open slide menu, since the rows are about to be rebuilt with another
			// layout.
			mSlidingMenu.dismiss();
		}
		// Landscape uses 8 hot-city columns and the land row layout, portrait uses 4 and the
		// normal one. WeatherAdapter inflates fresh rows with fragementItemLayoutId, so the notify
		// below applies the new layout.
		if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			mGvHotCity.setNumColumns(8);
			fragementItemLayoutId = R.layout.city_list_fragment_land_item;
		}else{
			mGvHotCity.setNumColumns(4);
			fragementItemLayoutId = R.layout.city_list_fragment_item;
		}
		mWeatherAdapter.notifyDataSetChanged();
		if(hotCityAdapter != null){
			hotCityAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUSET_CODE_ADD_CITY && Activity.RESULT_OK == resultCode) {
			long rowId = data.getLongExtra("_id", -1);
			// Only positive row ids are kept. The scroll itself happens in initView, which runs
			// only on an onResume that finds mBCityListChange set.
			if (rowId > 0) {
				mShowCityDbId = rowId;
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(mMyReceiver);
		// Cancelling means the tasks' onPostExecute is not called, so neither one touches views or
		// the progress dialog after the view is gone.
		if (mOnlineSearchTask != null) {
			mOnlineSearchTask.cancel(true);
			mOnlineSearchTask = null;
		}

		if (mSearchTask != null) {
			mSearchTask.cancel(true);
			mSearchTask = null;
		}
		// Cancels any pending location request and dismisses the progress dialog while the
		// activity is still alive.
		stopRepositionCurCity();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skips the database reload on resumes where nothing changed.
		if (true == mBCityListChange) {
			mBCityListChange = false;
			initView();
		}

	}

	/**
	 * Asks whether to locate the current city. OK starts requestRepositionCurCity, and Cancel does
	 * nothing.
	 */
	private void showLocationCityHint() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity(),android.R.style.Theme_DeviceDefault_Light_Dialog);

		dlg.setTitle(R.string.prompt);
		dlg.setMessage(R.string.locationCityHint);

		//设置 ok button 的文字
		String stringOk = this.getResources().getString(android.R.string.ok);
		//设置 cancel button 的文字
		String stringCancel = this.getResources().getString(android.R.string.cancel);

		DialogInterface.OnClickListener stringOk_onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				requestRepositionCurCity();
			}
		};
		DialogInterface.OnClickListener stringCancel_onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		};

		Locale l = this.getResources().getConfiguration().locale;

		// For Arabic, Persian and Urdu locales the buttons trade slots: the Cancel label and its
		// handler go on the positive button and OK on the negative one, so each label keeps its
		// own action.
		if("ar".equalsIgnoreCase(l.getLanguage()) || "fa".equalsIgnoreCase(l.getLanguage()) ||
				"ur".equalsIgnoreCase(l.getLanguage()))
		{
			//最后为Dialog设置button
			dlg.setPositiveButton(stringCancel, stringCancel_onClick);
			dlg.setNegativeButton(stringOk, stringOk_onClick);
		}
		else
		{	
			dlg.setPositiveButton(stringOk, stringOk_onClick);
			dlg.setNegativeButton(stringCancel, stringCancel_onClick);
		}

		dlg.show();
	}

	private void setupViews(View root) {
		mLyCity = (ViewGroup) root.findViewById(R.id.lyCity);
		mVAddCity = (Button) root.findViewById(R.id.txAddCity);
		mVAddCity.setOnClickListener(this);
		mVAddCity.setBackgroundResource(R.drawable.bg_addcitybg_selector);
		// setCompoundDrawables uses the drawable's existing bounds, so they are set to its minimum
		// size first. The drawable sits above the button text.
		Drawable top = getResources().getDrawable(R.drawable.btn_addcitybg_selector);
		top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
		mVAddCity.setCompoundDrawables(null, top, null, null);

		mListView = (ListView) root.findViewById(R.id.lvCity);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Reports only when the first visible row changes, so the host gets one background
				// update per row change, not one per scroll frame.
				if(nowVisibleItem != firstVisibleItem){
					nowVisibleItem = firstVisibleItem;
					mScrollListener.onListViewScroll(getResIdByPosition(nowVisibleItem));
				}
			}
		});

		mFooterView = getActivity().getLayoutInflater().inflate(
				R.layout.city_list_fragment_footer, null);
		final LinearLayout celflTrans =(LinearLayout) mFooterView.findViewById(R.id.celflTrans);
		ImageView ivLogo = (ImageView)mFooterView.findViewById(R.id.ivLogo);
		// The logo follows the configured weather source. Any other source type leaves the logo
		// unset.
		switch (WeatherConfig.getWeatherSourceType(getActivity())) {
		case WeatherConfig.SOURCE_TYPE_SINA:
			ivLogo.setImageResource(R.drawable.logo_sina);
			break;
		case WeatherConfig.SOURCE_TYPE_ACCU:
			ivLogo.setImageResource(R.drawable.logo_accu);
			break;
		default:
			break;
		}
		final TextView txt_cel = (TextView)mFooterView.findViewById(R.id.txt_cel);
		final TextView txt_sep =(TextView) mFooterView.findViewById(R.id.txt_sep);
		final TextView txt_fl = (TextView)mFooterView.findViewById(R.id.txt_fl);
		// 0 = Fahrenheit, 1 = Celsius
		if(WeatherConfig.getTemperatureUnitType(getActivity()) == WeatherConfig.TEMPERATURE_TYPE_FAHRENHEIT){
			// The selected unit and, for Fahrenheit, the separator get the tempUnitSel color. The
			// content description names the current unit for accessibility.
			txt_fl.setTextColor(getResources().getColor(R.color.tempUnitSel));
			txt_sep.setTextColor(getResources().getColor(R.color.tempUnitSel));
			txt_cel.setTextColor(getResources().getColor(R.color.tempUnitUnSel));
			celflTrans.setContentDescription(getResources().getString(R.string.cvaa_fahrenheit_degree));
		}
		else{
			txt_fl.setTextColor(getResources().getColor(R.color.tempUnitUnSel));
			txt_sep.setTextColor(getResources().getColor(R.color.tempUnitUnSel));
			txt_cel.setTextColor(getResources().getColor(R.color.tempUnitSel));
			celflTrans.setContentDescription(getResources().getString(R.string.cvaa_celsius_degree));
		}
		celflTrans.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity is captured now so the delayed announcement uses the context from
				// the time of the click.
				final Context context = getActivity();
				// Flips the stored unit, recolors the three labels to match, and announces the new
				// unit for accessibility 300 ms later.
				if(WeatherConfig.getTemperatureUnitType(getActivity()) == WeatherConfig.TEMPERATURE_TYPE_FAHRENHEIT){
					WeatherConfig.setTemperatureUnitType(getActivity(), WeatherConfig.TEMPERATURE_TYPE_CEISIUS);
					txt_fl.setTextColor(getResources().getColor(R.color.tempUnitUnSel));				
					txt_sep.setTextColor(getResources().getColor(R.color.tempUnitUnSel));
					txt_cel.setTextColor(getResources().getColor(R.color.tempUnitSel));
					celflTrans.setContentDescription(getResources().getString(R.string.cvaa_celsius_degree));
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							CustomToast.sendAccessibility(context, getResources().getString(R.string.cvaa_turn_celsius_degree)); 
						}
					}, 300);
				}
				else{
					WeatherConfig.setTemperatureUnitType(getActivity(), WeatherConfig.TEMPERATURE_TYPE_FAHRENHEIT);
					txt_fl.setTextColor(getResources().getColor(R.color.tempUnitSel));
					txt_sep.setTextColor(getResources().getColor(R.color.tempUnitSel));
					txt_cel.setTextColor(getResources().getColor(R.color.tempUnitUnSel));
					celflTrans.setContentDescription(getResources().getString(R.string.cvaa_fahrenheit_degree));
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							CustomToast.sendAccessibility(context, getResources().getString(R.string.cvaa_turn_fahrenheit_degree)); 
						}
					}, 300);
				}
				// WeatherAdapter reads the unit from WeatherConfig on every getView, so redrawing
				// shows all temperatures in the new unit.
				mWeatherAdapter.notifyDataSetChanged();
			}
		});
		// Added as a non-selectable footer, so it sits at position getCount() after the city rows.
		// onItemClick and onItemLongClick filter that position out.
		mListView.addFooterView(mFooterView, null, false);
		mListView.setOnItemLongClickListener(mOnItemLongClickListener);
		mLlSearch = (ViewGroup) root.findViewById(R.id.llSearch);
		mFlSearchOther = (ViewGroup) root.findViewById(R.id.flSearchOther);
		mEtCityInput = (EditText) root.findViewById(R.id.etCityInput);
		mEtCityInput.setBackgroundResource(R.drawable.search_input_selector);
		Drawable left = getResources().getDrawable(R.drawable.icon_search_left);
		left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
		mEtCityInput.setCompoundDrawables(left, null, null, null);
		mBtSearch = (Button) root.findViewById(R.id.btSearch);
		mBtSearch.setBackgroundResource(R.drawable.btn_location_selector);
		mLvSearchCity = (ListView) root.findViewById(R.id.lvSearchCity);
		mLvSearchCity.setSelector(R.drawable.list_select_bg);
		mGvHotCity = (GridView) root.findViewById(R.id.gvHotCity);
		mGvHotCity.setSelector(R.drawable.list_select_bg);

		mBtLocationCity = (Button) root.findViewById(R.id.btLocationCity);
		mBtLocationCity.setBackgroundResource(R.drawable.btn_location_selector);
		mBtLocationCity.setOnClickListener(this);
		mTvLocationCityHint = (TextView) root.findViewById(R.id.tvLocationCityHint);
		mLlHotCity = (ViewGroup) root.findViewById(R.id.llHotCity);

		// The source type picks the search UI. SOURCE_TYPE_SINA searches local preset cities as
		// the user types and shows the hot-city grid, while SOURCE_TYPE_ACCU searches online when
		// the search button is pressed.
		switch (WeatherConfig.getWeatherSourceType(getActivity())) {
		case WeatherConfig.SOURCE_TYPE_SINA:
			initSinaTypeView();
			break;
		case WeatherConfig.SOURCE_TYPE_ACCU:
			initAccuTypeView();
			break;
		default:
			break;
		}
		if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			mGvHotCity.setNumColumns(8);
			fragementItemLayoutId = R.layout.city_list_fragment_land_item;
		}else{
			mGvHotCity.setNumColumns(4);
			fragementItemLayoutId = R.layout.city_list_fragment_item;
		}
		// Location provider chosen by Source for this context, used by startRepositionCurCity and
		// stopRepositionCurCity.
		mLocation = Source.getLocationInstance(getActivity());
		mProDialog = new ProgressDialog(getActivity());
		mProDialog.setCanceledOnTouchOutside(true);
		// Cancelling it by an outside touch or back stops a pending location request.
		mProDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mLocation.cancleRequest();
			}
		});
		// SlidingMenu receives the list's touch events and reports left and right action clicks
		// back through this fragment's OnSlideMenuListener methods.
		mSlidingMenu = new SlidingMenu(getActivity(), mListView);
		mListView.setOnTouchListener(mSlidingMenu);
		mSlidingMenu.setOnSlideMenuListener(this);
	}

	private void initSinaTypeView() {
		mLlHotCity.setVisibility(View.VISIBLE);
		mLvSearchCity.setVisibility(View.GONE);
		// The position indexes mPresetCityItems, which updateSearchPresetCityView replaces
		// together with the adapter, so the two always match.
		mLvSearchCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PresetCity city = mPresetCityItems.get(position);
				String cityId = city.getmCityServerId();
				String cityName = city.getmCityName();
				int timeZone = city.getmTimeZone();
				addCityFinsh(cityId, cityName, timeZone);
			}
		});
		// The hot-city list is loaded once per view. The grid marks added cities through
		// mExistCity.
		mHotCityList = CityApi.getHotCityList(getActivity());
		hotCityAdapter = new HotCityAdapter(getActivity(), mHotCityList);
		mGvHotCity.setAdapter(hotCityAdapter);
		mGvHotCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HotCity hotCity = mHotCityList.get(position);
				String cityId = hotCity.getmCityServerId();
				String cityName = hotCity.getmCityName();
				int timeZone = hotCity.getmTimeZone();
				addCityFinsh(cityId, cityName, timeZone);
			}
		});

		// In this mode the search button stays hidden and the list updates on each keystroke.
		mBtSearch.setVisibility(View.GONE);
		mEtCityInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (DEBUG_KEY_CODES.equals(mEtCityInput.getText().toString())) {
					startActivity(new Intent(getActivity(), AppPickerActivity.class));
				} else {
					// Blank or whitespace-only input brings the hot-city grid back. Any other text
					// hides it and runs a new preset search.
					int textLen = mEtCityInput.getText().toString().trim().length();
					if (textLen <= 0) {
						mLvSearchCity.setVisibility(View.GONE);
						mLlHotCity.setVisibility(View.VISIBLE);
					} else {
						mLvSearchCity.setVisibility(View.VISIBLE);
						mLlHotCity.setVisibility(View.GONE);
						updateSearchPresetCityView();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	/**
	 * In this mode the result list stays visible and the search button appears only while the
	 * trimmed input is non-empty. The search itself runs through OnlineSearchTask when the button
	 * is clicked.
	 */
	private void initAccuTypeView() {
		mLlHotCity.setVisibility(View.GONE);
		mLvSearchCity.setVisibility(View.VISIBLE);
		mBtSearch.setOnClickListener(this);
		mBtSearch.setVisibility(View.GONE);
		mLvSearchCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// mServerCityList is set only by a successful OnlineSearchTask. Until then the
				// list has no adapter, so no row can be clicked.
				ServerCity city = mServerCityList.get(position);
				String cityId = city.getmCityServerId();
				String cityName = city.getmCityName();
				int timeZone = city.getmTimeZone();
				addCityFinsh(cityId, cityName, timeZone);
			}
		});

		mEtCityInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (DEBUG_KEY_CODES.equals(mEtCityInput.getText().toString())) {
					startActivity(new Intent(getActivity(), AppPickerActivity.class));
				} else {
					int textLen = mEtCityInput.getText().toString().trim().length();
					if (textLen <= 0) {
						mBtSearch.setVisibility(View.GONE);
					} else {
						mBtSearch.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txAddCity:
			showSearchLayout();
			// Returning to the search screen with text still in the box redraws the server
			// results, so their added marks follow the current mExistCity.
			String keyword1 = mEtCityInput.getText().toString().trim();
			if(!TextUtils.isEmpty(keyword1)){
				refrshServerCityList();
			}
			break;
		case R.id.btSearch:
			String keyword = mEtCityInput.getText().toString().trim();
			if (!TextUtils.isEmpty(keyword)) {
				// Cancels any running search first, so only the latest keyword's results fill the
				// list.
				if (mOnlineSearchTask != null) {
					mOnlineSearchTask.cancel(true);
					mOnlineSearchTask = null;
				}
				mOnlineSearchTask = new OnlineSearchTask();
				mOnlineSearchTask.execute(keyword);
			} else {
				SmplToast.show(getActivity(), R.string.inputCItyNameHint);
			}
			break;
		case R.id.btLocationCity:
			Logging.v("W-Location 1 : Start a location request, view's hashCode = " + v.hashCode());
			requestRepositionCurCity();
			break;
		default:
			break;
		}
	}

	private void requestRepositionCurCity(){
		// Without network the request stops here with a toast and no location attempt.
		if (!HttpHelper.netable(getActivity())) {
			Logging.v("W-Location 2 : Network not available.");
			SmplToast.show(getActivity(), R.string.netErrorMsg);
		}else{
			// 定位信息设置
			LocationManager manager = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);  
			// With SOURCE_TYPE_ACCU, a disabled network location provider sends the user to the
			// system location settings instead of locating. Other sources go ahead and locate.
			boolean isNetWorkOpen = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// Source type 1 is AccuWeather
			if(isNetWorkOpen == false && 
					WeatherConfig.SOURCE_TYPE_ACCU == WeatherConfig.getWeatherSourceType(getActivity()) ){
				Logging.v("W-Location 3 : Location services need changed to High accuracy mode.");
				SmplToast.show(getActivity(), R.string.repositionFail);
				Intent i = new Intent();  
				i.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				i.addCategory(Intent.CATEGORY_DEFAULT);  
				i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);  
				startActivity(i);
			}else{
				Logging.v("W-Location 4 : Location start now!");
				startRepositionCurCity();
			}
		}
	}

	/**
	 * The progress dialog doubles as the "request pending" flag: mLocationListener acts only while
	 * it is showing, and cancelling it cancels the request.
	 */
	private void startRepositionCurCity() {
		mProDialog.setMessage(getResources().getString(R.string.repositioning));
		mProDialog.setCanceledOnTouchOutside(true);
		mProDialog.show();
		mLocation.requestLocationUpdates(mLocationListener);
	}

	private void stopRepositionCurCity() {
		mLocation.cancleRequest();
		// Dismisses only while the activity is present and not finishing, since the dialog belongs
		// to that activity's window.
		if(getActivity() != null && !getActivity().isFinishing()){
			mProDialog.dismiss();
		}
	}

	/**
	 * Rebuilds the list screen from the database: the location hint, the added-city map, the
	 * ordered city list, the scroll position and the host background.
	 */
	private void initView() {
		AddedCity location = CityApi.getLocationCity(getActivity());
		// The hint shows the stored location city's name, or is made invisible when none is
		// stored.
		mBtLocationCity.setText(R.string.noLocationCity);
		if (location != null) {
			mTvLocationCityHint.setVisibility(View.VISIBLE);
			mTvLocationCityHint.setText(getResources().getString(R.string.curPosition)
					+ location.getmCityName());
		} else {
			mTvLocationCityHint.setVisibility(View.INVISIBLE);
		}
		// Refreshed on every reload so duplicate checks and added marks reflect the database.
		mExistCity = CityApi.getUnLocationCity(getActivity());

		mCityList = CityApi.getAllVisibleCity(getActivity());
		int i = 0;
		// Moves the first type-1 city to the head. For [A, B(default), C] the result is [B, A, C]
		// and mDefCityIndex becomes 0. With no default, the order and mDefCityIndex are left as
		// they were.
		for (i = 0; i < mCityList.size(); i++) {
			AddedCity cityInfo = mCityList.get(i);
			// type 1 is the default city
			if (1 == cityInfo.getmType()) {
				mCityList.remove(i);
				mCityList.add(0, cityInfo);
				mDefCityIndex = 0;
				break;
			}
		}
		// With no cities, the search screen opens at once. It then either asks to locate or looks
		// up the saved coordinates, passing latitude first as SearchTask expects.
		if(mCityList.size() == 0){
			showSearchLayoutNoAnim();
			// Look up the city for the saved coordinates, if there are any.
			if("".equals(locatedLong) || "".equals(locatedLati)){
				showLocationCityHint();
			}
			else{
				mSearchTask = new SearchTask();
				mSearchTask.execute(locatedLati, locatedLong);
			}
		}

		// Position 0 means no scroll. Otherwise the index of the row whose id matches
		// mShowCityDbId is offset by the header count before scrolling.
		int scollPos = 0;
		if (mShowCityDbId > 0) {
			for (i = 0; i < mCityList.size(); i++) {
				AddedCity cityInfo = mCityList.get(i);
				if (cityInfo.getmId() == mShowCityDbId) {
					scollPos = i;
					break;
				}
			}
			mShowCityDbId = -1;
		}
		// The adapter is created once and later only pointed at the new list, so the ListView
		// keeps the same adapter across reloads.
		if(mWeatherAdapter == null){
			mWeatherAdapter = new WeatherAdapter(getActivity(), mCityList);
			mListView.setAdapter(mWeatherAdapter);
		}else{
			mWeatherAdapter.updateCityList(mCityList);
			mWeatherAdapter.notifyDataSetChanged();
		}
		if (scollPos != 0) {
			mListView.smoothScrollToPosition(mListView.getHeaderViewsCount() + scollPos);
		}
		// Tells the host the background for the head city, which is now the default one.
		if(mCityList != null && mCityList.size() > 0){
        	mScrollListener.onListViewScroll(getResIdByPosition(0));
        }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Converts the list position to a data index. With 3 cities and no headers, the footer is
		// at position 3, equals getCount() and is ignored.
		position -= mListView.getHeaderViewsCount();
		if (position != mWeatherAdapter.getCount() && position >= 0 && position < mCityList.size()) {
			Intent intent = new Intent();
			// Hands the chosen city's row id back to the calling activity and closes it.
			intent.putExtra("_id", mCityList.get(position).getmId());
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	}

	public boolean onKeycodeBack() {
		boolean handled = false;
		// Back is consumed only on the search screen while cities exist. With an empty list the
		// search screen is the only view, so Back goes to the activity.
		if (mCurScreenState == STATE_ADD_CITY && mCityList.size() > 0) {
			handled = true;
			hideSearchLayout();
		}
		return handled;
	}

	private Animation.AnimationListener mShowSearchLayoutAnimationListener = 
			new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Once the search layout has faded in, the list is hidden, the input gets focus and
			// the keyboard, and the host gets the plain page color.
			mLyCity.setVisibility(View.INVISIBLE);
			mEtCityInput.requestFocus();
			mImm.showSoftInput(mEtCityInput, 0);
			mScrollListener.onListViewScroll(R.color.city_list_actvity_bg);
		}
	};
	private Animation.AnimationListener mHideSearchLayoutAnimationListener = 
			new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Once the search layout has faded out it is removed, and the background returns to
			// that of the head city.
			mLlSearch.setVisibility(View.GONE);
			mScrollListener.onListViewScroll(getResIdByPosition(0));
		}
	};

	/**
	 * Fades the list in and the search layout out over 300 ms. The state switches at once, but the
	 * search layout disappears only in the animation's end listener.
	 */
	private void hideSearchLayout() {
		mLyCity.setVisibility(View.VISIBLE);
		mCurScreenState = STATE_SHOW_LIST;
		Animation alphaOut = new AlphaAnimation(0, 1.0f);
		alphaOut.setDuration(300);
		alphaOut.initialize(-1, -1, -1, -1);
		mLyCity.startAnimation(alphaOut);

		Animation alphaIn = new AlphaAnimation(1.0f, 0);
		alphaIn.setDuration(300);
		alphaIn.initialize(-1, -1, -1, -1);
		alphaIn.setAnimationListener(mHideSearchLayoutAnimationListener);
		mLlSearch.startAnimation(alphaIn);
	}

	/**
	 * Immediate version of showSearchLayout, used when the list is empty and there is nothing to
	 * fade from.
	 */
	private void showSearchLayoutNoAnim() {
		mCurScreenState = STATE_ADD_CITY;
		mLlSearch.setVisibility(View.VISIBLE);
		mLyCity.setVisibility(View.INVISIBLE);
		mEtCityInput.requestFocus();
		mImm.showSoftInput(mEtCityInput, 0);
		mScrollListener.onListViewScroll(R.color.city_list_actvity_bg);

		refrshServerCityList();
	}
	/**
	 * Fades over 100 ms. The list is hidden and the keyboard shown only in
	 * mShowSearchLayoutAnimationListener once the fade ends.
	 */
	private void showSearchLayout() {
		mCurScreenState = STATE_ADD_CITY;
		mLlSearch.setVisibility(View.VISIBLE);
		Animation alphaOut = new AlphaAnimation(1.0f, 0);
		alphaOut.setDuration(100);
		alphaOut.initialize(-1, -1, -1, -1);
		mLyCity.startAnimation(alphaOut);

		Animation alphaIn = new AlphaAnimation(0, 1.0f);
		alphaIn.setDuration(100);
		alphaIn.initialize(-1, -1, -1, -1);
		alphaIn.setAnimationListener(mShowSearchLayoutAnimationListener);
		mLlSearch.startAnimation(alphaIn);

	}

	/**
	 * Checks in order: duplicate server id, then the 9-city cap, then the database insert. With 9
	 * cities and a new id the user gets city_num_full, and a row id of 0 or below is reported as
	 * already added.
	 */
	private void addCityFinsh(String cityId, String cityName, int timeZone) {
		if (mExistCity.containsKey(cityId)) {
			SmplToast.show(getActivity(), R.string.cityFailHasAdd);
		} else if (mCityList.size() >= MAX_SIZE_OF_CITYLIST) {
			SmplToast.show(getActivity(), R.string.city_num_full);
		} else {
			long rowId = CityApi.addNormalCity(getActivity(), cityId, cityName, 
					null, timeZone);
			if (rowId > 0) {
				SmplToast.show(getActivity(), 
						String.format(
								getResources().getString(R.string.cityHasAdd), cityName));
				Intent intent = new Intent();
				// The new row id goes back to the caller, the same way a list click returns its
				// id.
				intent.putExtra("_id", rowId);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			} else {
				SmplToast.show(getActivity(), R.string.cityFailHasAdd);
			}
		}
	}

	/**
	 * Backs the hot-city grid. Each cell is freshly inflated and highlighted when its server id is
	 * already in mExistCity.
	 */
	private class HotCityAdapter extends BaseAdapter {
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
			View view = mInflater.inflate(R.layout.hot_city_item, null);
			HotCity hotCity = mHotCityList.get(position);
			AlwaysMarqueeTextView nameTextView = (AlwaysMarqueeTextView) view
					.findViewById(R.id.hotCityName);
			nameTextView.setText(hotCity.getmCityName());
			// Both branches set a background, so a cell's highlight always matches the current
			// mExistCity.
			if(mExistCity != null && mExistCity.containsKey(hotCity.getmCityServerId())) {
				nameTextView.setBackgroundResource(R.drawable.bg_hotcity_added);
			}else{
				nameTextView.setBackgroundResource(android.R.color.transparent);;
			}
			return view;
		}
	}

	private void updateSearchPresetCityView() {
		mPresetCityItems.clear();
		// Each single quote is doubled before the search, so O'Neil becomes O''Neil in the text
		// handed to CityApi.searchPresetCity.
		String searchInput = mEtCityInput.getText().toString().trim().replace("'", "''");
		// The click listener reads mPresetCityItems, so it is replaced together with a new adapter
		// over the same list.
		mPresetCityItems = CityApi.searchPresetCity(getActivity(), searchInput);
		PresetCityAdapter adapter = new PresetCityAdapter(getActivity(), mPresetCityItems);
		mLvSearchCity.setAdapter(adapter);
	}

	private class PresetCityAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private List<PresetCity> listData;

		public PresetCityAdapter(Activity context, List<PresetCity> listData) {
			mLayoutInflater = context.getLayoutInflater();
			this.listData = listData;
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

		/**
		 * Each row is freshly inflated. The added icon is only ever made visible here and
		 * otherwise keeps its visibility from the layout.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mLayoutInflater.inflate(R.layout.simple_list_item_1, null);
			ImageView isAddedIv = (ImageView) view.findViewById(R.id.isAdded);
			TextView textTv = (TextView) view.findViewById(R.id.text);

			isAddedIv.setImageResource(R.drawable.selected_city);
			textTv.setVisibility(View.VISIBLE);

			PresetCity item = listData.get(position);
			boolean isAdded = mExistCity.containsKey(item.getmCityServerId());
			if(isAdded){
				isAddedIv.setVisibility(View.VISIBLE);
			}
			textTv.setText(item.getmCityName());
			return view;
		}
	}

	/**
	 * Runs CityApi.searchCityByWeb off the main thread with the progress dialog showing. On
	 * success it installs a new ServerCityListAdapter and sets mServerCityList to match.
	 */
	private class OnlineSearchTask extends AsyncTask<String, Integer, Boolean> {
		private ArrayList<ServerCity> mCityList;

		protected Boolean doInBackground(String... params) {
			String keyword = params[0];
			try {
				// This task's own mCityList field shadows the fragment's city list. Only
				// onPostExecute copies it into mServerCityList.
				mCityList = CityApi.searchCityByWeb(getActivity(), keyword);
			} catch (Exception e) {
				Logging.d("CityListFragment OnlineSearchTask error", e);
				// Any exception becomes a false result, which onPostExecute turns into the
				// citySearchFail toast.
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
			mProDialog.dismiss();
			// The dialog is dismissed first. The remaining UI work runs only while the fragment is
			// still attached.
			if(getActivity() != null){
				// An empty result list counts as a failure, the same as an exception.
				if (result && mCityList != null && mCityList.size() != 0) {
					mServerCityList = mCityList;
					mServerCityAdapter = new ServerCityListAdapter(
							getActivity(), mCityList);
					mLvSearchCity.setAdapter(mServerCityAdapter);

					super.onPostExecute(result);

					// The search-success announcement for accessibility is posted 300 ms after the
					// list changes.
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							CustomToast.sendAccessibility(getActivity(), getString(R.string.cvaa_search_success)); 
						}  
					}, 300);
				} else {
					SmplToast.show(getActivity(), R.string.citySearchFail);
				}
			}
		}
	}

	/**
	 * Turns coordinates into cities through the configured Source. Only the first result is
	 * offered, in a confirmation dialog.
	 */
	private class SearchTask extends AsyncTask<String, Integer, Boolean> {
		private ArrayList<ServerCity> locateCityList;

		protected Boolean doInBackground(String... params) {
			// params[0] is latitude and params[1] longitude, both produced by
			// String.valueOf(double) by the callers.
			double latitude = Double.parseDouble(params[0]);
			double longitude = Double.parseDouble(params[1]);
			try {
				Logging.v("W-Location 6 : A sync task start to get current location by latitude and longitude.");
				locateCityList = Source.getSourceInstance(getActivity())
						.getLocateInfoByLongLati(getActivity(), latitude, longitude);
			} catch (Exception e) {
				Logging.d("OnlineSearchActivity SearchTask error", e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Also closes the "repositioning" dialog left open by startRepositionCurCity.
			mProDialog.dismiss();
			if(getActivity() != null){
				if (result && locateCityList != null && locateCityList.size() != 0) {
					final ServerCity city = locateCityList.get(0);
					AddedCity locationCity = CityApi.getLocationCity(getActivity());
					// No dialog when the first result matches the stored location city's server
					// id. The 9-city cap is checked next.
					if (locationCity != null && city.getmCityServerId().equals(locationCity.getmCityServerId())) {
						SmplToast.show(getActivity(), R.string.city_locate_unchange);
					} else if (mCityList.size() >= MAX_SIZE_OF_CITYLIST) {
						SmplToast.show(getActivity(), R.string.city_num_full);
					} else {

						AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity(),android.R.style.Theme_DeviceDefault_Light_Dialog);
						cityDlg = dlg.create();
						dlg.setTitle(R.string.dialog_locate_title);
						dlg.setMessage(String.format(
								getResources().getString(R.string.dialog_locate_content), city.getmCityName()));

						String stringOk = CityListFragment.this.getResources().getString(android.R.string.ok);
						String stringCancel = CityListFragment.this.getResources().getString(android.R.string.cancel);

						DialogInterface.OnClickListener stringOk_onClick = new DialogInterface.OnClickListener() 
						{   
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								// Clears the saved coordinates in preferences, so a later
								// getLocatedLongLati reads empty values and initView falls back to
								// the hint dialog.
								setLocatedLongLati(getActivity(), "", ""); //clean location coords
								// The added or updated location city's row id is returned to the
								// caller without a positive check, unlike addCityFinsh.
								long rowId = CityApi.addUpdateLocationCity(getActivity(),
										city.getmCityServerId(), city.getmCityName(), null, city.getmTimeZone());
								cityDlg.dismiss();
								Intent intent = new Intent();
								intent.putExtra("_id", rowId);
								getActivity().setResult(Activity.RESULT_OK, intent);
								getActivity().finish();
							}

						};

						/*得到 cancel button 的 OnClickListener*/
						DialogInterface.OnClickListener stringCancel_onClick = new DialogInterface.OnClickListener() 
						{

							public void onClick(DialogInterface dialog, int whichButton) 
							{
								cityDlg.dismiss();
							}
						};

						Locale l = CityListFragment.this.getResources().getConfiguration().locale;

						// Same Arabic, Persian and Urdu swap as in showLocationCityHint: the
						// OK label and its handler move to the negative button.
						if("ar".equalsIgnoreCase(l.getLanguage()) || "fa".equalsIgnoreCase(l.getLanguage()) ||
								"ur".equalsIgnoreCase(l.getLanguage()))
						{
							//最后为Dialog设置button
							dlg.setPositiveButton(stringCancel, stringCancel_onClick);
							dlg.setNegativeButton(stringOk, stringOk_onClick);
						}
						else
						{	
							dlg.setPositiveButton(stringOk, stringOk_onClick);
							dlg.setNegativeButton(stringCancel, stringCancel_onClick);

						}
						dlg.show();

						super.onPostExecute(result);
					}
				} else {
					Logging.v("W-Location 7 : City not found.");
					SmplToast.show(getActivity(), R.string.citySearchFail);
				}
			}
		}
	}

	/**
	 * A long press on a city opens its action dialog. Item 0 of city_oper_items is handled as set
	 * default and item 1 as delete, and the default city gets only item 1.
	 */
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener = 
			new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			boolean handled = false;
			if (mCityList != null && mCityList.size() != 0) {
				// Subtracting the header count gives the data index. The footer's index equals the
				// list size and fails this check.
				if (mCityList.size() > (position - mListView.getHeaderViewsCount())) {
					handled = true;
					AddedCity cityInfo = mCityList.get(
							position - mListView.getHeaderViewsCount());
					String[] items;
					String conStr="";
					boolean isDef = false;
					// type 1 is the default city
					if (cityInfo.getmType() == 1) {
						isDef = true;
						String[] temp = getResources().getStringArray(R.array.city_oper_items);
						// The one-item list moves delete to index 0, which CityDialogClickListener
						// maps through isDef.
						items = new String[] {temp[1]};
					} else {
						items = getResources().getStringArray(R.array.city_oper_items);
					}
					AlertDialog.Builder malertdialog = new AlertDialog.Builder(getActivity());
					// The listener gets the data index and the isDef flag so it can map the tapped
					// index to set default or delete.
					CityDialogClickListener	malertdialoglistener = new CityDialogClickListener(getActivity(), cityInfo.getmCityServerId(), position - mListView.getHeaderViewsCount(), isDef);
					malertdialog.setTitle(cityInfo.getmCityName());
					malertdialog.setItems(items,malertdialoglistener);
					malertdialog.show();

					// The accessibility text is the title plus the option labels offered, in the
					// dialog's order, announced 300 ms later.
					conStr = getString(R.string.cvaa_dialog_alert) + cityInfo.getmCityName();  
					if(!isDef){
						conStr += getResources().getStringArray(R.array.city_oper_items)[0]; 
					}
					conStr += getResources().getStringArray(R.array.city_oper_items)[1];  
					final String conStr1 = conStr; 
					
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							CustomToast.sendAccessibility(getActivity(), conStr1); 
						}  
					}, 300);
				}
			}
			return handled;
		}
	};

	/**
	 * Handles the long-press dialog. For a non-default city, 0 sets it as default and 1 deletes
	 * it. For the default city, 0 deletes it.
	 */
	private class CityDialogClickListener implements DialogInterface.OnClickListener {
		private String mCityServerId;
		private Context mContext;
		private int mPosition;
		private boolean mIsDef;

		public CityDialogClickListener(Context context, String cityServerId, int position, boolean isDef) {
			mContext = context;
			mCityServerId = cityServerId;
			mPosition = position;
			mIsDef = isDef;
		}

		public void onClick(DialogInterface dialog, int whichButton) {
			if(!mIsDef && whichButton == 0){
				// type 2 is a normal visible city, type 1 the default one
				mCityList.get(mDefCityIndex).setmType(2);
				mDefCityIndex = mPosition;
				mCityList.get(mDefCityIndex).setmType(1);
				long id = mCityList.get(mPosition).getmId();
				CityApi.setDefCity(getActivity(), id);

				AddedCity defCityInfo = mCityList.get(mPosition);
				mCityList.remove(mPosition);
				mCityList.add(0, defCityInfo);
				mDefCityIndex = 0;
				mWeatherAdapter.updateCityList(mCityList);
				mWeatherAdapter.notifyDataSetChanged();
				if(mCityList != null && mCityList.size() > 0){
					mScrollListener.onListViewScroll(getResIdByPosition(0));
				}
			} else if((!mIsDef && whichButton == 1) || (mIsDef && whichButton == 0)){
				// Checks the index against the current list, which may have shrunk since the
				// dialog opened.
				if (mPosition < mWeatherAdapter.mCityList.size()) {
					long id = mWeatherAdapter.mCityList.get(mPosition).getmId();
					String cityServerId = mWeatherAdapter.mCityList.get(mPosition).getmCityServerId();
					final String cityName = mWeatherAdapter.mCityList.get(mPosition).getmCityName();
					// The database delete comes first, and the in-memory list changes only if it
					// succeeds.
					boolean isDelete = CityApi.delCity(getActivity(), id);
					if (isDelete) {
						// This is the same list object as mCityList, so the fragment's list
						// shrinks too.
						mWeatherAdapter.mCityList.remove(mPosition);
						// If the default was deleted, the database's new default is looked up and
						// marked type 1 in the list, and mDefCityIndex is left unchanged if none
						// matches. Deleting a row above the default shifts it up: default 2,
						// delete 1, new index 1.
						if (mDefCityIndex == mPosition) {
							AddedCity addCity = CityApi.getDefCity(getActivity());
							if(addCity != null){
								for (int i = 0; i < mCityList.size(); i++) {
									AddedCity cityInfo = mCityList.get(i);
									if (cityInfo.getmId() == addCity.getmId()) {
										cityInfo.setmType(1);
										mDefCityIndex = i;
										break;
									}
								}	
							}
						}else if(mPosition < mDefCityIndex){
							mDefCityIndex--;
						}
						mWeatherAdapter.notifyDataSetChanged();
						if (isDelete) {
							// Removing the server id lets the city be added again and clears its
							// added mark in the search lists.
							mExistCity.remove(cityServerId);
						}
						// Source type 0 is Sina
						if (WeatherConfig.getWeatherSourceType(mContext) == WeatherConfig.SOURCE_TYPE_SINA) {
							hotCityAdapter.notifyDataSetChanged();
						}
						// If cities remain, the background follows the first visible row, and
						// getResIdByPosition falls back to sunny0 when that row no longer exists.
						// An empty list switches straight to search.
						if(mCityList != null && mCityList.size() > 0){
							mScrollListener.onListViewScroll(getResIdByPosition(nowVisibleItem));
						}else{
							showSearchLayoutNoAnim();
						}
						new Handler().postDelayed(new Runnable(){
							@Override
							public void run() {
								CustomToast.sendAccessibility(mContext, 
										String.format(getResources().getString(R.string.cvaa_city_del_succ), cityName)); 
							}  
						}, 300);
					}
				}
			}
		}
	}

	/**
	 * Slide-menu left action: makes the row the default, with the same steps as dialog item 0 for
	 * a non-default city.
	 */
	@Override
	public void onLeftViewClick(int pos) {
		int position = pos - mListView.getHeaderViewsCount();
		// pos includes header rows. After subtracting them, anything outside the city rows, such
		// as the footer, is ignored.
		if (position >= 0 && position < mWeatherAdapter.getCount()) {
			mCityList.get(mDefCityIndex).setmType(2);
			mDefCityIndex = position;
			mCityList.get(mDefCityIndex).setmType(1);
			long id = mCityList.get(position).getmId();
			CityApi.setDefCity(getActivity(), id);
			AddedCity defCityInfo = mCityList.get(position);
			mCityList.remove(position);
			mCityList.add(0, defCityInfo);
			mDefCityIndex = 0;
			mWeatherAdapter.updateCityList(mCityList);
			mWeatherAdapter.notifyDataSetChanged();
			if(mCityList != null && mCityList.size() > 0){
				mScrollListener.onListViewScroll(getResIdByPosition(0));
			}
		}
	}

	/**
	 * Slide-menu right action: deletes the row with the same bookkeeping as the dialog's delete
	 * path, without the spoken confirmation.
	 */
	@Override
	public void onRightViewClick(int pos) {
		int position = pos - mListView.getHeaderViewsCount();
		if (position >= 0 && position < mWeatherAdapter.getCount()) {
			long id = mWeatherAdapter.mCityList.get(position).getmId();
			String cityServerId = mWeatherAdapter.mCityList.get(position).getmCityServerId();
			boolean isDelete = CityApi.delCity(getActivity(), id);
			if (isDelete) {
				mWeatherAdapter.mCityList.remove(position);
				if (mDefCityIndex == position) {
					AddedCity addCity = CityApi.getDefCity(getActivity());
					if(addCity != null){
						for (int i = 0; i < mCityList.size(); i++) {
							AddedCity cityInfo = mCityList.get(i);
							if (cityInfo.getmId() == addCity.getmId()) {
								cityInfo.setmType(1);
								mDefCityIndex = i;
								break;
							}
						}	
					}
				}else if(position < mDefCityIndex){
					mDefCityIndex--;
				}
				mWeatherAdapter.notifyDataSetChanged();
				if (isDelete) {
					mExistCity.remove(cityServerId);
				}
				if (WeatherConfig.getWeatherSourceType(getActivity()) == WeatherConfig.SOURCE_TYPE_SINA) {
					hotCityAdapter.notifyDataSetChanged();
				}

				if(mCityList != null && mCityList.size() > 0){
					mScrollListener.onListViewScroll(getResIdByPosition(nowVisibleItem));
				}else{
					showSearchLayoutNoAnim();
				}
			}
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		if(cityDlg != null && cityDlg.isShowing()){
			cityDlg.dismiss();
		}
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// The host activity must implement OnListViewScrollListener, or attaching fails with a
        	// ClassCastException.
        	mScrollListener = (OnListViewScrollListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

	/**
	 * One row per city. Every getView inflates a new row with fragementItemLayoutId, so an
	 * orientation change takes effect on the next notify, and it reads current conditions and
	 * today's forecast from WeaherApi.
	 */
	private class WeatherAdapter extends BaseAdapter {
		Activity mActivity;
		List<AddedCity> mCityList;

		public WeatherAdapter(Activity activity, List<AddedCity> cityList) {
			mActivity = activity;
			mCityList = cityList;
		}
		public void updateCityList(List<AddedCity> cityList){
			mCityList = cityList;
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
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mActivity.getLayoutInflater()
					.inflate(fragementItemLayoutId, null);

			// The row was inflated just above, so it has no tag yet and the holder is built here
			// for every row.
			ViewHold viewHold = (ViewHold) view.getTag();
			if (viewHold == null) {
				ImageView ivDefCity = (ImageView) view.findViewById(R.id.ivDefCity);
				ImageView ivLocate = (ImageView) view.findViewById(R.id.ivLocate);
				TextView tvCityName = (TextView) view.findViewById(R.id.tvCityName);
				TextView tvTemperature = (TextView) view.findViewById(R.id.tvTemperature);
				TextView tvWeather = (TextView) view.findViewById(R.id.tvWeather);
				TextView tvMaxMinTemp = (TextView) view.findViewById(R.id.maxMinTemp);
				// The temperature, weather and city name use the thin sans-serif face.
				Typeface	tf = Typeface.create("sans-serif-thin", Typeface.NORMAL);
				tvTemperature.setTypeface(tf);
				tvWeather.setTypeface(tf);
				tvCityName.setTypeface(tf);
				viewHold = new ViewHold(ivDefCity, ivLocate, tvCityName, tvTemperature, tvWeather, tvMaxMinTemp);
				view.setTag(viewHold);

			}
			view.findViewById(R.id.zItemBg).setBackgroundResource(R.drawable.half_tran_sel_bg);;
			viewHold.mIvLocate.setImageResource(R.drawable.icon_city_locate);
			viewHold.mIvDefCity.setImageResource(R.drawable.icon_city_def);
			// Both icons start hidden and are shown only for a type-1 city or a location city.
			viewHold.mIvLocate.setVisibility(View.GONE);
			viewHold.mIvDefCity.setVisibility(View.GONE);

			AddedCity city = mCityList.get(position);
			if (city.getmType() == 1) {
				viewHold.mIvDefCity.setVisibility(View.VISIBLE);
			}
			if (city.ismIsLocation()) {
				viewHold.mIvLocate.setVisibility(View.VISIBLE);
			}
			viewHold.mTvCityName.setText(city.getmCityName());

			CurrentConditions currentConditions = 
					WeaherApi.getCurrentConditions(mActivity, city.getmCityServerId());
			// "--" stands in when no current conditions are stored for the city.
			if(currentConditions != null){
				viewHold.mTvTemperature.setText(
						WeatherConfig.getTemperatureValue(
								mActivity, 
								currentConditions.getmTemperature()
								)
								+ WeatherConfig.getTemperatureUnitString(mActivity));
			}else{
				viewHold.mTvTemperature.setText("--");
			}
			Forcast forcast = 
					WeaherApi.getTodayForcasts(mActivity, city.getmCityServerId(), city.getmTimeZone());
			int backRes = R.drawable.citybg_color_sunny0;
			if(forcast != null){
				int weatherIdDay = forcast.getmWeatherIdDay();
				int weatherIdNight = forcast.getmWeatherIdNight();
				// The background follows the worse of the day and night weather ids, the same
				// choice getResIdByPosition makes for the host.
				int weatherId = WeatherIconUtil.getWorstWeatherId(weatherIdDay, weatherIdNight);
				String status = forcast.getmWeatherDay();
				String statusNight = forcast.getmWeatherNight();
				// Differing day and night text is joined with weather_to, so "Sunny" and "Rain"
				// become "Sunny" + weather_to + "Rain".
				if(!status.equals(statusNight)){
					status += mActivity.getString(R.string.weather_to) + statusNight;
				}
				viewHold.mTvWeather.setText(status);
				backRes = WeatherIconUtil.getCityBgRes(mActivity, weatherId, true);
				// Shows maximum then minimum, each converted to the current unit and followed by
				// its unit string, joined by the to string.
				String maxMinStr = WeatherConfig.getTemperatureValue(mActivity, forcast.getmMaxTemperature())
						+ WeatherConfig.getTemperatureUnitString(mActivity)
						+ mActivity.getString(R.string.to)
						+ WeatherConfig.getTemperatureValue(mActivity, forcast.getmMinTemperature())
						+ WeatherConfig.getTemperatureUnitString(mActivity);
				viewHold.mTvMaxMinTemp.setText(maxMinStr);
				
			}else{
				// Without a forecast the range reads "--" to "--" and the background stays
				// citybg_color_sunny0.
				viewHold.mTvMaxMinTemp.setText("--" + mActivity.getString(R.string.to) + "--");
			}
			view.setBackgroundResource(backRes);
			return view;
		}
	}

	/**
	 * Holds one row's views as the tag on that row.
	 */
	private class ViewHold {
		ImageView mIvDefCity;
		ImageView mIvLocate;
		TextView mTvCityName;
		TextView mTvTemperature;
		TextView mTvWeather;
		TextView mTvMaxMinTemp;

		ViewHold(
				ImageView ivDefCity,
				ImageView ivLocate,
				TextView tvCityName,
				TextView tvTemperature,
				TextView tvWeather,
				TextView tvMaxMinTemp) {
			mIvDefCity = ivDefCity;
			mIvLocate = ivLocate;
			mTvCityName = tvCityName;
			mTvTemperature = tvTemperature;
			mTvWeather = tvWeather;
			mTvMaxMinTemp = tvMaxMinTemp;
		}
	}

	/**
	 * Only marks the list dirty. The reload happens on the next onResume, not when the broadcast
	 * arrives.
	 */
	private class MyReceiver extends BroadcastReceiver {
		Context context;
		public MyReceiver(Context context) {
			this.context = context;
		}

		public void registerAction() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.lenovo.weather.action.CITY_CHANGE");
			filter.addAction("com.lenovo.weather.action.DEF_CITY_CHANGE");
			filter.addAction("com.lenovo.weather.action.LOCATION_CITY_CHANGE");
			// Registers with the context passed to the constructor. onDestroyView unregisters
			// through getActivity(), which is the same activity.
			context.registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lenovo.weather.action.CITY_CHANGE".equals(action) ||
					"com.lenovo.weather.action.DEF_CITY_CHANGE".equals(action) ||
					"com.lenovo.weather.action.LOCATION_CITY_CHANGE".equals(action)) {
				mBCityListChange = true;
			}
		}
	}

	/**
	 * Gives the same background WeatherAdapter uses for the row at this index. A null list or an
	 * index past the end gives citybg_color_sunny0.
	 */
	int getResIdByPosition(int position){
		if(mCityList != null && position < mCityList.size()){
			AddedCity cityInfo = mCityList.get(position);
			Forcast forcast = 
					WeaherApi.getTodayForcasts(getActivity(), 
							cityInfo.getmCityServerId(), 
							cityInfo.getmTimeZone());

			int backRes = R.drawable.citybg_color_sunny0;
			if(forcast != null){
				int weatherIdDay = forcast.getmWeatherIdDay();
				int weatherIdNight = forcast.getmWeatherIdNight();
				int weatherId = WeatherIconUtil.getWorstWeatherId(weatherIdDay, weatherIdNight);
				backRes = WeatherIconUtil.getCityBgRes(getActivity(), weatherId, true);
			}
			return backRes;
		}
		return R.drawable.citybg_color_sunny0;
	}
	private void getLocatedLongLati(Context context){
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	    // Both keys default to "", which initView treats as no saved location.
	    locatedLong = settings.getString("locatedLong", "");
	    locatedLati = settings.getString("locatedLati", "");
	}

	private void setLocatedLongLati(Context context, String locatedLong, String locatedLati){
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = settings.edit();

	    editor.putString("locatedLong", locatedLong);
	    editor.putString("locatedLati", locatedLati);

	    // commit writes synchronously, so the values are stored before the lookup or the add that
	    // follows.
	    editor.commit();
	}
	
	/**
	 * Backs the online search results. Unlike the other adapters here it reuses convertView.
	 */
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
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.simple_list_item_2, null);
			}
			TextView text1 = (TextView) convertView.findViewById(R.id.text1);
			TextView text2 = (TextView) convertView.findViewById(R.id.text2);
			ImageView isAdded = (ImageView) convertView.findViewById(R.id.isAdded);
			isAdded.setImageResource(R.drawable.selected_city);
			ServerCity serverCity = mServerCityList.get(position);
			text1.setText(serverCity.getmCityName());
			text2.setText(serverCity.getmCityDescriptor());
			// Visibility is set both ways because a reused row may still show the mark from a
			// previous city.
			if(mExistCity != null && mExistCity.containsKey(serverCity.getmCityServerId())) {
				isAdded.setVisibility(View.VISIBLE);
			}else{
				isAdded.setVisibility(View.GONE);
			}

			return convertView;
		}
	}
	
	/**
	 * Redraws the server results so their added marks follow mExistCity. Before the first online
	 * search there is no adapter and nothing happens.
	 */
	private void refrshServerCityList(){
		if(mServerCityAdapter != null){
			mServerCityAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Receives the location fix and starts the reverse lookup.
	 */
	private HabitLocationListener mLocationListener =
			new HabitLocationListener() {
		@Override
		public void onLocationChanged(double latitude, double longitude) {
			// A fix counts only while the progress dialog is showing. Once the user cancels it,
			// late fixes are ignored.
			if (true == mProDialog.isShowing()) {
				// Saves longitude then latitude, in setLocatedLongLati's parameter order.
				// SearchTask gets latitude first.
				setLocatedLongLati(getActivity(), String.valueOf(longitude), 
						String.valueOf(latitude));
				Logging.v("W-Location 5 : LocationListener worked , longitude = " + longitude + ", latitude = " + latitude);
				// One fix is enough, so the request stops before the lookup starts.
				mLocation.cancleRequest();
				mSearchTask = new SearchTask();
				mSearchTask.execute(String.valueOf(latitude), String.valueOf(longitude));
			}
		}

		@Override
		public void onLocationFail() {
			stopRepositionCurCity();
		}
	};
}
