/*
 * Builds the authorization header value for requests: with a token it returns "OAuth2 " followed
 * by the token, and with a null token it returns null.
 */
package com.lenovo.weibo.sina.net;

import com.lenovo.weibo.WeiboException;
import com.lenovo.weibo.WeiboParameters;

public class OAuth2HttpHeaderFactory extends HttpHeaderFactory {

    @Override
    public String getWeiboAuthHeader(String httpMethod, String url, WeiboParameters params,
        String appKey, String appSecret, String accessToken) throws WeiboException {
        if (accessToken == null)
            return null;
        return "OAuth2 " + accessToken;
    }

}
