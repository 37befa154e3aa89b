/*
 * Read-only view of a track's cache progress and state, keyed by uri.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

public interface AudioCacheSnapshot {

    int getProgress(String uri);

    CacheItem.CacheState getStatus(String uri);

}
