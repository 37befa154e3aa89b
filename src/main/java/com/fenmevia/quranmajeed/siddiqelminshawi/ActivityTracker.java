/*
 * Keeps an app-wide count of started activities, raised by onActivityStarted and lowered by
 * onActivityStopped; both methods lock the class, so calls from different threads do not lose
 * updates.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.app.Activity;

/**
 * App-wide count of started (visible) activities.
 */
public final class ActivityTracker {

    private static int visibleActivities;

    private ActivityTracker() {
    }

    static synchronized void onActivityStarted(Activity activity) {
        visibleActivities++;
    }

    static synchronized void onActivityStopped(Activity activity) {
        visibleActivities--;
    }
}
