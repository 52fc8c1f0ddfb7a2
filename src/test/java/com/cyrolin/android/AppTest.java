/*
 * Shared steps for the Robolectric tests: what the user or the system does to the app (consent,
 * installed apps, the guard switched on), and reading what a window shows.
 */
package com.cyrolin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The three lockable packages; their labels Tok, Shop and Notes sort to Notes, Shop, Tok in
     * the picker.
     */
    static final String TOK = "com.zhiliaoapp.musically";
    static final String SHOP = "com.amazon.mShop.android.shopping";
    static final String NOTES = "org.example.notes";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by connectGuard or by a test; whichever services were built are destroyed after each
     * test, and destroying the guard runs onDestroy, which clears its static instance.
     */
    ServiceController<FocusAccessibilityService> guard;
    ServiceController<SessionProtectionService> protection;

    @After
    public void stopServices() {
        if (guard != null) guard.destroy();
        if (protection != null) protection.destroy();
    }

    /**
     * Writes both keys that PrivacyConsent.granted checks; without them SessionStore.start throws
     * IllegalStateException, as MainActivityTest shows.
     */
    void consent() {
        app.getSharedPreferences("focus_draft", 0).edit().putBoolean("china_privacy_agreed", true)
                .putBoolean("china_privacy_policy_20261022_2", true).commit();
    }

    /**
     * Registers the package and its label, adds one activity named after the package with ".Main",
     * and attaches every filter to that activity so queryIntentActivities can resolve it.
     */
    void install(String packageName, String label, IntentFilter... filters) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        try {
            for (IntentFilter filter : filters) {
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
            }
        } catch (Exception e) {
            // The shadow's checked exceptions become test failures.
            throw new AssertionError(e);
        }
    }

    /**
     * A null category gives an action-only filter, which is what the Settings action needs.
     */
    static IntentFilter filter(String action, String category) {
        IntentFilter filter = new IntentFilter(action);
        if (category != null) filter.addCategory(category);
        return filter;
    }

    /** Three launcher apps, and a home screen and Settings that can be launched too. */
    void installApps() {
        IntentFilter launcher = filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        install(TOK, "Tok", launcher);
        install(SHOP, "Shop", launcher);
        install(NOTES, "Notes", launcher);
        // The home and Settings apps are also launcher apps, so only AppCatalog's policy keeps
        // them out of the picker.
        install("org.example.home", "Home", launcher, filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME));
        install("com.android.settings", "Settings", launcher, filter(Settings.ACTION_SETTINGS, null));
    }

    void enableGuardInSettings() {
        // Two colon-separated entries: another package's service, then this service in short form,
        // so serviceEnabled has to split the list and unflatten each entry.
        Settings.Secure.putString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "org.example.reader/.Reader:com.cyrolin.android/.FocusAccessibilityService");
    }

    /** Consent on the permissions screen, the service switched on and connected by the system. */
    FocusAccessibilityService connectGuard() {
        // Consent is written first because the service ignores every event without it.
        Permissions.giveConsent(app);
        enableGuardInSettings();
        // create only runs onCreate; onServiceConnected is called by hand to stand for the system
        // binding the service.
        guard = Robolectric.buildService(FocusAccessibilityService.class).create();
        guard.get().onServiceConnected();
        return guard.get();
    }

    /** MainActivity started from the launcher, with its app catalog loaded. */
    ActivityController<MainActivity> launch() {
        // setup drives the activity to resumed, as a launch from the launcher would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        catalogLoaded(controller.get());
        return controller;
    }

    /**
     * Waits on an empty task submitted to the activity's private loader executor, then idles the
     * main looper so results posted back from the load are applied.
     */
    static void catalogLoaded(MainActivity activity) {
        try {
            Field loader = MainActivity.class.getDeclaredField("loader");
            loader.setAccessible(true);
            ((ExecutorService) loader.get(activity)).submit(() -> {}).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Moves the main looper's clock forward and runs whatever falls due; e.g. 61,000 ms takes a
     * 60,000 ms session past its end.
     */
    static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    static void click(View root, String tag) {
        View view = root.findViewWithTag(tag);
        // The error carries the window's text, which shows what was on screen instead.
        if (view == null) throw new AssertionError("no view " + tag + " in\n" + screen(root));
        view.performClick();
        // Idles so the click's effects are visible to the next check.
        ShadowLooper.idleMainLooper();
    }

    static View window(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Every visible text of a window, one a line, buttons in brackets. */
    static String screen(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            boolean button = view instanceof android.widget.Button;
            out.append(button ? "[" : "").append(((TextView) view).getText())
                    .append(button ? "]" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(screen(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
