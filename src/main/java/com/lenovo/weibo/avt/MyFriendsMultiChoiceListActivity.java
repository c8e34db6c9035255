/*
 * Lets the user tick several friends of the current account in a paged pull-to-refresh list and
 * returns their screen names to the caller. onCreate wires up the list and buttons, then
 * onFirstLoad starts a LoadingTask in sync mode. Tapping the footer row starts a task in "more"
 * mode that sends mNextCursor. Each task fetches on a background thread into its own fields, and
 * onPostExecute commits the cursor and users to the activity on the main thread. Checked names
 * live in the adapter's set, which is created once and kept across reloads; Done returns them as a
 * String array under EXTRA_FRIENDS_NAME.
 */
package com.lenovo.weibo.avt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lenovo.lewea.R;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weibo.WeiboApi;
import com.lenovo.weibo.WeiboException;
import com.lenovo.weibo.data.WeiboUser;
import com.lenovo.weibo.sina.SinaWeiboApi;
import com.lenovo.weibo.utility.ImageLoader;
import com.lenovo.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MyFriendsMultiChoiceListActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, PullToRefreshListView.OnRefreshListener
{
	
	/**
	 * Starts this screen for a result, so the caller gets the chosen names in its onActivityResult
	 * with the same requestCode.
	 */
	public static void actionShow(Activity fromActivity, long accountId, int requestCode)
	{
		Intent i = new Intent(fromActivity, MyFriendsMultiChoiceListActivity.class);
		i.putExtra("EXTRA_ACCOUNT_ID", accountId);
		fromActivity.startActivityForResult(i, requestCode);
	}
	
	/**
	 * Result-intent key for the String[] of selected screen names built by the Done button.
	 */
	public static final String EXTRA_FRIENDS_NAME	= "EXTRA_FRIENDS_NAME";
	
	/**
	 * DEFAULT and SYNC both fetch the first page without a cursor; MORE adds the saved cursor to
	 * the request.
	 */
	private static final int LOAD_TYPE_DEFAULT 		= 0;
	private static final int LOAD_TYPE_SYNC 		= 1;
	private static final int LOAD_TYPE_MORE 		= 2;
	
	private WeiboApi mWeiboApi;
	
	private MyFriendsListAdapter mListAdapter;
	
	private PullToRefreshListView mListView;
	
	private LoadingTask mLoadingTask;
	
	private ProgressDialog mProDialog;
	
	/**
	 * Every LoadingTask callback reads this. onRefresh and onLoadMore cancel the running task
	 * before changing it, and a cancelled AsyncTask never reaches onPostExecute, so it never
	 * handles results under the wrong type.
	 */
	private int mLoadType = LOAD_TYPE_DEFAULT;
	
	/**
	 * Paging cursor from the last successful load. Each new task copies it when it is constructed;
	 * null or "0" means the server has no further page.
	 */
	private String mNextCursor;
	
	/**
	 * Backing data for the adapter: a refresh replaces it with the fetched page, and a load-more
	 * appends to it.
	 */
	private List<WeiboUser> mWeiboUser = new ArrayList<WeiboUser>();
	
	/**
	 * "More" footer row. It is inflated once and attached only while users exist; tapping it is
	 * what calls onLoadMore.
	 */
	private View mLoadMoreView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.my_friends_multi_choice);
		
		initTitleBar(R.string.attention, TITLE_BUTTON_BACK, 0);
		
		mWeiboApi = WeiboApi.getWeiboApiInstance(1);
		// 得到listview
		mListView = (PullToRefreshListView) findViewById(R.id.lvMyFriends);
		// Checked state is also tracked by screen name in the adapter, so getView can restore it
		// on recycled rows.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setOnItemClickListener(this);
		
		mListView.setOnRefreshListener(this);
		// 得到进度条
		mProDialog = new ProgressDialog(this);
		mProDialog.setCancelable(false);
		
		Button doneButton = (Button)findViewById(R.id.btDone);
		doneButton.setOnClickListener(this);
		
		Button cancelButton = (Button)findViewById(R.id.btCancel);
		cancelButton.setOnClickListener(this);
		
		// updateList installs the adapter on the still-empty list, so no footer yet. onFirstLoad
		// then shows the refreshing header and starts the first fetch.
		updateList();
		onFirstLoad();
	}
	
	@Override
	public void onDestroy()
	{
		
		// Cancelling keeps a late result from touching views of a destroyed activity.
		if (mLoadingTask != null)
		{
			mLoadingTask.cancel(true);
			mLoadingTask = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Positions count the pull-to-refresh header views. For example, with 1 header and 20
		// users, position 21 gives pos 20, which equals the size, so it is the footer and triggers
		// load-more.
		if (position >= mListView.getHeaderViewsCount())
		{
			int pos = position - mListView.getHeaderViewsCount();
			if (pos < mWeiboUser.size())
			{
				CheckedTextView checkedTextView = (CheckedTextView)view.findViewById(R.id.tvItemName);
				// The row's tag holds its screen name, set in getView, so the set records the same
				// state the view now shows.
				checkedTextView.toggle();
				mListAdapter.setCheckItem((String)view.getTag(), checkedTextView.isChecked());
			}
			else if (pos == mWeiboUser.size())
				onLoadMore();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btDone:
				Intent intent = new Intent();
				// The names come from a HashSet, so the order in the result array is not defined.
				Object[] set = mListAdapter.getSelectedSet().toArray();
				String[] result = new String[set.length];
				for(int i=0; i<set.length; i++) {
					result[i] = (String)set[i];
				}
				
				intent.putExtra(EXTRA_FRIENDS_NAME, result);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			case R.id.btCancel:
				finish();
				break;
			default:
				break;
		}
	}
	
	/**
	 * The footer-count checks keep the footer from being added twice. The adapter is created only
	 * on the first call and afterwards just notified, which keeps its checked set.
	 */
	private void updateList()
	{
		if (mWeiboUser.size() > 0)
		{
			if (mLoadMoreView == null)
				mLoadMoreView = getLayoutInflater().inflate(R.layout.more_item, null);
			
			if (mListView.getFooterViewsCount() <= 0)
				mListView.addFooterView(mLoadMoreView);
		}
		else if (mListView.getFooterViewsCount() > 0)
		{
			mListView.removeFooterView(mLoadMoreView);
		}
		
		if (mListAdapter == null)
		{
			mListAdapter = new MyFriendsListAdapter(this);
			mListView.setAdapter(mListAdapter);
		}
		else
		{
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	private void onFirstLoad()
	{
			// 第一次加载
		mListView.clickRefresh();// 点击刷新事件
		onRefresh();
	}
	
	@Override
	public void onRefresh()
	{
		// Only one task runs at a time, so two loads never both write mWeiboUser or mNextCursor.
		if (mLoadingTask != null)
		{
			mLoadingTask.cancel(true);
			mLoadingTask = null;
		}
		
		mLoadType = LOAD_TYPE_SYNC;
		mLoadingTask = new LoadingTask();
		mLoadingTask.execute();
	}
	
	public void onLoadMore()
	{
		if (mLoadingTask != null)
		{
			mLoadingTask.cancel(true);
			mLoadingTask = null;
		}
		
		mLoadType = LOAD_TYPE_MORE;
		mLoadingTask = new LoadingTask();
		mLoadingTask.execute();
	}
	
	private class MyFriendsListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		/**
		 * Keyed by screen name rather than position, so a selection follows the same user after a
		 * refresh or an appended page.
		 */
		private HashSet<String> mChecked;
		
		public MyFriendsListAdapter(Context context)
		{
			mChecked = new HashSet<String>();
			
			mInflater = LayoutInflater.from(context);
		}
		
		public Set<String> getSelectedSet()
		{
			return mChecked;
		}
		
		public void setCheckItem(String screenName, boolean checked)
		{
			if (checked)
				mChecked.add(screenName);
			else
				mChecked.remove(screenName);
		}
		
		@Override
		public int getCount()
		{
			return mWeiboUser.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return mWeiboUser.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.myfriendsmultichoicetemview, null);
			}
			
			WeiboUser myfriend = mWeiboUser.get(position);
			
			// onItemClick reads this tag back to know which name to add or remove.
			String screenName = myfriend.getmScreenName();
			convertView.setTag(screenName);
			
			ImageView iv = (ImageView)convertView.findViewById(R.id.ivItemPortrait);
			ImageLoader.showImg(myfriend.getmProfileImageUrl(), iv, R.drawable.portrait);
			
			iv = (ImageView)convertView.findViewById(R.id.ivItemPortraitV);
			iv.setImageResource(R.drawable.portrait_normal);
			
			CheckedTextView tv = (CheckedTextView)convertView.findViewById(R.id.tvItemName);
			tv.setText(myfriend.getmName());
			tv.setChecked(mChecked.contains(screenName));
			
			return convertView;
		}
	}
	
	// 异步任务 加载好友列表
	private class LoadingTask extends AsyncTask<Integer, Integer, WeiboException>
	{
		/**
		 * Set from the returned cursor; when true, onPostExecute drops the footer so no further
		 * page can be requested.
		 */
		boolean mIsNomoreData = false;
		// The page and cursor fetched; onPostExecute hands them to the list on the main thread.
		List<WeiboUser> mUsers;
		/**
		 * Starts as the activity's cursor at construction, so a load-more sends the cursor of the
		 * last successful load.
		 */
		String mCursor = mNextCursor;
		
		@Override
		protected WeiboException doInBackground(Integer... params)
		{
			WeiboException result = null;
			HashMap<String, String> requestParams = new HashMap<String, String>();
			
			requestParams.put("uid", mAccount.getmServerId());
			try
			{
				switch (mLoadType)
				{
					case LOAD_TYPE_DEFAULT:
					case LOAD_TYPE_SYNC:
						SinaWeiboApi.SinaWeiboUserFriendshipsResult requestResult =(SinaWeiboApi.SinaWeiboUserFriendshipsResult)mWeiboApi.getFriendshipsFriends(MyFriendsMultiChoiceListActivity.this, mAccount.getmToken(), requestParams);
								// A null or empty result leaves mUsers null and mCursor at its
								// starting value, so the shown list stays as it was.
								if (requestResult != null && requestResult.mWeiboUser != null)
								{
									if (requestResult.mWeiboUser.size() > 0)
									{
										mUsers = requestResult.mWeiboUser;
										mCursor = requestResult.next_cursor;
										Logging.d("mNextCursor" + mCursor); 
									}
								}
								
								// For example, next_cursor "40" keeps the footer, while "0" or
								// null marks the end of the list.
								if (mCursor != null && !mCursor.equals("0"))
									mIsNomoreData = false;
								else
									mIsNomoreData = true;
						break;
						
					case LOAD_TYPE_MORE:
						// An empty cursor is left out of the request rather than sent as an empty
						// value.
						if (!TextUtils.isEmpty(mCursor))
							requestParams.put("cursor", mCursor);
						SinaWeiboApi.SinaWeiboUserFriendshipsResult requestResult1 =(SinaWeiboApi.SinaWeiboUserFriendshipsResult)mWeiboApi.getFriendshipsFriends(MyFriendsMultiChoiceListActivity.this, mAccount.getmToken(), requestParams);
									if (requestResult1 != null && requestResult1.mWeiboUser != null)
									{
										if (requestResult1.mWeiboUser.size() > 0)
										{
											mUsers = requestResult1.mWeiboUser;
											mCursor = requestResult1.next_cursor;
										}
									}
									
									if (mCursor != null && !mCursor.equals("0"))
										mIsNomoreData = false;
									else
										mIsNomoreData = true;
						break;
				}
			}
			catch (WeiboException e)
			{
				// The exception is returned instead of thrown so that onPostExecute can report it
				// on the main thread.
				result = e;
			}
			
			return result;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Load-more is reachable only through the footer row, so mLoadMoreView is already
			// inflated here.
			if (mLoadType == LOAD_TYPE_MORE)
			{
				mLoadMoreView.findViewById(R.id.loadingProgress).setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onPostExecute(WeiboException result)
		{
			// Indicators stop before the result is checked, so they also stop after a failed load.
			if (mLoadType == LOAD_TYPE_MORE)
			{
				mLoadMoreView.findViewById(R.id.loadingProgress).setVisibility(View.GONE);
			}
			else
			{
				mListView.onRefreshComplete();
			}
			
			if (result != null)
			{
				onWeiboException(result);
			}
			else
			{
				// Committed only on success, so after an error mNextCursor still points at the
				// same page and the next load-more retries it.
				mNextCursor = mCursor;
				if (mUsers != null)
				{
					// A sync replaces the list with the fetched page; a load-more appends it after
					// the users already shown.
					if (mLoadType == LOAD_TYPE_MORE)
						mWeiboUser.addAll(mUsers);
					else
						mWeiboUser = mUsers;
				}
				updateList();
				
				// This must come after updateList, which re-adds the footer whenever users exist.
				if (mIsNomoreData)
				{
					mListView.removeFooterView(mLoadMoreView);
				}
			}
			
			super.onPostExecute(result);
		}
	}
}
