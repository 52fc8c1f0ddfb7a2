/*
 * Stand-in for the store's premium check: no store can be reached here, so it always answers
 * unpaid.
 */
package com.cyrolin.android;

import android.content.Context;

public final class PremiumAccess {
    private PremiumAccess() {}

    public static boolean hasPremium(Context context) {
        return false;
    }
}
