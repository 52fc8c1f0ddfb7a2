/*
 * Reads the privacy consent that MainActivity's first dialog stores in the "focus_draft"
 * preferences when the user accepts. Both keys must be true.
 */
package com.cyrolin.android;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrivacyConsent {
    private PrivacyConsent() {}

    public static boolean granted(Context context) {
        SharedPreferences drafts = context.getSharedPreferences("focus_draft", Context.MODE_PRIVATE);
        return drafts.getBoolean("china_privacy_agreed", false)
                && drafts.getBoolean("china_privacy_policy_20261022_2", false);
    }
}
