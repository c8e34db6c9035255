/*
 * Shows a pull-to-refresh list of photo posts for the current city, fetched through WeiboApi with
 * the stored account's token, and lets the user take a photo that starts a new post. Whether an
 * account exists decides if the login button or the photo frame is shown. Login success and
 * account-update broadcasts caught by MyReceiver switch between the two. Only one LoadingTask is
 * kept: onFirstLoad, onRefresh and onLoadMore cancel any running task, set mLoadType and start a
 * new one. onPostExecute either replaces mStatuses and rebuilds the adapter, or appends a page to
 * it. A camera result becomes a new post carrying the text set through setWeatherStatus.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.live.pla.internal.PLA_AdapterView;
import com.lenovo.live.util.ImageFetcher;
import com.lenovo.live.view.XListView;
import com.lenovo.live.widget.ScaleImageView;
import com.lenovo.weibo.WeiboAccount;
import com.lenovo.weibo.WeiboApi;
import com.lenovo.weibo.WeiboException;
import com.lenovo.weibo.avt.NewBlogActivity;
import com.lenovo.weibo.avt.StatusDetailActivity;
import com.lenovo.weibo.data.WeiboStatus;
import com.lenovo.weibo.provider.TempFileProvider;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WeatherLivePhotoFragment extends Fragment implements View.OnClickListener, WeiboApi.OnLoginListener,
		XListView.IXListViewListener {

	/**
	 * Load modes read by LoadingTask. DEFAULT and SYNC both fetch without a page parameter and
	 * replace the list. MORE asks for page mPageIndex + 1 and appends to it.
	 */
	private static final int LOAD_TYPE_DEFAULT = 0;
	private static final int LOAD_TYPE_SYNC = 1;
	private static final int LOAD_TYPE_MORE = 2;
	private static final int REQUEST_CODE_SHOW_STATUS_DETAIL = 1;
	/**
	 * When a parent fragment was given, the camera is started through it, so the result is
	 * delivered to that fragment's onActivityResult under this code.
	 */
	public static final int REQUEST_CODE_TAKE_PICTURE = 101;

	private String mCityName;
	private Button mLoginButton;
	private View mFramePhotos;
	private View mTakePhoto;
	private XListView mXListView;
	private int mLoadType = LOAD_TYPE_DEFAULT;
	/**
	 * The last page shown. It is reset to 1 after every replacing load and raised only when a
	 * load-more returns items.
	 */
	private int mPageIndex = 1;
	private ImageFetcher mImageFetcher;
	/**
	 * The list the adapter reads. Replacing loads swap in a new list object, which is why
	 * updateListView builds a new adapter each time.
	 */
	private List<WeiboStatus> mStatuses = new ArrayList<WeiboStatus>();

	private WeiboApi mWeiboApi;
	private WeiboAccount mWeiboAccount;
	private LoadingTask mLoadingTask;
	private StatusListAdapter mStatusListAdapter;
	private SsoHandler mSsoHandler;
	private Fragment mParentFragment;
	private String mWeatherStatus;
	private MyReceiver mMyReceiver;

	/**
	 * parentFragment may be null; the camera is then started by this fragment itself.
	 */
	public static WeatherLivePhotoFragment newInstance(String cityName, Fragment parentFragment) {
		WeatherLivePhotoFragment fragment = new WeatherLivePhotoFragment();
		fragment.mCityName = cityName;
		fragment.mParentFragment = parentFragment;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Account type 1 is used here, in the receiver and for the API. A null account means
		// nobody is logged in.
		mWeiboApi = WeiboApi.getWeiboApiInstance(1);
		mWeiboAccount = WeiboAccount.getWeiboAccountByType(getActivity(), 1);
		View root = inflater.inflate(R.layout.weather_live_photo_fragment, container, false);
		mLoginButton = (Button) root.findViewById(R.id.btLogin);
		mLoginButton.setOnClickListener(this);
		mTakePhoto = root.findViewById(R.id.take_photo);
		mTakePhoto.setOnClickListener(this);
		mFramePhotos = root.findViewById(R.id.flPhotos);
		mXListView = (XListView) root.findViewById(R.id.list);
		mXListView.setPullLoadClickEnable(true);
		mXListView.setXListViewListener(this);
		mXListView.setXListViewMenuListener(new XListView.IXListViewMenuListener() {

			@Override
			public void onShow() {
				showHideTakePhotoButton(true);
			}

			@Override
			public void onHide() {
				showHideTakePhotoButton(false);
			}
		});
		mXListView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
				// The list's first position is not a status, so mStatuses index i sits at position
				// i + 1. For example, position 3 opens mStatuses.get(2), and position 0 is
				// ignored.
				int index = position - 1;
				if (index >= 0 && index < mStatuses.size()) {
					WeiboStatus status = mStatuses.get(index);
					// A status without a user does not open the detail screen.
					if (status.getmUser() != null) {
						StatusDetailActivity.showStatusDetail(WeatherLivePhotoFragment.this, mWeiboAccount.getAccountId(),
								mStatuses.get(index), REQUEST_CODE_SHOW_STATUS_DETAIL);
					}
				}
			}
		});
		if (mWeiboAccount != null) {
			mLoginButton.setVisibility(View.GONE);
		} else {
			mFramePhotos.setVisibility(View.GONE);
		}
		mImageFetcher = new ImageFetcher(getActivity(), 240);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		// Registered on the activity here and unregistered in onDestroyView.
		mMyReceiver = new MyReceiver(getActivity());
		mMyReceiver.registerAction();
		// Binds an adapter to the current mStatuses. It runs again in onActivityCreated and after
		// each replacing load.
		updateListView(true);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		updateListView(true);
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
		// Cancelling keeps a finished request from calling onPostExecute on a fragment whose views
		// are gone.
		if (mLoadingTask != null) {
			mLoadingTask.cancel(true);
			mLoadingTask = null;
		}
		if (mMyReceiver != null) {
			getActivity().unregisterReceiver(mMyReceiver);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btLogin:
			// The returned handler is kept so it can be handed out through getmSsoHandler.
			mSsoHandler = (SsoHandler) mWeiboApi.Login(getActivity(), this);
			break;
		case R.id.take_photo:
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the photo to the scrap location, which onActivityResult reads back
			// through TempFileProvider.getScrapPath.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, TempFileProvider.SCRAP_CONTENT_URI);
			if (mParentFragment != null) {
				mParentFragment.startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
			} else {
				startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result other than cancelled starts the post, not only RESULT_OK.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
			case REQUEST_CODE_TAKE_PICTURE:
				File file = new File(TempFileProvider.getScrapPath(getActivity()));				
				Uri uri = Uri.fromFile(file);
				NewBlogActivity.actionNewBolg(getActivity(), mWeiboAccount.getAccountId(), mWeatherStatus,
						uri);
				break;
			default:
				break;
			}

		}
	}

	
	/**
	 * Animates only on a real change: showing from GONE, hiding from VISIBLE. On hide, the view
	 * stays VISIBLE until mAnimationListener sets it GONE at the end of the slide-out, so a second
	 * hide during the animation still passes the check.
	 */
	private void showHideTakePhotoButton(boolean isShow) {
		if (isShow && mTakePhoto.getVisibility() == View.GONE) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.in_from_bottom);
			mTakePhoto.setVisibility(View.VISIBLE);
			mTakePhoto.startAnimation(animation);
		} else if (!isShow && mTakePhoto.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.out_to_bottom);
			animation.setAnimationListener(mAnimationListener);

			mTakePhoto.startAnimation(animation);
		}
	}
	
	private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

			mTakePhoto.setVisibility(View.GONE);
		}
	};

	/**
	 * Clears the list but starts no load; the new city loads on showPhotos or a pull. cityName
	 * must not be null. mStatusListAdapter must already exist, so this is called only after
	 * onCreateView.
	 */
	public void setCityName(String cityName) {

		if (!cityName.equals(mCityName)) {
			mCityName = cityName;
			// A load still running for the old city must not fill the new city's list.
			if (mLoadingTask != null) {
				mLoadingTask.cancel(true);
				mLoadingTask = null;
				mXListView.stopRefresh();
				mXListView.stopLoadMore();
			}
			mStatuses.clear();
			mXListView.requestLayout();
			mStatusListAdapter.notifyDataSetChanged();
		}
	}

	public void setWeatherStatus(String weatherStatus) {

		mWeatherStatus = weatherStatus;
	}

	/**
	 * @return the mSsoHandler
	 */
	public SsoHandler getmSsoHandler() {
		return mSsoHandler;
	}

	@Override
	public void onLoginSuccess(WeiboAccount weiboAccount) {

		// The account is saved before the views switch and the first load reads mWeiboAccount.
		weiboAccount.save(getActivity());
		mWeiboAccount = weiboAccount;
		mLoginButton.setVisibility(View.GONE);
		mFramePhotos.setVisibility(View.VISIBLE);
		onFirstLoad();
	}

	@Override
	public void onLoginError(WeiboException e) {

		e.onWeiboException(getActivity());
	}

	@Override
	public void onLoginCancel() {

	}

	private void updateListView(boolean isFirstInit) {
		mStatusListAdapter = new StatusListAdapter(getActivity(), mStatuses);
		mXListView.setAdapter(mStatusListAdapter);
	}

	public void showPhotos() {
		// Loads only when nothing is shown, so repeated calls keep the current list.
		if (mStatuses == null || mStatuses.size() == 0) {
			onFirstLoad();
		}
	}

	private void onFirstLoad() {
		// Only one load runs at a time. A cancelled AsyncTask gets onCancelled instead of
		// onPostExecute, so it never touches the adapter or the indicators; the indicator of a
		// cancelled load is stopped here instead.
		if (mLoadingTask != null) {
			mLoadingTask.cancel(true);
			mLoadingTask = null;
			mXListView.stopLoadMore();
		}
		// Shows the refresh indicator. The DEFAULT load stops it in onPostExecute, because any
		// mode other than MORE calls stopRefresh.
		mXListView.startRefreshManual();
		mLoadType = LOAD_TYPE_DEFAULT;
		mLoadingTask = new LoadingTask();
		mLoadingTask.execute();
	}

	@Override
	public void onRefresh() {

		if (mLoadingTask != null) {
			mLoadingTask.cancel(true);
			mLoadingTask = null;
			// Only the load-more indicator of the cancelled task is stopped. The refresh indicator
			// stays up for the new sync load, which stops it itself.
			mXListView.stopLoadMore();
		}
		mLoadType = LOAD_TYPE_SYNC;
		mLoadingTask = new LoadingTask();
		mLoadingTask.execute();
	}

	@Override
	public void onLoadMore() {

		if (mLoadingTask != null) {
			mLoadingTask.cancel(true);
			mLoadingTask = null;
			// Mirror of onRefresh: the refresh indicator of the cancelled task is stopped and the
			// footer stays up for this load.
			mXListView.stopRefresh();
		}
		mLoadType = LOAD_TYPE_MORE;
		mLoadingTask = new LoadingTask();
		mLoadingTask.execute();
	}

	/**
	 * Keeps the view in step with account changes announced elsewhere. On logout it empties the
	 * list and shows the login button again.
	 */
	class MyReceiver extends BroadcastReceiver {
		Context context;

		public MyReceiver(Context context) {
			this.context = context;
		}

		public void registerAction() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.lenovo.weibo.ACCOUNT_UPDATE");
			context.registerReceiver(this, intentFilter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lenovo.weibo.ACCOUNT_UPDATE".equals(action)) {
				// Re-reads the stored account rather than trusting the broadcast's extras.
				mWeiboAccount = WeiboAccount.getWeiboAccountByType(getActivity(),
						1);
				if (mWeiboAccount != null) {
					mLoginButton.setVisibility(View.GONE);
					mFramePhotos.setVisibility(View.VISIBLE);
				} else {
					mLoginButton.setVisibility(View.VISIBLE);
					mFramePhotos.setVisibility(View.GONE);
					mStatuses.clear();
					mXListView.requestLayout();
					mStatusListAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private class LoadingTask extends AsyncTask<Integer, Integer, WeiboException> {
		// What doInBackground fetched; onPostExecute puts it into mStatuses on the UI thread.
		private List<WeiboStatus> mNewStatuses;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected WeiboException doInBackground(Integer... params) {

			WeiboException weiboException = null;
			// With no account or city no request is made. mNewStatuses stays null, and
			// onPostExecute then treats the load as an empty success.
			if (mWeiboAccount != null && mCityName != null) {
				try {
					List<WeiboStatus> statuses = null;
					switch (mLoadType) {
					case LOAD_TYPE_DEFAULT:
					case LOAD_TYPE_SYNC:
						statuses = mWeiboApi.syncPhotoStatusByCityName(getActivity(), mCityName,
								mWeiboAccount.getmToken(), null);
						break;
					case LOAD_TYPE_MORE:
						HashMap<String, String> pageParams = new HashMap<String, String>();
						// With items shown, the next page is mPageIndex + 1; for example, page 2
						// follows a first load. With an empty list, mPageIndex drops to 0 so page
						// 1 is requested.
						if (mStatuses != null && mStatuses.size() > 0) {
							pageParams.put("page", String.valueOf(mPageIndex + 1));
						} else {
							mPageIndex = 0;
							pageParams.put("page", String.valueOf(mPageIndex + 1));
						}
						statuses = mWeiboApi.syncPhotoStatusByCityName(getActivity(), mCityName,
								mWeiboAccount.getmToken(), pageParams);
						break;
					}
					mNewStatuses = statuses;
				} catch (WeiboException e) {
					weiboException = e;
				}

			}
			return weiboException;
		}

		@Override
		protected void onPostExecute(WeiboException result) {

			// On error the list is left as it was, and only the indicator is stopped below.
			if (result != null) {
				result.onWeiboException(getActivity());
			} else {
				// A load-more appends to the same list the adapter holds, so a notify is enough.
				// Default and sync loads swap in a new list and need a new adapter; a null
				// result keeps the old list.
				if (mLoadType == LOAD_TYPE_MORE) {
					if (mNewStatuses != null && mNewStatuses.size() > 0) {
						// The index rises only when items arrive, so an empty page is requested
						// again on the next load-more.
						mPageIndex++;
						mStatuses.addAll(mNewStatuses);
					}
					mXListView.requestLayout();
					mStatusListAdapter.notifyDataSetChanged();
				} else {
					mPageIndex = 1;
					if (mNewStatuses != null) {
						mStatuses = mNewStatuses;
					}
					updateListView(false);
				}
			}
			// Runs for success, error and the skipped-request case, so the indicator never stays
			// spinning after a completed task.
			if (mLoadType == LOAD_TYPE_MORE) {
				mXListView.stopLoadMore();
			} else {
				mXListView.stopRefresh();
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Reads the list object it was built with, not the mStatuses field. After that field is
	 * replaced, a new adapter is needed to show the new list.
	 */
	public class StatusListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<WeiboStatus> mItems;

		public StatusListAdapter(Context context, List<WeiboStatus> items) {
			mInflater = LayoutInflater.from(context);
			mItems = items;
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			// The position is the id, so ids shift when the list is replaced.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows reuse their ViewHolder. Only new rows inflate the layout and look up
			// their views.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.infos_list, null);
				ViewHolder holder = new ViewHolder();
				holder.imageView = (ScaleImageView) convertView.findViewById(R.id.news_pic);
				holder.contentView = (TextView) convertView.findViewById(R.id.news_title);
				convertView.setTag(holder);
			}
			WeiboStatus status = mItems.get(position);

			ViewHolder holder = (ViewHolder) convertView.getTag();

			holder.contentView.setText(status.getmText());
			// The thumbnail is loaded into the row's image, with empty_photo set as the loading
			// image in onCreateView.
			mImageFetcher.loadImage(status.getmThumbnailPicUrl(), holder.imageView);
			return convertView;
		}

		class ViewHolder {
			ScaleImageView imageView;
			TextView contentView;
			TextView timeView;
		}
	}

}
