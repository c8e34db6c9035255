package com.lenovo.weibo.ui;

import android.content.Context;

import com.lenovo.lewea.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the adapter displayed to users when they wish to choose how to
 * share. Extends IconListAdapter; data for the list is passed in, instead
 * of coming from resources.
 * 
 */
public class ShareSelectorAdapter extends IconListAdapter {
	public static final int BY_EMAIL = 0;

	public static final int BY_MMS = 1;

	public ShareSelectorAdapter(Context context) {
		super(context, getData(context));
	}

	/**
	 * Each item carries its command code, so the mapping survives any change in list order.
	 */
	public static class ShareListItem extends IconListAdapter.IconListItem {
		private int mCommand;

		public ShareListItem(String title, int resource, int command) {
			super(title, resource);
			mCommand = command;
		}

		public int getCommand() {
			return mCommand;
		}
	}

	/**
	 * Get the commands (menu items) we should show to the user.
	 */
	protected static List<IconListItem> getData(Context context) {
		// Shown in this order: message first, then email.
		List<IconListItem> data = new ArrayList<IconListItem>(2);

		addItem(data, context.getString(R.string.short_message),
				R.drawable.share_by_message, BY_MMS);

		addItem(data, context.getString(R.string.email),
				R.drawable.share_by_email, BY_EMAIL);

		return data;
	}

	protected static void addItem(List<IconListItem> data, String title,
			int resource, int command) {
		data.add(new ShareListItem(title, resource, command));
	}

	/**
	 * Convert a button in the list into the associated command.
	 */
	public int buttonToCommand(int whichButton) {
		// The cast holds because getData fills the list only through addItem, which always creates
		// ShareListItem.
		ShareListItem item = (ShareListItem) getItem(whichButton);
		return item.getCommand();
	}
}
