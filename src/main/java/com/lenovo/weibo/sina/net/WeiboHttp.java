/*
 * Sends requests over HttpURLConnection. get and post both go through request, which adds the
 * OAuth2 Authorization header, writes the body for POST, and returns the response as a UTF-8
 * string or throws. hasPicture chooses between a url-encoded form and the body built by multipart.
 * read drains a stream fully and then closes it.
 */
package com.lenovo.weibo.sina.net;

import android.content.Context;
import android.net.Uri;

import com.lenovo.weibo.WeiboConfig;
import com.lenovo.weibo.WeiboException;
import com.lenovo.weibo.WeiboParameters;
import com.lenovo.weibo.sina.SinaWeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP calls of the Sina API. GET sends the parameters in the query, POST as a form, or as a
 * multipart form when the "pic" parameter holds a file:// or content:// Uri, whose content is then
 * sent as the picture. An answer other than 2xx becomes a SinaWeiboException with the error and
 * error_code of its JSON body (or the HTTP status when the body is not such JSON).
 */
public class WeiboHttp {
	/**
	 * The same value appears in the Content-Type header and in every part delimiter, so both must
	 * stay in step.
	 */
	private static final String BOUNDARY = "7d4a6d158c9WeiboHttp";
	/**
	 * 20000 ms, applied to both connecting and reading.
	 */
	private static final int TIMEOUT = 20000;

	public String get(Context context, String url, WeiboParameters params, String token) throws WeiboException {
		String query = params.encodeUrl();
		// Empty parameters add no '?'. A single pair uid=5 gives url?uid=5. GET writes no body;
		// the parameters still reach the header factory.
		return request(context, "GET", query.length() > 0 ? url + "?" + query : url, params, token);
	}

	public String post(Context context, String url, WeiboParameters params, String token) throws WeiboException {
		return request(context, "POST", url, params, token);
	}

	private String request(Context context, String method, String url, WeiboParameters params, String token) throws WeiboException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(method);
			// The app secret is passed as null. For GET the factory receives the URL with its
			// query already appended.
			String auth = new OAuth2HttpHeaderFactory().getWeiboAuthHeader(method, url, params, WeiboConfig.getAppKey(), null, token);
			if (auth != null) {
				conn.setRequestProperty("Authorization", auth);
			}
			if ("POST".equals(method)) {
				byte[] body;
				if (hasPicture(params)) {
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
					body = multipart(context, params);
				} else {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					body = params.encodeUrl().getBytes("UTF-8");
				}
				// HttpURLConnection needs output enabled before getOutputStream can send a body.
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// For GET this call is what sends the request, since nothing is written first.
			int code = conn.getResponseCode();
			if (code >= 200 && code < 300) {
				return new String(read(conn.getInputStream()), "UTF-8");
			}
			InputStream errorStream = conn.getErrorStream();
			// With no error body, parsing fails and the JSONException branch reports the HTTP
			// status instead.
			String error = errorStream == null ? "" : new String(read(errorStream), "UTF-8");
			try {
				JSONObject json = new JSONObject(error);
				// SinaWeiboException is not a JSONException, so it leaves this try unchanged. A
				// JSON body lacking "error" or "error_code" throws JSONException and falls through
				// to the status message.
				throw new SinaWeiboException(json.getString("error"), json.getInt("error_code"));
			} catch (JSONException e) {
				throw new SinaWeiboException(conn.getResponseMessage(), code);
			}
		} catch (IOException e) {
			// Any I/O failure is wrapped with the IOERROR code. This covers timeouts, failed
			// connections and a picture that cannot be opened.
			throw new SinaWeiboException(e, SinaWeiboException.IOERROR);
		}
	}

	private static boolean hasPicture(WeiboParameters params) {
		for (int i = 0; i < params.size(); i++) {
			String value = params.getValue(i);
			if ("pic".equals(params.getKey(i)) && (value.startsWith("file://") || value.startsWith("content://"))) {
				return true;
			}
		}
		return false;
	}

	private static byte[] multipart(Context context, WeiboParameters params) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < params.size(); i++) {
			String key = params.getKey(i);
			out.write(("--" + BOUNDARY + "\r\n").getBytes("UTF-8"));
			if ("pic".equals(key)) {
				out.write(("Content-Disposition: form-data; name=\"pic\"; filename=\"pic\"\r\n"
						+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				out.write(read(context.getContentResolver().openInputStream(Uri.parse(params.getValue(i)))));
			} else {
				// Non-picture values go in as raw UTF-8 text, without url-encoding.
				out.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + params.getValue(i)).getBytes("UTF-8"));
			}
			// The CRLF ends each part before the next delimiter.
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The trailing "--" marks the closing delimiter after the last part.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
