package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

public final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** Resource id held by a theme attribute, 0 when the theme does not set it. */
    static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** Primary colour of the app theme with the given theme laid over it. */
    static int getThemeColor(Context context, int themeResId) {
        return resolveColor(createThemedContext(context, themeResId), R.attr.colorPrimary);
    }

    /** Black or white, whichever reads better on the given colour. */
    static int getContrastColor(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
