/*
 * Static entry points that forward to the shared ImageCache: showImg fills a view, loadImageAsync
 * reports a file path to a callback, and loadImageSync returns that path, downloading on the
 * calling thread.
 */
package com.lenovo.weibo.utility;

import android.content.Context;
import android.widget.ImageView;

public class ImageLoader {

	private ImageLoader() {
	}

    public static void showImg(final String url, final ImageView imageView, final int defaultImgId) {
        ImageCache imageCache = ImageCache.getInstance();
        imageCache.load(url, imageView, defaultImgId);
    }
	
	public static void loadImageAsync(final Context context, final String url,
			final ImageCache.ImageCallbackEx callBack) {
		ImageCache imageCache = ImageCache.getInstance();
		imageCache.loadAsyncEx(url, callBack, context);
	}

	public static String loadImageSync(final Context context, final String url) {
		ImageCache imageCache = ImageCache.getInstance();
		return imageCache.loadSync(url, context);
	}	
}
