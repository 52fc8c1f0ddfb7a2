/*
 * What the guard needs from the user and the system: the accessibility disclosure consent given
 * on the permissions screen, the service switched on in accessibility settings, and the optional
 * notification permission.
 */
package com.cyrolin.android;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public final class Permissions {
    private Permissions() {}

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("focus_settings", Context.MODE_PRIVATE);
    }

    public static boolean consent(Context context) {
        return settings(context).getBoolean("accessibility_consent", false);
    }

    public static void giveConsent(Context context) {
        settings(context).edit().putBoolean("accessibility_consent", true).commit();
    }

    /**
     * The setting is a colon-separated list of flattened component names, in full or short form.
     */
    public static boolean serviceEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) return false;
        ComponentName guard = new ComponentName(context, FocusAccessibilityService.class);
        for (String entry : enabled.split(":")) {
            if (guard.equals(ComponentName.unflattenFromString(entry))) return true;
        }
        return false;
    }

    public static boolean notifications(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
