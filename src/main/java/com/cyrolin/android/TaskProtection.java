/*
 * Walks the tasks this app owns via getAppTasks and sets the recents exclusion to hidden on each
 * one rooted in this package.
 */
package com.cyrolin.android;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

final class TaskProtection {
    static void setHidden(Context context, boolean hidden) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return;
        // A task that has already finished can throw, so failures are swallowed per task and the
        // loop continues.
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            try {
                ComponentName root = task.getTaskInfo().baseActivity;
                if (root != null && context.getPackageName().equals(root.getPackageName())) {
                    task.setExcludeFromRecents(hidden);
                }
            } catch (RuntimeException ignored) {
            }
        }
    }
}
