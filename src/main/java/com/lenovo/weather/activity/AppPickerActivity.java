/*
 * Queries the package manager once in onCreate for activities matching MAIN with the LAUNCHER
 * category. The inner adapter reads that shared list for its count, items and rows. Each row's
 * icon and label are loaded from the package manager every time the row is bound, not cached.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.lewea.R;

import java.util.List;

/**
 * Debug screen, opened by typing "_DEBUG" in the city search field: lists the installed apps that
 * have a launcher entry, each with its icon and label. It takes no extras and sets no result.
 */
public class AppPickerActivity extends Activity {

    private PackageManager mPackageManager;
    private List<ResolveInfo> mAppList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_picker_activity);
        mPackageManager = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The list is read only here, so apps installed or removed while the screen is open are
        // not reflected.
        mAppList = mPackageManager.queryIntentActivities(launcher, 0);
        ListView appList = (ListView) findViewById(R.id.appList);
        appList.setAdapter(new AppAdapter());
    }

    private class AppAdapter extends BaseAdapter {

        public int getCount() {
            return mAppList.size();
        }

        public Object getItem(int position) {
            return mAppList.get(position);
        }

        /**
         * Positions serve as ids, since the list does not change while shown.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates without attaching (false), because the ListView adds rows itself. A reused
            // row keeps its layout and only gets a new icon and label.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.app_pick_item, parent, false);
            }
            ResolveInfo app = mAppList.get(position);
            ((ImageView) convertView.findViewById(R.id.piSelIcon)).setImageDrawable(app.loadIcon(mPackageManager));
            ((TextView) convertView.findViewById(R.id.piTextView)).setText(app.loadLabel(mPackageManager));
            return convertView;
        }
    }
}
