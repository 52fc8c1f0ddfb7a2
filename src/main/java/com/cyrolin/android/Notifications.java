/*
 * The session's notifications on one channel: the ongoing one (id 11) that says whether the lock
 * is protected or paused, how many apps it holds and until when, and the one posted when a session
 * finishes. A tap on either opens MainActivity.
 */
package com.cyrolin.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cyrolin.android.core.LockSession;

public final class Notifications {
    static final int PROTECTION_ID = 11;
    static final int FINISHED_ID = 12;
    private static final String CHANNEL = "session";

    private Notifications() {}

    /** Creates the channel, which must exist before anything is posted, and returns the manager. */
    private static NotificationManager channel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                AppLanguage.text(context, R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW));
        return manager;
    }

    private static Notification.Builder builder(Context context, String title) {
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title).setContentIntent(open).setOnlyAlertOnce(true);
    }

    /**
     * The session is null when the service starts without one and is about to stop.
     */
    public static Notification protection(Context context, LockSession session, boolean guardReady) {
        channel(context);
        Context localized = AppLanguage.localized(context);
        String text;
        if (session == null) {
            text = localized.getString(R.string.notification_cleanup);
        } else {
            long remaining = new SessionStore(context).remaining(session);
            text = localized.getResources().getQuantityString(R.plurals.notification_locked,
                    session.packages.size(), session.packages.size(),
                    Ui.unlockTime(context, System.currentTimeMillis() + remaining));
        }
        return builder(context, localized.getString(guardReady
                ? R.string.notification_protected : R.string.notification_paused))
                .setContentText(text).setOngoing(true).build();
    }

    public static void running(Context context, LockSession session) {
        updateProtection(context, session,
                Permissions.consent(context) && FocusAccessibilityService.connected());
    }

    public static void updateProtection(Context context, LockSession session, boolean guardReady) {
        Notification notification = protection(context, session, guardReady);
        context.getSystemService(NotificationManager.class).notify(PROTECTION_ID, notification);
    }

    public static void finished(Context context) {
        NotificationManager manager = channel(context);
        manager.cancel(PROTECTION_ID);
        manager.notify(FINISHED_ID, builder(context, AppLanguage.text(context, R.string.session_finished))
                .setContentText(AppLanguage.text(context, R.string.finished_caption))
                .setAutoCancel(true).build());
    }
}
