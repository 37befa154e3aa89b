/*
 * Holds one cached file's record: name, display state, progress, temporary path and a keep flag.
 * The nested enum links each state to a string resource, so the state can be shown localized.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.content.Context;

public class CacheItem {

    /**
     * Each constant carries a string resource id, and getLabel resolves it through the given
     * Context so the label follows the device language.
     */
    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        STOPPED(R.string.status_stopped),
        PAUSED(R.string.status_paused);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public boolean keep;
    public String fileName;
    public CacheState state = CacheState.NONE;
    int progress;
    String tempPath = "";

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns a record with an empty file name, in state NONE with zero progress and an empty
     * tempPath.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }

}
