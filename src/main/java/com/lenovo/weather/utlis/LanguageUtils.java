/*
 * Maps the device locale to the language code sent to the weather server, and reports whether the
 * locale reads right to left. The static table maps locale strings, either language_COUNTRY or a
 * bare language, to server codes. Lookups go from the language_COUNTRY key to the bare language
 * and end at en.
 */
package com.lenovo.weather.utlis;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;
import java.util.Locale;

public abstract class LanguageUtils {
	
	public static final String ZH_CN = "zh-cn";

	/**
	 * Filled once in the static block and only read after that.
	 */
	private static final HashMap<String, String> mAccuLanguageMap = new HashMap<String, String>();
	
	static {
		mAccuLanguageMap.put("zh", "zh");
		mAccuLanguageMap.put("zh_CN", "zh-cn");
		mAccuLanguageMap.put("zh_TW", "zh-tw");
		mAccuLanguageMap.put("zh_HK", "zh-tw");
		mAccuLanguageMap.put("en", "en");
		mAccuLanguageMap.put("en_GB", "en-gb");
		mAccuLanguageMap.put("en_US", "en-us");
		mAccuLanguageMap.put("fr", "fr");
		mAccuLanguageMap.put("de", "de");
		mAccuLanguageMap.put("it", "it");
		mAccuLanguageMap.put("ja", "ja");
		mAccuLanguageMap.put("ko", "ko");
		// Java reports Indonesian as the legacy code in, so it is mapped to id.
		mAccuLanguageMap.put("in", "id");
		mAccuLanguageMap.put("ms", "ms");
		mAccuLanguageMap.put("es", "es");
		mAccuLanguageMap.put("vi", "vi");
		mAccuLanguageMap.put("ru", "ru");
		mAccuLanguageMap.put("sr", "sr");
		mAccuLanguageMap.put("uk", "uk");
		mAccuLanguageMap.put("ar", "ar");
		mAccuLanguageMap.put("th", "th");
		mAccuLanguageMap.put("hi", "hi");
		mAccuLanguageMap.put("he", "he");
		// Both he and iw map to he, covering either code Locale may report for Hebrew.
		mAccuLanguageMap.put("iw", "he");
		mAccuLanguageMap.put("pt", "pt");
		mAccuLanguageMap.put("ro", "ro");
		mAccuLanguageMap.put("cs", "cs");
		mAccuLanguageMap.put("tr", "tr");
		mAccuLanguageMap.put("bg", "bg");
		mAccuLanguageMap.put("el", "el");
		mAccuLanguageMap.put("et", "et");
		mAccuLanguageMap.put("fi", "fi");
		mAccuLanguageMap.put("hu", "hu");
		mAccuLanguageMap.put("lt", "lt");
		mAccuLanguageMap.put("lv", "lv");
		mAccuLanguageMap.put("pl", "pl");
		mAccuLanguageMap.put("hr", "hr");
		mAccuLanguageMap.put("sk", "sk");
		mAccuLanguageMap.put("sl", "sl");
		mAccuLanguageMap.put("fa", "fa");
		mAccuLanguageMap.put("sv", "sv");
		mAccuLanguageMap.put("nl", "nl");
		mAccuLanguageMap.put("da", "da");
		mAccuLanguageMap.put("nb", "nb");
	}

	/**
	 * accuweather 中 语言编号
	 */
	public static String getServerLanguageCode(Context context) {
		String countryStr = context.getResources().getConfiguration().locale.getCountry();
		String languageStr = context.getResources().getConfiguration().locale.getLanguage();
		Logging.d("getServerLanguageCode countryStr=" + countryStr);
		Logging.d("getServerLanguageCode languageStr=" + languageStr);
		String s;
		// Tries language_COUNTRY first: zh with TW gives zh_TW, which maps to zh-tw, while zh with
		// SG finds no key and falls through to the bare zh entry.
		if (!TextUtils.isEmpty(countryStr) && !TextUtils.isEmpty(languageStr)) {
			String key = languageStr + "_" + countryStr;
			s = mAccuLanguageMap.get(key);
			if (!TextUtils.isEmpty(s)) {
				Logging.d("getServerLanguageCode language=" + s);
				return s;
			}
		}
		if (!TextUtils.isEmpty(languageStr)) {
			s = mAccuLanguageMap.get(languageStr);
			if (!TextUtils.isEmpty(s)) {
				Logging.d("getServerLanguageCode language=" + s);
				return s;
			}
		}
		// Any language missing from the table, or an empty locale, gets en.
		Logging.d("getServerLanguageCode language=en");
		return "en";
	}

	/**
	 * 语言是否是从右读到左 边的
	 */
	public static boolean isRightReadLanguage(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		String languageStr = locale.getLanguage();
		int layoutDirection = TextUtils.getLayoutDirectionFromLocale(locale);
		// Beyond the platform's layout direction, language strings ending in ar or iw also count
		// as right to left, even when getLayoutDirectionFromLocale reports otherwise.
		return ((layoutDirection == View.LAYOUT_DIRECTION_RTL) || languageStr.endsWith("ar")
				|| languageStr.endsWith("iw"));
	}
}
