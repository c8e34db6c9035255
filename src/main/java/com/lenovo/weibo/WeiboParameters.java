/*
 * Stores request parameters in two parallel lists, so pairs keep insertion order and a key may
 * repeat. encodeUrl joins them for a query string or form body.
 */
package com.lenovo.weibo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Request parameters as ordered key/value pairs.
 */
public class WeiboParameters {
	private ArrayList<String> mKeys = new ArrayList<String>();
	private ArrayList<String> mValues = new ArrayList<String>();

	public void add(String key, String value) {
		mKeys.add(key);
		mValues.add(value);
	}

	public int size() {
		return mKeys.size();
	}

	public String getKey(int index) {
		return mKeys.get(index);
	}

	public String getValue(int index) {
		return mValues.get(index);
	}

	/**
	 * The pairs as "k1=v1&k2=v2", UTF-8 url-encoded.
	 */
	public String encodeUrl() {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < size(); i++) {
				// The '&' goes only between pairs. With no pairs the loop adds nothing.
				if (i > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(getKey(i), "UTF-8")).append('=').append(URLEncoder.encode(getValue(i), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Java requires UTF-8 support, so this branch is not expected to run.
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}
