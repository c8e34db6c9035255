package com.lenovo.weibo.sina.net;

import com.lenovo.weibo.WeiboException;
import com.lenovo.weibo.WeiboParameters;

/**
 * Makes the value of a request's "Authorization" header, or null for none.
 */
public abstract class HttpHeaderFactory {

    public abstract String getWeiboAuthHeader(String httpMethod, String url, WeiboParameters params,
        String appKey, String appSecret, String accessToken) throws WeiboException;

}
