package com.lenovo.weibo.data;

/**
 * A point as the geo service returns it.
 */
public class Geo {
	private float mLongitude;
	private float mLatitude;

	public Geo(float longitude, float latitude) {
		mLongitude = longitude;
		mLatitude = latitude;
	}

	public float getmLatitude() {
		return mLatitude;
	}

	public float getmLongitude() {
		return mLongitude;
	}
}
