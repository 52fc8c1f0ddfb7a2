/*
 * The app's start under its host, Robolectric: boots MainActivity through its lifecycle as the
 * launcher would and prints what the screen shows, window by window. Run it with
 * `mvn -q test -Dtest=AppHost`.
 */
package com.cyrolin.android;

import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class AppHost extends AppTest {
    @Test
    public void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) System.out.print(screen(windows.getRootView(name)));
    }
}
