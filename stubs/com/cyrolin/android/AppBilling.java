/*
 * Stand-in for the app store's billing: no store can be reached here. One instance per process;
 * it always answers unpaid, refresh tells the listeners the unchanged state, and buy can't start
 * a purchase.
 */
package com.cyrolin.android;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppBilling {
    private static AppBilling instance;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private AppBilling() {}

    public static synchronized AppBilling get(Context context) {
        if (instance == null) instance = new AppBilling();
        return instance;
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    public void refresh() {
        for (Runnable listener : listeners) listener.run();
    }

    public boolean buy(Activity activity) {
        return false;
    }
}
