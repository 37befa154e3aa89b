/*
 * Callback that receives a URI and the new cache state for it.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

public interface CacheStatusListener {

    void onStatusChanged(String uri, CacheItem.CacheState status);

}
