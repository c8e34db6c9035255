/*
 * Builds a popup from the activities that resolve the share intent. newSharePopupWindow queries
 * the package manager and lists each app with its icon and label; a click starts a copy of the
 * intent aimed at that app, then dismisses the popup. The listener is called from showAtLocation
 * and from the dismiss callback, so it hears of every dismissal, however the popup closes.
 */
package com.lenovo.weather.widget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.lewea.R;

import java.util.List;

/**
 * Popup listing the apps that can take a share intent. The app picked is started with the
 * intent; the listener hears when the popup shows and when it goes away.
 */
public class SharePopupWindow extends PopupWindow {

    /**
     * Must be non-null: showing through showAtLocation and every dismissal call it without a
     * check.
     */
    private OnSharePopupWindowShowDismissListener mListener;

    public interface OnSharePopupWindowShowDismissListener {
        void onSharePopupWindowShow();

        void onSharePopupWindowDismiss();
    }

    /**
     * @return the popup, not yet shown, or null when no app takes the intent
     */
    public static PopupWindow newSharePopupWindow(final Activity activity, final Intent shareIntent, int titleResId,
            OnSharePopupWindowShowDismissListener listener) {
        final PackageManager pm = activity.getPackageManager();
        // Flags 0 list every activity that matches the intent; when there is none, null is
        // returned, so callers must check before showing.
        List<ResolveInfo> apps = pm.queryIntentActivities(shareIntent, 0);
        if (apps.isEmpty()) {
            return null;
        }
        final LayoutInflater inflater = LayoutInflater.from(activity);
        // With a null root the layout's root params are not applied; the popup constructor sets
        // the size instead.
        View contentView = inflater.inflate(R.layout.popup_share, null);
        ((TextView) contentView.findViewById(R.id.share_title)).setText(titleResId);
        // Built before the list so the click handler can dismiss it.
        final SharePopupWindow popupWindow = new SharePopupWindow(contentView, listener);
        ListView list = (ListView) contentView.findViewById(R.id.share_list);
        // Resource id 0 is never used, since getView inflates the rows itself.
        list.setAdapter(new ArrayAdapter<ResolveInfo>(activity, 0, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are refilled each time, so a reused view shows the current app.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.popup_share_item, parent, false);
                }
                ResolveInfo info = getItem(position);
                ((ImageView) convertView.findViewById(R.id.share_item_icon)).setImageDrawable(info.loadIcon(pm));
                ((TextView) convertView.findViewById(R.id.share_item_name)).setText(info.loadLabel(pm));
                return convertView;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ResolveInfo info = (ResolveInfo) parent.getItemAtPosition(position);
                // A copy keeps shareIntent unchanged for later picks; the explicit component opens
                // exactly the chosen activity.
                Intent intent = new Intent(shareIntent);
                intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                activity.startActivity(intent);
                // Dismissing here also triggers onSharePopupWindowDismiss.
                popupWindow.dismiss();
            }
        });
        return popupWindow;
    }

    private SharePopupWindow(View contentView, OnSharePopupWindowShowDismissListener listener) {
        // Focusable, so the popup takes key input such as the back key.
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mListener = listener;
        // a background lets a touch outside or the back key close the popup
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setAnimationStyle(R.style.PopupAnimation);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                mListener.onSharePopupWindowDismiss();
            }
        });
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Only this show method notifies the listener; showAsDropDown does not.
        mListener.onSharePopupWindowShow();
    }
}
