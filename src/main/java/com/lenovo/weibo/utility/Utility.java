/*
 * Static helpers for a post-a-status screen. They open a chooser to pick an image, check a picked
 * image's type and dimensions against WeiboConfig limits, and shrink it on a background thread
 * into a cache file. They also format timestamps as short relative ages and render status text
 * with smiley spans plus clickable URLs. resizeImageAsync uses the caller's Handler both to
 * schedule a delayed hint toast and to deliver its result, so the callback runs on that Handler's
 * thread.
 */
package com.lenovo.weibo.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weather.utlis.SmplToast;
import com.lenovo.weather.utlis.UriImage;
import com.lenovo.weibo.WeiboConfig;
import com.lenovo.weibo.avt.NewBlogActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

public class Utility {
	public static final int IMAGE_COMPRESSION_QUALITY = 95;
	public static final int MINIMUM_IMAGE_COMPRESSION_QUALITY = 50;
	public static final String IMAGE_PNG = "image/png";
	public static final String IMAGE_GIF = "image/gif";
	public static final String IMAGE_JPEG = "image/jpeg";
	public static final String IMAGE_JPG = "image/jpg";
	private static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Types checkImage accepts as they are; any other content type, including null, is reported as
	 * needing JPEG encoding.
	 */
	private static final ArrayList<String> mSupportImageType = new ArrayList<String>();
	static {
		mSupportImageType.add("image/jpeg");
		mSupportImageType.add("image/jpg");
		mSupportImageType.add("image/gif");
		mSupportImageType.add("image/png");
	}

	/**
	 * Matches only http links built from letters, digits, '_', '/' and '.'; initStatusContentLink
	 * uses it to make URLs clickable.
	 */
	public final static String WEIBO_PATTERN_URL = "http://[a-z0-9A-Z_/.]+";
	public final static String WEIBO_PATTERN_AT = "@([\\u4e00-\\u9fa5\\w\\-_]+)";
	public final static String WEIBO_PATTERN_TAG = "#(\\w+?)#";

	private Utility() {
	}

	public static void selectImage(Context context, int requestCode) {
		selectMediaByType(context, requestCode, IMAGE_UNSPECIFIED, false);
	}

	private static void selectMediaByType(Context context, int requestCode,
			String type, boolean localFilesOnly) {
		// startActivityForResult needs an Activity, so any other Context makes this a silent
		// no-op.
		if (context instanceof Activity) {
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType(type);
			if (localFilesOnly) {
				i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			}
			// A null chooser title leaves the system default title.
			Intent wrapperIntent = Intent.createChooser(i, null);
			((Activity) context).startActivityForResult(wrapperIntent,
					requestCode);
		}
	}

	/**
	 * Returns 0 if the image is usable, -4 for an unsupported type and -2 if
	 * it exceeds the configured maximum size.
	 */
	public static int checkImage(Context context, Uri imageUri) {
		int result = NewBlogActivity.OK;
		UriImage originalImage = new UriImage(context, imageUri);
		String fileType = originalImage.getContentType();
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();
		// The type check takes priority: an unsupported image is reported as such even if it is
		// also too big, and only width and height are compared, not byte size.
		if (!mSupportImageType.contains(fileType)) {
			result = NewBlogActivity.NEED_ENCODE_TO_JPG;
		} else {
			if (width > WeiboConfig.getMaxImageWidth()
					|| height > WeiboConfig.getMaxImageHeight()) {
				result = NewBlogActivity.IMAGE_TOO_LARGE;
			}
		}
		return result;
	}

	public interface ResizeImageResultCallback {
		public void onResizeResult(Uri uri);
	}

	public static void resizeImageAsync(final Context context,
			final Uri imageUri, final Handler handler,
			final ResizeImageResultCallback cb) {

		// Kept in a variable so the worker's finally block can cancel it; if resizing finishes
		// within 1000 ms the toast never shows.
		final Runnable showProgress = new Runnable() {

			@Override
			public void run() {
				SmplToast.show(context, R.string.compressing);
			}

		};
		// show a hint if compressing takes too long
		handler.postDelayed(showProgress, 1000);

		new Thread(new Runnable() {

			@Override
			public void run() {
				Uri cacheFileUri = null;

				try {
					UriImage originalImage = new UriImage(context, imageUri);
					int maxWidth = WeiboConfig.getMaxImageWidth();
					int maxHeight = WeiboConfig.getMaxImageHeight();
					// The result is bounded by the configured width, height and byte size; a null
					// result leaves cacheFileUri null and the callback receives null.
					byte[] resizedImageData = originalImage.getResizedImageData(
							maxWidth, maxHeight,
							WeiboConfig.getMaxImageSize());
					if (resizedImageData != null) {
						File cacheDir = context.getCacheDir();
						// Every call writes the same file name, so each resize overwrites the
						// previous temp image and Uri.
						String cacheFileName = ".uploadtemp.jpg";
						File cacheFile = new File(cacheDir, cacheFileName);
						// The old file is deleted first so createNewFile can succeed; if it still
						// returns false, nothing is written and the callback receives null.
						cacheFile.delete();
						if (cacheFile.createNewFile()) {
							FileOutputStream o = new FileOutputStream(cacheFile);
							try {
								o.write(resizedImageData, 0,
										resizedImageData.length);
								o.flush();
							} finally {
								o.close();
							}
							cacheFileUri = Uri.fromFile(cacheFile);
						}
					}
				} catch (Exception e) {
					// Any failure is only logged; control still reaches the callback below, with a
					// null Uri.
					Logging.e(e.getMessage(), e);
				} finally {
					// This cancels the hint only if it has not already run.
					handler.removeCallbacks(showProgress);
				}
				final Uri finalUri = cacheFileUri;
				// The result is posted rather than delivered directly, so cb runs on the Handler's
				// thread, not this worker thread.
				handler.post(new Runnable() {

					@Override
					public void run() {
						cb.onResizeResult(finalUri);
					}

				});
			}

		}).start();
	}

	public static String getDateLocalString(Context cxt, Date date) {
		return getDateLocalString(cxt,date.getTime());
	}

	public static String getDateLocalString(Context cxt, long date) {
		String dateLocalString = "";
		Date nowDate = new Date();
		Date updateDate = new Date(date);
		// Elapsed ms picks the unit by truncating division, e.g. 90,000 ms gives "1" plus the
		// minute label and 5 h 59 min gives "5" plus the hour label. Future times and anything 24
		// h or older fall back to month-day.
		long subNum = nowDate.getTime() - updateDate.getTime();

		if (subNum < 0) {
			dateLocalString = DateFormat.format("MM-dd", updateDate)
					.toString();
		} else if (subNum < 1000 * 60) {
			dateLocalString = String.valueOf((int) (subNum / 1000))
					+ cxt.getString(R.string.second_label);
		} else if (subNum < 1000 * 60 * 60) {
			dateLocalString = String.valueOf((int) (subNum / (60 * 1000)))
					+ cxt.getString(R.string.minute_label);
		} else if (subNum < 1000 * 60 * 60 * 24) {
			dateLocalString = String
					.valueOf((int) (subNum / (60 * 60 * 1000)))
					+ cxt.getString(R.string.hour_label);
		} else {
			dateLocalString = DateFormat.format("MM-dd", updateDate)
					.toString();
		}
		return dateLocalString;
	}

	public static void initStatusContentLink(Context context,
			TextView textView) {
		// Clearing the auto-link mask means only the custom URL pattern below creates links.
		textView.setAutoLinkMask(0);
		Pattern urlPattern = Pattern.compile(WEIBO_PATTERN_URL);
		Linkify.addLinks(textView, urlPattern, null, Linkify.sUrlMatchFilter,
				null);
	}

	public static void initStatusContent(Context context, TextView textView,
			String text, boolean link) {
		textView.setLinksClickable(link);
		textView.setText(SmileyParser.getInstance(context)
				.addSmileySpans(text));
		// Links are added after setText because Linkify spans the TextView's current text; linking
		// first would be lost when the text is replaced.
		initStatusContentLink(context,textView);
	}

	public static void initStatusContent(Context context, TextView textView,
			String text) {
		// Passes false, so links are not made clickable.
		initStatusContent(context, textView, text, false);
	}

}
