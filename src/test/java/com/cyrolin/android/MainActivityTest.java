/*
 * Exercises MainActivity end to end under Robolectric: the privacy dialog on first start, the
 * duration and deadline inputs, the app picker, the path from start through the disclosure and
 * confirmation to the countdown, the finished screen, each help entry, the language choice and the
 * catalog policy. Views are found by tag and read with screen, dialogs through the shadows' latest
 * dialog, and launched intents through the activity shadow. Most tests call consent before launch,
 * because without the stored keys the privacy dialog covers the screen, and installApps, because
 * otherwise the picker has nothing to offer.
 */
package com.cyrolin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

public class MainActivityTest extends AppTest {
    @Test
    public void firstStartAsksForConsentBeforeAnything() {
        // Nothing is stored yet, so the privacy dialog is shown first; its read button opens a
        // second dialog with the policy text.
        MainActivity declined = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(screen(dialog).startsWith("Privacy policy\n"));
        click(dialog, "privacy_read");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("no network access"));
        // Declining finishes the activity and stores no consent, so SessionStore.start still
        // throws IllegalStateException.
        click(dialog, "privacy_decline");
        assertTrue(declined.isFinishing());
        assertThrows(IllegalStateException.class,
                () -> new SessionStore(app).start(Set.of(TOK), 60_000L));

        // A second start shows the dialog again; accepting stores both keys and shows the setup
        // screen.
        MainActivity accepted = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "privacy_accept");
        assertTrue(PrivacyConsent.granted(app));
        assertNotNull(window(accepted).findViewWithTag("setup_title"));
    }

    @Test
    public void setupPredictsTheUnlockForMinutesPresetsAndADeadline() {
        consent();
        MainActivity activity = launch().get();
        EditText minutes = window(activity).findViewWithTag("duration_input");
        minutes.setText("45");
        // 45 minutes is 45 × 60,000 = 2,700,000 ms after now, formatted by Ui.unlockTime in the
        // same way the screen does it.
        String predicted = "Unlocks " + Ui.unlockTime(activity, System.currentTimeMillis() + 45 * 60_000L);
        assertTrue(screen(window(activity)).contains(predicted));
        // Empty and zero both fall below the one-minute minimum and get the same message.
        minutes.setText("");
        assertTrue(screen(window(activity)).contains("Enter 1 minute or more."));
        minutes.setText("0");
        assertTrue(screen(window(activity)).contains("Enter 1 minute or more."));
        // The 60 preset writes its value into the same minutes field.
        click(window(activity), "preset_60");
        assertEquals("60", ((EditText) window(activity).findViewWithTag("duration_input")).getText().toString());

        // Deadline mode chains a date picker into a time picker; choosing tomorrow at 10:30 should
        // put 10:30:00.000 of that day on the choose button, which starts with "Tomorrow ".
        click(window(activity), "mode_deadline");
        click(window(activity), "choose_deadline");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 30);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        Button choose = window(activity).findViewWithTag("choose_deadline");
        assertEquals(Ui.unlockTime(activity, tomorrow.getTimeInMillis()), choose.getText().toString());
        assertTrue(choose.getText().toString().startsWith("Tomorrow "));
    }

    @Test
    public void pickerListsSearchesFiltersAndTogglesInstalledApps() {
        consent();
        installApps();
        ActivityController<MainActivity> controller = launch();
        click(window(controller.get()), "choose_apps");
        View picker = window(controller.get());
        ListView list = picker.findViewWithTag("app_list");
        // The home and Settings apps can be launched but are protected, so three entries remain,
        // ordered by label.
        assertEquals("Notes Shop Tok", labels(list));
        EditText search = picker.findViewWithTag("app_search");
        // Search ignores case, so "SHOP" finds Shop, and it matches package names too:
        // "org.example" finds only Notes because the home app is excluded.
        search.setText("SHOP");
        assertEquals(1, list.getAdapter().getCount());
        search.setText("org.example");
        assertEquals(1, list.getAdapter().getCount());
        search.setText("");
        // Each category filter leaves one entry; with no match at all an empty-state text is
        // shown.
        click(picker, "filter_scroll");
        assertEquals(1, list.getAdapter().getCount());
        click(picker, "filter_shopping");
        assertEquals(1, list.getAdapter().getCount());
        search.setText("zzz");
        assertTrue(screen(picker).contains("No app matches."));
        search.setText("");
        click(picker, "filter_all");

        // Under the all filter the positions are Notes, Shop, Tok: picking Tok, then Notes twice,
        // leaves only Tok chosen, so the button reads "Done (1 app)".
        list.performItemClick(null, 2, 2);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 0, 0);
        assertEquals("Done (1 app)", ((Button) picker.findViewWithTag("complete_picker")).getText());
        // The selection survives recreation; the new instance's catalog has to finish loading
        // before the picker is completed.
        controller.recreate();
        catalogLoaded(controller.get());
        click(window(controller.get()), "complete_picker");
        assertTrue(screen(window(controller.get())).contains("1 app to lock\n"));
        assertTrue(screen(window(controller.get())).contains("Tok\n"));
    }

    @Test
    public void pickerSaysWhenNoAppCanBeLocked() {
        consent();
        MainActivity activity = launch().get();
        click(window(activity), "choose_apps");
        // Without installApps nothing selectable remains after the policy, so the picker shows its
        // empty message instead of a list.
        assertTrue(screen(window(activity)).contains("No apps to lock were found."));
    }

    @Test
    public void startingALockGoesThroughPermissionsAndConfirmToTheCountdown() {
        consent();
        installApps();
        MainActivity activity = launch().get();
        click(window(activity), "primary_start");
        // Starting with no apps chosen is refused with a dialog message.
        assertEquals("Choose at least one app first.", message());

        click(window(activity), "choose_apps");
        ((ListView) window(activity).findViewWithTag("app_list")).performItemClick(null, 2, 2);
        click(window(activity), "complete_picker");
        ((EditText) window(activity).findViewWithTag("duration_input")).setText("99999");
        click(window(activity), "primary_start");
        // 99999 minutes is more than the seven-day limit of 7 × 24 × 60 = 10,080 minutes.
        assertEquals("Choose between 1 minute and seven days.", message());
        ((EditText) window(activity).findViewWithTag("duration_input")).setText("45");
        click(window(activity), "primary_start");
        // A valid choice without disclosure consent leads first to the permission disclosure.
        assertNotNull(window(activity).findViewWithTag("permission_disclosure"));

        // Continuing stores the consent and opens this service's accessibility details in
        // settings.
        click(window(activity), "permission_continue");
        assertTrue(Permissions.consent(app));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS, settings.getAction());
        // Once the guard is connected and a second has passed, confirming saves exactly TOK and
        // shows a 45-minute countdown of 00:45:00.
        connectGuard();
        advance(1000);
        click(window(activity), "confirm_lock");
        assertEquals(Set.of(TOK), new SessionStore(app).get().packages);
        String active = screen(window(activity));
        assertTrue(active, active.contains("Tok\n") && active.contains("00:45:00"));
    }

    @Test
    public void doneListsTheLastAppsAndStartsOver() {
        consent();
        installApps();
        // A 60-second session run past its end shows the finished screen with its apps listed as
        // "Shop, Tok".
        new SessionStore(app).start(Set.of(TOK, SHOP), 60_000L);
        MainActivity activity = launch().get();
        advance(61_000);
        assertTrue(screen(window(activity)).contains("Session finished\nYour apps are open again.\nShop, Tok\n"));
        // Starting over returns to the setup screen and clears the stored completion.
        click(window(activity), "new_session");
        assertNotNull(window(activity).findViewWithTag("setup_title"));
        assertFalse(new SessionStore(app).hasCompletion());
    }

    @Test
    public void helpOpensPermissionsNotificationsAppInfoAndPrivacy() {
        consent();
        MainActivity activity = launch().get();
        click(window(activity), "help");
        // Each visit to help opens a new dialog; the permission entry leads to the disclosure
        // screen.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "permission_entry");
        assertNotNull(window(activity).findViewWithTag("permission_disclosure"));

        click(window(activity), "help");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "notification_entry");
        // Without the notification permission, the entry requests POST_NOTIFICATIONS; the activity
        // it started is taken off the queue so the next check reads only the app-info intent.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivity();

        click(window(activity), "help");
        // The neutral button leads, through a confirming dialog, to the settings page for this
        // package.
        helpButton(AlertDialog.BUTTON_NEUTRAL);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("package:com.cyrolin.android",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        // Once the permission is granted, help leaves out the notification entry, and its negative
        // button opens the privacy screen.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        click(window(activity), "help");
        assertNull(ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewWithTag("notification_entry"));
        helpButton(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(window(activity).findViewWithTag("privacy_back"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void languageChosenFromHelpComesBackOnTheScreen() {
        // The device runs in French: choosing English stores "en" and recreates the activity in
        // English, and choosing "Follow system" stores the empty tag, so localized returns the
        // plain context and French comes back.
        consent();
        ActivityController<MainActivity> controller = launch();
        click(window(controller.get()), "help");
        helpButton(AlertDialog.BUTTON_POSITIVE);
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Follow system", shadowOf(languages).getItems()[0].toString());
        MainActivity french = controller.get();
        shadowOf(languages).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("en", AppLanguage.selected(app));
        // recreate puts a new activity instance in the controller, so the old reference must
        // differ from the new one.
        assertTrue(controller.get() != french);
        assertEquals("en", locale(controller.get()));

        click(window(controller.get()), "help");
        helpButton(AlertDialog.BUTTON_POSITIVE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals("fr", locale(controller.get()));
    }

    private static String locale(MainActivity activity) {
        return activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @Test
    public void catalogPolicyNeverLocksThisAppHomeOrSettings() {
        installApps();
        // Among TOK, this app, the home app and Settings, only TOK is selectable; an unknown
        // package's label is its own name; and even with consent, a session on a protected package
        // throws IllegalArgumentException.
        assertEquals(Collections.singleton(TOK), AppCatalog.policy(app).selectable(Set.of(TOK,
                "com.cyrolin.android", "org.example.home", "com.android.settings")));
        assertEquals("org.missing", AppCatalog.label(app, "org.missing"));
        consent();
        assertThrows(IllegalArgumentException.class,
                () -> new SessionStore(app).start(Set.of("org.example.home"), 60_000L));
    }

    /**
     * Reads the adapter's entries in order, separated by spaces, e.g. "Notes Shop Tok".
     */
    private static String labels(ListView list) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.append(i > 0 ? " " : "").append(((AppCatalog.Entry) list.getAdapter().getItem(i)).label);
        }
        return labels.toString();
    }

    /**
     * The message of the newest alert dialog.
     */
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Clicks a button of the newest dialog, expected to be help, and idles so that whatever the
     * button opens is ready to read.
     */
    private static void helpButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }
}
