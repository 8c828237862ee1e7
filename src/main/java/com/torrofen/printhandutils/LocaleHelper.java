/*
 * Reads a string resource in English whatever the app's current language, by switching the
 * application-wide Resources to English, reading, then switching back.
 */
package com.torrofen.printhandutils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LocaleHelper {

    public static String getLocalizedString(int id, Context context) {
        context = context.getApplicationContext();

        String appLocale = context.getResources().getConfiguration().locale.getLanguage();
        String result;

        // The language is already English, so the string is read with no configuration change.
        if (appLocale.equals("en")) {
            result = context.getResources().getString(id);
        } else {
            // Saved before setLocale replaces the configuration; the restore below copies the
            // now-English configuration and puts this locale back, and until then other reads of
            // these Resources see English.
            Locale savedLocale = context.getResources().getConfiguration().locale;
            setLocale("en", context);
            result = context.getResources().getString(id);
            android.content.res.Configuration conf = new android.content.res.Configuration(context.getResources().getConfiguration());
            conf.locale = savedLocale;
            context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
        }

        return result;
    }

    private static void setLocale(String lang, Context context)
    {
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = new android.content.res.Configuration();

        // Input such as "zh_TW" starts with zh and ends with TW, so it maps to
        // Locale.TRADITIONAL_CHINESE; anything else, like "en", becomes new Locale(lang).
        if (lang.startsWith("zh") && lang.endsWith("TW")) {
            conf.locale = Locale.TRADITIONAL_CHINESE;
        } else {
            conf.locale = new Locale(lang);
        }

        res.updateConfiguration(conf, dm);
    }
}
