/*
 * Decides what to do with each event. Metadata and other signals are ignored, and any other signal
 * on a blocked target is intercepted. A window change to an unblocked app is dismissed unless a
 * session is active and its guard window is showing.
 */
package com.cyrolin.android.core;

/** Decides how the guard reacts to an accessibility event. */
public final class GuardEventPolicy {
    public enum Signal { WINDOW_STATE, INPUT_FOCUS, CLICK, CONTENT_METADATA, OTHER }
    public enum Action { INTERCEPT, DISMISS, IGNORE }

    private GuardEventPolicy() {}

    public static Action decide(Signal signal, boolean blockedTarget,
            boolean sessionActive, boolean guardVisible) {
        if (signal == Signal.CONTENT_METADATA || signal == Signal.OTHER) return Action.IGNORE;
        if (blockedTarget) return Action.INTERCEPT;
        if (signal == Signal.WINDOW_STATE) {
            return sessionActive && guardVisible ? Action.IGNORE : Action.DISMISS;
        }
        return Action.IGNORE;
    }
}
