/*
 * Signs in to a Weibo account by SSO and shows photo statuses for a fixed city name in a
 * pull-to-refresh list with paging. A saved account found in onCreate hides the login button, and
 * a successful login saves the account and starts the first load. Each load, whether first,
 * refresh or more, cancels the running LoadingTask and starts a new one. The task fetches in the
 * background and then, on the UI thread, either appends a page or replaces the whole list.
 * mLoadType and mPageIndex are shared between the activity and the task, so the type is set before
 * each task starts.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.live.util.ImageFetcher;
import com.lenovo.live.view.XListView;
import com.lenovo.live.widget.ScaleImageView;
import com.lenovo.weather.utlis.SmplToast;
import com.lenovo.weibo.WeiboAccount;
import com.lenovo.weibo.WeiboApi;
import com.lenovo.weibo.WeiboException;
import com.lenovo.weibo.data.WeiboStatus;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SinWeiboLoginActivity extends Activity implements
		View.OnClickListener, WeiboApi.OnLoginListener,
		XListView.IXListViewListener {

	/**
	 * Set only when login is started from the button; onActivityResult forwards the SSO result
	 * through it.
	 */
	private SsoHandler mSsoHandler;
	private WeiboAccount mWeiboAccount;
	private WeiboApi mWeiboApi;
	private XListView mXListView;
	private StatusListAdapter mStatusListAdapter;
	private LoadingTask mLoadingTask;

	/**
	 * Which fetch LoadingTask performs: DEFAULT and SYNC both fetch the first page, and MORE
	 * fetches the page after mPageIndex.
	 */
	private static final int LOAD_TYPE_DEFAULT = 0;
	private static final int LOAD_TYPE_SYNC = 1;
	private static final int LOAD_TYPE_MORE = 2;

	private int mLoadType = LOAD_TYPE_DEFAULT;
	/**
	 * Number of the last page loaded; each first-page load resets it to 1, and only a non-empty
	 * MORE result advances it.
	 */
	private int mPageIndex = 1;

	// 注意这里不要置为null，因为ListView更新时会使用
	private List<WeiboStatus> mStatuses = new ArrayList<WeiboStatus>();

	private ImageFetcher mImageFetcher;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sina_weibo_login_activity);
		Button login = (Button) findViewById(R.id.login);
		login.setOnClickListener(this);
		mXListView = (XListView) findViewById(R.id.list);
		mXListView.setPullLoadEnable(true);
		mXListView.setXListViewListener(this);
		// The API and the stored account are both looked up with type 1; a null account leaves the
		// login button visible and makes every load fetch nothing.
		mWeiboApi = WeiboApi.getWeiboApiInstance(1);
		mWeiboAccount = WeiboAccount
				.getWeiboAccountByType(this, 1);
		if (null != mWeiboAccount)
			login.setVisibility(View.INVISIBLE);

		mImageFetcher = new ImageFetcher(this, 240);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		updateListView(true);
		onFirstLoad();

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.login:
			mSsoHandler = (SsoHandler) mWeiboApi.Login(this, this);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
		// 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onLoginSuccess(WeiboAccount weiboAccount) {
		// The account is saved and stored in the field before onFirstLoad because the task reads
		// mWeiboAccount for its token.
		weiboAccount.save(this);
		SmplToast.show(this, weiboAccount.getmUserName() + "欢迎你");
		mWeiboAccount = weiboAccount;
		onFirstLoad();
	}

	@Override
	public void onLoginError(WeiboException weiboException) {
		SmplToast.show(this, "onLoginError");
	}

	@Override
	public void onLoginCancel() {
		SmplToast.show(this, "onLoginCancel");
	}

	private void updateListView(boolean isFirstInit) {
		mStatusListAdapter = new StatusListAdapter(this, mStatuses);
		mXListView.setAdapter(mStatusListAdapter);
	}

	private void onFirstLoad() {
		// At most one task runs; the previous one is cancelled before mLoadType changes, since the
		// task reads it. A cancelled task never stops its indicator, so that is done here.
		if (mLoadingTask != null) {
			mLoadingTask.cancel(true);
			mLoadingTask = null;
			mXListView.stopLoadMore();
		}
		mLoadType = LOAD_TYPE_DEFAULT;
		mLoadingTask = new LoadingTask();
		mLoadingTask.execute();
	}

	@Override
	public void onRefresh() {
		// Same cancel-and-restart sequence as onFirstLoad, but with SYNC, which also fetches the
		// first page.
		if (mLoadingTask != null) {
			mLoadingTask.cancel(true);
			mLoadingTask = null;
			mXListView.stopLoadMore();
		}
		mLoadType = LOAD_TYPE_SYNC;
		mLoadingTask = new LoadingTask();
		mLoadingTask.execute();
	}

	@Override
	public void onLoadMore() {
		// Cancelling here stops the refresh indicator, the other one a cancelled task may have
		// left running.
		if (mLoadingTask != null) {
			mLoadingTask.cancel(true);
			mLoadingTask = null;
			mXListView.stopRefresh();
		}
		mLoadType = LOAD_TYPE_MORE;
		mLoadingTask = new LoadingTask();
		mLoadingTask.execute();

	}

	/**
	 * Adapter bound to the list it was given: items appended to that list appear after
	 * notifyDataSetChanged, while a new list needs a new adapter.
	 */
	public class StatusListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<WeiboStatus> mItems;
		private Context mContext;

		public StatusListAdapter(Context context, List<WeiboStatus> items) {
			mInflater = LayoutInflater.from(context);
			mItems = items;
			mContext = context;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when no recycled view is given, and the ViewHolder tag spares
			// repeated findViewById calls. Text and thumbnail are set on every call because a
			// recycled row still shows its old status.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent
						.getContext());
				convertView = inflater.inflate(R.layout.infos_list, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.imageView = (ScaleImageView) convertView.findViewById(R.id.news_pic);
				viewHolder.contentView = (TextView) convertView.findViewById(R.id.news_title);
				convertView.setTag(viewHolder);
			}
			WeiboStatus status = mItems.get(position);
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.contentView.setText(status.getmText());
			mImageFetcher.loadImage(status.getmThumbnailPicUrl(),viewHolder.imageView);
			return convertView;
		}
		
		class ViewHolder {
			ScaleImageView imageView;
			TextView timeView;
			TextView contentView;
		}
	}

	private class LoadingTask extends
			AsyncTask<Integer, Integer, WeiboException> {
		boolean mIsNomoreData = false;
		// What doInBackground fetched; onPostExecute puts it into mStatuses on the UI thread.
		private List<WeiboStatus> mNewStatus;

		@Override
		protected WeiboException doInBackground(Integer... params) {

			WeiboException weiboException = null;
			// Without an account nothing is fetched and null is returned, so onPostExecute treats
			// it as success with no data: a first-page load keeps the old list and only resets the
			// page.
			if (mWeiboAccount != null) {
				try {
					List<WeiboStatus> newStatus = null;
					switch (mLoadType) {
					case LOAD_TYPE_SYNC:
					case LOAD_TYPE_DEFAULT: {
						newStatus = mWeiboApi.syncPhotoStatusByCityName(
								SinWeiboLoginActivity.this, "厦门",
								mWeiboAccount.getmToken(), null);
						break;
					}

					case LOAD_TYPE_MORE: {
						HashMap<String, String> extraParams = new HashMap<String, String>();
						// For example, with mPageIndex 1 this asks for page 2; mPageIndex moves to
						// 2 only in onPostExecute, and only if the page is not empty.
						extraParams.put("page", String.valueOf(mPageIndex + 1));
						newStatus = mWeiboApi.syncPhotoStatusByCityName(
								SinWeiboLoginActivity.this, "厦门",
								mWeiboAccount.getmToken(), extraParams);
						// A null or empty page sets mIsNomoreData.
						if (newStatus == null || newStatus.size() < 1) {
							mIsNomoreData = true;
						}
						break;
					}
					default:
						break;
					}
					mNewStatus = newStatus;

				} catch (WeiboException e) {
					weiboException = e;
				}
			}
			return weiboException;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(WeiboException weiboException) {
			// A thrown WeiboException skips every list change and is handed to the activity
			// through onWeiboException.
			if (weiboException == null) {
				if (mLoadType == LOAD_TYPE_MORE) {
					if (null != mNewStatus && mNewStatus.size() > 0) {
						mPageIndex++;
						mStatuses.addAll(mNewStatus);
					}
					mStatusListAdapter.notifyDataSetChanged();
				} else {
					mPageIndex = 1;
					// Replaces the list reference, which is why the adapter is rebuilt
					// instead of notified. A null result keeps the old list.
					if (mNewStatus != null) {
						mStatuses = mNewStatus;
					}
					updateListView(false);
				}
			} else {
				weiboException.onWeiboException(SinWeiboLoginActivity.this);
			}
			// The indicator stopped matches the load type: MORE stops load-more, while DEFAULT and
			// SYNC stop refresh.
			if (mLoadType == LOAD_TYPE_MORE) {
				mXListView.stopLoadMore();
			} else {
				mXListView.stopRefresh();
			}
			super.onPostExecute(weiboException);
		}

	}

}
