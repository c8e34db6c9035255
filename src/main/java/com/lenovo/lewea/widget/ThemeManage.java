/*
 * Picks the installed package that supplies the weather widget's resources, then looks up
 * drawables, colors, layouts, ids and RemoteViews by name in it, falling back to the app's own
 * package when that package can't be opened or lacks the name. A launcher theme package name and a
 * zip theme id are kept in default SharedPreferences. Static setters write these values and
 * broadcast ACTION_WEATER_THEME_CHANGED to WeatherWidget, while instance getters read them through
 * mAppContext. Every lookup starts from getThemePackageName, which builds on getThemeValue. When
 * no zip theme id is stored yet, a default is parsed from an XML config file and saved.
 */
package com.lenovo.lewea.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.RemoteViews;

import com.lenovo.weather.utlis.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThemeManage {

    /**
     * getThemeValue returns this instead of any stored value whenever hasProperThemeCenter is
     * true.
     */
    public static final String ANIM_THEME_VALUE = "com.lenovo.lewea";
    /**
     * Fallback package, tried after the chosen theme fails in getThemePackageName, and used by
     * getThemeValue when neither preferences nor system settings give a value.
     */
    private static final String DEFAULT_THEME_VALUE = "com.lenovo.lenovoweathertheme";
    private static final String PREF_THEME_VALUE = "PREF_THEME_VALUE";
    /**
     * ThemeReceiver matches this action and stores its "ThemeId" extra as the zip theme id.
     */
    public static final String THEME_WEATHER_DO_ACTION = "com.lenovo.themecenter.action.do.weather";
    //当前zip主题的id值
    private static final String PREF_ZIP_THEME_ID_VALUE = "PREF_ZIP_THEME_ID_VALUE";
    /**
     * Of these ids, initConfigDefaultTheme uses the pulse value as its fallback default.
     */
    public static final String ZIP_THEME_WORLDCUP_ID_VALUE = "370";
    public static final String ZIP_THEME_DEREAMLAND_ID_VALUE = "362";
    public static final String ZIP_THEME_PULSE_ID_VALUE = "243";
    /**
     * ThemeReceiver handles this action with its "theme_value" extra only when no suitable theme
     * center is installed.
     */
    public static final String LAUNCHER_THEME_CHANGE_ACTION = "action.letheme.appling";

    public static final String THEME2_LEWIDGET_DO_ACTION = "action_themecenter_themechange_lewidget";

    /**
     * initConfigDefaultTheme checks this file before the one under THEMECENTER_CONFIGFILE_PATH.
     */
    private static final String PRELOAD_THEMECENTER_CONFIGFILE_PATH = "/data/system";
    private static final String PRELOAD_THEMECENTER_CONFIGFILE_DEF_NAME = "themepreload.dat";

    private static final String THEMECENTER_CONFIGFILE_PATH = "/system/etc";
    private static final String THEMECENTER_CONFIGFILE_DEF_NAME = "theme.dat";


    /**
     * parseLenovoThemeConfig reads this file only when neither .dat file exists.
     */
    private static final String LENOVO_THEME_CONFIG_PATH = "/system/etc/lenovo_theme_config.xml";

    public static final String HOTMOVEAPPNAME ="com.lenovo.weather.theme.hotmove";
    //联想天气独特主题ID的集合
    public static final Set HotMoveIDSet = new HashSet();
    static {
        HotMoveIDSet.add("1192");
        HotMoveIDSet.add("1193");
        HotMoveIDSet.add("1194");
        HotMoveIDSet.add("1868");
    }

    public static final String ACTION_WEATER_THEME_CHANGED = "com.lenovo.weather.appwidget.action.THEME_CHANGED";

    /**
     * Used for all preference, package and resource lookups; getThemeContext returns it unchanged.
     */
    private Context mAppContext;

    public ThemeManage(Context context) {
        super();
        mAppContext = context;
    }

    /**
     * Returns a drawable id, first from the getThemePackageName package, then from the app's own
     * package. It returns 0 when neither package has the name.
     */
    public int getDrawableIdByName(String resName) {
        String curThemeValue = null;
        Context curThemeContext = null;
        curThemeValue = getThemePackageName();
        try {
            // CONTEXT_IGNORE_SECURITY lets another package's resources be loaded. Any failure
            // switches to the app context and its own package name so the lookup below still runs.
            curThemeContext = mAppContext.createPackageContext(curThemeValue,
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            curThemeContext = mAppContext;
            curThemeValue = mAppContext.getPackageName();
        }
        Resources resources = curThemeContext.getResources();
        int nResId = resources.getIdentifier(resName, "drawable", curThemeValue);
        // getIdentifier returns 0 for an unknown name, so the app's own package is tried once
        // more.
        if (nResId == 0) {
            curThemeContext = mAppContext;
            curThemeValue = mAppContext.getPackageName();
            Logging.v("curThemeValue:"+curThemeValue);
            resources = curThemeContext.getResources();
            nResId = resources.getIdentifier(resName, "drawable", curThemeValue);
        }

        return nResId;
    }

    /**
     * Resolves a color the same way as the drawable lookup, but returns the color value itself,
     * not the resource id. It gives 0 both when the name is in neither package and when getColor
     * throws.
     */
    public int getColorByName(String resName) {
        String curThemeValue = getThemePackageName();
        Context curThemeContext = null;
        try {
            curThemeContext = mAppContext.createPackageContext(curThemeValue,
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            curThemeContext = mAppContext;
            curThemeValue = mAppContext.getPackageName();
        }
        Resources resources = curThemeContext.getResources();
        int colorId = resources.getIdentifier(resName, "color", curThemeValue);
        if (colorId == 0) {
            curThemeContext = mAppContext;
            curThemeValue = mAppContext.getPackageName();
            resources = curThemeContext.getResources();
            colorId = resources.getIdentifier(resName, "color", curThemeValue);
        }
        int nResId = 0;
        if (colorId != 0) {
            try {
                // resources is always the set the id was found in, because the fallback branch
                // reassigns it together with colorId.
                nResId = resources.getColor(colorId);
            } catch (Exception error) {
                Logging.v(error.toString());
            }
        }
        return nResId;
    }

    /**
     * Same two-step lookup as the drawable lookup, for layout resources.
     */
    public int getLayoutIdByName(String resName) {
        String curThemeValue = getThemePackageName();
        Context curThemeContext = null;
        try {
            curThemeContext = mAppContext.createPackageContext(curThemeValue,
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            curThemeContext = mAppContext;
            curThemeValue = mAppContext.getPackageName();
        }
        Resources resources = curThemeContext.getResources();
        int nResId = resources.getIdentifier(resName, "layout", curThemeValue);
        if (nResId == 0) {
            curThemeContext = mAppContext;
            curThemeValue = mAppContext.getPackageName();
            resources = curThemeContext.getResources();
            nResId = resources.getIdentifier(resName, "layout", curThemeValue);
        }
        return nResId;
    }

    /**
     * Same two-step lookup, for view ids declared in the chosen package.
     */
    public int getIdByName(String resName) {
        String curThemeValue = getThemePackageName();
        Context curThemeContext = null;
        try {
            curThemeContext = mAppContext.createPackageContext(curThemeValue,
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            curThemeContext = mAppContext;
            curThemeValue = mAppContext.getPackageName();
        }
        Resources resources = curThemeContext.getResources();
        int nResId = resources.getIdentifier(resName, "id", curThemeValue);
        if (nResId == 0) {
            curThemeContext = mAppContext;
            curThemeValue = mAppContext.getPackageName();
            resources = curThemeContext.getResources();
            nResId = resources.getIdentifier(resName, "id", curThemeValue);
        }
        return nResId;
    }

    public boolean isSupportAnim() {
                return false;
    }


    /**
     * The package name passed to RemoteViews must match the package whose resources produced
     * nResId. That is why curThemeValue is reassigned alongside the id in each fallback. If
     * neither package has the layout, the RemoteViews is built with id 0.
     */
    public RemoteViews creatCurThemeWidgetRemoteViews(String resName) {
        String curThemeValue =getThemePackageName();
        Context curThemeContext = null;
        try {
            curThemeContext = mAppContext.createPackageContext(curThemeValue,
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            curThemeContext = mAppContext;
            curThemeValue = mAppContext.getPackageName();
        }

        Resources resources = curThemeContext.getResources();
        int nResId = resources.getIdentifier(resName, "layout", curThemeValue);
        if (nResId == 0) {
            curThemeContext = mAppContext;
            curThemeValue = mAppContext.getPackageName();
            resources = curThemeContext.getResources();
            nResId = resources.getIdentifier(resName, "layout", curThemeValue);
        }

        return new RemoteViews(curThemeValue, nResId);
    }

    /**
     * A package is accepted only if it can be opened and has a layout named
     * weather_widget_provider. The order tried is getThemeValue's package, then
     * DEFAULT_THEME_VALUE, then the app's own package. For example, if the stored theme lacks that
     * layout and the default theme isn't installed, the app's package name is returned.
     */
    public String getThemePackageName() {
        String themeValue = getThemeValue();
        Context themeContext = null;
        int nResId = 0;
        String name = "weather_widget_provider";
        try {
            themeContext = mAppContext.createPackageContext(themeValue,
                    Context.CONTEXT_IGNORE_SECURITY);
            Resources resources = themeContext.getResources();
            nResId = resources.getIdentifier(name, "layout", themeValue);

            if (nResId == 0) {
                themeValue = DEFAULT_THEME_VALUE;
            }
        } catch (Exception e) {
            themeValue = DEFAULT_THEME_VALUE;
        }
        // This second pass re-checks whichever package survived the first, so a default theme that
        // is missing or lacks the layout still falls through to the app package.
        try {
            themeContext = mAppContext.createPackageContext(themeValue,
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            themeContext = mAppContext;
            themeValue = mAppContext.getPackageName();
        }
        Resources resources = themeContext.getResources();
        nResId = resources.getIdentifier(name, "layout", themeValue);
        if (nResId == 0) {
            themeContext = mAppContext;
            themeValue = mAppContext.getPackageName();
        }
        return themeValue;
    }

    /**
     * Null or empty input returns false, and nothing is stored or broadcast. commit() writes
     * synchronously, so the value is saved before onLauncherChange broadcasts.
     */
    private static boolean setThemeValue(Context context, String launcherThemeValue) {
        if (TextUtils.isEmpty(launcherThemeValue))
            return false;
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_THEME_VALUE, launcherThemeValue);
        editor.commit();
        return true;
    }

    /**
     * Same contract as setThemeValue, for the zip theme id key.
     */
    private static boolean setZipThemeIdValue(Context context, String zipThemeId){
        if (TextUtils.isEmpty(zipThemeId)) {
            return false;
        }
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_ZIP_THEME_ID_VALUE, zipThemeId);
        editor.commit();
        return true;
    }
    /**
     * "-1" marks "never stored". In that case the default comes from initConfigDefaultTheme and is
     * saved so later calls skip parsing. If that default is null, nothing is saved, the files are
     * parsed again on the next call, and "-1" is returned.
     */
    public String getZipThemeIdValue() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mAppContext);
        String themeValue = pref.getString(PREF_ZIP_THEME_ID_VALUE, "-1");
        if (themeValue.equals("-1")) {
            themeValue = initConfigDefaultTheme();
            //首次需要对theme.dat文件中的默认值赋值给PREF_ZIP_THEME_ID_VALUE
            setZipThemeIdValue(mAppContext, themeValue);
        }
        Logging.v("themeValue = " + themeValue); 
        return themeValue == null ? "-1" : themeValue;
    }

    /**
     * An explicit intent targets WeatherWidget directly; an empty value sends nothing.
     */
    public static void onLauncherChange(Context context, String launcherThemeValue) {
        if (setThemeValue(context, launcherThemeValue)) {
            Intent intent = new Intent(context, WeatherWidget.class);
            intent.setAction(ACTION_WEATER_THEME_CHANGED);
            context.sendBroadcast(intent);
        }
    }

 /**
  * Reached from both theme-center actions in ThemeReceiver; same store-then-broadcast order as
  * onLauncherChange.
  */
 public static void onZipThemeChange(Context context, String theme_Id) {
        if (setZipThemeIdValue(context, theme_Id)) {
            Intent intent = new Intent(context, WeatherWidget.class);
            intent.setAction(ACTION_WEATER_THEME_CHANGED);
            context.sendBroadcast(intent);
        }
    }

    /**
     * With a suitable theme center, ANIM_THEME_VALUE is returned and stored values are ignored.
     * Otherwise the order is the preference written by onLauncherChange, then the system setting,
     * then DEFAULT_THEME_VALUE. The literal "null" is the preference default meaning "not stored".
     */
    public String getThemeValue() {
        String themeValue = null;
        if (hasProperThemeCenter(mAppContext)) {
            themeValue = ANIM_THEME_VALUE;
        } else {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(mAppContext);
            themeValue = pref.getString(PREF_THEME_VALUE, "null");
            if ("null".equals(themeValue)) {
                themeValue = Settings.System.getString(
                        mAppContext.getContentResolver(),
                        "lenovo_launcher_theme");
                if (TextUtils.isEmpty(themeValue)) {
                    themeValue = DEFAULT_THEME_VALUE;
                }
            }
        }
        return themeValue;
    }

    /**
     * Returns the app context itself, not a context for the theme package.
     */
    public Context getThemeContext() {
        return mAppContext;
    }

    /**
     * True only if the theme center package is installed and the first character of its
     * versionName compares at or above '2'. For example, "2.1" passes and "1.9" fails. Any
     * exception, such as a missing package or an empty or null versionName, gives false.
     */
    public static boolean hasProperThemeCenter(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo("com.lenovo.themecenter", 0);

            if (info.versionName.charAt(0) >= '2') {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * GET_ACTIVITIES only adds detail to the returned info, which is discarded; only
     * NameNotFoundException is treated as not installed.
     */
    public static boolean isAppInstalled(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
    /**
     * The file order is themepreload.dat, then theme.dat, then parseLenovoThemeConfig, whose
     * result may be null. In a .dat file, the first "category" tag whose first attribute is
     * "launcher" gives its second attribute as the id; attributes are read by position. The pulse
     * id is returned when no such tag exists, the value is empty, or parsing fails.
     */
    private static String initConfigDefaultTheme() {
      String themeId = ZIP_THEME_PULSE_ID_VALUE;
        String patch = PRELOAD_THEMECENTER_CONFIGFILE_PATH + File.separator
                + PRELOAD_THEMECENTER_CONFIGFILE_DEF_NAME;
        File f = new File(patch);

        if (!f.exists()) {
            patch = THEMECENTER_CONFIGFILE_PATH + File.separator
                    + THEMECENTER_CONFIGFILE_DEF_NAME;
        }
        File fTheme = new File(patch);
        if (!fTheme.exists()) {
            return parseLenovoThemeConfig();
        }
        XmlPullParser xmlPullParser = Xml.newPullParser();
        // try-with-resources closes the stream on the early return as well as on errors.
        try (InputStream in = new FileInputStream(patch)) {
            xmlPullParser.setInput(in, "utf-8");
            int type_Theme = xmlPullParser.getEventType();
            while (type_Theme != XmlPullParser.END_DOCUMENT) {
                switch (type_Theme) {
                    case XmlPullParser.START_TAG:
                        if ("category".equals(xmlPullParser.getName())) {
                            String name = xmlPullParser.getAttributeValue(0);
                            if (name != null && "launcher".equals(name)) {
                                // Index 1 throws if the tag has a single attribute; the catch
                                // below then leaves the default id.
                                themeId = xmlPullParser.getAttributeValue(1);
                                if (!TextUtils.isEmpty(themeId)) {
                                    Logging.v("initConfigDefaultTheme:"
                                            + themeId);
                                    return themeId;
                                } else {
                                    // Resets to the default and keeps scanning for a later
                                    // "launcher" category.
                                    themeId = ZIP_THEME_PULSE_ID_VALUE;
                                }
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:

                        break;

                    default:
                        break;
                }
                type_Theme = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        Logging.v("initConfigDefaultTheme fail");
        return themeId;
    }

    /**
     * Existence is the only check; returns null when the file is absent.
     */
    private static final File getLenovoThemeConfigFile() {
        File lenovoFile = new File(LENOVO_THEME_CONFIG_PATH);
        if (!lenovoFile.exists()) {
            return null;
        }
        return lenovoFile;
    }

    /**
     * Returns the defResId attribute of the first "category" element named "themesuite" anywhere
     * inside the root element. Attributes are read by name with no namespace. Returns null if the
     * file is missing, no such element exists, or parsing fails.
     */
    private static String parseLenovoThemeConfig() {
        String themeId = null;
        File inFile = getLenovoThemeConfigFile();
        if (inFile != null) {
            XmlPullParser parser = Xml.newPullParser();
            InputStream in = null;
            try {
                in = new FileInputStream(inFile);
                parser.setInput(in, null);
                int type;
                // Skips the prolog up to the root start tag, whose depth bounds the scan below.
                while ((type=parser.next()) != XmlPullParser.START_TAG
                        && type != XmlPullParser.END_DOCUMENT) {
                    // Empty loop
                }
                int outerDepth = parser.getDepth();
                // The loop ends at the root's own end tag; deeper end tags have greater depth and
                // don't stop it.
                while ((type=parser.next()) != XmlPullParser.END_DOCUMENT
                        && (type != XmlPullParser.END_TAG || parser.getDepth() > outerDepth)) {
                    // next() reports only start tags, end tags, text and document end, so this
                    // branch sees start tags only.
                    if (type != XmlPullParser.END_TAG && type != XmlPullParser.TEXT) {
                        String name = parser.getName();
                        if (name.equals("category")) {
                            String categoryName = parser.getAttributeValue(null, "name");
                            if (categoryName != null && categoryName.equals("themesuite")) {
                                themeId = parser.getAttributeValue(null, "defResId");
                                return themeId;
                            }

                        }
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            } finally {
                // finally runs after the early return too, so the stream is closed on every path.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return themeId;
    }
}
