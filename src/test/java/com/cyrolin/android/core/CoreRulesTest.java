/*
 * Plain JUnit checks of the pure rules in the core package, needing no Android runtime: the limits
 * AccessPolicy sets for each flag combination, package lookup in DistractionCatalog, the action
 * GuardEventPolicy picks per event signal, and the two-clock arithmetic of LockSession. The
 * LockSession test traces one lock through a same-boot check, a changed-boot check, and
 * re-anchoring.
 */
package com.cyrolin.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cyrolin.android.core.GuardEventPolicy.Action;
import com.cyrolin.android.core.GuardEventPolicy.Signal;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class CoreRulesTest {
    /**
     * DAY is 86,400,000 ms.
     */
    private static final long MINUTE = 60_000L, DAY = 24 * 60 * MINUTE;

    @Test
    public void accessPolicyBoundsEachAccessLevel() {
        // With flags false, true, false the limit is seven days inclusive; with the third flag
        // also true even zero is rejected.
        assertTrue(AccessPolicy.allows(false, true, false, 7 * DAY));
        assertFalse(AccessPolicy.allows(false, true, false, 7 * DAY + 1));
        assertFalse(AccessPolicy.allows(false, true, true, 0));
        assertTrue(AccessPolicy.allows(false, false, true, 15 * MINUTE));
        assertFalse(AccessPolicy.allows(false, false, true, 16 * MINUTE));
        assertFalse(AccessPolicy.allows(false, false, false, 15 * MINUTE));
        // With the first flag set the four-argument form caps at one day, while the three-argument
        // form accepts seven days.
        assertTrue(AccessPolicy.allows(true, false, true, DAY));
        assertFalse(AccessPolicy.allows(true, false, true, DAY + 1));
        assertTrue(AccessPolicy.allows(true, false, 7 * DAY));
        assertEquals(7 * 24 * 60, AccessPolicy.maxMinutes(true));
        assertEquals(24 * 60, AccessPolicy.maxMinutes(false));
    }

    @Test
    public void distractionCatalogFiltersByCategory() {
        assertEquals(DistractionCatalog.SCROLL, DistractionCatalog.category("com.instagram.android"));
        assertEquals(DistractionCatalog.SHOPPING, DistractionCatalog.category("com.shopee.vn"));
        assertEquals(DistractionCatalog.ALL, DistractionCatalog.category(null));
        assertTrue(DistractionCatalog.matches("org.example.notes", DistractionCatalog.ALL));
        assertFalse(DistractionCatalog.matches("org.example.notes", DistractionCatalog.SCROLL));
        assertFalse(DistractionCatalog.matches("com.zzkko", DistractionCatalog.SCROLL));
    }

    @Test
    public void guardEventPolicyDecidesEachSignal() {
        // Both non-interaction signals are ignored regardless of flags; click and input focus are
        // intercepted when the first flag is true.
        assertEquals(Action.IGNORE, GuardEventPolicy.decide(Signal.CONTENT_METADATA, true, true, false));
        assertEquals(Action.IGNORE, GuardEventPolicy.decide(Signal.OTHER, true, true, false));
        assertEquals(Action.INTERCEPT, GuardEventPolicy.decide(Signal.CLICK, true, true, true));
        assertEquals(Action.INTERCEPT, GuardEventPolicy.decide(Signal.INPUT_FOCUS, true, false, false));
        assertEquals(Action.IGNORE, GuardEventPolicy.decide(Signal.WINDOW_STATE, false, true, true));
        // For window-state with the first flag false, dismissal happens unless both other flags
        // are true.
        assertEquals(Action.DISMISS, GuardEventPolicy.decide(Signal.WINDOW_STATE, false, false, true));
        assertEquals(Action.DISMISS, GuardEventPolicy.decide(Signal.WINDOW_STATE, false, true, false));
        assertEquals(Action.IGNORE, GuardEventPolicy.decide(Signal.CLICK, false, true, true));
    }

    @Test
    public void lockSessionCountsOnTheRightClock() {
        // The set is mutable and gains "b" after construction, yet the lock does not block "b", so
        // later changes to the caller's set don't reach it.
        Set<String> apps = new HashSet<>(Set.of("a"));
        LockSession lock = new LockSession("id", 10_000L, 1_000L, MINUTE, 4, apps);
        apps.add("b");
        assertFalse(lock.blocks("b", 10_000L, 1_000L, 4));
        // On the same boot the elapsed clock rules: started at 1,000 for 60,000, at 31,000 there
        // are 30,000 left, whatever the wall time.
        assertEquals(30_000L, lock.remainingMs(999_999L, 31_000L, 4));
        // On another boot the wall clock rules: 10,000 + 60,000 - 30,000 = 40,000; a wall time
        // before the start is capped at the full duration.
        assertEquals(40_000L, lock.remainingMs(30_000L, 5L, 5));
        assertEquals(MINUTE, lock.remainingMs(5_000L, 5L, 5));
        assertEquals(0L, lock.remainingMs(0L, 500_000L, 4));
        // The end at 61,000 is exclusive.
        assertTrue(lock.blocks("a", 0L, 60_999L, 4));
        assertFalse(lock.blocks("a", 0L, 61_000L, 4));
        assertFalse(lock.blocks(null, 0L, 1_000L, 4));

        // Wall time 40,000 leaves 30,000, which becomes the new duration anchored at elapsed 200
        // on boot 5; at wall 70,000 nothing is left, so null.
        LockSession moved = lock.reanchor(40_000L, 200L, 5);
        assertEquals(30_000L, moved.durationMs);
        assertEquals(5, moved.bootCount);
        assertEquals(30_000L, moved.remainingMs(0L, 200L, 5));
        assertNull(lock.reanchor(70_000L, 200L, 5));
        assertThrows(IllegalArgumentException.class,
                () -> new LockSession("id", 0L, 0L, LockSession.MAX_DURATION_MS + 1, 1, apps));
        assertThrows(IllegalArgumentException.class,
                () -> new LockSession("id", 0L, 0L, MINUTE, 1, new HashSet<>()));
    }
}
