package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.app.Activity;

/**
 * App-wide count of stopped activities.
 */
public final class ActivityTracker {

    private static int stoppedActivities;

    private ActivityTracker() {
    }

    static synchronized void onActivityStopped(Activity activity) {
        stoppedActivities++;
    }
}
