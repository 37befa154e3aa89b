package com.fenmevia.quranmajeed.siddiqelminshawi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the RFC-822 dates of podcast feeds, with or without the day name and the seconds; the
 * zone may be a name ("GMT") or an offset ("+0000").
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm zzz",
            "d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm zzz"
    };

    /**
     * @return the date, or null when the text is null or has none of the RFC-822 forms
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException ex) {
                // try the next form
            }
        }
        return null;
    }
}
