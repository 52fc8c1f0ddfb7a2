/*
 * Arms or cancels the single alarm that sends EXPIRE to SessionReceiver when the stored session's
 * remaining time should have run out.
 */
package com.cyrolin.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public final class SessionScheduler {
    static final String EXPIRE = "com.cyrolin.android.EXPIRE";

    /**
     * Fixed request code 1 and the action give schedule and cancel the same PendingIntent, so
     * rescheduling replaces the earlier alarm instead of adding one.
     */
    private static PendingIntent pending(Context context) {
        Intent intent = new Intent(context, SessionReceiver.class).setAction(EXPIRE);
        return PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void schedule(Context context) {
        SessionStore store = new SessionStore(context);
        long remaining = store.remaining(store.get());
        if (remaining <= 0L) return;
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) return;
        // Elapsed time ignores wall-clock changes; the alarm can wake the device and fire in idle
        // mode, though inexactly.
        alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + remaining, pending(context));
    }

    public static void cancel(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) alarms.cancel(pending(context));
    }
}
