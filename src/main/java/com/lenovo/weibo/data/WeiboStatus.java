/*
 * Holds one microblog status as a Serializable value, so it can travel between activities in
 * intent extras. It has only read-only getters, so its protected fields are filled by subclasses
 * or code in the same package. The detail screen treats a non-null mOriginalWeiboStatus as a
 * repost.
 */
package com.lenovo.weibo.data;

import java.io.Serializable;

public class WeiboStatus	implements Serializable {
	private static final long serialVersionUID = 2184412241727710397L;
	protected int mAccountType;
	protected WeiboUser mUser;
	protected long mCreatedAt;
	protected String mServerId;
	protected String mText;
	/**
	 * Full-size picture URL; the detail screen shows and shares a picture only when this is
	 * non-null.
	 */
	protected String mBigPic;
	protected String mThumbnailPicUrl;
	protected WeiboStatus mOriginalWeiboStatus;

	public int getmAccountType() {
		return mAccountType;
	}

	public WeiboUser getmUser() {
		return mUser;
	}

	public long getmCreatedAt() {
		return mCreatedAt;
	}

	public String getmServerId() {
		return mServerId;
	}

	public String getmText() {
		return mText;
	}

	public String getmBigPic() {
		return mBigPic;
	}

	public String getmThumbnailPicUrl() {
		return mThumbnailPicUrl;
	}

	public WeiboStatus getmOriginalWeiboStatus() {
		return mOriginalWeiboStatus;
	}
	
}
