package com.lenovo.weather.net;

import com.lenovo.weather.utlis.Logging;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET requests to the weather server. Its address is the system property "weather.server"
 * (default http://127.0.0.1:8765/); every answer is one JSON object.
 */
public class Server {

    private static final int TIMEOUT = 15000;

    private Server() {
    }

    private static String getServer() {
        String server = System.getProperty("weather.server", "http://127.0.0.1:8765/");
        return server.endsWith("/") ? server : server + "/";
    }

    /**
     * @param pathAndQuery path under the server address with its encoded query, e.g. "current?id=x"
     * @return the answer's JSON object, or null when the server is unreachable, answers with a
     *         status other than 200 or with text that is not JSON
     */
    public static JSONObject get(String pathAndQuery) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(getServer() + pathAndQuery).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logging.d("Server " + pathAndQuery + " status " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            Logging.d("Server " + pathAndQuery + " failed", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
