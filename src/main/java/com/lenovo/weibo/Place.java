/*
 * Holds one point of interest, built either from a JSON object or from a Parcel, and read back
 * through getters. writeToParcel and the Parcel constructor must handle the six fields in the same
 * order, since a Parcel carries no field names.
 */
package com.lenovo.weibo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A place (POI) of place/nearby/pois. Parcelable so that lists of places travel in intents.
 */
public class Place implements Parcelable {
	private String mPoiid;
	private String mTitle;
	private String mAddress;
	private double mLat;
	private double mLon;
	private int mCheckinUserNum;

	/**
	 * An absent key leaves a string field null; a missing or non-numeric lat, lon or
	 * checkin_user_num becomes 0.
	 */
	public Place(JSONObject poi) {
		mPoiid = poi.optString("poiid", null);
		mTitle = poi.optString("title", null);
		mAddress = poi.optString("address", null);
		mLat = poi.optDouble("lat", 0);
		mLon = poi.optDouble("lon", 0);
		mCheckinUserNum = poi.optInt("checkin_user_num", 0);
	}

	/**
	 * Reads in exactly the order writeToParcel writes. Swapping two reads would silently give a
	 * field the next field's value.
	 */
	private Place(Parcel in) {
		mPoiid = in.readString();
		mTitle = in.readString();
		mAddress = in.readString();
		mLat = in.readDouble();
		mLon = in.readDouble();
		mCheckinUserNum = in.readInt();
	}

	public String getPoiid() {
		return mPoiid;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getAddress() {
		return mAddress;
	}

	public double getLat() {
		return mLat;
	}

	public double getLon() {
		return mLon;
	}

	public int getCheckinUserNum() {
		return mCheckinUserNum;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPoiid);
		dest.writeString(mTitle);
		dest.writeString(mAddress);
		dest.writeDouble(mLat);
		dest.writeDouble(mLon);
		dest.writeInt(mCheckinUserNum);
	}

	public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
		@Override
		public Place createFromParcel(Parcel in) {
			return new Place(in);
		}

		@Override
		public Place[] newArray(int size) {
			return new Place[size];
		}
	};
}
