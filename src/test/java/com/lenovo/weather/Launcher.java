package com.lenovo.weather;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lenovo.lewea.R;
import com.lenovo.weather.testing.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a new user would, Robolectric playing the Android host: the stub servers up,
 * the manifest's LAUNCHER activity started, each activity and service the app asks for run,
 * permission requests granted as the system's dialog would, results handed back, and each screen
 * saved under target/screens/. Not in the default test run; run it with
 * mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    /** An activity on the host's stack, with the intent and caller that started it. */
    private static final class Task {
        ActivityController<? extends Activity> controller;
        Intent intent;
        Activity caller;
        int requestCode;
        boolean shown;
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<Task> mStack = new ArrayList<Task>();
    private int mShots;
    private int mStartIds;

    @Test
    public void launch() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        TestEnv.startServers();
        TestEnv.setSourceType(WeatherConfig.SOURCE_TYPE_SINA);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
        ResolveInfo launcher = mApp.getPackageManager().queryIntentActivities(main, 0).get(0);
        start(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name), null, -1);
        follow();
        shoot(top());

        // The user's part, scripted: OK on the data-use tip.
        top().findViewById(R.id.ok).performClick();
        follow();
        shoot(top());

        // The user's part, scripted: on the add-city screen, type 北京 and tap the result.
        ((EditText) top().findViewById(R.id.etCityInput)).setText("北京");
        shoot(top());
        ListView results = (ListView) top().findViewById(R.id.lvSearchCity);
        results.performItemClick(results.getChildAt(0), 0, 0);
        follow();

        // The main screen, once the sync the app started has stored the city's weather.
        View status = top().findViewById(R.id.mainStatusText);
        TestEnv.waitFor(() -> {
            runServices();
            return status.getVisibility() == View.VISIBLE;
        });
        shoot(top());
    }

    private Activity top() {
        return mStack.get(mStack.size() - 1).controller.get();
    }

    /** An activity that finished in onCreate goes no further, as on a device. */
    private void start(Intent intent, Activity caller, int requestCode) throws Exception {
        if (!mStack.isEmpty() && !top().isFinishing()) {
            mStack.get(mStack.size() - 1).controller.pause();
        }
        Task task = new Task();
        task.controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        task.intent = intent;
        task.caller = caller;
        task.requestCode = requestCode;
        mStack.add(task);
        task.shown = !top().isFinishing();
        if (task.shown) {
            task.controller.start().postCreate(null).resume().visible();
        }
    }

    /** Does what the app asked of the host until nothing is pending. */
    private void follow() throws Exception {
        do {
            ShadowActivity.IntentForResult next;
            while (runServices() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                shadowOf(top()).getNextStartedActivity(); // the same start, kept in a second list
                if (ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                    grant(top());
                } else {
                    start(next.intent, top(), next.requestCode);
                }
            }
        } while (removeFinished());
    }

    /** The system's permission dialog, answered "allow"; the screen behind it is saved first. */
    private void grant(Activity activity) throws Exception {
        shoot(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(mApp).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Destroys finished activities, hands their results back, and resumes the new top. */
    private boolean removeFinished() {
        boolean removed = false;
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Task task = mStack.get(i);
            Activity activity = task.controller.get();
            if (activity.isFinishing()) {
                mStack.remove(i);
                removed = true;
                if (task.requestCode >= 0 && !task.caller.isFinishing()) {
                    shadowOf(task.caller).receiveResult(task.intent, shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                }
                if (i == mStack.size() && i > 0 && !top().isFinishing()) {
                    mStack.get(i - 1).controller.stop().restart().start().resume();
                }
                if (task.shown) {
                    task.controller.pause().stop();
                }
                task.controller.destroy();
            }
        }
        return removed;
    }

    /** Runs each service the app started; true, to chain. */
    private boolean runServices() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent service;
        while ((service = shadowOf(mApp).getNextStartedService()) != null) {
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class),
                    service).create().startCommand(0, ++mStartIds);
        }
        return true;
    }

    private void shoot(Activity activity) throws Exception {
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String name = String.format("target/screens/%02d-%s.png", ++mShots, activity.getClass().getSimpleName());
        try (FileOutputStream out = new FileOutputStream(name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + name);
    }
}
