/*
 * The app language, chosen from help and kept in the "focus_settings" preferences. TAGS and LABELS
 * are parallel: entry 0 is "follow system" (an empty tag, labelled by the caller), the others are
 * the languages that res/ holds.
 */
package com.cyrolin.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public final class AppLanguage {
    public static final String[] TAGS = {"", "en"};
    public static final String[] LABELS = {"", "English"};

    private AppLanguage() {}

    public static String selected(Context context) {
        return context.getSharedPreferences("focus_settings", Context.MODE_PRIVATE)
                .getString("language", "");
    }

    /**
     * Stores the tag and recreates the activity that chose it, so that attachBaseContext wraps the
     * new screen in the language.
     */
    public static void choose(Context context, String tag) {
        context.getSharedPreferences("focus_settings", Context.MODE_PRIVATE).edit()
                .putString("language", tag).commit();
        if (context instanceof Activity) ((Activity) context).recreate();
    }

    /**
     * Returns the context itself while "follow system" is chosen.
     */
    public static Context localized(Context context) {
        String tag = selected(context);
        if (tag.isEmpty()) return context;
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(tag));
        return context.createConfigurationContext(configuration);
    }

    public static String text(Context context, int id) {
        return localized(context).getString(id);
    }
}
