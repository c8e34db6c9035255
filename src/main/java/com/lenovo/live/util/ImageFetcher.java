package com.lenovo.live.util;

import android.content.Context;
import android.widget.ImageView;

import com.lenovo.weibo.utility.ImageLoader;

/**
 * Loads picture URLs into ImageViews through the weibo part's ImageLoader: the loading image
 * first, then the picture. Call it on the main thread.
 */
public class ImageFetcher {

	private int mLoadingImage;

	public ImageFetcher(Context context, int imageSize) {
	}

	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	public void loadImage(String url, ImageView imageView) {
		if (url == null) {
			imageView.setImageResource(mLoadingImage);
			return;
		}
		ImageLoader.showImg(url, imageView, mLoadingImage);
	}
}
