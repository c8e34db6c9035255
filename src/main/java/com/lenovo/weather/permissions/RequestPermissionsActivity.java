package com.lenovo.weather.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.lewea.R;

import java.util.ArrayList;

/**
 * Asks for the dangerous permissions the manifest declares. When all are granted, the intent of
 * the activity that sent the user here is started again; a refusal ends with a toast.
 */
public class RequestPermissionsActivity extends Activity {

    private static final String EXTRA_PREVIOUS_INTENT = "previous_intent";
    private static final int REQUEST_CODE_PERMISSIONS = 1;

    /**
     * The dangerous permissions declared in the manifest.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE };

    private Intent mPreviousIntent;

    /**
     * On API 23 and later, when a required permission is missing, starts this activity with the
     * caller's intent and finishes the caller.
     *
     * @return true when the caller was finished and must stop its own setup
     */
    public static boolean startPermissionActivity(Activity activity) {
        if (Build.VERSION.SDK_INT < 23 || hasPermissionsInWeather(activity, REQUIRED_PERMISSIONS)) {
            return false;
        }
        Intent intent = new Intent(activity, RequestPermissionsActivity.class);
        intent.putExtra(EXTRA_PREVIOUS_INTENT, activity.getIntent());
        activity.startActivity(intent);
        activity.finish();
        return true;
    }

    public static boolean hasPermissionsInWeather(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @TargetApi(23)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // shown behind the system's permission dialog
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.missing_required_permission);
        setContentView(text);
        mPreviousIntent = getIntent().getParcelableExtra(EXTRA_PREVIOUS_INTENT);
        // a recreated activity already has its request on screen
        if (savedInstanceState == null) {
            ArrayList<String> missing = new ArrayList<String>();
            for (String permission : REQUIRED_PERMISSIONS) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.denied_required_permission, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        startActivity(mPreviousIntent);
        finish();
    }
}
