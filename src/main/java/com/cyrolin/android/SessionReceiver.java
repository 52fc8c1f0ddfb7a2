/*
 * Handles the EXPIRE alarm after consent: ends a due session, else re-arms the alarm. After a
 * reboot, BOOT_COMPLETED restores the stored session.
 */
package com.cyrolin.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class SessionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (!PrivacyConsent.granted(context)) return;
        if (!SessionScheduler.EXPIRE.equals(intent.getAction())
                && !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        SessionStore store = new SessionStore(context);
        if (SessionScheduler.EXPIRE.equals(intent.getAction())) {
            // expireIfDue returns false when the alarm fired before the session was due, so
            // schedule arms a new one.
            if (!store.expireIfDue()) SessionScheduler.schedule(context);
        } else {
            store.restoreAfterBoot();
        }
    }
}
