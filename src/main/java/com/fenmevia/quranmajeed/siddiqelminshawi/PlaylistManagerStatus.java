package com.fenmevia.quranmajeed.siddiqelminshawi;

/**
 * Status of a playlist manager. The names are stored in preferences and sent in broadcasts, so
 * they must not change.
 */
public enum PlaylistManagerStatus {
    UNKNOWN, LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
