/*
 * Drives the guard service directly with synthetic accessibility events while a session locks TOK,
 * and checks the global actions recorded and the overlay window. lock prepares consent, installed
 * apps, the session and a connected guard in that order; event delivers one event and overlay
 * finds the window by its overlay type. The tests cover interception, each way the overlay closes,
 * the cases where nothing happens, and how the main screen and the help permission screen report
 * the guard's state.
 */
package com.cyrolin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Set;

public class FocusAccessibilityServiceTest extends AppTest {
    private FocusAccessibilityService service;

    private void lock(long millis) {
        // Privacy consent comes first because SessionStore.start throws without it.
        consent();
        installApps();
        new SessionStore(app).start(Set.of(TOK), millis);
        service = connectGuard();
    }

    private void event(int type, String packageName) {
        AccessibilityEvent event = new AccessibilityEvent(type);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    /**
     * The shadow records global actions in order, so their count equals the number of
     * interceptions.
     */
    private List<Integer> actions() {
        return shadowOf(service).getGlobalActionsPerformed();
    }

    /** The guard window, or null while none is showing. */
    private View overlay() {
        // Idles first so anything posted to the main looper runs before the windows are read.
        ShadowLooper.idleMainLooper();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View view = windows.getRootView(name);
            // Other windows, such as a launched MainActivity, are passed over by their window
            // type.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) return view;
        }
        return null;
    }

    @Test
    public void aLockedAppIsSentHomeUnderTheGuardAndOthersAreLeftAlone() {
        // Notes is not locked, so its event changes nothing; TOK's event then causes one home
        // action and an overlay of three lines and a button.
        lock(3_600_000L);
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, NOTES);
        assertTrue(actions().isEmpty());
        assertNull(overlay());

        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, TOK);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME), actions());
        String unlock = Ui.unlockTime(app, System.currentTimeMillis() + 3_600_000L);
        assertEquals("Tok is locked\nThis app stays closed until your session ends.\nUnlocks "
                + unlock + "\n[OK, I'll wait]\n", screen(overlay()));
    }

    @Test
    public void theGuardStaysWhileTheSessionRunsAndClosesOnItsButtonTheAppOrTheEnd() {
        lock(60_000L);
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, TOK);
        // A home event while the overlay shows leaves it in place; the panel's last child is the
        // wait button, and clicking it removes the overlay.
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "org.example.home");
        ViewGroup panel = (ViewGroup) overlay();
        panel.getChildAt(panel.getChildCount() - 1).performClick();
        assertNull(overlay());

        // A click in TOK shows the overlay again, and opening MainActivity must close it.
        event(AccessibilityEvent.TYPE_VIEW_CLICKED, TOK);
        launch();
        assertNull(overlay());

        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, TOK);
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "org.example.home");
        assertNotNull(overlay());
        // After 61 s the 60 s session has ended, so the home event dismisses the overlay; the
        // three home actions came from the window, click and focus events.
        advance(61_000L);
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "org.example.home");
        assertNull(overlay());
        assertEquals(3, actions().size());
    }

    @Test
    public void nothingIsInterceptedAfterTheLockOrWithoutConsent() {
        lock(60_000L);
        // Clearing these settings removes the disclosure consent, so the first event is ignored;
        // once consent is back, a content change does not intercept, and neither does any event
        // after the session ends.
        app.getSharedPreferences("focus_settings", 0).edit().clear().commit();
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, TOK);
        Permissions.giveConsent(app);
        event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, TOK);
        advance(61_000L);
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, TOK);
        assertTrue(actions().isEmpty());
        assertNull(overlay());
    }

    @Test
    public void screensReportTheGuardReadyOnlyWhenEnabledConsentedAndConnected() {
        consent();
        installApps();
        new SessionStore(app).start(Set.of(TOK), 3_600_000L);
        MainActivity activity = launch().get();
        // Before the guard connects, the main screen reports the guard as paused.
        assertTrue(screen(window(activity)).startsWith("Cyrolin Focus\n[Help]\nGuard paused\n"));
        connectGuard();
        // The protection service gets start id 1, and one second passes before the screen is read
        // again.
        protection = Robolectric.buildService(SessionProtectionService.class)
                .create().startCommand(0, 1);
        advance(1000L);
        assertTrue(screen(window(activity)).contains("Protected\nYour apps are resting\n"));

        click(window(activity), "help");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "permission_entry");
        assertTrue(screen(window(activity)).contains("The guard is ready."));
        // Destroying the guard clears its instance, so the service is still enabled in settings
        // but no longer connected.
        guard.destroy();
        guard = null;
        advance(1000L);
        assertTrue(screen(window(activity)).contains("The service is on. Connecting…"));
    }
}
