/*
 * Holds one lock as an immutable value: a validated duration, blocked packages, and start times on
 * both clocks. bootCount is not range-checked.
 */
package com.cyrolin.android.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Duration session; the wall-clock anchor survives reboot and uses elapsed time within a boot. */
public final class LockSession {
    public static final long MAX_DURATION_MS = 7L * 24 * 60 * 60 * 1000;
    public final String id;
    public final long durationMs, startedWallMs, startedElapsedMs;
    public final int bootCount;
    public final Set<String> packages;

    public LockSession(String id, long startedWallMs, long startedElapsedMs,
            long durationMs, int bootCount, Set<String> packages) {
        if (id == null || id.isEmpty() || startedWallMs < 0 ||
                startedElapsedMs < 0 || durationMs <= 0 ||
                durationMs > MAX_DURATION_MS || packages == null || packages.isEmpty()) {
            throw new IllegalArgumentException("Invalid lock session");
        }
        this.id = id;
        this.startedWallMs = startedWallMs;
        this.startedElapsedMs = startedElapsedMs;
        this.durationMs = durationMs;
        this.bootCount = bootCount;
        // The packages are copied into a new set, so later changes to the caller's set don't
        // affect this lock.
        this.packages = Collections.unmodifiableSet(new HashSet<>(packages));
    }

    /**
     * For example, a 60,000 ms lock started at elapsed 1,000 and checked at 31,000 in the same
     * boot has 30,000 ms left.
     */
    public long remainingMs(long nowWallMs, long nowElapsedMs, int currentBootCount) {
        long elapsed;
        if (currentBootCount == bootCount && nowElapsedMs >= startedElapsedMs) {
            elapsed = nowElapsedMs - startedElapsedMs;
        } else {
            // The elapsed clock can't be compared across boots, so fall back
            // to the wall-clock anchor, which keeps the original end time.
            elapsed = nowWallMs >= startedWallMs ? nowWallMs - startedWallMs : 0;
        }
        // The result stays between 0 and durationMs. If the wall clock is earlier than the start,
        // elapsed counts as 0 and the full duration remains.
        return Math.max(0, durationMs - Math.min(durationMs, elapsed));
    }

    /**
     * A null package is never blocked.
     */
    public boolean blocks(String packageName, long nowWallMs, long nowElapsedMs,
            int currentBootCount) {
        return packageName != null && packages.contains(packageName) &&
                remainingMs(nowWallMs, nowElapsedMs, currentBootCount) > 0;
    }

    /**
     * Returns an equivalent lock anchored at now, with the time left as its new duration and the
     * same id and packages; this makes the elapsed clock usable again after a reboot. Returns null
     * once the lock has expired. The time left never exceeds the original duration, so the
     * constructor accepts it.
     */
    public LockSession reanchor(long nowWallMs, long nowElapsedMs, int currentBootCount) {
        long remaining = remainingMs(nowWallMs, nowElapsedMs, currentBootCount);
        if (remaining <= 0) return null;
        return new LockSession(id, nowWallMs, nowElapsedMs, remaining,
                currentBootCount, packages);
    }
}
