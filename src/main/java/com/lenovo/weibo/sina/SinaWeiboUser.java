/*
 * Fills a user from a JSON object of the Sina Weibo API and sets its account type to 1. It copies
 * the id, both names, the profile image URL and a numeric gender. A JSONException from the reads
 * is rethrown as SinaWeiboException with type UNSPECIFIED_EXCEPTION.
 */
package com.lenovo.weibo.sina;

import com.lenovo.weather.utlis.CustomJson;
import com.lenovo.weibo.data.WeiboUser;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SinaWeiboUser extends WeiboUser implements Serializable {
    private static final long serialVersionUID = 7075812051946788492L;

    public SinaWeiboUser(JSONObject json) throws SinaWeiboException {
        mAccountType = 1;
        init(json);
    }

    private void init(JSONObject json) throws SinaWeiboException {
        try {
            // A null object leaves the user fields unset instead of throwing.
            if (null != json) {
                mServerId = CustomJson.getString("id", json);
                mScreenName = CustomJson.getString("screen_name", json);
                mName = CustomJson.getString("name", json);
                mProfileImageUrl = CustomJson.getString("profile_image_url", json);
                
                // "m" -> 1, "f" -> 2, anything else -> 0
                String gender = CustomJson.getString("gender", json);
                if ("m".equals(gender)) {
                    mGender = 1;
                } else if ("f".equals(gender)) {
                    mGender = 2;
                } else {
                    mGender = 0;
                }
            }
        } catch (JSONException jsone) {
            // The wrapped exception carries no server code, so its toast uses the generic text
            // with code -1.
            throw new SinaWeiboException(jsone);
        } 
    }
}
