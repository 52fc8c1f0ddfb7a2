/*
 * Builds every screen of the focus-lock app in code and moves between them by setting the route
 * string, which each show method updates and renderRoute maps back after recreation. The normal
 * flow runs from privacy consent to setup, the app picker, the permissions screen if the
 * accessibility guard is not ready, confirm, store.start, the active countdown and finally done.
 * While the activity is resumed, a once-a-second pulse on the main handler and the stateChanged
 * receiver keep the visible screen in step with SessionStore. The draft fields (chosen,
 * minutesInput, durationMode, deadline) are written to the "focus_draft" preferences on pause and
 * on state save, while route and permissionForSession live in the instance Bundle. The
 * installed-app catalog loads on one background thread and is posted back to the main thread
 * before any view uses it.
 */
package com.cyrolin.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.text.LineBreaker;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.cyrolin.android.core.AccessPolicy;
import com.cyrolin.android.core.DistractionCatalog;
import com.cyrolin.android.core.LockSession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Main-looper handler. The pulse and every catalog result run through it, so all view changes
     * stay on the UI thread; onDestroy clears it of everything pending.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, used only for AppCatalog.load. onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private Ui.Palette colors;
    private SessionStore store;
    private AppBilling billing;
    private SharedPreferences drafts;
    /**
     * Stays empty until loadCatalog posts its result. Each AppAdapter copies whatever list is here
     * at the moment it is created.
     */
    private List<AppCatalog.Entry> catalog = new ArrayList<>();
    private LinearLayout root;
    private LinearLayout body;
    private LinearLayout footer;
    private TextView premiumStatus;
    private TextView premiumRequired;
    private Button premiumBuy;
    private Button premiumRestore;
    private AlertDialog premiumDialog;
    private AlertDialog consentDialog;
    private TextView endLabel;
    private TextView remainingLabel;
    private TextView activeEndLabel;
    /**
     * Lets the picker's empty view tell "still loading" apart from "loaded but nothing installed".
     */
    private boolean catalogLoaded;
    /**
     * True while the first consent dialog is up. onResume and navigateBack check it so that no
     * session screen is built or reached behind the dialog.
     */
    private boolean privacyPending;
    /**
     * Records whether stateChanged is registered, so resumeScreen registers it at most once and
     * onPause unregisters it only when it is registered.
     */
    private boolean listening;
    /**
     * Both flags are set just before launching an external settings or purchase screen, and
     * resumeScreen resets them on every return.
     */
    private boolean openingSystemSettings;
    private boolean openingPurchase;
    /**
     * Snapshots taken when a screen is built. The pulse and billingChanged compare live values
     * against them to decide between a full rebuild and a cheap text update.
     */
    private boolean observedReady;
    private boolean observedProtection;
    private boolean observedPremium;
    /**
     * True when the permissions screen should continue into the start flow once the guard is
     * ready. False when it was opened from help, where it only reports status. Survives recreation
     * through the Bundle.
     */
    private boolean permissionForSession = true;
    /**
     * Package names picked for the next session. After the catalog loads, and only while no
     * session is active, it is trimmed to apps that are still listed.
     */
    private Set<String> chosen = new HashSet<>();
    /**
     * Name of the screen on display. The values used are "setup", "picker", "permissions",
     * "confirm", "privacy", "active" and "done".
     */
    private String route = "setup";
    /**
     * Kept as the raw field text so that an empty or half-typed value survives rebuilds. It is
     * parsed only in draftDuration.
     */
    private String minutesInput = "15";
    /**
     * Billing listener. When the premium state flips, the draft is normalized and setup or confirm
     * is redrawn, but only with no session running, because only those screens change with
     * premium. The premium UI is refreshed on every call.
     */
    private final Runnable billingChanged = () -> {
        if (isDestroyed()) return;
        boolean now = premium();
        if (observedPremium != now) {
            observedPremium = now;
            normalizeFreeDraft();
            // With a live session the current screen is left alone, since setup and confirm would
            // redirect or start over.
            if (store.get() == null && ("setup".equals(route) || "confirm".equals(route))) showSetup();
        }
        updatePremiumUi();
    };
    /**
     * True counts a number of minutes from the moment of start. False locks until the fixed
     * deadline timestamp.
     */
    private boolean durationMode = true;
    /**
     * Defaults to one hour ahead (3,600,000 ms). onCreate overwrites it from the draft.
     */
    private long deadline = System.currentTimeMillis() + 3_600_000L;
    /**
     * Reposts itself every 1000 ms from resumeScreen until onPause removes it. Each tick checks,
     * in order: session expiry, then the active-screen refresh, then the setup label, then
     * permissions readiness.
     */
    private final Runnable pulse = new Runnable() {
        @Override
        public void run() {
            LockSession active = store.get();
            if (active != null) {
                // Once remaining time reaches zero, the session is expired in the store before the
                // done screen is drawn. The route check stops the done screen from being rebuilt
                // on every later tick.
                if (store.remaining(active) <= 0) {
                    store.expireIfDue();
                    if (!"done".equals(route)) showDone();
                } else if ("active".equals(route)) {
                    // The whole active screen is rebuilt only when guard readiness or the
                    // protection service state changed since it was drawn. Otherwise only the
                    // countdown labels change, so views are not recreated every second.
                    if (ready() != observedReady || SessionProtectionService.isRunning() != observedProtection) showActive();
                    else updateActive();
                }
            } else if ("active".equals(route)) showDone();
            // The predicted unlock time moves with the clock, so the setup label is recomputed on
            // each tick.
            if ("setup".equals(route)) updateEnd();
            // When the user returns from system settings with the guard newly ready, rebuilding
            // lets showPermissions advance on its own if permissionForSession is true.
            if ("permissions".equals(route) && ready() != observedReady) showPermissions(permissionForSession);
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Registered in resumeScreen through SessionBroadcasts. It flips between active and done when
     * a session starts or ends outside this activity while the user is on the matching screen.
     */
    private final BroadcastReceiver stateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (store.get() == null && "active".equals(route)) showDone();
            else if (store.get() != null && "setup".equals(route)) showActive();
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the chosen app language before any resources resolve, so
        // every getString here uses that locale.
        super.attachBaseContext(AppLanguage.localized(base));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // On API 33 and later, back gestures go through the dispatcher to navigateBack. Older
        // versions reach it through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        }
        colors = new Ui.Palette(this);
        store = new SessionStore(this);
        billing = AppBilling.get(this);
        // Snapshot taken before the listener is attached, so the first billingChanged call
        // compares against the state at creation.
        observedPremium = premium();
        billing.addListener(billingChanged);
        drafts = getSharedPreferences("focus_draft", MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be modified, and chosen is
        // changed in place by the picker and by retainAll.
        chosen = new HashSet<>(drafts.getStringSet("apps", new HashSet<>()));
        minutesInput = drafts.getString("minutes", "15");
        durationMode = drafts.getBoolean("duration_mode", true);
        deadline = drafts.getLong("deadline", System.currentTimeMillis() + 3_600_000L);
        // Run after the stored draft is read, so that free mode cannot resume with a stored
        // duration or deadline.
        normalizeFreeDraft();
        // The Bundle exists only on recreation. The restored route is rendered later by
        // restoreScreen, unless a session or a pending completion overrides it.
        if (state != null) {
            route = state.getString("route", "setup");
            permissionForSession = state.getBoolean("permission_for_session", true);
        }
        getWindow().setStatusBarColor(colors.bg);
        getWindow().setNavigationBarColor(colors.bg);
        // The light-bar flags are applied only in the light theme. The layout flags draw content
        // behind the system bars, and the insets listener in base pads the content back out.
        getWindow().getDecorView().setSystemUiVisibility(
                (colors.dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // If consent is missing, an empty base screen sits under the consent dialog. restoreScreen
        // and loadCatalog then wait until the user accepts.
        privacyPending = !PrivacyConsent.granted(this);
        if (privacyPending) {
            base(false);
            initialPrivacyConsent();
            return;
        }
        restoreScreen();
        loadCatalog();
    }

    /**
     * Expiring first makes a session that ran out while away land on done, not active. A live
     * session also restarts the protection service. Otherwise a pending completion wins over the
     * saved route.
     */
    private void restoreScreen() {
        store.expireIfDue();
        if (store.get() != null) SessionProtectionService.startIfNeeded(this);
        if (store.get() != null) showActive();
        else if (store.hasCompletion()) showDone();
        else renderRoute();
    }

    private void loadCatalog() {
        // The load runs off the main thread and the result is applied on it. The isDestroyed check
        // drops the result if the activity was torn down in between.
        loader.execute(() -> {
            List<AppCatalog.Entry> apps = AppCatalog.load(this);
            handler.post(() -> {
                if (isDestroyed()) return;
                catalog = apps;
                catalogLoaded = true;
                // Removes picks that are no longer in the catalog. For example, a draft of {a, b}
                // with only a installed becomes {a}.
                if (store.get() == null) {
                    Set<String> available = new HashSet<>();
                    for (AppCatalog.Entry entry : apps) available.add(entry.packageName);
                    chosen.retainAll(available);
                }
                // Only the screens that show the selection or the app list are redrawn with the
                // new data.
                if ("setup".equals(route) || "picker".equals(route)) renderRoute();
            });
        });
    }

    /**
     * Shows a non-cancelable consent dialog. Accept records consent and starts the normal screens,
     * decline finishes the activity, and read shows the full policy text in a second dialog.
     */
    private void initialPrivacyConsent() {
        LinearLayout panel = Ui.column(this);
        panel.setPadding(dp(24), dp(24), dp(24), dp(16));
        panel.addView(text(getString(R.string.privacy_title), 23, colors.text, true));
        Ui.gap(this, panel, 18);
        // Caps the intro at the smaller of 300dp and 38% of the screen height. For example, a 2000
        // px tall screen at density 2.75 gives min(825, 760) = 760 px.
        int maxBody = Math.min(dp(300),
                (int) (getResources().getDisplayMetrics().heightPixels * 0.38f));
        ScrollView intro = new ScrollView(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Turns any height spec into AT_MOST the cap. With UNSPECIFIED, as under a
                // wrap-content parent, the cap is used directly, so the scroll view never grows
                // past it and pushes the buttons off screen.
                int mode = MeasureSpec.getMode(heightMeasureSpec);
                int available = mode == MeasureSpec.UNSPECIFIED
                        ? maxBody : Math.min(maxBody, MeasureSpec.getSize(heightMeasureSpec));
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(available,
                        MeasureSpec.AT_MOST));
            }
        };
        intro.setClipToPadding(false);
        intro.addView(text(getString(R.string.privacy_intro), 14, colors.muted, false),
                new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        panel.addView(intro, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Ui.gap(this, panel, 20);
        consentDialog = new AlertDialog.Builder(this).setView(panel).setCancelable(false).create();
        Button accept = Ui.button(this, getString(R.string.privacy_accept), colors, true, () -> {
            // commit writes synchronously and reports failure. If consent cannot be stored, the
            // activity finishes instead of running without a record of agreement.
            if (!drafts.edit().putBoolean("china_privacy_agreed", true)
                    .putBoolean("china_privacy_policy_20261022_2", true).commit()) {
                finish();
                return;
            }
            consentDialog.dismiss();
            privacyPending = false;
            restoreScreen();
            loadCatalog();
            // Needed because onResume returned early while consent was pending, so the listener,
            // pulse and screen refresh never started.
            resumeScreen();
        });
        accept.setTag("privacy_accept");
        panel.addView(accept, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Ui.gap(this, panel, 8);
        LinearLayout links = Ui.row(this);
        Button read = Ui.button(this, getString(R.string.privacy_read), colors, false, () ->
                new AlertDialog.Builder(this).setTitle(getString(R.string.privacy_title))
                        .setMessage(getString(R.string.privacy_body))
                        .setPositiveButton(getString(R.string.back), null).show());
        read.setTag("privacy_read");
        read.setTextSize(12);
        read.setBackgroundColor(Color.TRANSPARENT);
        links.addView(read, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button decline = Ui.button(this, getString(R.string.privacy_decline), colors, false, () -> {
            consentDialog.dismiss();
            finish();
        });
        decline.setTag("privacy_decline");
        decline.setTextSize(12);
        decline.setTextColor(colors.muted);
        decline.setBackgroundColor(Color.TRANSPARENT);
        links.addView(decline, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        panel.addView(links, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The window background and size are set after show(), so the dialog's own window setup
        // does not replace them.
        consentDialog.show();
        consentDialog.getWindow().setBackgroundDrawable(Ui.round(this, colors.surface, 24));
        // Width is the screen width minus 40dp, capped at 420dp. For example, a 360dp-wide screen
        // gives a 320dp dialog.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(40), dp(420));
        consentDialog.getWindow().setLayout(width, WRAP_CONTENT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (privacyPending) return;
        resumeScreen();
    }

    /**
     * Runs on every resume and once right after consent. It resets the external-launch flags,
     * re-syncs billing and the accessibility service, starts listening, and picks the screen to
     * show.
     */
    private void resumeScreen() {
        openingSystemSettings = false;
        openingPurchase = false;
        billing.refresh();
        FocusAccessibilityService.clearForMainScreen();
        if (!listening) {
            SessionBroadcasts.register(this, stateChanged);
            listening = true;
        }
        store.expireIfDue();
        // The session is re-armed in the store on resume in case the device restarted since it
        // began.
        if (store.get() != null) store.restoreAfterBoot();
        // The task is hidden only while a session exists and still has time left.
        TaskProtection.setHidden(this, store.get() != null && store.remaining(store.get()) > 0);
        // A live session forces the active screen, except on the permissions route, so that
        // returning from system settings stays there. With no session and no completion, the
        // current screen is kept as it is.
        if (store.get() != null && !"permissions".equals(route)) showActive();
        else if ("permissions".equals(route)) showPermissions(permissionForSession);
        else if (store.hasCompletion()) showDone();
        // Removing before posting leaves exactly one pulse chain running, however many resumes
        // happen.
        handler.removeCallbacks(pulse);
        handler.post(pulse);
    }

    @Override
    protected void onPause() {
        // The draft is saved on every pause, so it survives process death even without an
        // onSaveInstanceState call.
        saveDraft();
        handler.removeCallbacks(pulse);
        if (listening) {
            // The listening flag guards this call, because unregistering a receiver that is not
            // registered throws IllegalArgumentException.
            unregisterReceiver(stateChanged);
            listening = false;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        store.get();
    }

    @Override
    protected void onDestroy() {
        // Detaches the billing listener and dismisses open dialogs so their windows do not outlive
        // the activity. It then drops every pending post, including the pulse and undelivered
        // catalog results, and interrupts the loader.
        if (billing != null) billing.removeListener(billingChanged);
        if (consentDialog != null) consentDialog.dismiss();
        if (premiumDialog != null) premiumDialog.dismiss();
        handler.removeCallbacksAndMessages(null);
        loader.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putString("route", route);
        state.putBoolean("permission_for_session", permissionForSession);
        saveDraft();
        super.onSaveInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    /**
     * The order matters. First the consent dialog exits the app. Next, with a session running,
     * back leaves permissions for active or else goes to the launcher, so the activity is never
     * finished mid-session. With no session, back returns to setup, and from setup it exits.
     */
    private void navigateBack() {
        if (privacyPending) {
            finish();
        } else if (store.get() != null) {
            if ("permissions".equals(route)) showActive();
            else goHome();
        } else if (!"setup".equals(route)) {
            showSetup();
        } else {
            finish();
        }
    }

    /**
     * Returns early if the preferences were never opened. The set is copied so later changes to
     * chosen do not touch the stored value, and apply writes in the background.
     */
    private void saveDraft() {
        if (drafts == null) return;
        drafts.edit().putStringSet("apps", new HashSet<>(chosen))
                .putString("minutes", minutesInput)
                .putBoolean("duration_mode", durationMode)
                .putLong("deadline", deadline).apply();
    }

    /**
     * All three conditions must hold: consent recorded, the service enabled in system settings,
     * and the service instance connected.
     */
    private boolean ready() {
        return Permissions.consent(this)
                && Permissions.serviceEnabled(this) && FocusAccessibilityService.connected();
    }

    /**
     * Free mode forces a 15-minute duration draft. Premium drafts are left as they are.
     */
    private void normalizeFreeDraft() {
        if (premium()) return;
        minutesInput = String.valueOf(15);
        durationMode = true;
    }

    /**
     * Every free-mode branch in this class depends on this single result.
     */
    private boolean premium() { return true; }

    private void updatePremiumUi() {}

    private void showPremium() {}

    /*
     * Premium is always on in this build, so the purchase handlers below are unused.
     */
    private void startPurchase() {
        // The flag is raised before the billing flow and cleared again if buy reports that it
        // could not start.
        openingPurchase = true;
        if (!billing.buy(this)) openingPurchase = false;
    }

    /**
     * Drops the premium dialog and its views when it closes, so later UI updates do not reach
     * views that are gone.
     */
    private void clearPremiumViews(DialogInterface ignored) {
        premiumDialog = null;
        premiumStatus = null;
        premiumRequired = null;
        premiumBuy = null;
        premiumRestore = null;
    }

    private static void doNothing() {}
    private static void ignoreClick(DialogInterface dialog, int which) {}
    private void dismissAndShowPremium(AlertDialog dialog, View ignored) {
        dialog.dismiss();
        showPremium();
    }

    /**
     * Builds a scrolling dialog of premium text with a single "continue free" button and no
     * purchase action.
     */
    private void showOfflinePremiumNotice() {
        LinearLayout panel = Ui.column(this);
        panel.setPadding(dp(24), dp(24), dp(24), dp(12));
        panel.addView(text(getString(R.string.premium_title), 22, colors.text, true));
        Ui.gap(this, panel, 14);
        TextView required = text(getString(R.string.premium_required), 17, colors.text, true);
        required.setTag("premium_required");
        panel.addView(required);
        Ui.gap(this, panel, 12);
        panel.addView(text(getString(R.string.premium_features), 14, colors.muted, false));
        Ui.gap(this, panel, 12);
        panel.addView(text(getString(R.string.offline_premium_note), 14, colors.accent, false));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(panel);
        premiumDialog = new AlertDialog.Builder(this).setView(scroll)
                .setNegativeButton(getString(R.string.premium_continue_free), null).create();
        // Clearing the field on dismiss keeps onDestroy from dismissing a dialog that is already
        // gone.
        premiumDialog.setOnDismissListener(ignored -> premiumDialog = null);
        premiumDialog.show();
        premiumDialog.getWindow().setTitle(getString(R.string.premium_title));
        premiumDialog.getWindow().setBackgroundDrawable(Ui.round(this, colors.surface, 22));
        premiumDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        premiumDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(colors.accent);
    }


    private int dp(float value) { return Ui.dp(this, value); }
    private void gap(int amount) { Ui.gap(this, body, amount); }

    /**
     * Every screen starts here. The labels that updateEnd and updateActive write to are nulled
     * first, so those methods skip work when their screen is not shown. A fresh root then replaces
     * the whole content view.
     */
    private void base(boolean scrollable) {
        endLabel = null;
        remainingLabel = null;
        activeEndLabel = null;
        root = Ui.column(MainActivity.this);
        root.setBackgroundColor(colors.bg);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // On API 30 and later, the padding covers the system bars and the display cutout. The
            // bottom takes the larger of the nav bar and the keyboard, so the footer rises above
            // the IME. For example, a 48 px nav bar with an 800 px keyboard gives 800 px.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets system = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                int keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
                v.setPadding(system.left, system.top, system.right, Math.max(system.bottom, keyboard));
            } else v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        body = Ui.column(this);
        body.setPadding(dp(24), dp(13), dp(24), dp(12));
        if (scrollable) {
            ScrollView scroll = new ScrollView(this);
            // Stretches short content to fill the viewport instead of leaving a gap above the
            // footer.
            scroll.setFillViewport(true);
            scroll.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        } else {
            // A zero height with weight 1 gives the body all the space the wrap-content footer
            // leaves.
            root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        }
        footer = Ui.column(this);
        footer.setPadding(dp(24), dp(8), dp(24), dp(16));
        root.addView(footer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);
        // A new root was just set, so insets are requested again to apply the padding right away.
        root.requestApplyInsets();
    }

    private TextView text(String value, float sp, int color, boolean bold) {
        return Ui.text(this, value, sp, color, bold);
    }
    /**
     * Adds a large title and a muted subtitle to the body with fixed spacing.
     */
    private void heading(String title, String subtitle) {
        body.addView(text(title, 27, colors.text, true),
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        gap(12);
        body.addView(text(subtitle, 14, colors.muted, false));
        gap(22);
    }

    /**
     * Adds the top bar with the app name, the Buddy figure and a help button that opens the help
     * dialog.
     */
    private void brand() {
        LinearLayout top = Ui.row(this);
        top.addView(text(getString(R.string.app_name), 15, colors.accent, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout.LayoutParams buddyParams = new LinearLayout.LayoutParams(dp(34), dp(40));
        buddyParams.rightMargin = dp(12);
        top.addView(new Ui.Buddy(this), buddyParams);
        Button help = Ui.button(this, getString(R.string.help), colors, false, this::help);
        help.setTag("help");
        help.setTextSize(12);
        top.addView(help, new LinearLayout.LayoutParams(dp(72), WRAP_CONTENT));
        body.addView(top);
        gap(20);
    }

    /**
     * Creates a rounded padded column, adds it to the body and returns it for filling.
     */
    private LinearLayout card(int color) {
        LinearLayout card = Ui.column(this);
        card.setPadding(dp(17), dp(17), dp(17), dp(17));
        card.setBackground(Ui.round(this, color, 22));
        body.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return card;
    }

    /**
     * Filled main action button, always placed in the footer. The tag lets it be found by that
     * name.
     */
    private Button primary(String label, String tag, Runnable action) {
        Button button = Ui.button(this, label, colors, true, action);
        button.setTag(tag);
        footer.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return button;
    }

    private void footnote(String note) {
        Ui.gap(this, footer, 10);
        TextView message = text(note, 11, colors.muted, false);
        message.setGravity(Gravity.CENTER);
        footer.addView(message, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Maps the saved route back to its screen, with setup for unknown values. "active" and "done"
     * are not listed because restoreScreen and resumeScreen choose those from the store.
     */
    private void renderRoute() {
        switch (route) {
            case "privacy":
                showPrivacy();
                break;
            case "picker":
                showPicker();
                break;
            case "permissions":
                showPermissions(permissionForSession);
                break;
            case "confirm":
                showConfirm();
                break;
            default:
                showSetup();
                break;
        }
    }

    /**
     * Redirects to the countdown while a session has time left. Every call rebuilds the screen
     * from scratch, so each handler below changes a field and then calls showSetup to redraw.
     */
    private void showSetup() {
        if (store.get() != null && store.remaining(store.get()) > 0) {
            showActive();
            return;
        }
        normalizeFreeDraft();
        route = "setup";
        base(true);
        brand();
        TextView title = text(getString(R.string.setup_title), 26, colors.text, true);
        title.setTag("setup_title");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) title.setBreakStrategy(LineBreaker.BREAK_STRATEGY_BALANCED);
        title.setLineSpacing(dp(2), 1f);
        body.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        gap(12);
        body.addView(text(getString(R.string.setup_caption), 14, colors.muted, false));
        gap(22);

        LinearLayout timeCard = card(colors.time);
        LinearLayout modeRow = Ui.row(this);
        Button duration = Ui.button(this, getString(R.string.mode_duration), colors,
                durationMode, () -> {
                    durationMode = true;
                    showSetup();
                });
        duration.setTag("mode_duration");
        // The deadline button is filled when the draft is in deadline mode.
        Button deadlineMode = Ui.button(this, getString(R.string.mode_deadline), colors,
                !durationMode, () -> {
                    if (!premium()) {
                        showPremium();
                        return;
                    }
                    long next = System.currentTimeMillis();
                    // Entering deadline mode resets a deadline that has passed or lies more than 7
                    // days (604,800,000 ms) ahead to one hour from now. For example, a deadline
                    // from yesterday becomes now + 3,600,000 ms.
                    if (deadline <= next || deadline - next > LockSession.MAX_DURATION_MS) {
                        deadline = next + 3_600_000L;
                    }
                    durationMode = false;
                    showSetup();
                });
        deadlineMode.setTag("mode_deadline");
        modeRow.addView(duration, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        modeParams.leftMargin = dp(7);
        modeRow.addView(deadlineMode, modeParams);
        timeCard.addView(modeRow);

        if (durationMode) {
            LinearLayout row = Ui.row(MainActivity.this);
            row.setGravity(Gravity.CENTER);
            row.setPadding(0, dp(12), 0, dp(8));
            EditText minutes = new EditText(MainActivity.this);
            minutes.setTag("duration_input");
            minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Input is limited to 5 digits, at most 99999. draftDuration then enforces the real
            // upper bound through AccessPolicy.maxMinutes(true).
            minutes.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
            minutes.setSingleLine(true);
            minutes.setGravity(Gravity.CENTER);
            minutes.setTextColor(colors.text);
            // Switches to a smaller size for 4 or more digits so the value fits the 140dp field.
            // The watcher repeats this rule as the user types.
            minutes.setTextSize(minutesInput.length() > 3 ? 43 : 60);
            minutes.setBackgroundColor(Color.TRANSPARENT);
            minutes.setPadding(0, 0, 0, 0);
            minutes.setSelectAllOnFocus(true);
            minutes.setContentDescription(getString(premium()
                    ? R.string.duration_description : R.string.free_duration_description));
            minutes.setText(minutesInput);
            // In free mode the field is read-only, and a tap opens the premium screen instead.
            if (!premium()) {
                minutes.setKeyListener(null);
                minutes.setCursorVisible(false);
                minutes.setFocusable(false);
                minutes.setFocusableInTouchMode(false);
                minutes.setOnClickListener(ignored -> showPremium());
            }
            row.addView(minutes, new LinearLayout.LayoutParams(dp(140), dp(83)));
            row.addView(text(getString(R.string.minutes_unit), 14, colors.muted, false));
            timeCard.addView(row);

            if (!premium()) {
                TextView free = text(getString(R.string.free_trial_note), 12,
                        colors.accent, true);
                free.setTag("free_trial_note");
                free.setGravity(Gravity.CENTER);
                timeCard.addView(free,
                        new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                Ui.gap(this, timeCard, 8);
            }

            LinearLayout presetRow = Ui.row(MainActivity.this);
            List<Button> presetButtons = new ArrayList<>();
            // The watcher below finds a preset as 30 * (index + 1), so this array must stay 30,
            // 60, 90 in that order.
            for (int preset : new int[]{30, 60, 90}) {
                Button button = Ui.button(MainActivity.this,
                        getString(R.string.minutes_preset, preset), colors,
                        minutesInput.equals(String.valueOf(preset)), () -> {
                            if (!premium()) {
                                showPremium();
                                return;
                            }
                            minutesInput = String.valueOf(preset);
                            hideKeyboard();
                            showSetup();
                        });
                button.setTextSize(12);
                button.setTag("preset_" + preset);
                presetButtons.add(button);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                if (preset != 30) params.leftMargin = dp(7);
                presetRow.addView(button, params);
            }
            timeCard.addView(presetRow);
            // Attached after the presets exist because it restyles them. It updates minutesInput
            // and the end label on every keystroke without rebuilding, which keeps focus and the
            // keyboard in the field.
            minutes.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void afterTextChanged(Editable s) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    minutesInput = s.toString();
                    minutes.setTextSize(s.length() > 3 ? 43 : 60);
                    for (int i = 0; i < presetButtons.size(); i++) {
                        Ui.selectButton(presetButtons.get(i), colors,
                                minutesInput.equals(String.valueOf(30 * (i + 1))));
                    }
                    updateEnd();
                }
            });
        } else {
            Ui.gap(this, timeCard, 16);
            timeCard.addView(text(getString(R.string.deadline_label), 12, colors.muted, false));
            Ui.gap(this, timeCard, 8);
            Button choose = Ui.button(this, Ui.unlockTime(this, deadline),
                    colors, false, this::pickDeadline);
            choose.setTag("choose_deadline");
            timeCard.addView(choose, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        }
        Ui.gap(this, timeCard, 12);
        // Created empty and filled by updateEnd. The polite live region lets screen readers
        // announce the predicted unlock time as it changes.
        endLabel = text("", 12, colors.muted, false);
        endLabel.setGravity(Gravity.CENTER);
        endLabel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        timeCard.addView(endLabel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        updateEnd();

        gap(14);
        LinearLayout selection = card(colors.surface);
        LinearLayout header = Ui.row(MainActivity.this);
        header.addView(text(getResources().getQuantityString(
                R.plurals.apps_to_lock, chosen.size(), chosen.size()), 14, colors.text, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button pick = Ui.button(this, getString(R.string.choose_apps), colors, false, this::showPicker);
        pick.setTag("choose_apps");
        pick.setTextSize(12);
        header.addView(pick, new LinearLayout.LayoutParams(dp(112), WRAP_CONTENT));
        selection.addView(header);
        // At most four icons are shown. Because displayed is post-incremented, the fifth pass
        // breaks. For example, 6 chosen apps show 4 icons and an "apps total" line. HashSet order
        // is unspecified, so which four appear can vary.
        if (!chosen.isEmpty()) {
            LinearLayout icons = Ui.row(MainActivity.this);
            int displayed = 0;
            for (String pkg : chosen) {
                if (displayed++ >= 4) break;
                LinearLayout item = Ui.column(this);
                item.setGravity(Gravity.CENTER);
                item.addView(appIcon(pkg), new LinearLayout.LayoutParams(dp(42), dp(42)));
                Ui.gap(this, item, 6);
                TextView label = text(AppCatalog.label(this, pkg), 11, colors.muted, false);
                label.setMaxLines(1);
                label.setEllipsize(TextUtils.TruncateAt.END);
                item.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                // displayed is already incremented here, so every item except the first gets a
                // left margin.
                if (displayed > 1) itemParams.leftMargin = dp(5);
                icons.addView(item, itemParams);
            }
            Ui.gap(this, selection, 9);
            selection.addView(icons);
            if (chosen.size() > 4) {
                Ui.gap(this, selection, 8);
                selection.addView(text(getResources().getQuantityString(
                        R.plurals.apps_total, chosen.size(), chosen.size()), 12, colors.muted, false));
            }
        } else selection.addView(text(getString(R.string.choose_caption), 13, colors.muted, false));

        gap(19);
        body.addView(text(getString(R.string.strict_title), 14, colors.text, true));
        gap(4);
        body.addView(text(getString(R.string.strict_caption), 12, colors.muted, false));
        Button start = primary(getString(R.string.start_lock), "primary_start", this::prepareStart);
        // Start is disabled and dimmed until at least one app is chosen. prepareStart still checks
        // this itself.
        start.setEnabled(!chosen.isEmpty());
        start.setAlpha(chosen.isEmpty() ? .45f : 1f);
        footnote(getString(R.string.protected_apps_note));
    }

    /**
     * Returns the draft length in ms, or -1 when invalid. Free mode is always 900,000 (15
     * minutes). Deadline mode is deadline minus now and can be zero or negative. Duration mode
     * parses the text: "45" gives 2,700,000, while "0", "" or text above maxMinutes(true) gives
     * -1.
     */
    private long draftDuration() {
        if (!premium()) return 900_000L;
        if (!durationMode) return deadline - System.currentTimeMillis();
        try {
            long minutes = Long.parseLong(minutesInput);
            return minutes >= 1 && minutes <= AccessPolicy.maxMinutes(true)
                    ? minutes * 60_000L : -1;
        } catch (NumberFormatException invalid) {
            return -1;
        }
    }

    /**
     * Does nothing unless the setup screen exists. It shows the predicted unlock time or a hint,
     * and skips setText when the text is unchanged so the live region does not re-announce on
     * every pulse.
     */
    private void updateEnd() {
        if (endLabel == null) return;
        long duration = draftDuration();
        String next = duration > 0
                ? getString(R.string.predicted_unlock,
                Ui.unlockTime(MainActivity.this, System.currentTimeMillis() + duration))
                : getString(durationMode ? R.string.duration_hint : R.string.deadline_hint);
        if (!TextUtils.equals(endLabel.getText(), next)) endLabel.setText(next);
    }

    private void pickDeadline() {
        if (!premium()) {
            showPremium();
            return;
        }
        Calendar selected = Calendar.getInstance();
        // The picker opens at the stored deadline but at least one minute from now, so it never
        // starts in the past.
        selected.setTimeInMillis(Math.max(deadline, System.currentTimeMillis() + 60_000L));
        // Date and time dialogs run in a chain that shares one Calendar. The result is truncated
        // to whole minutes and is not range-checked here, which prepareStart and the confirm
        // action do.
        DatePickerDialog dateDialog = new DatePickerDialog(this, (view, y, m, d) -> {
            selected.set(Calendar.YEAR, y);
            selected.set(Calendar.MONTH, m);
            selected.set(Calendar.DAY_OF_MONTH, d);
            TimePickerDialog timeDialog = new TimePickerDialog(this, (timeView, h, min) -> {
                selected.set(Calendar.HOUR_OF_DAY, h);
                selected.set(Calendar.MINUTE, min);
                selected.set(Calendar.SECOND, 0);
                selected.set(Calendar.MILLISECOND, 0);
                deadline = selected.getTimeInMillis();
                showSetup();
            }, selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(this));
            timeDialog.show();
        }, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
        dateDialog.show();
    }

    /**
     * Checks in order: the free-mode draft rule, then at least one app, then a duration in (0, 7
     * days], then guard readiness, and only then confirm. For example, a deadline 8 days away is
     * 691,200,000 ms, which exceeds 604,800,000 and shows deadline_error.
     */
    private void prepareStart() {
        hideKeyboard();
        if (!premium() && (!durationMode || !String.valueOf(15).equals(minutesInput))) {
            normalizeFreeDraft();
            showSetup();
            showPremium();
            return;
        }
        long duration = draftDuration();
        if (chosen.isEmpty()) {
            message(getString(R.string.choose_required));
        } else if (duration <= 0 || duration > LockSession.MAX_DURATION_MS) {
            message(getString(durationMode ? R.string.duration_error
                    : R.string.deadline_error));
        } else if (!ready()) showPermissions();
        else showConfirm();
    }

    /**
     * Falls back to the launcher icon when the package is not installed.
     */
    private ImageView appIcon(String packageName) {
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try {
            image.setImageDrawable(getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException missing) {
            image.setImageResource(R.drawable.ic_launcher);
        }
        return image;
    }

    /**
     * Like setup, it refuses to open while a session has time left. It builds a search field,
     * category filters and a checkable app list, and writes toggles straight into chosen.
     */
    private void showPicker() {
        if (store.get() != null && store.remaining(store.get()) > 0) {
            showActive();
            return;
        }
        route = "picker";
        base(false);
        heading(getString(R.string.picker_title), getString(R.string.choose_caption));
        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setTextSize(16);
        search.setTextColor(colors.text);
        search.setHintTextColor(colors.muted);
        search.setHint(getString(R.string.search_hint));
        search.setTag("app_search");
        search.setPadding(dp(14), dp(10), dp(14), dp(10));
        search.setBackground(Ui.round(MainActivity.this, colors.surface, 14));
        body.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, dp(49)));
        gap(12);
        ListView list = new ListView(MainActivity.this);
        list.setTag("app_list");
        list.setDividerHeight(0);
        list.setBackgroundColor(colors.bg);
        // The adapter copies the catalog as it is now. If loading finishes later, loadCatalog
        // redraws the picker with a new adapter.
        AppAdapter adapter = new AppAdapter();
        list.setAdapter(adapter);
        HorizontalScrollView filters = new HorizontalScrollView(MainActivity.this);
        filters.setHorizontalScrollBarEnabled(false);
        LinearLayout filterRow = Ui.row(MainActivity.this);
        Button[] filterButtons = new Button[3];
        int[] filterLabels = {R.string.filter_all, R.string.filter_scroll, R.string.filter_shopping};
        String[] filterTags = {"filter_all", "filter_scroll", "filter_shopping"};
        for (int i = 0; i < filterLabels.length; i++) {
            final int category = i;
            filterButtons[i] = Ui.button(MainActivity.this, getString(filterLabels[i]), colors,
                    i == 0, () -> {
                        // Applies the category and re-runs the current search text. All three
                        // buttons are restyled by hand, so exactly one looks selected.
                        adapter.categoryFilter = category;
                        adapter.filter(search.getText().toString());
                        for (int j = 0; j < filterButtons.length; j++) {
                            filterButtons[j].setSelected(j == category);
                            filterButtons[j].setTextColor(j == category
                                    ? colors.onAccent : colors.accent);
                            filterButtons[j].setBackground(Ui.round(MainActivity.this,
                                    j == category ? colors.accent : colors.soft, 16));
                        }
                    });
            filterButtons[i].setTag(filterTags[i]);
            filterButtons[i].setSelected(i == 0);
            filterButtons[i].setTextSize(13);
            LinearLayout.LayoutParams filterParams =
                    new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            if (i > 0) filterParams.leftMargin = dp(7);
            filterRow.addView(filterButtons[i], filterParams);
        }
        filters.addView(filterRow);
        body.addView(filters, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        gap(8);
        body.addView(text(getString(R.string.recommendation_note), 11, colors.muted, false));
        gap(8);
        body.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Picks the empty message: loading before the catalog arrives, "empty" when nothing is
        // installed, otherwise "no match" for a filter with no results.
        if (!catalogLoaded) list.setEmptyView(addPickerEmpty(getString(R.string.picker_loading)));
        else list.setEmptyView(addPickerEmpty(getString(catalog.isEmpty()
                ? R.string.picker_empty : R.string.picker_no_match)));
        Button complete = primary(getResources().getQuantityString(
                R.plurals.picker_done, chosen.size(), chosen.size()), "complete_picker", () -> {
            hideKeyboard();
            saveDraft();
            showSetup();
        });
        adapter.complete = complete;
        list.setOnItemClickListener((parent, view, position, id) -> {
            String packageName = adapter.items.get(position).packageName;
            // Set.add returns false when the package is already chosen, which turns the tap into a
            // removal.
            if (!chosen.add(packageName)) chosen.remove(packageName);
            adapter.notifyDataSetChanged();
            complete.setText(getResources().getQuantityString(
                    R.plurals.picker_done, chosen.size(), chosen.size()));
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.filter(s.toString());
            }
        });
        footnote(getString(R.string.picker_protected_note));
    }

    private TextView addPickerEmpty(String value) {
        TextView message = text(value, 14, colors.muted, false);
        message.setGravity(Gravity.CENTER);
        body.addView(message, new LinearLayout.LayoutParams(MATCH_PARENT, dp(80)));
        return message;
    }

    private void showPermissions() { showPermissions(true); }

    /**
     * Sets the route and snapshots readiness first. If the guard is already ready and the screen
     * belongs to the start flow, it skips to active or confirm, which is how the pulse's rebuild
     * advances the user after they enable the service. From help (false), the status screen is
     * always shown.
     */
    private void showPermissions(boolean forSession) {
        permissionForSession = forSession;
        route = "permissions";
        observedReady = ready();
        if (observedReady && forSession) {
            if (store.get() != null) showActive();
            else showConfirm();
            return;
        }
        base(true);
        brand();
        heading(getString(R.string.permission_title), getString(R.string.permission_caption));
        LinearLayout card = card(colors.surface);
        permissionStep(card, "1", getString(R.string.permission_step_enable, getString(R.string.service_name)));
        Ui.gap(this, card, 18);
        permissionStep(card, "2", getString(R.string.permission_step_allow));
        gap(14);
        TextView disclosure = text(getString(R.string.disclosure_body), 13, colors.text, false);
        disclosure.setTag("permission_disclosure");
        body.addView(disclosure, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        gap(8);
        body.addView(text(getString(R.string.disclosure_privacy), 12, colors.muted, false));
        // A status line appears once the service is enabled, reading "connecting" until the
        // service instance is connected and "ready" after that.
        if (observedReady || Permissions.serviceEnabled(this)) {
            gap(14);
            TextView connection = text(getString(observedReady
                    ? R.string.permission_ready : R.string.permission_connecting),
                    13, colors.accent, true);
            connection.setTag("permission_state");
            connection.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            body.addView(connection);
        }
        // When ready, this returns to active or setup. Otherwise it records consent before sending
        // the user to system settings to enable the service.
        primary(getString(observedReady ? R.string.got_it : R.string.agree_open_settings), "permission_continue", () -> {
            if (ready()) {
                if (store.get() != null) showActive();
                else showSetup();
            } else {
                Permissions.giveConsent(MainActivity.this);
                openAccessibilitySettings();
            }
        });
        footnote(getString(R.string.permission_system_note, getString(R.string.service_name)));
    }

    private void permissionStep(LinearLayout target, String number, String message) {
        LinearLayout row = Ui.row(MainActivity.this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView badge = text(number, 16, colors.accent, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(Ui.round(MainActivity.this, colors.time, 11));
        row.addView(badge, new LinearLayout.LayoutParams(dp(34), dp(34)));
        TextView label = text(message, 15, colors.text, true);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        labelParams.leftMargin = dp(12);
        row.addView(label, labelParams);
        target.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Tries the details page for this exact service first. If it cannot be opened, it falls back
     * to the general accessibility list through openSettings, which reports if that is missing
     * too.
     */
    private void openAccessibilitySettings() {
        ComponentName service = new ComponentName(MainActivity.this, FocusAccessibilityService.class);
        Intent details = new Intent(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS)
                .putExtra(Intent.EXTRA_COMPONENT_NAME, service);
        openingSystemSettings = true;
        try {
            startActivity(details);
        } catch (ActivityNotFoundException | SecurityException missing) {
            openSettings(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        }
    }

    private void showConfirm() {
        route = "confirm";
        base(true);
        brand();
        body.addView(new Ui.Buddy(this), new LinearLayout.LayoutParams(dp(74), dp(83)));
        gap(18);
        heading(getString(R.string.confirm_title), getString(R.string.confirm_caption));
        LinearLayout summary = card(colors.surface);
        summary.addView(text(getString(R.string.locked_apps_label), 12, colors.muted, false));
        Ui.gap(this, summary, 8);
        summary.addView(text(chosenNames(chosen), 15, colors.text, true));
        Ui.gap(this, summary, 20);
        summary.addView(text(getString(R.string.unlock_label), 12, colors.muted, false));
        Ui.gap(this, summary, 8);
        // The unlock time is computed when the screen is drawn. An invalid draft is clamped to 0
        // and shows the current time.
        summary.addView(text(Ui.unlockTime(this, System.currentTimeMillis()
                + Math.max(0L, draftDuration())), 18, colors.text, true));
        gap(20);
        body.addView(text(getString(R.string.confirm_limits), 13, colors.muted, false));
        // Everything is re-validated on tap because time passes while this screen is open. For
        // example, a deadline that passed while confirming now gives a duration of 0 or less and
        // returns to setup with expired_draft.
        primary(getString(R.string.confirm_lock), "confirm_lock", () -> {
            if (!premium() && (!durationMode || !String.valueOf(15).equals(minutesInput))) {
                normalizeFreeDraft();
                showSetup();
                showPremium();
                return;
            }
            if (!ready()) {
                showPermissions();
                return;
            }
            long duration = draftDuration();
            if (duration <= 0 || duration > LockSession.MAX_DURATION_MS) {
                message(getString(R.string.expired_draft));
                showSetup();
                return;
            }
            try {
                // Both outcomes show the countdown. If start did not create a session, showActive
                // finds none and falls through to done. Exceptions from start are shown as a
                // message, and the screen stays on confirm.
                if (store.start(chosen, duration, durationMode)) {
                    saveDraft();
                    showActive();
                } else showActive();
            } catch (IllegalArgumentException | IllegalStateException invalid) {
                message(invalid.getMessage());
            }
        });
        Button back = Ui.button(this, getString(R.string.back_edit), colors, false, this::showSetup);
        Ui.gap(this, footer, 8);
        footer.addView(back, new LinearLayout.LayoutParams(MATCH_PARENT, dp(46)));
    }

    /**
     * With no session or no time left, it expires the store and shows done instead.
     */
    private void showActive() {
        LockSession active = store.get();
        if (active == null || store.remaining(active) <= 0) {
            store.expireIfDue();
            showDone();
            return;
        }
        route = "active";
        observedReady = ready();
        observedProtection = SessionProtectionService.isRunning();
        base(true);
        brand();
        // Three states: ready with the protection service running reads "protected", ready without
        // it reads "preparing", and not ready reads "paused" in the error color.
        TextView status = text(getString(observedReady
                ? (observedProtection ? R.string.status_protected : R.string.status_preparing)
                : R.string.status_paused),
                13, observedReady ? colors.accent : colors.error, true);
        status.setTag("guard_status");
        status.setGravity(Gravity.CENTER);
        body.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        gap(25);
        TextView title = text(getString(observedReady
                ? R.string.active_title : R.string.paused_title), 25, colors.text, true);
        title.setGravity(Gravity.CENTER);
        body.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        gap(26);
        TextView remainingTitle = text(getString(R.string.remaining_label), 12, colors.muted, false);
        remainingTitle.setGravity(Gravity.CENTER);
        body.addView(remainingTitle);
        remainingLabel = text("", 46, colors.text, true);
        remainingLabel.setTag("session_remaining");
        remainingLabel.setGravity(Gravity.CENTER);
        body.addView(remainingLabel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        gap(10);
        activeEndLabel = text("", 13, colors.muted, false);
        activeEndLabel.setGravity(Gravity.CENTER);
        body.addView(activeEndLabel);
        gap(28);
        LinearLayout lockedCard = card(colors.surface);
        lockedCard.addView(text(getResources().getQuantityString(
                observedReady ? R.plurals.apps_resting : R.plurals.apps_waiting,
                active.packages.size(), active.packages.size()), 14, colors.text, true));
        Ui.gap(this, lockedCard, 12);
        lockedCard.addView(text(chosenNames(active.packages), 14, colors.muted, false));
        gap(20);
        body.addView(text(getString(R.string.active_protected_note), 12, colors.muted, false));
        gap(24);
        body.addView(text(getString(R.string.encouragement), 14, colors.muted, false));
        if (!observedReady) {
            gap(16);
            body.addView(text(getString(R.string.paused_warning), 13, colors.error, true));
        }
        gap(14);
        body.addView(Ui.button(this, getString(R.string.background_settings), colors, false, this::backgroundHelp));
        // A ready guard offers going to the launcher. A paused guard offers restore, which enters
        // the permissions flow with forSession set to true.
        if (observedReady) primary(getString(R.string.go_home), "go_home", this::goHome);
        else primary(getString(R.string.restore_guard), "restore_guard", this::showPermissions);
        footnote(getString(observedReady ? R.string.active_footer : R.string.paused_footer));
        updateActive();
    }

    /**
     * Fills the countdown and end labels. The end time is recomputed as now plus remaining on each
     * tick.
     */
    private void updateActive() {
        LockSession active = store.get();
        if (active == null) return;
        long remaining = store.remaining(active);
        if (remainingLabel != null) remainingLabel.setText(Ui.remaining(remaining));
        if (activeEndLabel != null) activeEndLabel.setText(getString(R.string.automatic_unlock,
                Ui.unlockTime(MainActivity.this, System.currentTimeMillis() + remaining)));
    }

    private void showDone() {
        route = "done";
        base(true);
        brand();
        body.addView(new Ui.Buddy(this), new LinearLayout.LayoutParams(dp(80), dp(90)));
        gap(22);
        heading(getString(R.string.session_finished), getString(R.string.finished_caption));
        LinearLayout card = card(colors.surface);
        // Lists the apps from the last finished session as stored, not the current draft.
        card.addView(text(chosenNames(store.lastPackages()), 15, colors.text, true));
        gap(25);
        body.addView(text(getString(R.string.done_reflection), 14, colors.muted, false));
        primary(getString(R.string.new_session), "new_session", () -> {
            // Acknowledging clears the pending completion, so restoreScreen and resumeScreen stop
            // sending the user back here. A deadline already in the past is moved one hour ahead.
            store.acknowledgeCompletion();
            if (!durationMode && deadline <= System.currentTimeMillis()) {
                deadline = System.currentTimeMillis() + 3_600_000L;
            }
            showSetup();
        });
    }

    /**
     * Serves the picker list. items is the filtered subset of catalog, and categoryFilter holds
     * the index of the selected filter button, which DistractionCatalog.matches checks each entry
     * against.
     */
    private final class AppAdapter extends BaseAdapter {
        List<AppCatalog.Entry> items = new ArrayList<>(catalog);
        Button complete;
        int categoryFilter = DistractionCatalog.ALL;

        /**
         * Rebuilds items from the full catalog each time. It keeps entries that match the category
         * and whose label or package name contains the trimmed, lower-cased query. An empty query
         * keeps the whole category.
         */
        void filter(String raw) {
            items = new ArrayList<>();
            String query = raw.trim().toLowerCase(Locale.ROOT);
            for (AppCatalog.Entry entry : catalog) {
                if (!DistractionCatalog.matches(entry.packageName, categoryFilter)) continue;
                if (entry.label.toLowerCase(Locale.ROOT).contains(query)
                        || entry.packageName.toLowerCase(Locale.ROOT).contains(query)) {
                    items.add(entry);
                }
            }
            notifyDataSetChanged();
        }

        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return position; }

        /**
         * Builds a new row on every call and ignores convertView. The check mark, its background
         * and the spoken suffix all come from chosen, so notifyDataSetChanged is enough after a
         * toggle.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppCatalog.Entry entry = items.get(position);
            LinearLayout row = Ui.row(MainActivity.this);
            row.setPadding(0, dp(11), 0, dp(11));
            row.setTag("app_" + entry.packageName);
            row.addView(appIcon(entry.packageName), new LinearLayout.LayoutParams(dp(42), dp(42)));
            TextView label = text(entry.label, 15, colors.text, false);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            labelParams.leftMargin = dp(12);
            LinearLayout textGroup = Ui.column(MainActivity.this);
            textGroup.addView(label);
            // SCROLL is labeled as scrolling, any other category as shopping, and ALL gets no label.
            int category = DistractionCatalog.category(entry.packageName);
            if (category != DistractionCatalog.ALL) {
                textGroup.addView(text(getString(category == DistractionCatalog.SCROLL
                        ? R.string.filter_scroll : R.string.filter_shopping),
                        11, colors.muted, false));
            }
            row.addView(textGroup, labelParams);
            TextView mark = text(chosen.contains(entry.packageName) ? "✓" : "", 16, colors.onAccent, true);
            mark.setGravity(Gravity.CENTER);
            mark.setBackground(Ui.round(MainActivity.this, chosen.contains(entry.packageName)
                    ? colors.accent : colors.line, 7));
            row.addView(mark, new LinearLayout.LayoutParams(dp(25), dp(25)));
            row.setContentDescription(entry.label + getString(chosen.contains(entry.packageName)
                    ? R.string.app_selected_suffix : R.string.app_unselected_suffix));
            return row;
        }
    }

    /**
     * Maps package names to app labels and joins them, sorted, with the localized separator.
     */
    private String chosenNames(Set<String> packages) {
        List<String> names = new ArrayList<>();
        for (String packageName : packages) names.add(AppCatalog.label(MainActivity.this, packageName));
        // compareTo sorts by UTF-16 code units, not locale-aware collation, so case and accents
        // affect the order.
        Collections.sort(names);
        return TextUtils.join(getString(R.string.list_separator), names);
    }

    /**
     * Sends the user to the launcher without finishing, so the activity and session screen stay in
     * place.
     */
    private void goHome() {
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    }

    private void hideKeyboard() {
        View focused = getCurrentFocus();
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (focused != null && input != null) input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }
    /**
     * The flag is cleared again if the intent cannot start, and the user is told that settings are
     * unavailable.
     */
    private void openSettings(Intent settings) {
        openingSystemSettings = true;
        try { startActivity(settings); }
        catch (ActivityNotFoundException | SecurityException e) {
            openingSystemSettings = false;
            message(getString(R.string.settings_missing));
        }
    }

    private void message(String value) {
        new AlertDialog.Builder(this).setMessage(value)
                .setPositiveButton(getString(R.string.got_it), null).show();
    }

    /**
     * Offers this app's system details page, opened by a "package:" URI built from the package
     * name.
     */
    private void permissionHelp() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.permission_help_title))
                .setMessage(getString(R.string.permission_help_body))
                .setPositiveButton(getString(R.string.open_app_info), (dialog, which) ->
                        openSettings(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()))))
                .setNegativeButton(getString(R.string.back), null).show();
    }

    private void backgroundHelp() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.background_title))
                .setMessage(getString(R.string.background_body))
                .setPositiveButton(getString(R.string.open_focuslock_info), (dialog, which) ->
                        openSettings(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()))))
                .setNegativeButton(getString(R.string.back), null).show();
    }

    /**
     * Shows the full privacy text as a screen. Back returns to active if a session is running,
     * otherwise to setup.
     */
    private void showPrivacy() {
        route = "privacy";
        base(true);
        brand();
        heading(getString(R.string.privacy_title), getString(R.string.app_name));
        body.addView(text(getString(R.string.privacy_body), 14, colors.text, false));
        primary(getString(R.string.back), "privacy_back", () -> {
            if (store.get() != null) showActive();
            else showSetup();
        });
    }

    /**
     * The action buttons are built with no-op actions, and their real handlers are attached after
     * the dialog exists because each one must dismiss it. The notification entry appears only on
     * API 33 and later when that permission is not yet granted.
     */
    private void help() {
        LinearLayout actions = Ui.column(this);
        actions.setPadding(dp(24), dp(8), dp(24), 0);
        Button restorePermission = Ui.button(this, getString(R.string.permission_title),
                colors, false, () -> {});
        restorePermission.setTag("permission_entry");
        actions.addView(restorePermission, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        final Button notificationPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !Permissions.notifications(this)) {
            Ui.gap(this, actions, 8);
            notificationPermission = Ui.button(this, getString(R.string.notification_optional),
                    colors, false, () -> {});
            notificationPermission.setTag("notification_entry");
            actions.addView(notificationPermission,
                    new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        } else {
            notificationPermission = null;
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.help_title, "0.5.6"))
                .setMessage(getString(R.string.help_body)).setView(actions)
                .setNeutralButton(getString(R.string.permission_help_link),
                        (helpDialog, which) -> permissionHelp())
                .setNegativeButton(getString(R.string.privacy_title),
                        (helpDialog, which) -> showPrivacy())
                .setPositiveButton(getString(R.string.language), this::chooseLanguageFromHelp)
                .create();
        restorePermission.setOnClickListener(ignored -> {
            dialog.dismiss();
            showPermissions(false);
        });
        if (notificationPermission != null) {
            notificationPermission.setOnClickListener(ignored -> {
                dialog.dismiss();
                // Asks for notification permission with request code 13.
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 13);
            });
        }
        dialog.show();
    }

    private void chooseLanguageFromHelp(DialogInterface dialog, int which) {
        chooseLanguage();
    }

    /**
     * Clones LABELS so that replacing entry 0 with the localized "follow system" text does not
     * change the shared array. The search starts at 1 with checked defaulting to 0, so an
     * unmatched saved tag shows follow system as selected.
     */
    private void chooseLanguage() {
        String[] labels = AppLanguage.LABELS.clone();
        labels[0] = getString(R.string.follow_system);
        String selected = AppLanguage.selected(this);
        int checked = 0;
        for (int i = 1; i < AppLanguage.TAGS.length; i++) {
            if (AppLanguage.TAGS[i].equals(selected)) checked = i;
        }
        new AlertDialog.Builder(this).setTitle(getString(R.string.language))
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    dialog.dismiss();
                    AppLanguage.choose(this, AppLanguage.TAGS[which]);
                })
                .setNegativeButton(getString(R.string.back), null).show();
    }
}
