package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on. */
    static String formatMillis(int ms) {
        return formatSeconds(ms / 1000);
    }

    static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills a format with two placeholders, e.g. "%1$s of %2$s", with the two sizes. */
    static String formatBytesOfTotal(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** Byte count in ProgressBar units (KiB), so that large files fit an int. */
    static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
