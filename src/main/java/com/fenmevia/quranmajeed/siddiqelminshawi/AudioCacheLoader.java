/*
 * Background service that reads a saved cache map from the app's private files and registers it
 * with AudioCacheService under its file name. It then reports the outcome as a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR. readFile is also used by AudioCacheUpdater
 * when no map is registered for a file.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files and registers its map with AudioCacheService
 * before reporting LOADED.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.fenmevia.quranmajeed.siddiqelminshawi.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map takes AudioCacheService's default size as its entry limit. The stream is closed even
     * when read throws, for example on an unknown format version.
     */
    static AudioCacheMap readFile(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        File file = getFileStreamPath(fileName);
        // A missing file is reported as FILE_NOT_FOUND rather than ERROR, and nothing is
        // registered.
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(fileName, readFile(file));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The file name and the merge flag go back unchanged, so a receiver can match the reply to
        // its request and see whether merging was asked; this service itself neither merges nor
        // deletes.
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

}
