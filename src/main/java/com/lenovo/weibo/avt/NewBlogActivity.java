/*
 * Runs one composer screen for four jobs chosen by an intent extra: a new post, a comment on a
 * status, a repost, or a feedback post wrapped in a fixed mention prefix and a device/version
 * suffix. The static launchers build the intents, and onCreate reads their extras, wires the
 * editor, buttons and emotion panel, and sets the title and visible tools for the job. For new
 * posts and feedback it starts a location request whose callback runs AddressReqTask to fill
 * mPlaceList and mPlace with nearby places. Attached images pass Utility.checkImage, and an async
 * resize when needed, before landing in mImageUri. Sending checks the length against the limit
 * minus the feedback padding, then SendTask posts in the background behind a progress dialog and
 * finishes the screen on success.
 */
package com.lenovo.weibo.avt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.location.HabitLocationListener;
import com.lenovo.weather.location.Location;
import com.lenovo.weather.source.Source;
import com.lenovo.weather.utlis.SmplToast;
import com.lenovo.weibo.Place;
import com.lenovo.weibo.WeiboApi;
import com.lenovo.weibo.WeiboConfig;
import com.lenovo.weibo.WeiboException;
import com.lenovo.weibo.provider.TempFileProvider;
import com.lenovo.weibo.ui.AttachmentTypeSelectorAdapter;
import com.lenovo.weibo.ui.EditBlogView;
import com.lenovo.weibo.ui.EmotionView;
import com.lenovo.weibo.utility.SmileyParser;
import com.lenovo.weibo.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewBlogActivity extends BaseActivity implements View.OnClickListener, BaseActivity.OnTitleViewClickListener, EmotionView.OnEmotionClickListener {

	/**
	 * Request codes sent with the pickers this screen launches and matched again in
	 * onActivityResult, so each must stay distinct.
	 */
	private final static int REQUEST_CODE_ATTACH_IMAGE = 100;
	private final static int REQUEST_CODE_TAKE_PICTURE = 101;
	private final static int REQUEST_CODE_AT_FRIENDS = 102;
	private final static int REQUEST_CODE_TOPIC = 103;
	private final static int REQUEST_CODE_SEL_PLACE = 104;

	/**
	 * Values carried in EXTRA_ACTION_TYPE; onCreate falls back to ACTION_TYPE_NEW_BLOG when the
	 * extra is missing, and onCreate, SendTask and onPostSuccess each switch on the stored value.
	 */
	private final static int ACTION_TYPE_NEW_BLOG = 1;
	private final static int ACTION_TYPE_NEW_COMMENT = 2;
	private final static int ACTION_TYPE_REPOST = 3;
	private final static int ACTION_TYPE_NEW_SUGGESS = 4;

	/**
	 * Extra keys shared by the static launchers and onCreate; the account id key is written as a
	 * literal in each launcher instead.
	 */
	private final static String EXTRA_ACTION_TYPE = "EXTRA_ACTION_TYPE";
	private final static String EXTRA_STATUS_ID = "EXTRA_STATUS_ID";
	private final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	private final static String EXTRA_IMAGE = "EXTRA_IMAGE";

	/**
	 * Image to upload with the post; set once an image passes checkImage or a resize succeeds, and
	 * reset to null on an attach error, so SendTask sends whatever is here at send time.
	 */
	private Uri mImageUri = null;

	private int mActionType = ACTION_TYPE_NEW_BLOG;
	private InputMethodManager mInputMethodManager;
	private String mSrcStatusId = null;
	private WeiboApi mWeiboApi;
	private EditBlogView mEditBlogView;
	private TextView mTextLimit;
	private EmotionView mEmotionView;
	private ImageButton mIbFaceKeyboard;
	private View mLyLoadlocation;
	private TextView mTvLocation;
	private ProgressDialog mProDialog;
	private CheckBox mRbCommentSametime;
	private TextView mExtraFeatureDescView;
	private SendTask mSendTask;
	private ResourceCursorAdapter mListAdapter;
	private ImageView mIvInsertpic;
	private String mSuggessStartStr = null;
	private String mSuggessEndStr = null;
	/**
	 * Characters the feedback prefix and suffix add to the posted text; it stays 0 for the other
	 * action types, so subtracting it from the limit changes nothing there.
	 */
	private int mSuggessAddStrLen = 0;

	/**
	 * Raw coordinates of the last location fix, handed to the nearby-place picker as its centre.
	 */
	private double mOriginalLat;
	private double mOriginalLon;

	/**
	 * Place tied to the post: AddressReqTask sets it to the first nearby result, the picker can
	 * replace or clear it, and SendTask takes a new post's coordinates from it.
	 */
	private Place mPlace;
	private ArrayList<Place> mPlaceList = new ArrayList<Place>();

	private final static int DIALOG_DEL_ALL_TEXT = 1;

	/**
	 * Each launcher puts the action type and account id, plus the optional message, status id or
	 * image that variant takes.
	 */
	public static void actionNewBolg(Activity fromActivity, long accountId) {
		Intent i = new Intent(fromActivity, NewBlogActivity.class);
		i.putExtra(EXTRA_ACTION_TYPE, ACTION_TYPE_NEW_BLOG);
		i.putExtra("EXTRA_ACCOUNT_ID", accountId);
		fromActivity.startActivity(i);
	}

	public static void actionNewBolg(Activity fromActivity, long accountId, String message) {

		Intent i = new Intent(fromActivity, NewBlogActivity.class);
		i.putExtra("EXTRA_ACCOUNT_ID", accountId);
		i.putExtra(EXTRA_ACTION_TYPE, ACTION_TYPE_NEW_BLOG);
		i.putExtra(EXTRA_MESSAGE, message);
		fromActivity.startActivity(i);
	}

	public static void actionNewBolg(Activity fromActivity, long accountId, String message, Uri imageUri) {
		Intent i = new Intent(fromActivity, NewBlogActivity.class);
		i.putExtra("EXTRA_ACCOUNT_ID", accountId);
		i.putExtra(EXTRA_ACTION_TYPE, ACTION_TYPE_NEW_BLOG);
		i.putExtra(EXTRA_MESSAGE, message);
		// The image travels as its string form and onCreate parses it back with Uri.parse;
		// toString is called on imageUri, so it must not be null.
		i.putExtra(EXTRA_IMAGE, imageUri.toString());
		fromActivity.startActivity(i);
	}

	/**
	 * The status id becomes mSrcStatusId in onCreate and is the target of the comment or repost.
	 */
	public static void actionNewComment(Activity fromActivity, long accountId, String statusId) {
		Intent i = new Intent(fromActivity, NewBlogActivity.class);
		i.putExtra(EXTRA_ACTION_TYPE, ACTION_TYPE_NEW_COMMENT);
		i.putExtra("EXTRA_ACCOUNT_ID", accountId);
		i.putExtra(EXTRA_STATUS_ID, statusId);
		fromActivity.startActivity(i);
	}

	public static void actionNewComment(Activity fromActivity, long accountId, String statusId, String message) {
		Intent i = new Intent(fromActivity, NewBlogActivity.class);
		i.putExtra(EXTRA_ACTION_TYPE, ACTION_TYPE_NEW_COMMENT);
		i.putExtra("EXTRA_ACCOUNT_ID", accountId);
		i.putExtra(EXTRA_STATUS_ID, statusId);
		i.putExtra(EXTRA_MESSAGE, message);
		fromActivity.startActivity(i);
	}

	public static void actionRepost(Activity fromActivity, long accountId, String statusId) {
		Intent i = new Intent(fromActivity, NewBlogActivity.class);
		i.putExtra(EXTRA_ACTION_TYPE, ACTION_TYPE_REPOST);
		i.putExtra("EXTRA_ACCOUNT_ID", accountId);
		i.putExtra(EXTRA_STATUS_ID, statusId);
		fromActivity.startActivity(i);
	}

	public static void actionNewSuggess(Activity fromActivity, long accountId) {
		Intent i = new Intent(fromActivity, NewBlogActivity.class);
		i.putExtra(EXTRA_ACTION_TYPE, ACTION_TYPE_NEW_SUGGESS);
		i.putExtra("EXTRA_ACCOUNT_ID", accountId);
		fromActivity.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newblog);

		mWeiboApi = WeiboApi.getWeiboApiInstance(1);
		mLocation = Source.getLocationInstance(this);
		// Read before any view setup because the switch further down and the later send both
		// depend on it.
		mActionType = getIntent().getIntExtra(EXTRA_ACTION_TYPE, ACTION_TYPE_NEW_BLOG);
		mRbCommentSametime = (CheckBox) findViewById(R.id.rb_comment_sametime);

		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mLyLoadlocation = this.findViewById(R.id.ly_loadlocation);
		mTvLocation = (TextView) this.findViewById(R.id.tv_location);
		mEditBlogView = (EditBlogView) findViewById(R.id.et_mblog);
		mTextLimit = (TextView) findViewById(R.id.tv_text_limit);
		mEditBlogView.setOnClickListener(this);

		mEditBlogView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Remaining count is limit minus typed length minus feedback padding; if the limit
				// were 140 and the padding 38, typing 30 characters shows 72, and the number goes
				// negative once the text overflows, which onSend then refuses.
				int txtLen = mEditBlogView.getText().toString().length();
				mTextLimit.setText(String.valueOf(WeiboConfig.getMaxBlogLen() - txtLen - mSuggessAddStrLen));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		String message = getIntent().getStringExtra(EXTRA_MESSAGE);
		// A prefilled message is placed with the cursor at its end so typing continues after it.
		if (message != null && message.length() > 0) {
			mEditBlogView.setText(message);
			mEditBlogView.setSelection(message.length());
		}

		mIvInsertpic = (ImageView) findViewById(R.id.iv_insertpic);
		// 添加action跳转传入图片
		String image = getIntent().getStringExtra(EXTRA_IMAGE);
		// An image handed in by a launcher goes through the same addImage check and resize as one
		// picked from the gallery.
		if (!TextUtils.isEmpty(image)) {
			Uri uri = Uri.parse(image);
			addImage(uri);
		}

		ImageButton ibInsertPic = (ImageButton) findViewById(R.id.ib_insert_pic);
		ibInsertPic.setOnClickListener(this);

		ImageButton ibInsertLocation = (ImageButton) findViewById(R.id.ib_insert_location);
		ibInsertLocation.setOnClickListener(this);

		ImageButton ibInsertAt = (ImageButton) findViewById(R.id.ib_insert_at);
		ibInsertAt.setOnClickListener(this);

		ImageButton ibInsertTopic = (ImageButton) findViewById(R.id.ib_insert_topic);
		ibInsertTopic.setOnClickListener(this);

		mIbFaceKeyboard = (ImageButton) findViewById(R.id.ib_face_keyboard);
		mIbFaceKeyboard.setOnClickListener(this);

		mEmotionView = (EmotionView) findViewById(R.id.emotion_view);
		mEmotionView.setOnEmotionClickListener(this);

		// Tapping the counter area offers to clear all text.
		findViewById(R.id.ll_text_limit_unit).setOnClickListener(this);
		mProDialog = new ProgressDialog(this);
		// Not cancelable, so the user cannot dismiss it while SendTask runs; SendTask's
		// onPostExecute and onDestroy close it.
		mProDialog.setCancelable(false);

		mExtraFeatureDescView = (TextView) findViewById(R.id.tv_extra_feature_desc);

		int titleStrId = R.string.title_new_mblog;
		switch (mActionType) {
		case ACTION_TYPE_NEW_BLOG:
			titleStrId = R.string.title_new_mblog;
			// New posts start locating at once so a nearby place can be attached without the user
			// asking.
			onRequestLocation();
			break;
		case ACTION_TYPE_NEW_COMMENT:
			titleStrId = R.string.title_comment;
			mSrcStatusId = getIntent().getStringExtra(EXTRA_STATUS_ID);

			// Comments and reposts hide the location and picture buttons and show the checkbox
			// row; the description names the other action the checkbox adds.
			findViewById(R.id.ll_operation_thesame).setVisibility(View.VISIBLE);
			findViewById(R.id.ib_insert_location).setVisibility(View.GONE);
			findViewById(R.id.ib_insert_pic).setVisibility(View.GONE);
			
			mExtraFeatureDescView.setText(R.string.forward_the_same_time);
			break;
		case ACTION_TYPE_REPOST:
			titleStrId = R.string.title_forward;
			mSrcStatusId = getIntent().getStringExtra(EXTRA_STATUS_ID);

			findViewById(R.id.ll_operation_thesame).setVisibility(View.VISIBLE);
			findViewById(R.id.ib_insert_location).setVisibility(View.GONE);
			findViewById(R.id.ib_insert_pic).setVisibility(View.GONE);
			
			mExtraFeatureDescView.setText(R.string.comment_the_same_time);
			break;
		case ACTION_TYPE_NEW_SUGGESS:
			titleStrId = R.string.weibo_feedback;

			// The feedback text is "@" plus the feedback account and a space in front, and the
			// device suffix behind; their combined length is reserved from the limit, e.g. a
			// 10-character prefix and a 28-character suffix leave the limit minus 38 for typing.
			mSuggessStartStr = "@" + getString(R.string.feedback_account) + " ";
			mSuggessEndStr = getSuggessEndStr();
			mSuggessAddStrLen = mSuggessStartStr.length() + mSuggessEndStr.length();

			// Set here directly because the TextWatcher only updates the counter when the text
			// changes.
			mTextLimit.setText(String.valueOf(WeiboConfig.getMaxBlogLen() - mSuggessAddStrLen));
			onRequestLocation();
			break;
		default:
			break;
		}
		// The right-hand send button reaches OnTitleViewClick through the listener registered
		// next.
		initTitleBar(titleStrId, TITLE_BUTTON_BACK, TITLE_BUTTON_SEND);

		setOnTitleViewClickListener(this);
	}

	/* 获取业务规定的反馈结束语 */
	private String getSuggessEndStr() {
		// Builds the feedback suffix as "#" + model + ";vn:" + versionName + ";vc:" + versionCode
		// from this package's info; if the lookup throws, packInfo stays null and only "#" + model
		// is used.
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return (packInfo != null) ? ("#" + Build.MODEL + ";vn:" + packInfo.versionName + ";vc:" + packInfo.versionCode) : "#" + Build.MODEL;
	}

	private void showIMM() {
		// Setting the tag first makes showOrHideIMM take its keyboard branch, so this always ends
		// with the keyboard requested and the emotion panel hidden.
		mIbFaceKeyboard.setTag(1);
		showOrHideIMM();
	}

	/**
	 * The button's tag is the panel state: non-null while the emotion panel is shown, null while
	 * it is hidden; the icon offers the opposite mode.
	 */
	private void showFace() {
		mIbFaceKeyboard.setImageResource(R.drawable.btn_insert_keyboard);
		mIbFaceKeyboard.setTag(1);
		mEmotionView.setVisibility(View.VISIBLE);
	}

	private void hideFace() {
		mIbFaceKeyboard.setImageResource(R.drawable.btn_insert_face);
		mIbFaceKeyboard.setTag(null);
		mEmotionView.setVisibility(View.GONE);
	}

	private void showOrHideIMM() {
		// Toggle: with the panel hidden (tag null) the keyboard is closed and the panel opened;
		// otherwise the keyboard is shown and the panel closed.
		if (mIbFaceKeyboard.getTag() == null) {
			mInputMethodManager.hideSoftInputFromWindow(mEditBlogView.getWindowToken(), 0);
			showFace();
		} else {
			mInputMethodManager.showSoftInput(mEditBlogView, 0);
			hideFace();
		}
	}

	/**
	 * Shows the place title, falls back to the address, and hides the label when neither has text
	 * or no place is set.
	 */
	public void updatePlace() {
		if (mPlace != null) {
			mTvLocation.setVisibility(View.VISIBLE);
			if (mPlace.getTitle() != null && mPlace.getTitle().length() > 0) {
				mTvLocation.setText(mPlace.getTitle());
			} else if (mPlace.getAddress() != null && mPlace.getAddress().length() > 0) {
				mTvLocation.setText(mPlace.getAddress());
			} else {
				mTvLocation.setVisibility(View.GONE);
			}

		} else {
			mTvLocation.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		// Cancels the running tasks and the location request so no callback reaches the destroyed
		// activity, closes the progress dialog a cancelled send leaves, then releases the adapter
		// cursor.
		if (mSendTask != null) {
			mSendTask.cancel(true);
			mSendTask = null;
		}
		mProDialog.dismiss();
		stopRepositionCurCity();
		if (addressTask != null) {
			addressTask.cancel(true);
			addressTask = null;
		}
		if (mListAdapter != null)
			mListAdapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_insert_location: // 插入位置
			onRequestLocation();
			break;
		case R.id.ib_insert_pic: // 插入图片
			showAddAttachmentDialog();
			break;
		case R.id.ib_insert_topic: // 插入话题
			showIMM();
			onTopic();
			break;
		case R.id.ib_insert_at: // 插入@
			showIMM();
			onAt();
			break;
		case R.id.ib_face_keyboard: // 表情键盘切换
			showOrHideIMM();
			break;
		case R.id.tv_location: // 设置位置
			// Opens the place picker centred on the raw fix with the current place's id and the
			// fetched list; the choice comes back under REQUEST_CODE_SEL_PLACE.
			NearbyPlaceListActivity.actionShow(this, mAccount.getAccountId(), mOriginalLat, mOriginalLon, mPlace.getPoiid(), mPlaceList, REQUEST_CODE_SEL_PLACE);
			break;
		case R.id.ll_text_limit_unit: // 删除所有内容
			onDelAllText();
			break;
		case R.id.et_mblog: // 点击EditText
			showIMM();
			break;
		}
	}

	@Override
	public void onEmotionClick(String emotionStr) {
		// Inserts at the cursor, then re-sets the whole text through SmileyParser so emoticon
		// codes render as spans; setText moves the cursor, so it is restored after the insert,
		// e.g. cursor 5 plus a 4-character code gives 9.
		final int index = mEditBlogView.getSelectionStart();
		mEditBlogView.getText().insert(index, emotionStr);
		mEditBlogView.setText(SmileyParser.getInstance(this).addSmileySpans(mEditBlogView.getText().toString()));
		mEditBlogView.setSelection(index + emotionStr.length());
	}

	@Override
	public void OnTitleViewClick(View v) {
		switch (v.getId()) {
		case R.id.ibRight: // 发布
			onSend();
			break;
		default:
			break;
		}
	}

	private void onDelAllText() {
		// The confirm dialog appears only when there is text to delete.
		int txtLen = mEditBlogView.getText().toString().length();
		if (txtLen > 0) {
			showDialog(DIALOG_DEL_ALL_TEXT);
		}
	}

	private void onAt() {
		// 将 @ 插入到文字中
		final int index = mEditBlogView.getSelectionStart();
		// The "@" is inserted before the friend picker opens, which is why onAtResult leaves it
		// off the first returned name.
		mEditBlogView.getText().insert(index, "@");
		mEditBlogView.setSelection(index + 1);
		MyFriendsMultiChoiceListActivity.actionShow(this, mAccount.getAccountId(), REQUEST_CODE_AT_FRIENDS);
	}

	private void onAtResult(String[] names) {
		if (names != null) {
			// Names are inserted one by one at the moving cursor, each followed by a space, and
			// every name after the first gets its own "@"; with the cursor after "@" and names a,
			// b the text gains "a @b ".
			for (int i = 0; i < names.length; i++) {
				String name = names[i];
				String addString = name + " ";
				if (i != 0) {
					addString = "@" + addString;
				}
				final int index = mEditBlogView.getSelectionStart();
				mEditBlogView.getText().insert(index, addString);
				mEditBlogView.setSelection(index + addString.length());
			}

		}

	}

	/** 话题处理 **/
	private void onTopic() {
		// 将 # 插入到文字中
		final int index = mEditBlogView.getSelectionStart();
		// Both hashes are inserted and the cursor placed between them, so a topic typed or
		// inserted lands inside; at index 3 the pair sits at 3 and 4 and the cursor at 4.
		mEditBlogView.getText().insert(index, "##");
		mEditBlogView.setSelection(index + 1);
	}

	private void onTopicResult(String tagName) {
		if (tagName != null) {
			String addString = tagName;
			// Inserted at the cursor, which onTopic leaves between the two hashes.
			final int index = mEditBlogView.getSelectionStart();
			mEditBlogView.getText().insert(index, addString);
			mEditBlogView.setSelection(index + addString.length());
		}
	}

	/** 获取当前位置的经纬度和地址 **/
	private Location mLocation;
	/**
	 * On a fix the coordinates are stored and AddressReqTask started, kept in addressTask so
	 * onDestroy can cancel it; on failure the request is stopped and a toast shown.
	 */
	private HabitLocationListener mLocationListener = new HabitLocationListener() {

		@Override
		public void onLocationChanged(double latitude, double longitude) {

			mOriginalLat = latitude;
			mOriginalLon = longitude;

			addressTask = new AddressReqTask();
			addressTask.execute(mOriginalLat, mOriginalLon);

		}

		@Override
		public void onLocationFail() {
			repositionCurCityFail();
		};
	};

	private void onRequestLocation() {
		// The loading row stays up and the place label hidden until AddressReqTask's onPostExecute
		// decides what to show.
		mLyLoadlocation.setVisibility(View.VISIBLE);
		mTvLocation.setVisibility(View.GONE);

		mLocation.requestLocationUpdates(mLocationListener);

	}

	private void stopRepositionCurCity() {
		mLocation.cancleRequest();
	}

	private void repositionCurCityFail() {
		stopRepositionCurCity();
		SmplToast.show(NewBlogActivity.this, R.string.repositionFail);
	}

	AddressReqTask addressTask;

	class AddressReqTask extends AsyncTask<Double, Double, String> {

		@Override
		protected String doInBackground(Double... params) {
			String placeString;
			Place newPlace;
			try {
				// Coordinates are narrowed to float for the call; the reply's "pois" array is
				// turned into Place objects one by one.
				placeString = mWeiboApi.placeNearbyPois(NewBlogActivity.this, params[0].floatValue(), params[1].floatValue(), null, 20, 1, mAccount.getmToken());
				JSONArray pois = new JSONObject(placeString).getJSONArray("pois");
				List<Place> placeList = new ArrayList<Place>();

				for (int i = 0; i < pois.length(); i++) {
					newPlace = new Place(pois.getJSONObject(i));
					placeList.add(newPlace);
				}
				// The list and selected place are replaced only for a non-empty result, so an
				// empty reply keeps the previous choice; API or JSON errors are printed and null
				// returned, so onPostExecute still runs.
				if (placeList.size() > 0) {
					mPlaceList.clear();
					mPlaceList.addAll(placeList);
					mPlace = mPlaceList.get(0);
				}
			} catch (WeiboException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Hides the loading row and lets updatePlace decide whether the label stays visible
			// for the current mPlace.
			if (mLyLoadlocation.getVisibility() == View.VISIBLE) {
				mLyLoadlocation.setVisibility(View.GONE);
				mTvLocation.setVisibility(View.VISIBLE);
			}

			updatePlace();
			// 定位结束
			mLyLoadlocation.setVisibility(View.GONE);

		}

	}

	private void onSend() {
		// Rejects empty text and text longer than the limit minus the feedback padding; a previous
		// send task is cancelled before a new one starts so only one posts at a time.
		int txtLen = mEditBlogView.getText().toString().length();
		if (txtLen <= 0) {
			SmplToast.show(NewBlogActivity.this, R.string.new_empty);
		} else if (txtLen > (WeiboConfig.getMaxBlogLen() - mSuggessAddStrLen)) {
			SmplToast.show(NewBlogActivity.this, R.string.text_overflow);
		} else {
			if (mSendTask != null) {
				mSendTask.cancel(true);
				mSendTask = null;
			}
			mSendTask = new SendTask();
			mSendTask.execute();
		}
	}

	private void onPostSuccess() {
		// Reposts reuse the new-post success message; every listed type then closes the screen.
		switch (mActionType) {
		case ACTION_TYPE_NEW_BLOG:
			SmplToast.show(NewBlogActivity.this, R.string.new_post_succeed);
			break;
		case ACTION_TYPE_NEW_COMMENT:
			SmplToast.show(NewBlogActivity.this, R.string.new_comment_succeed);
			break;
		case ACTION_TYPE_REPOST:
			SmplToast.show(NewBlogActivity.this, R.string.new_post_succeed);
			break;
		case ACTION_TYPE_NEW_SUGGESS:
			SmplToast.show(NewBlogActivity.this, R.string.feedback_succeed);
			break;
		}
		finish();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Managed dialog for clearing the text, built by createDelAllTextDialog on first use.
		case DIALOG_DEL_ALL_TEXT:
			dialog = createDelAllTextDialog();
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private Dialog createDelAllTextDialog() {
		return new AlertDialog.Builder(this).setTitle(R.string.attention_all).setMessage(R.string.delete_text)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the text fires the TextWatcher, so the counter returns to the
						// full remaining length.
						mEditBlogView.setText("");
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dismissDialog(DIALOG_DEL_ALL_TEXT);
					}
				}).create();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored for every request, leaving the text, image and place
		// untouched.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case REQUEST_CODE_ATTACH_IMAGE: {
				// 选择的图片
				if (data != null) {
					addImage(data.getData());
				}
			}
				break;
			case REQUEST_CODE_TAKE_PICTURE: {
				// 拍摄的照片
				File f = new File(TempFileProvider.getScrapPath(this));
				Uri uri = Uri.fromFile(f);
				addImage(uri);
			}
				break;
			// 返回 需要@的好友
			case REQUEST_CODE_AT_FRIENDS:
				String[] names = data.getStringArrayExtra("EXTRA_FRIENDS_NAME");
				onAtResult(names);
				break;
			case REQUEST_CODE_SEL_PLACE:
				// 1 表示未选择位置
				if (resultCode == NearbyPlaceListActivity.RESULT_CODE_DEL_PLACE) {
					mPlace = null;
				} else {
					mPlace = data.getParcelableExtra("EXTRA_PLACE");
				}
				updatePlace();
				break;

			}
		}
	}

	private void showAddAttachmentDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.insert_pic_menu_title);
		// The adapter is created on first use and reused; buttonToCommand maps the tapped row to
		// the command that addAttachment switches on.
		if (mAttachmentTypeSelectorAdapter == null) {
			mAttachmentTypeSelectorAdapter = new AttachmentTypeSelectorAdapter(this);
		}
		builder.setAdapter(mAttachmentTypeSelectorAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				addAttachment(mAttachmentTypeSelectorAdapter.buttonToCommand(which));
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private AttachmentTypeSelectorAdapter mAttachmentTypeSelectorAdapter;

	private void addAttachment(int type) {
		// Command 0 opens the gallery and 1 the camera; other values do nothing.
		switch (type) {

		case 0: // 选择图片
			Utility.selectImage(this, REQUEST_CODE_ATTACH_IMAGE);
			break;

		case 1: // 拍照
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, TempFileProvider.SCRAP_CONTENT_URI);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
			break;

		default:
			break;

		}
	}

	private void addImage(Uri uri) {
		// Too-large or non-JPEG images go to an async resize whose callback sets mImageUri; any
		// other result stores the URI and hands the code on, which shows the preview on OK and
		// clears the image on an error.
		int result = doAddImage(uri);
		if (result == IMAGE_TOO_LARGE || result == NEED_ENCODE_TO_JPG) {
			// 图片需要编码
			Utility.resizeImageAsync(this, uri, mAttachmentEditorHandler, mResizeImageCallback);
		} else {
			// 图片满足输出
			mImageUri = uri;
			handleAddAttachmentError(result);
		}
	}

	/* 对图片检查 */
	private int doAddImage(Uri uri) {
		return Utility.checkImage(this, uri);
	}

	/**
	 * Result codes compared against Utility.checkImage's return value and handled in
	 * handleAddAttachmentError; OK is 0 and the failures are negative.
	 */
	public static final int IMAGE_TOO_LARGE = -2; /* 图片太大,超出输出范围 */
	private final Handler mAttachmentEditorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		}
	};
	public static final int UNKNOWN_ERROR = -1;
	public static final int OK = 0;
	public static final int UNSUPPORTED_TYPE = -3; /* 照片格式不支持 */
	public static final int NEED_ENCODE_TO_JPG = -4; /* 图片需要转换为jpg格式 */
	private final Utility.ResizeImageResultCallback mResizeImageCallback = new Utility.ResizeImageResultCallback() {
		@Override
		public void onResizeResult(Uri newUri) {
			// A null URI means the resize failed and is reported as an oversized image; otherwise
			// the resized copy becomes the attachment.
			if (newUri == null) {
				handleAddAttachmentError(IMAGE_TOO_LARGE);
			} else {
				mImageUri = newUri;
				handleAddAttachmentError(OK);
			}
		}
	};

	private void handleAddAttachmentError(int error) {
		// On success the preview is shown; setting a null URI first makes the ImageView reload
		// even when the URI is unchanged.
		if (error == OK) {
			if (mIvInsertpic == null) {
				mIvInsertpic = (ImageView) this.findViewById(R.id.iv_insertpic);
			}
			mIvInsertpic.setVisibility(View.VISIBLE);
			// 清除缓存
			mIvInsertpic.setImageURI(null);
			mIvInsertpic.setImageURI(mImageUri);
		} else {
			// 还原容器的可显示性
			mIvInsertpic.setVisibility(View.GONE);
			// On any failure the preview is hidden and the image dropped; UNKNOWN_ERROR stays
			// silent, the other listed codes show a toast, and any other code throws.
			mImageUri = null;

			int resId;
			switch (error) {
			case UNKNOWN_ERROR:
				return;
			case UNSUPPORTED_TYPE: {
				resId = R.string.unsupport_type;
				break;
			}

			case IMAGE_TOO_LARGE:
				resId = R.string.failed_to_resize_image;
				break;

			default:
				throw new IllegalArgumentException("unknown error " + error);
			}

			SmplToast.show(this, resId);
		}
	}

	/**
	 * Returns the caught exception instead of throwing it so onPostExecute can report it on the UI
	 * thread.
	 */
	private class SendTask extends AsyncTask<String, Integer, WeiboException> {

		@Override
		protected WeiboException doInBackground(String... params) {
			WeiboException result = null;
			try {

				switch (mActionType) {
				case ACTION_TYPE_NEW_BLOG: {
					// A new post carries 0,0 coordinates when no place is selected.
					float lat = 0;
					float lon = 0;
					if (mPlace != null) {
						lat = (float) mPlace.getLat();
						lon = (float) mPlace.getLon();
					}

					mWeiboApi.newBlog(NewBlogActivity.this, mEditBlogView.getText().toString(), mImageUri, lat, lon, mAccount.getmToken());
					break;
				}
				case ACTION_TYPE_NEW_SUGGESS: {
					// Feedback is posted with the fixed prefix and suffix around the typed text,
					// with zero coordinates and the signed-in user's token (a post without one is refused).
					mWeiboApi.newBlog(NewBlogActivity.this, mSuggessStartStr + mEditBlogView.getText().toString() + mSuggessEndStr, mImageUri, 0, 0, mAccount.getmToken());
					break;
				}
				case ACTION_TYPE_NEW_COMMENT:
				case ACTION_TYPE_REPOST: {
					// The box adds the other action: a repost with is_comment 1 also comments.
					if (mActionType == ACTION_TYPE_NEW_COMMENT && !mRbCommentSametime.isChecked()) {
						mWeiboApi.commentsCreate(NewBlogActivity.this, mSrcStatusId, mEditBlogView.getText().toString(), mAccount.getmToken());
					} else {
						mWeiboApi.statusesRepost(NewBlogActivity.this, mSrcStatusId, mEditBlogView.getText().toString(), mRbCommentSametime.isChecked() ? 1 : 0, mAccount.getmToken());
					}
					break;
				}
				}
			} catch (WeiboException e) {
				result = e;
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown on the UI thread before doInBackground starts.
			mProDialog.setMessage(NewBlogActivity.this.getResources().getString(R.string.postcmting));
			mProDialog.show();
		}

		@Override
		protected void onPostExecute(WeiboException result) {
			// Errors go to onWeiboException; success shows a toast and finishes; the progress
			// dialog is dismissed in both cases.
			if (result != null) {
				onWeiboException(result);
			} else {
				onPostSuccess();
			}
			mProDialog.dismiss();
			super.onPostExecute(result);
		}

	}

}
