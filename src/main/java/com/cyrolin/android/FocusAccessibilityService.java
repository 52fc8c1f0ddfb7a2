/*
 * The guard. While a session runs, a window, focus or click of a locked app sends the user home
 * and shows the guard window, an accessibility overlay that names the app and its unlock time.
 * GuardEventPolicy decides each event; nothing happens without the disclosure consent.
 */
package com.cyrolin.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import com.cyrolin.android.core.GuardEventPolicy;
import com.cyrolin.android.core.LockSession;

/**
 * onCreate makes the store, onServiceConnected publishes the instance, and then events arrive;
 * onUnbind and onDestroy withdraw the instance and remove the overlay.
 */
public final class FocusAccessibilityService extends AccessibilityService {
    /** The connected instance, set from onServiceConnected until unbind or destroy. */
    private static volatile FocusAccessibilityService instance;
    /**
     * Read again on every event, so a session started or ended elsewhere takes effect at the next
     * event.
     */
    private SessionStore store;
    /**
     * The overlay now attached to the window manager, or null; showGuard and dismissGuard keep it
     * matched to what is attached, so each addView gets exactly one removeView.
     */
    private View guard;

    /**
     * Notifications combines this with consent to report the lock as protected or paused.
     */
    public static boolean connected() {
        return instance != null;
    }

    /** Closes the guard window so that it never covers the app's own screen. */
    public static void clearForMainScreen() {
        // The volatile field is read once, so an unbind that clears it between the check and the
        // call cannot cause a null dereference.
        FocusAccessibilityService service = instance;
        if (service != null) service.dismissGuard();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        store = new SessionStore(this);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // With no consent, even DISMISS is skipped, so an overlay already showing stays until its
        // button, clearForMainScreen, unbind or destroy removes it.
        if (!Permissions.consent(this)) return;
        // Some events carry no package; null is passed on to blocks unchanged.
        String packageName = event.getPackageName() == null ? null : event.getPackageName().toString();
        LockSession session = store.get();
        // The wall time, time since boot and boot count are taken once, so blocked and remaining
        // are judged at the same instant.
        long now = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        int bootCount = store.bootCount();
        boolean blocked = session != null && session.blocks(packageName, now, elapsed, bootCount);
        // With no session nothing remains, so the policy sees the lock as over.
        long remaining = session == null ? 0L : session.remainingMs(now, elapsed, bootCount);
        // The policy is given the signal, whether this package is locked, whether time is left and
        // whether an overlay is showing; any answer other than INTERCEPT or DISMISS does nothing.
        switch (GuardEventPolicy.decide(signal(event.getEventType()), blocked, remaining > 0L,
                guard != null)) {
            case INTERCEPT:
                // The locked app is sent home before the overlay appears; its unlock time is now
                // plus remaining, e.g. 3,600,000 ms left shows now plus one hour.
                performGlobalAction(GLOBAL_ACTION_HOME);
                showGuard(packageName, now + remaining);
                break;
            case DISMISS:
                dismissGuard();
                break;
            default:
                break;
        }
    }

    /**
     * Only four event types are mapped; any other type becomes OTHER.
     */
    private static GuardEventPolicy.Signal signal(int type) {
        switch (type) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                return GuardEventPolicy.Signal.WINDOW_STATE;
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                return GuardEventPolicy.Signal.INPUT_FOCUS;
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                return GuardEventPolicy.Signal.CLICK;
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                return GuardEventPolicy.Signal.CONTENT_METADATA;
            default:
                return GuardEventPolicy.Signal.OTHER;
        }
    }

    private void showGuard(String packageName, long unlockAtMs) {
        // Any earlier overlay is removed first, so at most one is attached and guard always refers
        // to it.
        dismissGuard();
        // Texts come from the context in the chosen app language; dp sizes are measured on the
        // service itself.
        Context localized = AppLanguage.localized(this);
        Ui.Palette colors = new Ui.Palette(localized);
        LinearLayout panel = Ui.column(localized);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(colors.bg);
        panel.setPadding(Ui.dp(this, 32), 0, Ui.dp(this, 32), 0);
        // The label is looked up when the overlay is shown, so an unknown package shows its own
        // name.
        panel.addView(Ui.text(localized, localized.getString(R.string.guard_app_title,
                AppCatalog.label(this, packageName)), 24, colors.text, true));
        Ui.gap(localized, panel, 12);
        panel.addView(Ui.text(localized, localized.getString(R.string.guard_caption), 14,
                colors.muted, false));
        Ui.gap(localized, panel, 12);
        panel.addView(Ui.text(localized, localized.getString(R.string.guard_unlock,
                Ui.unlockTime(this, unlockAtMs)), 14,
                colors.accent, true));
        Ui.gap(localized, panel, 24);
        // The button only removes the overlay, because the user has already been sent home.
        panel.addView(Ui.button(localized, localized.getString(R.string.guard_wait), colors, true,
                this::dismissGuard), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // A full-screen accessibility overlay window, which an accessibility service can add
        // without the separate draw-over-apps permission.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        params.setTitle(localized.getString(R.string.guard_window_title));
        getSystemService(WindowManager.class).addView(panel, params);
        // Assigned only after addView returns, so an add that throws leaves nothing to remove
        // later.
        guard = panel;
    }

    private void dismissGuard() {
        // Does nothing when no overlay is showing, so every path can call it freely.
        if (guard == null) return;
        getSystemService(WindowManager.class).removeView(guard);
        guard = null;
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared before the overlay is removed, so clearForMainScreen no longer reaches this
        // instance.
        instance = null;
        dismissGuard();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points here, so destroying an older instance cannot clear a
        // newer connected one.
        if (instance == this) instance = null;
        dismissGuard();
        super.onDestroy();
    }
}
