/*
 * Caches status lists per request key (action plus uid or screen name) at two levels: soft
 * references in memory and serialized files in the app cache directory, both expired after seven
 * days by file modification time. A read checks memory, then disk, and refills memory from disk. A
 * write replaces the file and then the memory entry. A single lock guards the map and the file
 * reads and writes, and getInstance hands out one lazily created shared instance.
 */
package com.lenovo.weibo.utility;

import android.content.Context;
import android.util.Log;

import com.lenovo.weibo.data.WeiboStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class WeiboStatusesCache {

	private static WeiboStatusesCache sInstance = null;

	/**
	 * Synchronized so two threads cannot each create an instance.
	 */
	public static synchronized WeiboStatusesCache getInstance() {
		if (sInstance == null) {
			sInstance = new WeiboStatusesCache();
		}
		return sInstance;
	}

	private WeiboStatusesCache() {
	}

	private final Object _lock = new Object();

	/**
	 * Soft references let the garbage collector drop lists under memory pressure; cleared entries
	 * are removed on the next lookup.
	 */
	private HashMap<String, SoftReference<List<WeiboStatus>>> _cache = new HashMap<String, SoftReference<List<WeiboStatus>>>();
	/**
	 * Seven days, i.e. 604,800,000 ms.
	 */
	private static final long CACHE_TIMEOUT = 1000L * 60 * 60 * 24 * 7;

	/**
	 * Uses uid if present, else screen_name; both null throws. A mark after the action tells uid
	 * (':') from screen_name ('@'), so no two requests share a key. The MD5 is signed BigInteger
	 * hex: it can start with '-' and drops leading zeros.
	 */
	private String getHash(int action, String uid, String screen_name) {
		String key = String.valueOf(action);
		if (uid != null) {
			key = key + ":" + uid;
		} else if (screen_name != null) {
			key = key + "@" + screen_name;
		} else {
			throw new IllegalStateException(
					"uid ==null;screen_name = null");
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(key.getBytes());
			BigInteger bigInt = new BigInteger(digest.digest());
			key = bigInt.toString(16);
		} catch (NoSuchAlgorithmException e) {
		}
		return key;
	}

	/**
	 * Returns null both when the key is absent and when its list was reclaimed.
	 */
	private List<WeiboStatus> weiboStatusesFromCache(String key) {
		List<WeiboStatus> weiboStatuses = null;
		synchronized (_lock) {
			if (_cache.containsKey(key)) {
				SoftReference<List<WeiboStatus>> weiboStatusesRef = _cache
						.get(key);
				if (weiboStatusesRef != null) {
					weiboStatuses = weiboStatusesRef.get();
					if (weiboStatuses == null) {
						_cache.remove(key);
					}
				}

			}
		}
		return weiboStatuses;
	}

	@SuppressWarnings("unchecked")
	private List<WeiboStatus> loadSync(String key, Context context) {
		List<WeiboStatus> weiboStatuses = null;
		try {
			weiboStatuses = weiboStatusesFromCache(key);
			File cacheFile = new File(context.getCacheDir(), key);
			// File.lastModified returns 0 for a missing file, so a missing file counts as expired.
			boolean timeout = cacheFile.lastModified() + CACHE_TIMEOUT < new Date()
					.getTime();
			if (weiboStatuses == null && timeout) {
				cacheFile.delete();
				return null;
			}
			// A memory hit is also discarded once the file is stale, so memory never outlives disk
			// expiry.
			if (timeout) {
				synchronized (_lock) {
					_cache.remove(key);
				}
				cacheFile.delete();
				return null;
			}
			if (weiboStatuses == null) {
				// Reading under the lock stops updateCache from replacing the file mid-read.
				synchronized (_lock) {
					if (cacheFile.exists()) {
						FileInputStream in = new FileInputStream(cacheFile);
						try {
							ObjectInputStream ois = new ObjectInputStream(in);
							weiboStatuses = (List<WeiboStatus>) ois.readObject();
						} finally {
							in.close();
						}
						_cache.put(
								key,
								new SoftReference<List<WeiboStatus>>(
										weiboStatuses));
					}
				}
			}
			return weiboStatuses;
		} catch (Exception ex) {
			// Corrupt or incompatible serialized data is logged, and the result is then usually
			// null.
			Log.e(getClass().getName(), ex.getMessage(), ex);
			return weiboStatuses;
		}
	}

	public List<WeiboStatus> getStatusesFromCache(int action, String uid,
			String screen_name, Context context) {
		String key = getHash(action, uid, screen_name);
		return loadSync(key, context);
	}

	public boolean updateCache(int action, String uid, String screen_name,
			Context context, List<WeiboStatus> weiboStatuses) {
		// Null or empty lists are never stored and leave any existing entry unchanged.
		if (weiboStatuses == null || weiboStatuses.size() <= 0) {
			return false;
		}
		boolean result = false;
		String key = getHash(action, uid, screen_name);

		File cacheFile = new File(context.getCacheDir(), key);

		synchronized (_lock) {
			if (cacheFile.exists()) {
				cacheFile.delete();
			}
			try {
				if (!cacheFile.createNewFile()) {
					return false;
				}
				FileOutputStream out = new FileOutputStream(cacheFile);
				try {
					ObjectOutputStream oos = new ObjectOutputStream(out);
					oos.writeObject(weiboStatuses);
					oos.flush();
				} finally {
					out.close();
				}
				if (_cache.containsKey(key)) {
					_cache.remove(key);
				}
				// Memory is updated only after the file is fully written, so the two levels agree.
				_cache.put(key,
						new SoftReference<List<WeiboStatus>>(weiboStatuses));
				result = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// The partly written file is deleted so a later loadSync does not deserialize it.
				cacheFile.delete();
			}
		}
		return result;
	}

}
