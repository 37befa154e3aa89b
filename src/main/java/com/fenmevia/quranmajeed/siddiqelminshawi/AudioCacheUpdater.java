/*
 * Handles SET_DOWNLOADED requests one at a time on a worker thread. It takes the map for the named
 * cache file from AudioCacheService, or else reads it from disk, or else starts an empty one. It
 * marks the key kept and DOWNLOADED, writes the file with AudioCacheSaver.writeFile, and
 * broadcasts SAVED or ERROR. The broadcast carries the key together with the request's path and
 * autoplay extras.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.fenmevia.quranmajeed.siddiqelminshawi.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download as downloaded and kept in a cache file that is not the current one,
 * using the registered map of that file when there is one, and saves the file.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.fenmevia.quranmajeed.siddiqelminshawi.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so the service goes to the foreground before the
     * request is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, R.id.audio_cache_file_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                File file = getFileStreamPath(fileName);
                // A map read from disk or newly made is not registered with AudioCacheService, so
                // this change reaches only the file.
                map = file.exists() ? AudioCacheLoader.readFile(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // keep is set before the status, so from here on the entry counts as cached for
            // isCached and is spared by every eviction. Each call also runs the map's eviction
            // while sparing this key.
            map.setKeep(key, true);
            map.setStatus(key, CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(this, fileName, map);
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        // Path and autoplay extras are passed through unchanged, so a receiver can start playback
        // of the saved file without keeping its own record of the request.
        broadcast.putExtra(EXTRA_PATH, intent.getStringExtra(EXTRA_PATH));
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

}
