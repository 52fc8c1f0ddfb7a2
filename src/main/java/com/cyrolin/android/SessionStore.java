/*
 * Persists the single lock session in private SharedPreferences and drives everything tied to its
 * lifecycle. start validates and writes a new session, then hides tasks, arms the expiry alarm,
 * posts the notification, starts the protection service and broadcasts CHANGED. expireIfDue undoes
 * those steps once no time remains, and restoreAfterBoot re-anchors and re-arms a session that
 * survived a reboot. Methods that read and then write are synchronized, so within one instance
 * their checks and writes don't interleave.
 */
package com.cyrolin.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import com.cyrolin.android.core.AccessPolicy;
import com.cyrolin.android.core.LockSession;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class SessionStore {
    public static final String CHANGED = "com.cyrolin.android.SESSION_CHANGED";
    private final SharedPreferences preferences;
    private final Context context;

    public SessionStore(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("focus_session", Context.MODE_PRIVATE);
    }

    public int bootCount() {
        // Returns -1 when the setting is missing; get uses -2 as its default, so a missing stored
        // value never equals it.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    public synchronized LockSession get() {
        if (!preferences.getBoolean("active", false)) return null;
        try {
            return new LockSession(preferences.getString("id", ""), preferences.getLong("wall", 0L),
                    preferences.getLong("elapsed", 0L), preferences.getLong("duration", 0L),
                    preferences.getInt("boot", -2), preferences.getStringSet("packages", new HashSet<>()));
        } catch (IllegalArgumentException invalidSnapshot) {
            preferences.edit().putBoolean("active", false).commit();
            return null;
        }
    }

    public long remaining(LockSession session) {
        if (session == null) return 0L;
        // LockSession computes the result from the current wall time, elapsed time and boot count;
        // a null session counts as zero.
        return session.remainingMs(System.currentTimeMillis(), SystemClock.elapsedRealtime(), bootCount());
    }

    public synchronized boolean start(Set<String> packages, long durationMs) {
        return start(packages, durationMs, true);
    }

    public synchronized boolean start(Set<String> packages, long durationMs, boolean durationMode) {
        LockSession existing = get();
        // A session that still has time left can't be replaced; one that is due can, without being
        // expired first.
        if (existing != null && remaining(existing) > 0L) return false;
        if (!PrivacyConsent.granted(context)) {
            throw new IllegalStateException(AppLanguage.text(context,
                    R.string.privacy_title));
        }
        if (!AccessPolicy.allows(PremiumAccess.hasPremium(context), true, durationMode, durationMs)) {
            throw new IllegalArgumentException(AppLanguage.text(context,
                    durationMode ? R.string.duration_error
                            : R.string.deadline_error));
        }
        // Only packages the catalog policy accepts are locked; if none remain, nothing is stored.
        Set<String> safePackages = AppCatalog.policy(context).selectable(packages);
        if (safePackages.isEmpty()) {
            throw new IllegalArgumentException(AppLanguage.text(context,
                    R.string.selectable_required));
        }
        LockSession session = new LockSession(UUID.randomUUID().toString(), System.currentTimeMillis(),
                SystemClock.elapsedRealtime(), durationMs, bootCount(), safePackages);
        // commit writes synchronously, so a false result means nothing was saved and none of the
        // side effects below run.
        if (!write(session)) {
            throw new IllegalStateException(AppLanguage.text(context,
                    R.string.save_failed));
        }
        TaskProtection.setHidden(context, true);
        SessionScheduler.schedule(context);
        Notifications.running(context, session);
        SessionProtectionService.startIfNeeded(context);
        changed();
        return true;
    }

    /**
     * Clears completed so hasCompletion reports false while this session runs.
     */
    private boolean write(LockSession session) {
        return preferences.edit().putBoolean("active", true).putBoolean("completed", false)
                .putString("id", session.id)
                .putLong("wall", session.startedWallMs).putLong("elapsed", session.startedElapsedMs)
                .putLong("duration", session.durationMs).putInt("boot", session.bootCount)
                .putStringSet("packages", session.packages).commit();
    }

    public synchronized boolean expireIfDue() {
        LockSession session = get();
        if (session == null || remaining(session) > 0L) return false;
        // Keeps the package set but flips active off and completed on, which hasCompletion and
        // lastPackages later read.
        preferences.edit().putBoolean("active", false).putBoolean("completed", true).commit();
        TaskProtection.setHidden(context, false);
        SessionScheduler.cancel(context);
        SessionProtectionService.stop(context);
        Notifications.finished(context);
        changed();
        return true;
    }

    public synchronized void restoreAfterBoot() {
        if (!PrivacyConsent.granted(context)) return;
        LockSession session = get();
        if (session == null) {
            TaskProtection.setHidden(context, false);
            return;
        }
        if (remaining(session) <= 0L) {
            expireIfDue();
            return;
        }
        TaskProtection.setHidden(context, true);
        // A different boot count, or an elapsed clock below the start, means the stored elapsed
        // anchor belongs to an earlier boot.
        if (session.bootCount != bootCount() || SystemClock.elapsedRealtime() < session.startedElapsedMs) {
            LockSession reanchored = session.reanchor(System.currentTimeMillis(), SystemClock.elapsedRealtime(), bootCount());
            // If reanchor returns null, the old snapshot stays stored unchanged.
            if (reanchored != null) write(reanchored);
        }
        SessionScheduler.schedule(context);
        // Reread so the notification and service use the reanchored snapshot.
        session = get();
        if (session != null) {
            Notifications.running(context, session);
            SessionProtectionService.startIfNeeded(context);
        }
        changed();
    }

    public boolean hasCompletion() {
        return preferences.getBoolean("completed", false);
    }

    public void acknowledgeCompletion() {
        preferences.edit().putBoolean("completed", false).apply();
    }

    public Set<String> lastPackages() {
        // Copied because the set returned by SharedPreferences must not be modified.
        return new HashSet<>(preferences.getStringSet("packages", new HashSet<>()));
    }

    /**
     * Limited to this package, and receivers must hold PERMISSION; SessionBroadcasts registers to
     * match.
     */
    private void changed() {
        context.sendBroadcast(new Intent(CHANGED).setPackage(context.getPackageName()),
                SessionBroadcasts.PERMISSION);
    }
}
