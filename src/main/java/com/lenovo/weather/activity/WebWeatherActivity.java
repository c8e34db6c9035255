/*
 * actionShow puts the page address in the "url" extra and starts this activity. onCreate reads the
 * extra back and loads it into the WebView, whose client shows the progress bar at each page start
 * and hides it at each finish.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lenovo.lewea.R;

/**
 * Shows a weather web page in a WebView; the spinner shows while a page loads.
 */
public class WebWeatherActivity extends Activity {

    /**
     * The key shared by actionShow and onCreate; both must use the same one.
     */
    private static final String EXTRA_URL = "url";
    private WebView mWvMain;
    private ProgressBar mPbLoad;

    public static void actionShow(Activity activity, String url) {
        Intent intent = new Intent(activity, WebWeatherActivity.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_weather_activity);
        mPbLoad = (ProgressBar) findViewById(R.id.pbLoad);
        mWvMain = (WebView) findViewById(R.id.wvMain);
        // links open in this view, not in a browser
        mWvMain.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Fires for every page, including followed links and redirects, so the bar
                // reappears on each one.
                mPbLoad.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mPbLoad.setVisibility(View.GONE);
            }
        });
        mWvMain.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
