/*
 * Fills a grid with SmileyParser's default icons, pairing the icon at position i with text i of
 * the smiley text array. An inner adapter builds square image cells. The item click handler maps
 * the tapped position back to its text for the registered listener.
 */
package com.lenovo.weibo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lenovo.weibo.utility.SmileyParser;

/**
 * A grid of the default smileys; a tap hands the smiley's text (from default_smiley_texts) to the
 * OnEmotionClickListener.
 */
public class EmotionView extends GridView implements AdapterView.OnItemClickListener {

	public interface OnEmotionClickListener {
		void onEmotionClick(String emotionText);
	}

	private final String[] mEmotionTexts;
	private OnEmotionClickListener mOnEmotionClickListener;

	public EmotionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read once here. This array must have at least as many entries as DEFAULT_SMILEY_ICONS,
		// because every grid position up to that count indexes it.
		mEmotionTexts = context.getResources().getStringArray(SmileyParser.DEFAULT_SMILEY_TEXTS);
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// The cell count comes from the icon array, not from the text array.
				return SmileyParser.DEFAULT_SMILEY_ICONS.length;
			}

			@Override
			public Object getItem(int position) {
				return mEmotionTexts[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled cell is reused and only its image and description change. The cast
				// holds because getView creates only ImageViews.
				ImageView imageView = (ImageView) convertView;
				if (imageView == null) {
					imageView = new ImageView(getContext());
					// Converts 36 dp to pixels: density 2.0 gives 72 px, 1.5 gives 54 px
					// (truncated).
					int size = (int) (36 * getResources().getDisplayMetrics().density);
					imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
					imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}
				imageView.setImageResource(SmileyParser.DEFAULT_SMILEY_ICONS[position]);
				// Gives accessibility services the smiley's text rather than an unlabeled image.
				imageView.setContentDescription(mEmotionTexts[position]);
				return imageView;
			}
		});
		setOnItemClickListener(this);
	}

	public void setOnEmotionClickListener(OnEmotionClickListener listener) {
		mOnEmotionClickListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Without a listener, a tap is simply ignored.
		if (mOnEmotionClickListener != null) {
			mOnEmotionClickListener.onEmotionClick(mEmotionTexts[position]);
		}
	}
}
