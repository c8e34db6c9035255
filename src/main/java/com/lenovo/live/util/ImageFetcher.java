package com.lenovo.live.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads picture URLs into ImageViews: the loading image first, then the picture fetched and
 * decoded off the main thread, scaled down to about the size given. Decoded pictures are kept in
 * a small memory cache. Call it on the main thread.
 */
public class ImageFetcher {

	private static final int MEMORY_CACHE_SIZE = 8 * 1024 * 1024; // bytes

	private int mImageSize;
	private int mLoadingImage;
	/** The URL each view wants now; a recycled view drops the picture of its older URL. */
	private Map<ImageView, String> mRequests = new WeakHashMap<ImageView, String>();
	private LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(MEMORY_CACHE_SIZE) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public ImageFetcher(Context context, int imageSize) {
		mImageSize = imageSize;
	}

	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	public void loadImage(String url, ImageView imageView) {
		mRequests.put(imageView, url);
		Bitmap bitmap = url == null ? null : mMemoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(mLoadingImage);
		if (url != null) {
			new FetchTask(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private Bitmap decode(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= mImageSize && options.outHeight / (sampleSize * 2) >= mImageSize) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private class FetchTask extends AsyncTask<Void, Void, Bitmap> {

		private String mUrl;
		private ImageView mImageView;

		FetchTask(String url, ImageView imageView) {
			mUrl = url;
			mImageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
				try {
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
					return decode(out.toByteArray());
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				// The loading image stays.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			mMemoryCache.put(mUrl, bitmap);
			if (mUrl.equals(mRequests.get(mImageView))) {
				mImageView.setImageBitmap(bitmap);
			}
		}
	}
}
