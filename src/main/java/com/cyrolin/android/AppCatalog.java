/*
 * The installed apps that can be locked. Policy keeps this app, the home screens (where the guard
 * sends the user) and the system Settings out of every lock; load lists the rest that have a
 * launcher activity, one entry per package, sorted by label.
 */
package com.cyrolin.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * All members are static and the constructor is private, so the class is only called through
 * policy, load and label; each call reads the package manager afresh.
 */
public final class AppCatalog {
    private AppCatalog() {}

    /**
     * One picker row: the package and the label found by label(), which falls back to the package
     * name.
     */
    public static final class Entry {
        public final String packageName;
        public final String label;

        Entry(String packageName, String label) {
            this.packageName = packageName;
            this.label = label;
        }
    }

    /** The packages that may never be locked. */
    public static final class Policy {
        /**
         * Filled once by policy(); selectable only reads it.
         */
        private final Set<String> protectedPackages;

        Policy(Set<String> protectedPackages) {
            this.protectedPackages = protectedPackages;
        }

        /**
         * Works on a copy, so the caller's set is left as it was; e.g. {TOK, this app, a home
         * package} gives {TOK}.
         */
        public Set<String> selectable(Set<String> packages) {
            Set<String> result = new HashSet<>(packages);
            result.removeAll(protectedPackages);
            return result;
        }
    }

    /**
     * Builds a new Policy on each call, so packages installed since the last call are counted.
     */
    public static Policy policy(Context context) {
        PackageManager manager = context.getPackageManager();
        Set<String> protectedPackages = new HashSet<>();
        protectedPackages.add(context.getPackageName());
        // A package is protected if it resolves either a home-category main intent or the Settings
        // action; one that resolves both is stored once because the set drops duplicates.
        for (Intent intent : new Intent[]{
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                new Intent(Settings.ACTION_SETTINGS)}) {
            for (ResolveInfo info : manager.queryIntentActivities(intent, 0)) {
                protectedPackages.add(info.activityInfo.packageName);
            }
        }
        return new Policy(protectedPackages);
    }

    public static List<Entry> load(Context context) {
        PackageManager manager = context.getPackageManager();
        Set<String> launchable = new HashSet<>();
        // Collecting into a set gives an app with several launcher activities a single entry.
        for (ResolveInfo info : manager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            launchable.add(info.activityInfo.packageName);
        }
        List<Entry> entries = new ArrayList<>();
        // Protected packages are removed before any label is looked up.
        for (String packageName : policy(context).selectable(launchable)) {
            entries.add(new Entry(packageName, label(context, packageName)));
        }
        // Case is ignored, so "notes" sorts before "Shop"; labels that compare equal keep the
        // set's iteration order, which is unspecified.
        entries.sort(Comparator.comparing((Entry entry) -> entry.label, String.CASE_INSENSITIVE_ORDER));
        return entries;
    }

    public static String label(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        try {
            return manager.getApplicationLabel(manager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException missing) {
            // An unknown package, e.g. "org.missing", is shown as its own name rather than
            // failing.
            return packageName;
        }
    }
}
