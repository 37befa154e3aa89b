/*
 * Background service that writes the cache map registered with AudioCacheService for a file name
 * into the app's private file of that name. It reports SAVED or ERROR as a local broadcast.
 * startInForeground and writeFile are shared with AudioCacheUpdater, so both services use the same
 * foreground notification and the same write path.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app's private file of
 * that name. The file is replaced only once the new content is complete.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.fenmevia.quranmajeed.siddiqelminshawi.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Both services pass the same id, so a save and an update show one notification on the
     * "audio_cache" channel rather than two.
     */
    static void startInForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build());
    }

    static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // The map is written to "<name>.tmp" and then renamed over the real file, so a crash in
        // the middle leaves the previous file whole.
        File tempFile = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
        try {
            // map.write holds the map's lock while it streams, so setters on other threads wait
            // until the file is written.
            map.write(out);
        } finally {
            out.close();
        }
        // A failed rename is turned into an IOException, so the caller reports ERROR and the old
        // file stays as it was.
        if (!tempFile.renameTo(file)) {
            throw new IOException("Unable to write " + fileName);
        }
    }

    /**
     * Started with startForegroundService, so the service goes to the foreground before the
     * request is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground(this, R.id.audio_cache_file_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // With no map registered under this name, the result is ERROR and the file on disk is left
        // untouched.
        String result = "ERROR";
        if (map != null) {
            try {
                writeFile(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The action ends in SAVED or ERROR, and the file name lets a receiver tell which save
        // finished.
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

}
