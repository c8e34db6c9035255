/*
 * Serves one fixed cache file through a content URI, so another app can write into it through this
 * provider. openFile is the only working operation; query, getType and insert return null, and
 * delete and update return 0.
 */
package com.lenovo.weibo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands out the scrap file that the camera writes a photo to (SCRAP_CONTENT_URI as
 * MediaStore.EXTRA_OUTPUT). The app then reads the file itself through getScrapPath.
 */
public class TempFileProvider extends ContentProvider {
	private static final String AUTHORITY = "com.lenovo.lewea.weibo.tempfile";
	public static final Uri SCRAP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/scrapSpace");

	public static String getScrapPath(Context context) {
		// The dot-named file sits in the cache directory. Writer and reader both use this one
		// path, so each new photo overwrites the previous one.
		return new File(context.getCacheDir(), ".scrap.jpg").getAbsolutePath();
	}

	@Override
	public boolean onCreate() {
		// There is nothing to set up; the file is created on the first writable open.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the exact SCRAP_CONTENT_URI is served; any other URI throws FileNotFoundException.
		if (!SCRAP_CONTENT_URI.equals(uri)) {
			throw new FileNotFoundException(uri.toString());
		}
		// Mode "r" opens read-only. Any other mode, such as "w" or "rw", opens read-write,
		// creating the file if needed and truncating it to empty.
		int fileMode = "r".equals(mode) ? ParcelFileDescriptor.MODE_READ_ONLY
				: ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
		return ParcelFileDescriptor.open(new File(getScrapPath(getContext())), fileMode);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
