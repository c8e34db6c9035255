/*
 * Keeps at most one account record per type in a private preferences file. save writes every field
 * under the type's prefix. getWeiboAccountByType rebuilds an account from those keys. Lookup and
 * deletion by id first call getType, which scans every key ending in ".id" to find the type that
 * holds that id.
 */
package com.lenovo.weibo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * A signed-in account, at most one per account type, kept in shared preferences under keys
 * "<type>.<field>". Each save gets a new account id. Saving or deleting an account broadcasts
 * ACTION_ACCOUNT_UPDATE.
 */
public class WeiboAccount {
	private static final String ACTION_ACCOUNT_UPDATE = "com.lenovo.weibo.ACCOUNT_UPDATE";
	private static final String PREFS_NAME = "weibo_accounts";
	private static final String KEY_NEXT_ID = "next_id";

	/**
	 * Stays -1 until save assigns an id or a lookup copies the stored one.
	 */
	private long mAccountId = -1;
	private int mType;
	private String mUserName;
	private String mServerId;
	private String mToken;
	private long mExpiresTime;

	public WeiboAccount(int type, String userName, String serverUid, String token, long expiresTime) {
		mType = type;
		mUserName = userName;
		mServerId = serverUid;
		mToken = token;
		mExpiresTime = expiresTime;
	}

	public long getAccountId() {
		return mAccountId;
	}

	public String getmUserName() {
		return mUserName;
	}

	public String getmServerId() {
		return mServerId;
	}

	public String getmToken() {
		return mToken;
	}

	/**
	 * Stores this account in place of the one of the same type.
	 */
	public void save(Context context) {
		SharedPreferences prefs = getPrefs(context);
		// The counter starts at 1 when absent. A first save gets id 1 and stores next_id 2; a
		// later save of the same type replaces that record with id 2.
		mAccountId = prefs.getLong(KEY_NEXT_ID, 1);
		String prefix = mType + ".";
		// The counter and every field go into one commit, so they change together.
		prefs.edit().putLong(KEY_NEXT_ID, mAccountId + 1).putLong(prefix + "id", mAccountId).putString(prefix + "name", mUserName)
				.putString(prefix + "uid", mServerId).putString(prefix + "token", mToken).putLong(prefix + "expires", mExpiresTime).commit();
		context.sendBroadcast(new Intent(ACTION_ACCOUNT_UPDATE));
	}

	/**
	 * Returns null when no account of this type is stored.
	 */
	public static WeiboAccount getWeiboAccountByType(Context context, int type) {
		SharedPreferences prefs = getPrefs(context);
		String prefix = type + ".";
		// Only the id key decides whether an account exists; missing name, uid or token then read
		// as null and expires as 0.
		if (!prefs.contains(prefix + "id")) {
			return null;
		}
		WeiboAccount account = new WeiboAccount(type, prefs.getString(prefix + "name", null), prefs.getString(prefix + "uid", null),
				prefs.getString(prefix + "token", null), prefs.getLong(prefix + "expires", 0));
		// The constructor leaves the id at -1, so it is copied from the stored key here.
		account.mAccountId = prefs.getLong(prefix + "id", -1);
		return account;
	}

	/**
	 * Returns null when no stored account has this id.
	 */
	public static WeiboAccount getWeiboAccountById(Context context, long accountId) {
		int type = getType(context, accountId);
		return type < 0 ? null : getWeiboAccountByType(context, type);
	}

	public static void delAccount(Context context, long accountId) {
		int type = getType(context, accountId);
		// An unknown id removes nothing and sends no broadcast.
		if (type >= 0) {
			String prefix = type + ".";
			getPrefs(context).edit().remove(prefix + "id").remove(prefix + "name").remove(prefix + "uid").remove(prefix + "token").remove(prefix + "expires")
					.commit();
			context.sendBroadcast(new Intent(ACTION_ACCOUNT_UPDATE));
		}
	}

	private static int getType(Context context, long accountId) {
		for (Map.Entry<String, ?> entry : getPrefs(context).getAll().entrySet()) {
			String key = entry.getKey();
			// The id is stored with putLong, so a match needs a Long value. "next_id" does not
			// match because it lacks the dot. Example: key "1.id" holding 5, with accountId 5,
			// returns type 1.
			if (key.endsWith(".id") && Long.valueOf(accountId).equals(entry.getValue())) {
				// Strips the three characters ".id" to leave the type number.
				return Integer.parseInt(key.substring(0, key.length() - 3));
			}
		}
		return -1;
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
