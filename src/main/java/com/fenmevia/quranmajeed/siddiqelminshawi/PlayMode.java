package com.fenmevia.quranmajeed.siddiqelminshawi;

/**
 * Default play mode of podcast episodes: stream at once, or download first and play the file.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
