/*
 * Turns a list of title and image-resource pairs into list rows: each row is the icon_list_item
 * layout, inflated only when no recycled row is passed in, with text1 set to the item's title and
 * icon set to its resource.
 */
package com.lenovo.weibo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.lewea.R;

import java.util.List;

/**
 * Rows of an icon and a title (layout icon_list_item), for choice dialogs.
 */
public class IconListAdapter extends ArrayAdapter<IconListAdapter.IconListItem> {
	protected LayoutInflater mInflater;

	public IconListAdapter(Context context, List<IconListItem> items) {
		super(context, R.layout.icon_list_item, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Passing the parent with attachToRoot false gives the row the parent's layout params,
			// while the adding is left to the list.
			view = mInflater.inflate(R.layout.icon_list_item, parent, false);
		}
		IconListItem item = getItem(position);
		((TextView) view.findViewById(R.id.text1)).setText(item.getTitle());
		((ImageView) view.findViewById(R.id.icon)).setImageResource(item.getResource());
		return view;
	}

	public static class IconListItem {
		private final String mTitle;
		private final int mResource;

		public IconListItem(String title, int resource) {
			mTitle = title;
			mResource = resource;
		}

		public String getTitle() {
			return mTitle;
		}

		public int getResource() {
			return mResource;
		}
	}
}
