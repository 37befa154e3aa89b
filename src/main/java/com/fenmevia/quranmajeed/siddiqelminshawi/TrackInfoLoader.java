package com.fenmevia.quranmajeed.siddiqelminshawi;

/** Receives the result of a track-info task. */
public interface TrackInfoLoader {

    void onInfoLoaded(StreamMetadata info);

    /** Receives the tags of a file; a missing tag is null. */
    interface Listener {
        void onTrackInfoLoaded(String title, String artist, String album, String year);
    }
}
