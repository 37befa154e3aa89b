package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public final class AppHelper {

    private AppHelper() {
    }

    /** String id of the application label, 0 when the label is not a resource. */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameResId) {
        if (appNameResId != 0) {
            return context.getString(appNameResId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /** Index of the activity among the app's declared activities, -1 when it is not declared. */
    static int getActivityIndex(Context context, String listActivityClassName) {
        ActivityInfo[] activities = getActivities(context);
        for (int i = 0; i < activities.length; i++) {
            if (activities[i].name.equals(listActivityClassName)) {
                return i;
            }
        }
        return -1;
    }

    /** Label of the activity at that index, or null for an index that names none. */
    static String getActivityName(Context context, int activityIndex) {
        ActivityInfo[] activities = getActivities(context);
        if (activityIndex < 0 || activityIndex >= activities.length) {
            return null;
        }
        return activities[activityIndex].loadLabel(context.getPackageManager()).toString();
    }

    private static ActivityInfo[] getActivities(Context context) {
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            return activities != null ? activities : new ActivityInfo[0];
        } catch (PackageManager.NameNotFoundException e) {
            return new ActivityInfo[0];
        }
    }
}
