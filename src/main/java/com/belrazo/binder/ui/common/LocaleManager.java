/*
 * Resolves the app's language tag and applies it to a Context. getAcceptLanguage prefers the tag
 * stored under "key_mx_language", and otherwise derives one from the first adjusted default
 * locale. applyLanguage stores a changed non-empty tag, then returns a new context whose
 * configuration carries the matching locale. It also sets the JVM default locale.
 * applySavedLanguage and setLanguage both go through applyLanguage.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.core.os.LocaleListCompat;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.Locale;

public class LocaleManager {
    /**
     * Returns the saved language, or one derived from the default locale when none is saved.
     */
    public static String getAcceptLanguage(Context context) {
        String language = ConfigPrefs.getStringFromContext(context, "key_mx_language", null);
        if (!TextUtils.isEmpty(language)) {
            return language;
        }

        LocaleListCompat localeList = LocaleListCompat.getAdjustedDefault();
        final String curLanguage = localeList.get(0).getLanguage();
        // When the use_default_language resource is true, any device language other than English
        // returns "en" at once; English goes on to the checks below.
        if (context.getResources().getBoolean(R.bool.use_default_language)) {
            if (!Locale.ENGLISH.getLanguage().equalsIgnoreCase(curLanguage)) {
                Log.w("LocaleManager", "getAcceptLang: the language <{}> is not supported, fallback to <en>!", curLanguage);
                return Locale.ENGLISH.getLanguage();
            }
        }
        // Java reports Indonesian with the legacy code "in", so it is returned as "id".
        if ("in".equalsIgnoreCase(curLanguage)) {
            return "id";
        }
        String region = localeList.get(0).getCountry();
        Log.d("LocaleManager", "getAcceptLang: region = {}", region);
        // The region alone decides, whatever the language: zh_HK and en_MO both give "zh-TW".
        if ("TW".equalsIgnoreCase(region) || "HK".equalsIgnoreCase(region) || "MO".equalsIgnoreCase(region)) {
            return "zh-TW";
        } else {
            // Otherwise only the bare language is returned, so fr_CA gives "fr".
            return localeList.get(0).getLanguage();
        }
    }

    public static Context applyLanguage(Context context, String newLanguage) {
        String currentLanguage= ConfigPrefs.getStringFromContext(context, "key_mx_language", null);
        Log.d("LocaleManager", "old language = {}, new language = {}", currentLanguage, newLanguage);

        // A null or empty tag leaves the preference untouched and returns the passed context as
        // is.
        if (!TextUtils.isEmpty(newLanguage)) {
            if (!newLanguage.equals(currentLanguage)) {
                ConfigPrefs.putStringToContext(context, "key_mx_language", newLanguage);
            }

            // The resources are rebuilt even when the tag is unchanged, so applying the saved
            // language still localizes a fresh context.
            context = updateResources(context, newLanguage);
        }
        return context;
    }

    private static Context updateResources(Context context, String language) {
        Locale locale;
        // The Locale(String) constructor takes its argument as a language code and does not split
        // "zh-TW" at the hyphen, so that tag maps to TRADITIONAL_CHINESE; any other tag such as
        // "id" becomes the language of a new Locale.
        if ("zh-TW".equalsIgnoreCase(language)) {
            Log.d("LocaleManager", "updateResources: traditional chinese");
            locale = Locale.TRADITIONAL_CHINESE;
        } else {
            locale = new Locale(language);
        }
        Locale.setDefault(locale);

        Resources res = context.getResources();
        // The configuration is copied and a new context is created, so callers must use the
        // returned context; the passed one keeps its old locale.
        Configuration configuration = new Configuration(res.getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public static Context applySavedLanguage(Context context) {
        // If nothing is saved, the null reaches applyLanguage, which then returns the context
        // unchanged.
        String newLanguage = ConfigPrefs.getStringFromContext(context, "key_mx_language", null);
        context = applyLanguage(context, newLanguage);
        return context;
    }

    public static Context setLanguage(Context context, String language) {
        return applyLanguage(context, language);
    }
}
