/*
 * Shows toast-like messages as full-width popup windows pinned to the top of an activity, each
 * dismissed three seconds later. show builds and displays the popup, records it in the static map
 * keyed by activity, posts a delayed message carrying the activity and popup to countHandler, and
 * announces the text to accessibility services. dissmissAllCustomToast uses the same map to tear
 * down every popup still registered for an activity. countHandler is created with the default
 * constructor, so it binds to the looper of the thread that first loads the class; the map is a
 * plain HashMap with no locking.
 */
package com.lenovo.weather.utlis;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.lewea.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomToast {

    /**
     * Holds each activity until dissmissAllCustomToast removes its entry; timed-out popups leave
     * the list, but the key and the list stay.
     */
    public static HashMap<Activity, ArrayList<PopupWindow>> mCustomToasts = new HashMap<Activity, ArrayList<PopupWindow>>();

    private CustomToast() {

    }

    public static void show(Activity activity, int strID) {
	if (activity != null) {
	    String str = activity.getResources().getString(strID);
	    // The String overload sends the accessibility event.
	    show(activity, str);
	}
    }

    public static void show(Activity activity, String str) {
	if (activity != null) {
	    try {
		PopupWindow popupWindow = makePopupWindow(activity, str);
		ArrayList<PopupWindow> popWindows = mCustomToasts.get(activity);
		if (popWindows == null) {
		    popWindows = new ArrayList<PopupWindow>();
		    mCustomToasts.put(activity, popWindows);
		}
		popWindows.add(popupWindow);
		// What 1 is the only case handleMessage acts on; 3000 ms is how long the popup stays up.
		Message message = countHandler.obtainMessage(1);
		message.obj = new MsgObj(activity, popupWindow);
		countHandler.sendMessageDelayed(message, 3000);
		sendAccessibility(activity, str);
	    } catch (Exception e) {
		// Failures while building or showing the popup are logged and not rethrown.
		Logging.d("CustomToast show error", e);
	    }

	}
    }

    /**
     * 移除这个Activity 对应栈中的 全部CustomToast
     */
    public static void dissmissAllCustomToast(Activity activity) {
	ArrayList<PopupWindow> popWindows = mCustomToasts.get(activity);
	if (popWindows != null) {
	    for (int i = 0; i < popWindows.size(); i++) {
		PopupWindow popupWindow = popWindows.get(i);
		if (popupWindow != null) {
		    try {
			if (popupWindow.isShowing()) {
			    popupWindow.dismiss();
			}
		    } catch (Exception e) {
			Logging.d("dissmissAllCustomToast error", e);
		    }
		}
	    }

	    // The list is cleared before the entry is removed. A message still pending finds its popup
	    // no longer showing and does nothing.
	    popWindows.clear();
	}
	mCustomToasts.remove(activity);
    }

    private static PopupWindow makePopupWindow(Activity activity, String str) {
	PopupWindow window = new PopupWindow(activity);
	WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
	// The display width makes the popup span the screen; its height is 70 dp converted to pixels.
	int width = wm.getDefaultDisplay().getWidth();
	window.setWidth(width);
	window.setHeight(DensityUtil.dip2px(activity, 70.0F));
	// With no background drawable, the inflated layout supplies the whole look.
	window.setBackgroundDrawable(null);
	window.setAnimationStyle(R.style.AnimationCustomToast);
	// Not focusable and not touchable, so input passes through to the activity underneath, much
	// like a system toast.
	window.setFocusable(false);
	window.setTouchable(false);
	View contentView = LayoutInflater.from(activity).inflate(R.layout.custom_toast, null);
	TextView text = (TextView) contentView.findViewById(R.id.toast_content);
	text.setText(str);
	window.setContentView(contentView);
	// The popup is already visible when it is handed back to show.
	window.showAtLocation(contentView, Gravity.TOP, 0, 0);
	return window;
    }

    /**
     * 为辅助功能 发 消息给 广播接收机制
     */
    public static void sendAccessibility(Context context, CharSequence content) {
	if (context == null) {
	    return;
	}
	AccessibilityManager accessibilityManager = (AccessibilityManager) context
		.getSystemService(Context.ACCESSIBILITY_SERVICE);
	// Events are sent only while accessibility is enabled.
	if (accessibilityManager.isEnabled()) {
	    // A hover-enter event carrying the text gives screen readers the message to announce.
	    AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
	    event.getText().add(content);
	    accessibilityManager.sendAccessibilityEvent(event);
	}
    }

    /**
     * Pairs the popup with its activity so the timed message can find the right list in the map.
     */
    private static class MsgObj {
	Activity mActivity;
	PopupWindow mPopupWindow;

	public MsgObj(Activity mActivity, PopupWindow mPopupWindow) {
	    this.mActivity = mActivity;
	    this.mPopupWindow = mPopupWindow;
	}

    }

    static Handler countHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case 1:
		MsgObj msgObj = (MsgObj) msg.obj;
		PopupWindow popupWindow = msgObj.mPopupWindow;
		if (popupWindow != null) {
		    try {
			// A popup already dismissed by dissmissAllCustomToast is skipped, so it is never
			// dismissed or removed twice.
			if (popupWindow.isShowing()) {
			    popupWindow.dismiss();
			    ArrayList<PopupWindow> popWindows = mCustomToasts.get(msgObj.mActivity);
			    if (popWindows != null) {
				popWindows.remove(popupWindow);
			    }
			}
		    } catch (Exception e) {
			Logging.d("CustomToast dismiss error", e);
		    }
		}
		break;
	    }
	    super.handleMessage(msg);
	}
    };
}
