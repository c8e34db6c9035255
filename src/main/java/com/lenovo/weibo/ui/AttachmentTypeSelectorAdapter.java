package com.lenovo.weibo.ui;

import android.content.Context;

import com.lenovo.lewea.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The ways to add a picture: pick one (command 0) or take a photo (command 1).
 */
public class AttachmentTypeSelectorAdapter extends IconListAdapter {
	public AttachmentTypeSelectorAdapter(Context context) {
		super(context, getData(context));
	}

	private static List<IconListItem> getData(Context context) {
		List<IconListItem> data = new ArrayList<IconListItem>(2);
		data.add(new IconListItem(context.getString(R.string.weibo_pick_image), android.R.drawable.ic_menu_gallery));
		data.add(new IconListItem(context.getString(R.string.weibo_take_photo), android.R.drawable.ic_menu_camera));
		return data;
	}

	/**
	 * The rows are in command order, so a row's position is its command.
	 */
	public int buttonToCommand(int whichButton) {
		return whichButton;
	}
}
