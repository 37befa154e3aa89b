package com.fenmevia.quranmajeed.siddiqelminshawi;

/** Shoutcast status of a live stream. */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** 0 = the stream is offline. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String title = "";

    /** The one "no data" instance; callers compare with ==. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** Current song title, "" when none. */
    public String getTitle() {
        return title;
    }
}
