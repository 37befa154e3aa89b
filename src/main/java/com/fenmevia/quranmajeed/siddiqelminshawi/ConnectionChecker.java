package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.os.Environment;

public final class ConnectionChecker {

    private ConnectionChecker() {
    }

    static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    static boolean isDownloadAllowed() {
        return isStorageWritable();
    }

    /**
     * True when the cache storage is mounted writable, so a download can be written or a cached
     * file deleted.
     */
    static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
