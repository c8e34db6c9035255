/*
 * Shows one microblog status passed in as a serialized intent extra, and offers repost, comment,
 * delete and share actions on it. A static showStatusDetail starts the screen, and onCreate reads
 * the status and calls init. init inflates a header view into the content frame and shows the
 * delete entry only for the user's own status. onClick sends taps to NewBlogActivity,
 * ImageZoomDialog or one of two managed dialogs. Confirming delete runs DelStatusTask, which calls
 * the API off the UI thread and, on success, sets RESULT_DELED_STATUS and finishes.
 */
package com.lenovo.weibo.avt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weibo.WeiboApi;
import com.lenovo.weibo.WeiboException;
import com.lenovo.weibo.data.WeiboStatus;
import com.lenovo.weibo.ui.LoadingImageView;
import com.lenovo.weibo.ui.ShareSelectorAdapter;
import com.lenovo.weibo.utility.ImageLoader;
import com.lenovo.weibo.utility.Utility;

public class StatusDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Result code set only when the delete request returns without a WeiboException; only callers
	 * using the Fragment overload of showStatusDetail receive it.
	 */
	public static final int RESULT_DELED_STATUS = 1;
	private static final String EXTRA_WEIBO_STATUS = "EXTRA_WEIBO_STATUS";

	/**
	 * Set once in onCreate from the intent; every view and action on this screen reads from it.
	 */
	private WeiboStatus mWeiboStatus;
	private TextView mTextViewRetweetCount;
	private ImageView mImageViewRetweetArrow;
	private TextView mTextViewCommentCount;
	private ImageView mImageViewCommentArrow;
	private LayoutInflater mInflater;
	/**
	 * At most one delete request is kept; onDelStatus replaces it and onDestroy cancels it.
	 */
	private DelStatusTask mDelStatusTask;
	/**
	 * Created once in onCreate and reused for every delete, so its message is reset in
	 * onPreExecute each time.
	 */
	private ProgressDialog mProDialog;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_DEL_STATUS = 1;
	private static final int DIALOG_SHARE = 2;
	/**
	 * Created lazily the first time the share dialog is built.
	 */
	private ShareSelectorAdapter mShareSelectorAdapter;

	private WeiboApi mWeiboApi;

	/**
	 * Uses startActivity, so the caller never learns whether the status was deleted.
	 */
	public static void showStatusDetail(Activity fromActivity, long accountId, WeiboStatus status) {
		Intent i = new Intent(fromActivity, StatusDetailActivity.class);
		i.putExtra("EXTRA_ACCOUNT_ID", accountId);
		i.putExtra(EXTRA_WEIBO_STATUS, status);
		fromActivity.startActivity(i);
	}

	/**
	 * The result, including RESULT_DELED_STATUS, comes back to this fragment's onActivityResult
	 * with the given requestCode.
	 */
	public static void showStatusDetail(Fragment fragment, long accountId, WeiboStatus status, int requestCode) {
		Intent i = new Intent(fragment.getActivity(), StatusDetailActivity.class);
		i.putExtra("EXTRA_ACCOUNT_ID", accountId);
		i.putExtra(EXTRA_WEIBO_STATUS, status);
		fragment.startActivityForResult(i, requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detailweibolayout);
		mWeiboApi = WeiboApi.getWeiboApiInstance(1);
		initTitleBar(R.string.title_mblog_content, TITLE_BUTTON_BACK,
				2);
		mInflater = LayoutInflater.from(this);
		// The status must be in the intent, because init dereferences it straight away.
		mWeiboStatus = (WeiboStatus) getIntent().getSerializableExtra(
				EXTRA_WEIBO_STATUS);

		mProDialog = new ProgressDialog(this);
		// Not cancelable, so the "deleting" dialog stays up until DelStatusTask.onPostExecute
		// or onDestroy dismisses it.
		mProDialog.setCancelable(false);

		// Must run after mInflater and mWeiboStatus are set, since the header view is built from
		// both.
		init();
	}

	@Override
	public void onDestroy() {
		if (null != mDelStatusTask) {
			// Cancelling stops AsyncTask from calling onPostExecute, so a late result cannot call
			// finish or setResult on a destroyed activity.
			mDelStatusTask.cancel(true);
			mDelStatusTask = null;
		}
		mProDialog.dismiss();

		super.onDestroy();
	}

	private void onDelStatus() {
		// Cancels any earlier request so that only the newest one's result can finish the screen.
		if (null != mDelStatusTask) {
			mDelStatusTask.cancel(true);
			mDelStatusTask = null;
		}
		mDelStatusTask = new DelStatusTask();
		mDelStatusTask.execute();
	}
	/**
	 * Shows the delete entry only on the signed-in user's own status.
	 */
	private void updateDelIcon(){
		TextView tv=(TextView) findViewById(R.id.tvDel);
		// Compares the server id of the signed-in account with that of the status author.
		tv.setVisibility(mAccount.getmServerId().equals(mWeiboStatus.getmUser().getmServerId()) ? View.VISIBLE : View.GONE);
	}

	private void init() {
		initContent();
		updateDelIcon();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.tv_retweet_count:
		case R.id.tv_comment_count:
			Logging.d("onClick");
			// Rebuilds the header from the same cached status; nothing is fetched again.
			initContent();
			break;
		case R.id.tvForward: {
			NewBlogActivity.actionRepost(this, mAccount.getAccountId(),
					mWeiboStatus.getmServerId());
		}
			break;
		case R.id.tvComment:
			NewBlogActivity.actionNewComment(this, mAccount.getAccountId(),
					mWeiboStatus.getmServerId());
			break;
		case R.id.tvDel:
			showDialog(DIALOG_DEL_STATUS);
			break;
		case R.id.tvShare:
			showDialog(DIALOG_SHARE);
			break;
		case R.id.tweet_upload_pic2:
		// Both picture views open the same full-size picture URL.
		case R.id.tweet_upload_pic:
			ImageZoomDialog.actionShow(this,
					mWeiboStatus.getmBigPic());
			break;
		}
	}

	private class DelStatusTask extends AsyncTask<String, Integer, WeiboException> {

		@Override
		protected WeiboException doInBackground(String... params) {
			WeiboException exception = null;
			try {
				mWeiboApi.statusesDestroy(StatusDetailActivity.this,
						mWeiboStatus.getmServerId(), mAccount.getmToken());

			} catch (WeiboException e) {
				exception = e;
			}
			return exception;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProDialog.setMessage(getResources().getString(
					R.string.deleting));
			mProDialog.show();
		}

		@Override
		protected void onPostExecute(WeiboException result) {
			if (null != result) {
				onWeiboException(result);
			} else {
				// The result is set before finish so the caller sees it when this activity closes.
				setResult(RESULT_DELED_STATUS);
				finish();
			}

			// Dismissed on both branches, so a failed delete leaves the user on this screen
			// without the progress dialog.
			mProDialog.dismiss();
			super.onPostExecute(result);
		}

	}
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_DEL_STATUS:
			dialog = createDelStatusDialog();
			break;
		case DIALOG_SHARE:
			dialog = createShareDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	private Dialog createDelStatusDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.attention_all)
				.setMessage(R.string.delete_weibo_or_not)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton){
								// The positive button closes the dialog by itself, and onDelStatus
								// then shows the progress dialog.
								onDelStatus();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
								// dismissDialog hides the dialog but keeps it managed, so the next
								// tap on delete reuses it.
								dismissDialog(DIALOG_DEL_STATUS);
							}
						}).create();
	}

	private Dialog createShareDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.share);
		if (mShareSelectorAdapter == null) {
			mShareSelectorAdapter = new ShareSelectorAdapter(this);
		}
		builder.setAdapter(mShareSelectorAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row position; the adapter maps it to a share
						// command, and onShare ignores any command other than email or SMS.
						onShare(mShareSelectorAdapter.buttonToCommand(which));
						dialog.dismiss();
					}
				});
		return builder.create();
	}

	/**
	 * If no app handles the intent, or anything else throws, the exception is caught and the
	 * choice does nothing.
	 */
	private void onShare(int type) {
		switch (type) {
		case ShareSelectorAdapter.BY_EMAIL: {
			try {
				Intent mailIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.parse("mailto:"));
				String shareStr = getShareStr();

				mailIntent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.mail_subject));
				mailIntent.putExtra(Intent.EXTRA_TEXT, shareStr);
				startActivity(mailIntent);
			} catch (Exception e) {
			}
		}
			break;
		case ShareSelectorAdapter.BY_MMS: {
			try {
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.parse("sms:"));
				String shareStr = getShareStr();
				// Messaging apps read the prefilled text from the sms_body extra.
				smsIntent.putExtra("sms_body", shareStr);
				startActivity(smsIntent);
			} catch (Exception e) {
			}
		}
			break;
		default:
			break;
		}
	}

	private String getShareStr() {
		String str = getString(R.string.mail_body_text);
		str += "@" + mWeiboStatus.getmUser().getmScreenName() + ":";
		str += mWeiboStatus.getmText();
		if (null != mWeiboStatus.getmOriginalWeiboStatus()) {
			str += "\n";
			str += getString(R.string.original_text_from);
			str += mWeiboStatus.getmOriginalWeiboStatus().getmText();
		}
		String picUrl = mWeiboStatus.getmBigPic();
		if (null != picUrl) {
			str += getString(R.string.weibo_share_pic_address);
			str += picUrl;
		}
		return str;
	}

	private View initHeaderView() {
		// Inflated without a parent on every call; initContent attaches it in place of the
		// previous header.
		View view = mInflater.inflate(R.layout.detailweibo_header, null);
		view.findViewById(R.id.tweet_profile).setOnClickListener(this);
		ImageView imageView = (ImageView) view.findViewById(R.id.tweet_profile_preview);

		ImageLoader.showImg(mWeiboStatus.getmUser().getmProfileImageUrl(),
				imageView,
				R.drawable.portrait);

		ImageView badgeView = (ImageView) view
				.findViewById(R.id.tweet_profile_previewV);
		// The badge and remark views are always hidden on this screen.
		badgeView.setVisibility(View.GONE);

		TextView textView = (TextView) view.findViewById(R.id.tweet_profile_name);
		textView.setText(mWeiboStatus.getmUser().getmScreenName());

		TextView remarkView = (TextView) view.findViewById(R.id.tweet_profile_remark);
		remarkView.setVisibility(View.GONE);

		TextView messageView = (TextView) view.findViewById(R.id.tweet_message);
		messageView.setVisibility(View.VISIBLE);
		Utility.initStatusContent(this, messageView, mWeiboStatus.getmText(), true);
		if (null != mWeiboStatus.getmOriginalWeiboStatus()) {
			WeiboStatus oriWeiboStatus = mWeiboStatus.getmOriginalWeiboStatus();
			view.findViewById(R.id.src_text_block).setVisibility(View.VISIBLE);
			TextView tweet_oriTxt = (TextView) view.findViewById(R.id.tweet_oriTxt);
			// The reposted text is shown with its author prefixed in the same "@name:" form that
			// getShareStr uses.
			Utility.initStatusContent(this, tweet_oriTxt,
					"@" + oriWeiboStatus.getmUser().getmScreenName() + ":"
							+ oriWeiboStatus.getmText(), true);

		} else {
			view.findViewById(R.id.src_text_block).setVisibility(View.GONE);
		}

		LoadingImageView lyUploadPic = (LoadingImageView) view.findViewById(R.id.tweet_upload_pic);

		LoadingImageView lyUploadPic2 = (LoadingImageView) view.findViewById(R.id.tweet_upload_pic2);

		String picUrl = mWeiboStatus.getmBigPic();
		// The picture goes into at most one of the two views, chosen by whether the status is a
		// repost; with no URL both are hidden.
		if (null != picUrl) {
			if (null != mWeiboStatus.getmOriginalWeiboStatus()) {
				// 转发的微博，图片显示在第二个图片控件中
				lyUploadPic.setVisibility(View.GONE);
				lyUploadPic2.setVisibility(View.VISIBLE);
				lyUploadPic2.setImageURL(picUrl, R.drawable.detail_pic_loading);
				lyUploadPic2.setOnClickListener(this);

			} else {
				lyUploadPic.setVisibility(View.VISIBLE);
				lyUploadPic2.setVisibility(View.GONE);
				lyUploadPic.setImageURL(picUrl, R.drawable.detail_pic_loading);
				lyUploadPic.setOnClickListener(this);
			}
		} else {
			lyUploadPic.setVisibility(View.GONE);
			lyUploadPic2.setVisibility(View.GONE);
		}

		TextView updatedView = (TextView) view.findViewById(R.id.tweet_updated);
		updatedView.setText(Utility.getDateLocalString(this,
				mWeiboStatus.getmCreatedAt()));
		return view;
	}

	private void initContent() {
		View headView = initHeaderView();
		FrameLayout fl = (FrameLayout) findViewById(R.id.content);
		// Clearing first makes repeated calls, such as from the count taps, replace the header
		// instead of stacking copies.
		fl.removeAllViews();
		fl.addView(headView);
	}
}
