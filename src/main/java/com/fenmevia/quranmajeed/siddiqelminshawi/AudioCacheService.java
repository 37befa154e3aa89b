/*
 * Runs the audio cache as an Android service. It keeps an AudioCacheMap for the currently selected
 * cache file, sends downloads to FileDownloader, and hands loading and saving of cache files to
 * the AudioCacheLoader and AudioCacheSaver services. Four inner receivers take the local
 * broadcasts of the downloader, saver, loader and updater, update the map and counters, and
 * re-announce results as AudioCache.* broadcasts. A static registry keyed by cache file name
 * shares maps with the other services. Every status change stamps lastChangeTime, and unsaved
 * changes are saved when the last tracked download ends, when a save is requested, or on destroy.
 * The foreground notification stays up while activeDownloads is above 0.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.fenmevia.quranmajeed.siddiqelminshawi.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The getProgress and getStatus overrides come from AudioCacheSnapshot. Most public accessors
 * delegate to the current cacheMap and return a neutral value (-1, NONE, "", false, an empty item)
 * when it is null. That happens after onDestroy, which clears the field.
 */
public class AudioCacheService extends Service implements AudioCacheSnapshot {

    /**
     * Assigned in onCreate. Every broadcast helper and the status listener use it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose save is in flight, or "" when idle. startSaving drops a request
     * for the same name, and the saver receiver only reacts to results for this name before
     * resetting it to "".
     */
    private String savingFileName;
    /**
     * Name of the cache file being loaded, or "" when idle. startLoading skips a repeat for the
     * same name, and saveCurrent does not save the current file while this matches it.
     */
    private String loadingFileName;

    /**
     * Optional second receiver of status changes. The status listener calls it after sending the
     * STATUS_CHANGE broadcast, and only when it is not null.
     */
    private CacheStatusListener listener;


    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates: at
     * field init, in onCreate and in selectCacheFile.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * URIs whose downloads this service tracks. Entries come from startDownloadWithAutoplay and
     * from DOWNLOADING broadcasts. It is created lazily and set back to null whenever it becomes
     * empty, so null means nothing is tracked. Each removal of a tracked URI goes with one
     * decrement of activeDownloads.
     */
    private Set<String> downloadingUris;

    /**
     * Counts foreground-notification requests. Every download request that startDownloadWithAutoplay
     * sends to the downloader adds one; calls that return early add none. Each finished,
     * cancelled or failed tracked download subtracts one. The value is clamped at 0, and reaching
     * 0 saves pending changes and drops the foreground notification.
     */
    private int activeDownloads;
    /**
     * Fetched in onCreate. It posts progress updates under the same id as the foreground
     * notification, so they replace that notification's content.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update only changes text and progress on the same
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The counter goes up before startForeground. Every call has to be balanced by one decrement
     * in a receiver, or the notification stays up. Repeated calls reuse one notification id and
     * show a single notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Changes count as unsaved while lastChangeTime is later than lastSaveTime. Equal millisecond
     * values count as saved. A finished save counts from the time it was started.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED, and then to saveStartTime, not to the time of the
     * report. Example: a save starts at 1000, a status changes at 1005 and SAVED arrives at 1010,
     * so lastSaveTime is 1000 and 1005 > 1000 keeps the change unsaved.
     */
    private long lastSaveTime;
    /**
     * Stamped by startSaving just before the saver service is started.
     */
    private long saveStartTime;

    /**
     * "" means no cache file is selected yet. switchToFile treats that case as a first selection
     * and merges into the map already in use.
     */
    private String currentFileName = "";
    /**
     * A file to load once the running save ends. The saver receiver starts that load, and
     * startLoading or a LOADED for that name clears it.
     */
    private String pendingFileName = "";

    /**
     * Receives deletion results from the map. Success becomes a DELETED broadcast; failure becomes
     * an ERROR broadcast carrying the formatted unable_to_delete_file message with the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {

        @Override
        public void onFileDeleted(String fileUri, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(fileUri, filePath);
            } else {
                broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }

    };

    /**
     * Java runs field initializers in order of declaration. mapListener is declared above, so it
     * is already set here; declared below, it would still be null. This map has no statusListener
     * yet, because statusListener is declared further down; onCreate attaches it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Each status change from the current map goes through here. It stamps lastChangeTime, which
     * is all hasUnsavedChanges reads, so any status change, even a transient QUEUED, makes the
     * cache count as unsaved.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status goes out as its enum name, so receivers must turn it back with
            // CacheState.valueOf, and renaming a constant changes the broadcast.
            intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.STATUS", status.name());
            intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };


    /**
     * Static, so it outlives any one service instance and survives onDestroy. It is created lazily
     * on the first putCacheMap, so getCacheMap returns null until then. startSaving registers the
     * map under its name because the saver intent carries only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * With a live instance the save happens at once, and only if something changed. Otherwise the
     * service is started with SAVE_CACHE and ONLY_IF_CHANGED and no FILENAME, so onStartCommand
     * falls back to currentFileName. A newly created instance has no current file and both times
     * at 0, so that path saves nothing.
     */
    static void requestSaveCache(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent serviceIntent;
            serviceIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.ONLY_IF_CHANGED", true);
            context.startService(serviceIntent);
        }
    }

    /**
     * A null or empty name is ignored. A null map removes the entry, which matters because
     * ConcurrentHashMap rejects null values.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Writes notfound_<fileName> = true into the private "AudioCacheService" preferences with an
     * async apply. isNotFound reads the flag and mergeCacheFile then skips that name; nothing in
     * this class clears it.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only one save per name can be in flight, and a second request for the same name is dropped,
     * not queued. A request for another name replaces savingFileName, so a later result for the
     * earlier name no longer matches and is ignored. ContextCompat starts the saver as a
     * foreground service on Android O and later.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(fileName, cacheMap);
                saverIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME", fileName);
                savingFileName = fileName;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Makes fileName the current cache file. If nothing is registered for it, a fresh map becomes
     * current (with merge, the map in use stays current) and a load is started. The LOADED
     * broadcast then calls back with merge = true. If the registry by then holds a different map,
     * the entries recorded in the current map are merged into it and it becomes current.
     * Listeners are always rebound to this service.
     */
    private void selectCacheFile(String fileName, boolean merge) {
        AudioCacheMap existingMap = getCacheMap(fileName);
        if (existingMap == null) {
            // With merge and an existing map, that map is kept, so entries recorded before any
            // file was selected are not lost. Otherwise a fresh map replaces it.
            if (!merge || this.cacheMap == null) this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            this.cacheMap.statusListener = statusListener;
            putCacheMap(fileName, this.cacheMap);
            // When the same name is already loading, startLoading does nothing, so this only
            // registers the map.
            startLoading(fileName);
        } else {
            existingMap.mapListener = mapListener;
            existingMap.statusListener = statusListener;
            // Compared by reference. If the registry already holds the map in use, there is
            // nothing to merge.
            if (merge && this.cacheMap != null && existingMap != this.cacheMap) {
                existingMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = existingMap;
        }
        currentFileName = fileName;
    }

    /**
     * False for a null or empty name, and for any name markNotFound has not flagged.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Called for a LOADED that carries MERGE_AND_DELETE. It returns false, changing nothing, for
     * an empty name, for the current file, or when the registry holds no map under the name.
     * Otherwise the loaded map absorbs the current one, becomes current, replaces it under
     * currentFileName, and the merged file is deleted, flagged and dropped from the registry.
     */
    private boolean mergeAndDelete(String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFileName)) {
            AudioCacheMap map = getCacheMap(fileName);
            if (map != null) {
                if (map != null) {
                    map.mapListener = mapListener;
                    map.statusListener = statusListener;
                    if (map != this.cacheMap && this.cacheMap != null) {
                        map.mergeFrom(this.cacheMap);
                    }
                    this.cacheMap = map;
                    // Re-registers under the current name. Without this the registry would still
                    // map currentFileName to the old map, and the next save by name would write
                    // the old entries.
                    putCacheMap(currentFileName, this.cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs through FileDeleteTask and its result is ignored.
                File file = getFileStreamPath(fileName);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            // the outcome of deleting the merged file is ignored
                        }
                    }).execute(filePath);
                }
                // Flagged even when the file was already missing, so mergeCacheFile will not ask
                // to merge this name again.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(fileName);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns null for a null or empty name, before any putCacheMap has created the registry, or
     * when nothing is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(fileName);
            }
        }
        return result;
    }

    /**
     * Saves the current file only when a status change is newer than the last finished save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCurrent();
        }
    }

    /**
     * Sent when startDownloadWithAutoplay finds the URI cached and its file on disk, in place of
     * starting a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The current file is not saved while its own load is pending; LOADED marks the merged map unsaved.
     */
    private void saveCurrent() {
        // Re-registers the map before saving because the saver finds the map by file name. With an
        // empty currentFileName, startSaving ignores the request.
        if (!currentFileName.equals(loadingFileName)) {
            putCacheMap(currentFileName, cacheMap);
            saveFile(currentFileName);
        }
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater: a change stamped in the same millisecond as the save start counts as
        // saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built lazily on channel "audio_cache", which onCreate creates on Android O and later.
     * setOnlyAlertOnce keeps repeated progress updates silent, and setOngoing keeps the user from
     * swiping it away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Example: "a/b/c.mp3" gives "c.mp3" and "C:\x\y.mp3" gives "y.mp3". A backslash is looked for
     * only when the path has no '/', a path with neither separator comes back whole, and null
     * gives "".
     */
    private static String baseName(String path) {
        String result = "";
        if (path != null) {
            result = path;
            int i = path.lastIndexOf('/');
            if (i < 0) i = path.lastIndexOf('\\');
            if (i >= 0) result = result.substring(i + 1);
        }
        return result;
    }

    /**
     * fileSelected is true when the download was requested for the current cache file, whose name
     * startDownloadWithAutoplay and cancelDownload put in AUDIO_CACHE_FILENAME. Events for other
     * files change the current map only when it has an entry for the URI. The actions are tested
     * in separate ifs, but each intent has one action, so one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extrasFileName = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUDIO_CACHE_FILENAME");
            boolean fileSelected = extrasFileName != null && extrasFileName.equals(currentFileName);
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                // DOWNLOADING also tracks the URI, so a download started elsewhere for this file
                // is counted off when it ends. The set ignores duplicates, so a URI this service
                // already started is not added twice.
                if (fromUri != null && fromUri.length() > 0 && (fileSelected || cacheMap.hasCacheEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                    addDownloading(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileSelected || cacheMap.hasCacheEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TO_PATH");
                        // The entry is marked to keep before its status turns DOWNLOADED, so
                        // listeners reacting to the status change already see the keep flag.
                        cacheMap.setKeep(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The pending intent is sent only when AUTOPLAY is true. If its
                            // creator has cancelled it, the exception is swallowed and nothing
                            // plays.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Worked out before the URI is removed below, because after the removal
                        // isDownloading would always answer false.
                        boolean wasDownloading = fileSelected || isDownloading(fromUri);
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only tracked or selected downloads lower the counter, and the clamp
                        // keeps an extra event from driving it below 0. Example: two downloads
                        // started give 2. The first DOWNLOADED leaves 1 and the notification
                        // stays; the second reaches 0, saves if changed and removes the
                        // notification with stopForeground(true).
                        if (wasDownloading) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also had an entry and the block above ran.
                    // The updater service gets the original extras plus file name, key and path.
                    // Its SAVED broadcast reaches AudioCacheUpdaterReceiver, which fires autoplay
                    // and re-broadcasts DOWNLOADED.
                    if (!fileSelected) {
                        // the download belongs to another cache file, so that file is updated separately
                        String toPath = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TO_PATH");
                        if (extrasFileName != null && extrasFileName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUDIO_CACHE_FILENAME", extrasFileName);
                            updaterIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // The progress replaces the foreground notification's content through the shared id.
            // Example: PROGRESS_BYTES 512 and TOTAL_BYTES 2048 show a determinate bar a quarter
            // full, with the base name of TO_PATH as text. A missing extra reads as 0.
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileSelected || cacheMap.hasCacheEntry(fromUri))) {
                    long progress = intent.getLongExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TO_PATH");
                    String message = toPath != null ? baseName(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int) totalBytes, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // The status becomes CANCELLED for any matching URI, but the counter only drops for
            // downloads this service tracks or for the selected file.
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileSelected || cacheMap.hasCacheEntry(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                    // The removal and decrement below are the same bookkeeping as in DOWNLOADED,
                    // and must stay in step with it so the counter reaches 0.
                    if (fileSelected || isDownloading(fromUri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A non-empty ERROR_MESSAGE is broadcast with the URI; otherwise a generic ERROR goes
            // out with an empty FILE. The counter is handled as for CANCELLED.
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileSelected || cacheMap.hasCacheEntry(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (fileSelected || isDownloading(fromUri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Results for any name other than savingFileName are ignored. Only SAVED moves lastSaveTime,
     * so after CANCELLED or ERROR the changes stay unsaved and the next saveIfChanged tries again.
     * Each outcome frees the saver slot and then starts a pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * A LOADED without MERGE_AND_DELETE counts only for the current file, so a load that ends
     * after the user switched files changes nothing. A merge load goes through mergeAndDelete and
     * returns, leaving loadingFileName alone because merge loads never set it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = mergeAndDelete(fileName);
                        if (merged) {
                            // The merged result exists only in memory, so the change stamp makes
                            // the next saveIfChanged write it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    } else if (fileName.equals(currentFileName)) {
                        // With merge = true, a map that differs from the current one and is now in
                        // the registry takes in the entries recorded during the load and becomes
                        // current. If no map is registered, the current map stays and another load
                        // is started.
                        selectCacheFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared last. Until then saveCurrent refuses to save this file, so a
                        // half-loaded map cannot overwrite the file on disk.
                        loadingFileName = "";
                    }
                }
            }
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            // For a merge request the missing file is only flagged, so mergeCacheFile stops asking
            // for it. For the running load a generic ERROR is sent, and the fresh map
            // selectCacheFile created stays current.
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast, and the current load is
                // not affected.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }

    }

    /**
     * Handles results from AudioCacheUpdater for downloads that finished for a cache file other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY", false);
                    // Autoplay fires here whether or not the key is tracked, because the
                    // downloader receiver does not fire it for downloads of other files.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A true isDownloading means the set is not null, so the removal needs no null
                    // check. DOWNLOADED is broadcast in both branches, but only a tracked key
                    // lowers the counter.
                    if (isDownloading(key)) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) downloadingUris = null;
                        broadcastDownloaded(key, path);
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancelled or failed update for a tracked key only lowers the counter, with no
            // broadcast.
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) downloadingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) downloadingUris = null;
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * -1 when there is no map, as after onDestroy.
     */
    @Override
    public int getProgress(String fileName) {
        int result = -1;
        if (this.cacheMap != null) {
            result = this.cacheMap.getProgress(fileName);
        }
        return result;
    }

    /**
     * Does nothing when there is no map. The map's status listener, not this method, stamps change
     * times.
     */
    public void setProgress(String fileName, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(fileName, progress);
        }
    }

    /**
     * Progress and status are handed to the map in one call.
     */
    public void setProgressStatus(String fileName, int progress, CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressStatus(fileName, progress, status);
        }
    }

    public void setStatus(String fileName, CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(fileName, status);
        }
    }

    /**
     * Carries the source URI and local path. The downloader and updater receivers both send it.
     */
    void broadcastDownloaded(String fileUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", fileUri);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Never overwrites and passes no autoplay intent; show is passed through unchanged.
     */
    public boolean startDownload(String fromUri, boolean show) {
        return startDownloadWithAutoplay(fromUri, false, show, null);
    }

    /**
     * Returns true when the URI is already downloading, is cached with its file still on disk, or
     * a download request was sent. Returns false when there is no map, the URI is empty, or
     * ConnectionChecker reports false. The foreground notification is shown only when the request
     * is sent.
     */
    public boolean startDownloadWithAutoplay(String fromUri, boolean overwrite, boolean show, PendingIntent autoplayIntent) {
        boolean result = false;
        // An already tracked URI returns true without a new request or another counter increment,
        // so repeat calls keep the counter balanced.
        if (isDownloading(fromUri)) {
            result = true;
        } else {
            if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // A cached entry whose file is missing from disk falls through and is downloaded
                // again.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getFilePath(fromUri);
                    if (new File(toPath).exists()) {
                        this.cacheMap.setStatus(fromUri, CacheState.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
                // When ConnectionChecker.isStorageWritable is false, nothing is queued and false
                // is returned.
                if (ConnectionChecker.isStorageWritable()) {
                    this.cacheMap.setStatus(fromUri, CacheState.QUEUED);
                    // The cache directory is created first. The map records a temp path, and the
                    // downloader is given the final file path.
                    new File(this.cacheMap.getCacheDirectory()).mkdirs();
                    String toPath = this.cacheMap.getTempPath(fromUri);
                    this.cacheMap.setTempPath(fromUri, toPath);
                    Intent serviceIntent = new Intent(this, FileDownloader.class);
                    serviceIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", fromUri);
                    serviceIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TO_PATH", this.cacheMap.getFilePath(fromUri));
                    serviceIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.ACCEPT_HEADER", "audio/*");
                    serviceIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY", show);
                    // Lets the receivers tell whether a result belongs to the file current now or
                    // to one selected since.
                    serviceIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    serviceIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        serviceIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    serviceIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    serviceIntent.putStringArrayListExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    // The counter is raised here, before the request goes out, and the matching
                    // decrement comes from a downloader or updater result.
                    showForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    startService(serviceIntent);
                    addDownloading(fromUri);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * NONE when there is no map.
     */
    @Override
    public CacheState getStatus(String fromUri) {
        CacheState result = CacheState.NONE;
        if (this.cacheMap != null) {
            result = this.cacheMap.getStatus(fromUri);
        }
        return result;
    }

    /**
     * "" when there is no map.
     */
    public String getCacheDirectory() {
        String result = "";
        if (this.cacheMap != null) {
            result = this.cacheMap.getCacheDirectory();
        }
        return result;
    }

    /**
     * Sent for successful deletes, both those reported by the map's listener and those run by
     * deleteCacheFile.
     */
    void broadcastDeleted(String fileUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", fileUri);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The downloader receiver sets keep to true and deleteCacheFile sets it to false.
     */
    public void setKeep(String fileUri, boolean keep) {
        if (this.cacheMap != null) {
            this.cacheMap.setKeep(fileUri, keep);
        }
    }

    /**
     * Uses the same action as broadcastErrorMessage, but FILE is "", so receivers cannot tie it to
     * a URI.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created on first use, and adding a URI already present leaves it unchanged.
     */
    private void addDownloading(String fileUri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(fileUri);
    }

    /**
     * Only one load per name is in flight. It is started with plain startService, not as a
     * foreground service like the saver. A pending request for the same name is cleared because
     * this load covers it.
     */
    void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loaderIntent);
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Pairs a readable message with the URI it concerns, on the same ERROR action as the generic
     * error.
     */
    void broadcastErrorMessage(String fileUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILE", fileUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips the current file and names flagged not found. The merge load does not set
     * loadingFileName, so it can run beside a normal load. Its LOADED broadcast runs
     * mergeAndDelete.
     */
    public void mergeCacheFile(String fileName) {
        if (fileName.length() > 0 && !isNotFound(this, fileName)) {
            if (!fileName.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Selecting the current name again does nothing. The first selection keeps the map in use and
     * merges into whatever is registered. Later switches save the current file and then select the
     * new one with a fresh map. With no map, as after destroy, there is no save and a fresh map is
     * selected.
     */
    public void switchToFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCacheFile(fileName, true);
                    return;
                }
                saveCurrent();
            }
            selectCacheFile(fileName, false);
        }
    }

    /**
     * False for a null URI or while nothing is tracked.
     */
    boolean isDownloading(String fileUri) {
        return downloadingUris != null && fileUri != null && downloadingUris.contains(fileUri);
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a cancel request. The status, tracking and counter
     * change only when the downloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String fileUri) {
        if (this.cacheMap != null) {
            if (fileUri != null && fileUri.length() > 0) {
                CacheState status = this.cacheMap.getStatus(fileUri);
                if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", fileUri);
                    cancelIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Returns true once the URI is cached, even when no path is known or the async delete later
     * fails; failures arrive as ERROR broadcasts. A file already gone from disk is reset on the
     * spot, with no DELETED broadcast.
     */
    public boolean deleteCacheFile(final String fileUri) {
        boolean result = false;
        if (this.cacheMap != null) {
            if (fileUri != null && fileUri.length() > 0 && ConnectionChecker.isStorageWritable()) {
                if (this.cacheMap.isCached(fileUri)) {
                    final String filePath = this.cacheMap.getFilePath(fileUri);
                    if (filePath != null && filePath.length() > 0) {
                        if (new File(filePath).exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean result) {
                                    if (result) {
                                        cacheMap.setKeep(fileUri, false);
                                        // Runs in the FileDeleteTask callback, so the cache entry
                                        // is reset only after the file is really gone.
                                        cacheMap.setStatus(fileUri, CacheState.READY);
                                        broadcastDeleted(fileUri, filePath);
                                    } else {
                                        broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                        } else {
                            this.cacheMap.setKeep(fileUri, false);
                            this.cacheMap.setStatus(fileUri, CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * CacheItem.empty() when there is no map, so callers always get an item back.
     */
    public CacheItem getCacheItem(String fileUri) {
        CacheItem result;
        if (this.cacheMap != null) {
            result = this.cacheMap.getCacheItem(fileUri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * False when there is no map.
     */
    public boolean hasCacheEntry(String fileUri) {
        boolean result = false;
        if (this.cacheMap != null) {
            result = this.cacheMap.hasCacheEntry(fileUri);
        }
        return result;
    }

    /**
     * False when there is no map, and then startDownloadWithAutoplay is not reached for cached
     * checks either.
     */
    public boolean isCached(String fileUri) {
        boolean result = false;
        if (this.cacheMap != null) {
            result = this.cacheMap.isCached(fileUri);
        }
        return result;
    }

    /**
     * "" when there is no map.
     */
    public String getFilePath(String fileUri) {
        String result = "";
        if (this.cacheMap != null) {
            result = this.cacheMap.getFilePath(fileUri);
        }
        return result;
    }

    /**
     * "" when there is no map.
     */
    public String getFileName(String fileUri) {
        String result = "";
        if (this.cacheMap != null) {
            result = this.cacheMap.getFileName(fileUri);
        }
        return result;
    }

    /**
     * Sent after a normal load finishes for the current file and after a successful merge.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for the save named in savingFileName.
     */
    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, with the file name as the only extra.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for URIs that pass the filter in the downloader receiver.
     */
    void broadcastDownloading(String fileUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", fileUri);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new binder wrapping this instance, so clients call its public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast and notification managers come first, because the receivers, the status
        // listener and progress updates use them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on. The low-importance channel without lights,
        // vibration or badge keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // After field init the map is normally set, so this only replaces a null map or the
        // EMPTY_MAP placeholder. The status listener is attached here because the field
        // initializer could not attach it.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY_MAP) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        this.cacheMap.statusListener = statusListener;

        // Each receiver is registered once and only if not yet registered. Registering also resets
        // the matching saving or loading name.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    /**
     * START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE fall back to the current file when
     * FILENAME is missing or empty. SAVE_CACHE saves this.cacheMap under the given name, whatever
     * map the registry held for it. START_NOT_STICKY means the system does not restart the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.START")) {
        } else if (action.equals("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = currentFileName != null && currentFileName.length() > 0 ? currentFileName : null;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs even when nothing changed.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = currentFileName != null && currentFileName.length() > 0 ? currentFileName : null;
            }
            startLoading(fileName);
        } else if (action.equals("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY_INTENT");
            startDownloadWithAutoplay(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
            deleteCacheFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late broadcast reaches the map during teardown.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves while cacheMap is still set, because startSaving ignores a null map. The listeners
        // are then detached, so the map kept in the static registry no longer calls into this
        // destroyed instance.
        saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.mapListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every save by name goes through here and always uses the current in-memory map.
     */
    private void saveFile(String fileName) {
        startSaving(fileName, this.cacheMap);
    }

}
