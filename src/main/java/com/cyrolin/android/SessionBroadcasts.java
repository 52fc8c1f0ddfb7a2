/*
 * Registers a receiver for SessionStore's change broadcast, limited to this app: non-exported from
 * API 33, gated by PERMISSION before.
 */
package com.cyrolin.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

final class SessionBroadcasts {
    static final String PERMISSION = "com.cyrolin.android.permission.INTERNAL_STATE";

    static void register(Context context, BroadcastReceiver receiver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver,
                    new IntentFilter(SessionStore.CHANGED),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Here the sender must hold PERMISSION; the null handler means onReceive runs on the
            // main thread.
            context.registerReceiver(receiver,
                    new IntentFilter(SessionStore.CHANGED),
                    PERMISSION, null);
        }
    }
}
