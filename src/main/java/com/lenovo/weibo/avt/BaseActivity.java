package com.lenovo.weibo.avt;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weibo.WeiboAccount;
import com.lenovo.weibo.WeiboException;

/**
 * Base of the Weibo screens. Reads the account named by the "EXTRA_ACCOUNT_ID" extra and drives the
 * title bar (layout weibo_title_bar): the left button closes the screen, a click on the right one
 * goes to the OnTitleViewClickListener.
 */
public class BaseActivity extends Activity {

	/**
	 * Button types of initTitleBar. Any other type hides the button.
	 */
	protected static final int TITLE_BUTTON_BACK = 1;
	protected static final int TITLE_BUTTON_CANCEL = 3;
	protected static final int TITLE_BUTTON_SEND = 5;
	protected static final int TITLE_BUTTON_NO_PLACE = 7;

	public interface OnTitleViewClickListener {
		void OnTitleViewClick(View v);
	}

	/**
	 * Null when the extra names no stored account.
	 */
	protected WeiboAccount mAccount;
	private OnTitleViewClickListener mOnTitleViewClickListener;

	private View.OnClickListener mTitleButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.ibLeft) {
				finish();
			} else if (mOnTitleViewClickListener != null) {
				mOnTitleViewClickListener.OnTitleViewClick(v);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAccount = WeiboAccount.getWeiboAccountById(this, getIntent().getLongExtra("EXTRA_ACCOUNT_ID", -1));
	}

	protected void initTitleBar(int titleResId, int leftType, int rightType) {
		((TextView) findViewById(R.id.tvTitle)).setText(titleResId);
		initTitleButton((Button) findViewById(R.id.ibLeft), leftType);
		initTitleButton((Button) findViewById(R.id.ibRight), rightType);
	}

	private void initTitleButton(Button button, int type) {
		int textId;
		switch (type) {
		case TITLE_BUTTON_BACK:
			textId = R.string.weibo_back;
			break;
		case TITLE_BUTTON_CANCEL:
			textId = R.string.cancel;
			break;
		case TITLE_BUTTON_SEND:
			textId = R.string.weibo_send;
			break;
		case TITLE_BUTTON_NO_PLACE:
			textId = R.string.weibo_no_place;
			break;
		default:
			button.setVisibility(View.INVISIBLE);
			return;
		}
		button.setText(textId);
		button.setOnClickListener(mTitleButtonListener);
	}

	public void setOnTitleViewClickListener(OnTitleViewClickListener listener) {
		mOnTitleViewClickListener = listener;
	}

	protected void onWeiboException(WeiboException e) {
		e.onWeiboException(this);
	}
}
