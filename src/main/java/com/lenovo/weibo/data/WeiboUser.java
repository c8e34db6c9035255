/*
 * Serializable author record inside WeiboStatus; it must stay Serializable for a status to pass
 * through intent extras. The detail screen compares its mServerId with the signed-in account to
 * decide whether delete is offered.
 */
package com.lenovo.weibo.data;

import java.io.Serializable;

public class WeiboUser implements Serializable {

	private static final long serialVersionUID = 4540589438654863559L;
	protected int mAccountType;
	protected String mServerId;
	protected String mScreenName;
	protected String mName;
	protected int mGender;
	protected String mProfileImageUrl;

	public int getmAccountType() {
		return mAccountType;
	}

	public String getmServerId() {
		return mServerId;
	}

	public String getmScreenName() {
		return mScreenName;
	}

	public String getmName() {
		return mName;
	}

	public int getmGender() {
		return mGender;
	}

	public String getmProfileImageUrl() {
		return mProfileImageUrl;
	}
}
