/*
 * Robolectric tests that drive a lock session through SessionStore and SessionReceiver and check
 * every side effect the run should leave: ongoing notification 11, an expiry alarm on the
 * elapsed-realtime clock, the started or stopped SessionProtectionService, and the recents flag of
 * the app task. The helpers wrap the framework shadows, and start always consents and installs
 * apps before storing a session. Time moves through ShadowSystemClock or a real sleep, and reboots
 * are simulated by changing Settings.Global.BOOT_COUNT before the boot broadcast is delivered.
 */
package com.cyrolin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.SystemClock;
import android.provider.Settings;

import com.cyrolin.android.core.LockSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SessionLifecycleTest extends AppTest {
    private final SessionStore store = new SessionStore(app);
    private final ComponentName service = new ComponentName(app, SessionProtectionService.class);

    /**
     * Returns null when no notification with that id is posted, which the completion test relies
     * on.
     */
    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Throws NullPointerException if the extra is absent, so a missing title fails loudly.
     */
    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Consent and installed apps must exist before the store starts the two-app session.
     */
    private void start(long millis) {
        consent();
        installApps();
        store.start(Set.of(TOK, SHOP), millis);
    }

    /** The system fires the expiry alarm, which reaches SessionReceiver. */
    private void fireAlarm() {
        // Delivery to SessionReceiver is queued on the main looper, so the looper is idled before
        // any assertion reads the result.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startingALockPostsTheNotificationArmsTheAlarmAndStartsProtection() throws Exception {
        start(3_600_000L);
        Notification ongoing = notification(11);
        // The guard isn't connected yet, so the title still asks for it; it changes after
        // connectGuard below.
        assertEquals("Focus lock paused: turn the guard back on", text(ongoing, Notification.EXTRA_TITLE));
        assertEquals("2 apps locked until " + Ui.unlockTime(app, System.currentTimeMillis() + 3_600_000L),
                text(ongoing, Notification.EXTRA_TEXT));
        assertEquals(SystemClock.elapsedRealtime() + 3_600_000L,
                alarms().peekNextScheduledAlarm().getTriggerAtMs());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service, started.getComponent());

        // Runs onStartCommand with the intent the store sent, so the service goes foreground on
        // the same notification id 11.
        protection = Robolectric.buildService(SessionProtectionService.class, started).create().startCommand(0, 1);
        assertTrue(SessionProtectionService.isRunning());
        assertEquals(11, shadowOf(protection.get()).getLastForegroundNotificationId());
        // Masking checks that the declared type includes special use without requiring it to be
        // the only type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                & app.getPackageManager().getServiceInfo(service, 0).getForegroundServiceType());
        connectGuard();
        // Advancing the looper one second lets any delayed notification refresh run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Focus lock is on", text(notification(11), Notification.EXTRA_TITLE));
    }

    @Test
    public void theAlarmAtTheEndCompletesTheSessionAndAnEarlyOneRearms() {
        start(60_000L);
        MainActivity activity = launch().get();
        // The alarm firing at the halfway mark must not end the lock; the store re-arms it for
        // startedElapsedMs + 60,000.
        ShadowSystemClock.advanceBy(30, TimeUnit.SECONDS);
        fireAlarm();
        LockSession session = store.get();
        assertEquals(session.startedElapsedMs + 60_000L, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertNotNull(notification(11));

        // Now elapsed time reaches the end: notification 11 is cancelled, 12 reports completion,
        // no alarm remains and the service is stopped.
        ShadowSystemClock.advanceBy(30, TimeUnit.SECONDS);
        fireAlarm();
        assertTrue(store.hasCompletion());
        assertNull(notification(11));
        assertEquals("Session finished", text(notification(12), Notification.EXTRA_TITLE));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(service, shadowOf(app).getNextStoppedService().getComponent());
        assertTrue(screen(window(activity)).contains("Session finished"));
    }

    @Test
    public void afterARebootTheLockIsReanchoredOrCompleted() throws InterruptedException {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        // A 1 ms lock plus a 5 ms sleep means the wall clock has passed its end when boot count 2
        // is seen.
        start(1L);
        Thread.sleep(5);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 2);
        new SessionReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(store.get());
        assertTrue(store.hasCompletion());

        // Clearing started services and notifications ensures the later checks see what the
        // receiver posts for boot 3.
        store.start(Set.of(TOK), 3_600_000L);
        shadowOf(app).clearStartedServices();
        app.getSystemService(NotificationManager.class).cancelAll();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        new SessionReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        LockSession session = store.get();
        assertEquals(3, session.bootCount);
        assertEquals(SystemClock.elapsedRealtime(), session.startedElapsedMs);
        // Re-anchoring keeps only what is left of the hour, so the new duration is just under
        // 3,600,000 ms.
        assertTrue(session.durationMs > 3_500_000L && session.durationMs < 3_600_000L);
        assertEquals(SystemClock.elapsedRealtime() + session.durationMs,
                alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertNotNull(notification(11));
        assertEquals(service, shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void theTaskIsHiddenFromRecentsExactlyWhileALockRuns() {
        // A fake task whose base activity is MainActivity stands in for the app's own recents
        // entry.
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseActivity = new ComponentName(app, MainActivity.class);
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(List.of(task));
        start(60_000L);
        assertTrue(shadowOf(task).isExcludedFromRecents());
        ShadowSystemClock.advanceBy(61, TimeUnit.SECONDS);
        // At 61 s the 60 s lock is past its end, so expireIfDue returns true and restores the task
        // to recents.
        assertTrue(store.expireIfDue());
        assertFalse(shadowOf(task).isExcludedFromRecents());
    }
}
