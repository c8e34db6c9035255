/*
 * Shows a data notice before opening MainActivity, and skips the notice when a stored preference
 * says it should no longer appear. The preference default depends on the configured weather
 * source: for SOURCE_TYPE_ACCU the notice is hidden unless true was stored. Confirming with the
 * checkbox ticked stores false, so later launches go straight through. Cancelling just closes the
 * screen.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;

public class WelcomeActivity extends Activity implements View.OnClickListener {
    /**
     * Preference key shared by isDisplayDataTip and setDisplayDataTip in the default
     * SharedPreferences; true means the notice is shown.
     */
    private static final String PREF_DATA_TIP_DISPLAY_ONCE = "PREF_DATA_TIP_DISPLAY_ONCE";
    private CheckBox mDisplayOnceCheckBox;
    private Button mButtonOk;
    private Button mButtonCancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the notice off, control passes to MainActivity and this activity is finished
        // without waiting for a click.
        if (!isDisplayDataTip()) {
            entryNextActivity();
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.welcome_activity);
        mDisplayOnceCheckBox = (CheckBox) findViewById(R.id.checkBox);
        mButtonOk = (Button) findViewById(R.id.ok);
        mButtonCancel = (Button) findViewById(R.id.cancel);

        mButtonOk.setOnClickListener(this);
        mButtonCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                // Only a ticked box persists the choice; otherwise the notice appears again on the
                // next launch.
                if (mDisplayOnceCheckBox.isChecked()) {
                    setDisplayDataTip(false);
                }
                entryNextActivity();
                break;
            case R.id.cancel:
                finish();
                break;
        }
    }

    private void entryNextActivity() {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Copies the launching intent's extras, so MainActivity receives whatever this screen was
        // started with.
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    public boolean isDisplayDataTip() {
        // Worked case: with no stored value, source type SOURCE_TYPE_ACCU returns false and any
        // other source returns true.
        boolean defaultValue = true;
        int weatherType = WeatherConfig.getWeatherSourceType(this);
        if (weatherType == WeatherConfig.SOURCE_TYPE_ACCU) {
            defaultValue = false;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getBoolean(PREF_DATA_TIP_DISPLAY_ONCE, defaultValue);
    }

    public void setDisplayDataTip(boolean isDisplay) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_DATA_TIP_DISPLAY_ONCE, isDisplay);
        // commit() writes synchronously, so the value is stored before entryNextActivity finishes
        // this screen.
        editor.commit();
    }
}
