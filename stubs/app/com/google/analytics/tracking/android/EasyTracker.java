/*
 * Stand-in for Google Analytics v2's EasyTracker, which is not served by any registry here.
 * It records nothing and sends nothing; it only lets the activities' start/stop calls run.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
