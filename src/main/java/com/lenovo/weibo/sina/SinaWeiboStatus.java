/*
 * Builds a status from a JSON object of the Sina Weibo API and sets its account type to 1. It
 * reads the author into a SinaWeiboUser, the creation time as epoch milliseconds, and the id, text
 * and picture URLs. A retweeted status inside it is built recursively as another SinaWeiboStatus.
 * Any failure while reading is rethrown wrapped in SinaWeiboException.
 */
package com.lenovo.weibo.sina;

import android.text.TextUtils;

import com.lenovo.weather.utlis.CustomJson;
import com.lenovo.weibo.data.WeiboStatus;

import java.io.Serializable;

import org.json.JSONObject;

public class SinaWeiboStatus  extends WeiboStatus implements Serializable {
    private static final long serialVersionUID = 7075812051946788492L;

    public SinaWeiboStatus(JSONObject json) throws SinaWeiboException {
        mAccountType = 1;
        init(json);
    }

    private void init(JSONObject json) throws SinaWeiboException {
        // A null object leaves the parsed fields unset instead of throwing.
        if (null == json) {
            return;
        }

        try {
            if (false == json.isNull("user")) {
                JSONObject userJSONObject = json.getJSONObject("user");
                mUser = new SinaWeiboUser(userJSONObject);
            }
            // created_at is required: if the key is missing, getString throws and the whole status
            // fails.
            mCreatedAt = CustomJson.parseDate(json.getString("created_at"), "EEE MMM dd HH:mm:ss z yyyy").getTime();
            mServerId = CustomJson.getString("id", json);
            mText = CustomJson.getString("text", json);
            mBigPic = CustomJson.getString("original_pic", json);
            mThumbnailPicUrl = CustomJson.getString("thumbnail_pic", json);
            if (!TextUtils.isEmpty(mThumbnailPicUrl)) {
                // String.replace swaps every occurrence of "thumbnail" in the URL, not just the
                // first.
                mThumbnailPicUrl = mThumbnailPicUrl.replace("thumbnail", "small");
            }
            if (!json.isNull("retweeted_status")) {
                JSONObject rtJSONObject = json.getJSONObject("retweeted_status");
                mOriginalWeiboStatus = new SinaWeiboStatus(rtJSONObject);
            }
        } catch (Exception e) {
            throw new SinaWeiboException(e);
        }
    }
}
