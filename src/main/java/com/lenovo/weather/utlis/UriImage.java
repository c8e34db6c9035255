package com.lenovo.weather.utlis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A picture behind a file:// or content:// Uri: its type and size as read from its content, and a
 * JPEG copy resized to given limits.
 */
public class UriImage {
	private final Context mContext;
	private final Uri mUri;
	private String mContentType;
	private int mWidth;
	private int mHeight;

	public UriImage(Context context, Uri uri) {
		mContext = context;
		mUri = uri;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(options);
		mContentType = options.outMimeType;
		mWidth = options.outWidth;
		mHeight = options.outHeight;
	}

	/**
	 * "image/jpeg", "image/png", "image/gif", ...; null when the content is no picture.
	 */
	public String getContentType() {
		return mContentType;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	/**
	 * The picture scaled down to fit maxWidth x maxHeight and JPEG-encoded in at most maxBytes,
	 * lowering the quality and then the size as needed; null when that fails.
	 */
	public byte[] getResizedImageData(int maxWidth, int maxHeight, int maxBytes) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (mWidth / (options.inSampleSize * 2) >= maxWidth || mHeight / (options.inSampleSize * 2) >= maxHeight) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = decode(options);
		if (bitmap == null) {
			return null;
		}
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
		for (int attempt = 0; attempt < 5; attempt++, scale *= 0.75f) {
			Bitmap scaled = scale < 1 ? Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true) : bitmap;
			for (int quality = ImageUtility.IMAGE_COMPRESSION_QUALITY; quality >= ImageUtility.MINIMUM_IMAGE_COMPRESSION_QUALITY;
					quality -= 15) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
				if (out.size() <= maxBytes) {
					return out.toByteArray();
				}
			}
		}
		return null;
	}

	private Bitmap decode(BitmapFactory.Options options) {
		InputStream in = null;
		try {
			in = mContext.getContentResolver().openInputStream(mUri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (FileNotFoundException e) {
			Logging.e(e.getMessage(), e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
