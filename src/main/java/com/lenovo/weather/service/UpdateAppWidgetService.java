/*
 * Redraws every WeatherWidget instance through a RemoteViews tree built by one of several theme
 * packages, or by WeatherWidget itself. onStart may first start each installed service that
 * answers the theme dex action, a step done once per preference state. It then reads the animation
 * and delay extras and posts run on a Handler after the delay. run picks a branch from the current
 * theme ID or theme value, loads that theme's widget class by reflection, and wraps its views in
 * the widget_init layout. Any failure in a theme branch falls back to WeatherWidget.updateAll. run
 * ends by stopping the service.
 */
package com.lenovo.weather.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.lenovo.lewea.R;
import com.lenovo.lewea.widget.ThemeManage;
import com.lenovo.lewea.widget.WeatherWidget;
import com.lenovo.weather.utlis.CommonUtil;
import com.lenovo.weather.utlis.Logging;

import java.lang.reflect.Method;
import java.util.List;

public class UpdateAppWidgetService extends Service implements Runnable{

    /**
     * Static, so concurrent starts of this class share one lock around the dex check and the
     * posting of run.
     */
    private static Object sLock = new Object();

    private static final String PREF_IS_GEN_DEX = "PREF_IS_GEN_DEX";

    int mIsAnim = 1;
    /**
     * Both fields keep their values across starts of the same instance. A start whose intent lacks
     * an extra reuses the last value rather than the default.
     */
    long mDelay = 0;

    public boolean isNeedGenDex() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so the dex services are started on the first start after install or
        // after the preference is cleared.
        return sp.getBoolean(PREF_IS_GEN_DEX, true);
    }

    public static void setIsNeedGenDex(Context context, boolean isNeed) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_IS_GEN_DEX, isNeed);
        editor.commit();
    }

    private Context createThemeContext(String packageName) throws PackageManager.NameNotFoundException {
        // Packages not signed with this app's certificates are rejected with a SecurityException,
        // which each theme branch in run catches by falling back to WeatherWidget.updateAll.
        if (getPackageManager().checkSignatures(getPackageName(), packageName) != PackageManager.SIGNATURE_MATCH) {
            throw new SecurityException("Package signature does not match: " + packageName);
        }
        // CONTEXT_INCLUDE_CODE is needed so that the returned context's class loader can load the
        // theme package's classes in run.
        return createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
    }

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent,startId);

        synchronized(sLock) {
        	if(isNeedGenDex()) {
                Intent dexintent = new Intent() ;
                dexintent.setAction("com.lenovo.weather.theme.CreateDexService");
				List<ResolveInfo> list = getPackageManager().queryIntentServices(dexintent, 0);
                // Every matching service in every installed package is started, and an empty
                // result just skips the loop.
                for (int i = 0; i < list.size(); i++) {
                    ResolveInfo info = list.get(i);
                    Intent serviceIntent = new Intent();
                    serviceIntent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
                    Logging.d("theme packageName = " + info.serviceInfo.packageName);
                    Logging.d("theme name = " + info.serviceInfo.name);
                    startService(serviceIntent) ;
                }
                // Cleared after the loop, so later starts skip the query until
                // setIsNeedGenDex(context, true) is called.
                setIsNeedGenDex(UpdateAppWidgetService.this, false);
            }

        	if(intent != null) {
        		if(intent.hasExtra("isAnim")){
            		mIsAnim = intent.getIntExtra("isAnim", 1);
            	}
            	
            	if(intent.hasExtra("delay")){
            		// The delay is read as an int extra and widened to long milliseconds. For
            		// example, delay=500 posts run half a second later.
            		mDelay = intent.getIntExtra("delay", 0);
            	}
        	} else {
        		mIsAnim = 1;
        		mDelay = 0;
        		Logging.d("UpdateAppWidgetService intent is null");
        	}

        	// The Handler is bound to the looper of the thread calling onStart, so run executes on
        	// that thread after mDelay ms.
        	new Handler().postDelayed(UpdateAppWidgetService.this, mDelay);
        }
	}

	public void run() {
		AppWidgetManager mgr = AppWidgetManager.getInstance(this);
	    ComponentName thisWidget = new ComponentName(this, WeatherWidget.class);
	    int[] widgetIds = mgr.getAppWidgetIds(thisWidget);

	    if(widgetIds!=null){
	    	Logging.d("UpdateAppWidgetService ids.length = "+widgetIds.length);
	    }else{
	    	Logging.d("UpdateAppWidgetService ids = null");
	    }
	    // With no placed widgets nothing is built, but stopSelf below is still reached.
	    if(widgetIds != null && widgetIds.length > 0) {
	    	try{
                RemoteViews views;

                String themeValue = new ThemeManage(this).getThemeValue();
                String currentThemeID = new ThemeManage(this).getZipThemeIdValue();

                // When ThemeManage.hasProperThemeCenter is true, only the zip theme ID is
                // compared, and otherwise only the theme value string is. A null currentThemeID
                // throws here, and the outer catch logs it with no widget update.
                if ((ThemeManage.hasProperThemeCenter(this) && currentThemeID.equals("243")) ||
                    (!ThemeManage.hasProperThemeCenter(this) && "com.lenovo.launcher.theme.pulse".equals(themeValue))) {
                    Logging.d("UpdateAppWidgetService:Pulse theme update start.");
                    try {
                        Context contextPulse = createThemeContext("com.lenovo.weather.theme.plus");
                        Class<?> clazz = contextPulse.getClassLoader().loadClass(
                                "com.lenovo.weather.theme.plus.WeatherWidget23");
                        Object obj = clazz.newInstance();

                        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_init);
                        // Only this branch looks up an Integer third parameter and passes mIsAnim.
                        // The other theme branches look up a String parameter and pass a fixed
                        // string.
                        Method updateMethod = clazz.getMethod("updateAll", Context.class, Context.class, Integer.class);
                        RemoteViews rv = (RemoteViews) updateMethod.invoke(obj, contextPulse, this, mIsAnim);
                        // The theme's views replace the children of widgetInitLayout inside this
                        // app's own layout. The update is therefore always sent as a RemoteViews
                        // rooted in this package.
                        remoteViews.removeAllViews(R.id.widgetInitLayout);
                        remoteViews.addView(R.id.widgetInitLayout, rv);
                        views = remoteViews;
                        Logging.v("UpdateAppWidgetService:Pulse theme update finished.");
                    } catch (Exception e) {
                        e.printStackTrace();
                        views = WeatherWidget.updateAll(this);
                    }
                }else if ((ThemeManage.hasProperThemeCenter(this) && currentThemeID.equals("362")) ||
                		(!ThemeManage.hasProperThemeCenter(this) && "com.lenovo.launcher.theme.mirage".equals(themeValue))) {
	            	Logging.v("UpdateAppWidgetService:Mirage theme update start.");
	            	try {
	            		Context contextMirage = createThemeContext("com.lenovo.weather.theme.dreamland");
	            		Class<?> clazz = contextMirage.getClassLoader().loadClass(
	            				"com.lenovo.weather.theme.dreamland.WeatherWidget");
	            		Object obj = clazz.newInstance();
	                    
	            		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_init);
	            		Method updateMethod = clazz.getMethod("updateAll", Context.class, Context.class, String.class);
		            	RemoteViews rv = (RemoteViews) updateMethod.invoke(obj, contextMirage, this, "Hello");
		            	remoteViews.removeAllViews(R.id.widgetInitLayout);
		            	remoteViews.addView(R.id.widgetInitLayout, rv);
		            	views = remoteViews;
		            	Logging.v("UpdateAppWidgetService:Mirage theme update finished.");
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            		views = WeatherWidget.updateAll(this);
	            	}
                }else if ((ThemeManage.hasProperThemeCenter(this) && currentThemeID.equals("370")) ||
					(!ThemeManage.hasProperThemeCenter(this) && "com.lenovo.launcher.theme.worldcup".equals(themeValue))) {
					try {
						Context contextPulse = createThemeContext("com.lenovo.weather.theme.worldcup");
						Class<?> clazz = contextPulse.getClassLoader().loadClass(
								"com.lenovo.weather.theme.worldcup.WeatherWidget");
						Object obj = clazz.newInstance();

						RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_init);
						Method updateMethod = clazz.getMethod("updateAll", Context.class, Context.class, String.class);
						RemoteViews rv = (RemoteViews) updateMethod.invoke(obj, contextPulse, this, "Hello");
						remoteViews.removeAllViews(R.id.widgetInitLayout);
						remoteViews.addView(R.id.widgetInitLayout, rv);
						views = remoteViews;
					} catch (Exception e) {
						e.printStackTrace();
						views = WeatherWidget.updateAll(this);
					}
				}else if ((currentThemeID.equals("-1") && ThemeManage.isAppInstalled(
						this, "com.lenovo.weather.theme.hotmove"))
                        || ThemeManage.HotMoveIDSet.contains(currentThemeID)) {

                    Logging.v("UpdateAppWidgetService:Hotmove theme update start.");
                    try{
                        Context hotmoveContext = createThemeContext("com.lenovo.weather.theme.hotmove");
                        Class<?> clazz = hotmoveContext.getClassLoader().loadClass(
                                "com.lenovo.weather.theme.hotmove.WeatherWidget");
                        Object obj = clazz.newInstance();

                        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_init);
                        Method updateMethod = clazz.getMethod("updateAll", Context.class, Context.class, String.class);
	            		RemoteViews rv = (RemoteViews) updateMethod.invoke(obj, hotmoveContext, UpdateAppWidgetService.this, "Hello");
	            		remoteViews.removeAllViews(R.id.widgetInitLayout);
	            		remoteViews.addView(R.id.widgetInitLayout, rv);
	            		views = remoteViews;
	            		Logging.v("UpdateAppWidgetService:Hotmove theme update finished.");
                    }catch (Exception e) {
                        e.printStackTrace();
                        views = WeatherWidget.updateAll(this);
                    }
	            }else{
	            	Logging.d("UpdateAppWidgetService update normal mIsAnim:"+mIsAnim);

					// The default path builds either the code-theme layout or the standard layout,
					// depending on CommonUtil.isLenovoWeatherCustomWidgetSupport.
					if(CommonUtil.isLenovoWeatherCustomWidgetSupport(this)){
						views = WeatherWidget.updateCodeThemeWeather(this);
					}else{
						views = WeatherWidget.updateAll(this);
					}
	            }

                // Updating by ComponentName applies the same views to every instance of the
                // provider, not just to the IDs logged above.
                mgr.updateAppWidget(thisWidget, views);
                Logging.d("UpdateAppWidgetService update end");
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }

        // stopSelf with no start ID stops the service even if later starts have posted their own
        // run, which still executes from the Handler queue.
        stopSelf();
	}

}
