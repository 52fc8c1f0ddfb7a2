/*
 * Checks whether a duration is allowed. A reward allows 1 ms up to seven days. Without premium,
 * only exactly 15 minutes is allowed, and only with freePlus. Premium allows up to 24 hours with
 * freePlus, or up to seven days without it.
 */
package com.cyrolin.android.core;

/** Decides which lock durations each access level may start. */
public final class AccessPolicy {
    public static final int FREE_MINUTES = 15;
    public static final long FREE_DURATION_MS = FREE_MINUTES * 60_000L;

    private AccessPolicy() {}

    /**
     * Passes reward as false and forwards freePlusReward as freePlus.
     */
    public static boolean allows(boolean premium, boolean freePlusReward,
            long durationMs) {
        return allows(premium, false, freePlusReward, durationMs);
    }

    public static boolean allows(boolean premium, boolean reward,
            boolean freePlus, long durationMs) {
        if (reward) return durationMs > 0 && durationMs <= 7L * 24 * 60 * 60_000L;
        if (!premium) return freePlus && durationMs == FREE_DURATION_MS;
        long maxMs = (freePlus ? 24L : 7L * 24L) * 60 * 60_000L;
        return durationMs > 0 && durationMs <= maxMs;
    }

    /**
     * Ignores freePlus, so for premium with freePlus this is larger than what allows accepts.
     */
    public static long maxMinutes(boolean premium) {
        return premium ? 7 * 24 * 60 : 24 * 60;
    }
}
