/*
 * Runs a foreground service for as long as the stored LockSession has time left. Callers go
 * through startIfNeeded, which checks consent and remaining time before asking the system to start
 * it. onStartCommand puts the service into the foreground, then starts a one-second main-thread
 * tick. The tick refreshes the notification only when guard readiness changes, and it ends
 * everything through finishProtection once the session is gone or due.
 */
package com.cyrolin.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.cyrolin.android.core.LockSession;

public final class SessionProtectionService extends Service {
    /**
     * Set only after onStartCommand confirms a live session, and cleared on finish or destroy;
     * volatile because startIfNeeded can read it from other threads.
     */
    private static volatile boolean running;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SessionStore store;
    private boolean lastGuardReady;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            LockSession session = store.get();
            if (session == null || store.remaining(session) <= 0L) {
                // Expiring first marks the session completed and clears the alarm and
                // notification; it does nothing if no session is stored.
                store.expireIfDue();
                finishProtection();
                return;
            }
            boolean guardReady = Permissions.consent(SessionProtectionService.this)
                    && FocusAccessibilityService.connected();
            // Readiness means consent plus a connected accessibility service; comparing with the
            // last value avoids reposting the notification every second.
            if (guardReady != lastGuardReady) {
                lastGuardReady = guardReady;
                Notifications.updateProtection(SessionProtectionService.this, session, guardReady);
            }
            handler.postDelayed(this, 1_000L);
        }
    };

    public static boolean isRunning() {
        return running;
    }

    public static boolean startIfNeeded(Context context) {
        if (!PrivacyConsent.granted(context)) return false;
        SessionStore store = new SessionStore(context);
        LockSession session = store.get();
        TaskProtection.setHidden(context, session != null && store.remaining(session) > 0L);
        if (session == null || store.remaining(session) <= 0L) return false;
        // A service that is already ticking rechecks state itself, so no second start is needed.
        if (running) return true;
        try {
            context.startForegroundService(new Intent(context, SessionProtectionService.class));
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, SessionProtectionService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        store = new SessionStore(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LockSession session = store.get();
        TaskProtection.setHidden(this, session != null && store.remaining(session) > 0L);
        lastGuardReady = Permissions.consent(this) && FocusAccessibilityService.connected();
        // startForeground runs before the validity check because a service started with
        // startForegroundService must enter the foreground even if it stops right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(Notifications.PROTECTION_ID,
                    Notifications.protection(this, session, lastGuardReady),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(Notifications.PROTECTION_ID,
                    Notifications.protection(this, session, lastGuardReady), 0);
        } else {
            startForeground(Notifications.PROTECTION_ID,
                    Notifications.protection(this, session, lastGuardReady));
        }
        if (!PrivacyConsent.granted(this) || session == null || store.remaining(session) <= 0L) {
            finishProtection();
            return START_NOT_STICKY;
        }
        running = true;
        // Removing any pending tick first keeps repeated start commands from running parallel
        // loops.
        handler.removeCallbacks(tick);
        handler.post(tick);
        return session == null ? START_NOT_STICKY : START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private void finishProtection() {
        TaskProtection.setHidden(this, false);
        running = false;
        handler.removeCallbacks(tick);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
