/*
 * Drives AudioCacheService through the same start intents and direct calls the screens use, then
 * checks the local broadcasts it sends, the download notification, the cache records and the files
 * on disk. setUp calls Host.startServer so the track URLs on port 8099 answer. It marks external
 * storage mounted, clears the static cache map of every name in FILES, and registers one receiver
 * that records each AudioCache reply and downloader progress broadcast in arrival order. Most
 * tests call open first so the shared cache file is loaded before a download or delete is sent.
 * Helpers such as all, statuses and errorMessage then filter the recorded intents by action and
 * extra. tearDown destroys every service in created and clears the static maps again, so no map or
 * service outlives its test.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.fenmevia.quranmajeed.siddiqelminshawi.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Downloads into the audio cache, the cache records and their files, and deletes, driven through
 * the intents and calls of the screens with the stub server on 8099.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name used here; each intent built or matched concatenates
     * it, so a renamed action in the services must be renamed here too or the waits below never
     * end.
     */
    private static final String P = "com.fenmevia.quranmajeed.siddiqelminshawi.";
    private static final String TRACK = "http://127.0.0.1:8099/audio/track1.wav";
    private static final String TRACK2 = "http://127.0.0.1:8099/audio/track2.wav";
    /**
     * Cache file every test selects first with switchToFile; the save test expects it to appear in
     * app file storage once onDestroy has run.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * Per-screen file that open merges into SHARED; once it is loaded, the merge test expects it
     * to be gone from file storage.
     */
    private static final String OWN = "Podcast31517_cache.dat";
    /**
     * Each name whose static map is reset to null in setUp and tearDown, so a map registered by
     * one test is not seen by the next.
     */
    private static final String[] FILES = {SHARED, OWN, "Podcast31518_cache.dat", "Audio299883_cache.dat"};

    private Application app;
    private Host host;
    private AudioCacheService service;
    /**
     * Each AudioCacheService built in a test, including the second one of the save test; tearDown
     * calls onDestroy on each.
     */
    private final List<AudioCacheService> created = new ArrayList<>();
    /**
     * Recorded local broadcasts in arrival order; tests clear it when only replies sent after a
     * certain point should count.
     */
    private final List<Intent> received = new ArrayList<>();
    /** The download notification as it stood when each downloader PROGRESS broadcast arrived. */
    private final List<Notification> progressNotifications = new ArrayList<>();

    /**
     * For downloader PROGRESS it also snapshots the notification at that moment, because by the
     * end of a download the notification is cancelled and could no longer be inspected.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            if ((P + "FileDownloader.broadcast.PROGRESS").equals(intent.getAction())) {
                progressNotifications.add(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // Started before any service exists, so a download sent by any test can reach the server.
        Host.startServer();
        // Downloads and deletes only act on writable storage, as the storage test shows by
        // switching to MEDIA_REMOVED; every other test relies on this mounted state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Drops maps left in the static registry before the first service reads them.
        for (String name : FILES) {
            AudioCacheService.putCacheMap(name, null);
        }
        app = RuntimeEnvironment.getApplication();
        host = new Host();
        service = host.service(AudioCacheService.class);
        created.add(service);
        IntentFilter filter = new IntentFilter();
        // Only the actions listed here reach received; a reply with any other action is invisible
        // to all, statuses and the waits built on them.
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // Added so broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Unregistered before the services are destroyed, so broadcasts sent while they shut down
        // are not recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (AudioCacheService each : created) {
            each.onDestroy();
        }
        for (String name : FILES) {
            AudioCacheService.putCacheMap(name, null);
        }
    }

    @Test
    public void downloadGoesQueuedDownloadingDownloadedIntoTheCacheAndSendsTheAutoplayIntent() throws Exception {
        // Waits until the shared file's LOADED reply, so the download below starts against a
        // loaded map.
        open(host, service);
        // Not a local broadcast and not in the filter, so it never enters received; countSent
        // finds it among the application's sent broadcasts instead.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(P + "extra.FROM_URI", TRACK);
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        app.startService(download);
        // runUntil returns as soon as the first DOWNLOADED reply is recorded.
        host.runUntil(() -> !all("AudioCache.broadcast.DOWNLOADED").isEmpty());

        // The exact sequence shows no status was skipped or repeated for this URI.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(TRACK));
        assertEquals(TRACK, all("AudioCache.broadcast.DOWNLOADING").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(progressNotifications.isEmpty());
        Notification last = progressNotifications.get(progressNotifications.size() - 1);
        assertNotNull(last);
        // The last progress snapshot must show the finished state: with a served file of N bytes,
        // both max and progress read N.
        assertEquals(app.getString(R.string.status_downloading), last.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        byte[] served = Files.readAllBytes(new File("stubs/media/track1.wav").toPath());
        assertEquals(served.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(served.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        // After completion the notification is cancelled and the service has left the foreground.
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(service).isForegroundStopped());

        // getFilePath places the file directly in getCacheDirectory; its contents must equal the
        // served file byte for byte.
        String path = service.getFilePath(TRACK);
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(served, Files.readAllBytes(new File(path).toPath()));
        // The partial file named with TEMP_SUFFIX no longer exists once the download has
        // completed.
        assertFalse(new File(path + FileDownloader.TEMP_SUFFIX).exists());
        assertTrue(service.isCached(TRACK));
        CacheItem item = service.getCacheItem(TRACK);
        // A completed download marks the record as kept as well as DOWNLOADED.
        assertTrue(item.keep);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // getFilePath accepts the record's fileName as well as the URI and yields the same path.
        assertEquals(path, service.getFilePath(item.fileName));
        // AUTOPLAY true with an AUTOPLAY_INTENT must send that intent exactly once.
        assertEquals(1, countSent("test.AUTOPLAY"));
    }

    @Test
    public void downloadOfACachedFileAnswersAlreadyInCacheWithoutNotification() throws Exception {
        open(host, service);
        // cacheFile writes three bytes at the cached path and clears received, so only replies to
        // the download below are checked.
        String path = cacheFile(TRACK);
        sendDownload(TRACK);
        host.runUntil(() -> !all("AudioCache.broadcast.ALREADY_IN_CACHE").isEmpty());

        Intent answer = all("AudioCache.broadcast.ALREADY_IN_CACHE").get(0);
        assertEquals(TRACK, answer.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, answer.getStringExtra(P + "extra.TO_PATH"));
        // The cached URI is answered without entering the foreground or posting a notification,
        // and no QUEUED status is ever sent for it.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        assertTrue(service.isCached(TRACK));
        assertFalse(statuses(TRACK).contains("QUEUED"));
    }

    @Test
    public void downloadRefusedByTheServerEndsInErrorWithTheMessage() throws Exception {
        open(host, service);
        // The server answers one URL with 404 and the other with an HTML page; each failure must
        // end in ERROR with the reason in its message.
        String missing = "http://127.0.0.1:8099/audio/missing.wav";
        String html = "http://127.0.0.1:8099/7.html";
        sendDownload(missing);
        sendDownload(html);
        // errorMessage stays null until an ERROR for that URI arrives, so this waits for both
        // failures.
        host.runUntil(() -> errorMessage(missing) != null && errorMessage(html) != null);

        assertTrue(errorMessage(missing).contains("404"));
        assertTrue(errorMessage(html).contains("text/html"));
        // A failed download may leave neither the final file nor the partial one.
        for (String uri : new String[]{missing, html}) {
            assertEquals(CacheState.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(new File(service.getFilePath(uri) + FileDownloader.TEMP_SUFFIX).exists());
        }
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDuringADownloadOrWhileQueuedEndsItCancelledWithoutPartialFile() throws Exception {
        open(host, service);
        // Used as the download still running when cancelled; the wait below needs both a
        // DOWNLOADING status and a progress snapshot before the partial file is checked.
        String live = "http://127.0.0.1:8099/live";
        sendDownload(live);
        host.runUntil(() -> statuses(live).contains("DOWNLOADING") && !progressNotifications.isEmpty());
        String path = service.getFilePath(live);
        assertTrue(new File(path + FileDownloader.TEMP_SUFFIX).exists());
        // Sent while the first download runs, so it waits in the queue and gives the queued-cancel
        // case.
        sendDownload(TRACK);
        host.runUntil(() -> statuses(TRACK).contains("QUEUED"));

        // TRACK is cancelled while still queued, so its statuses are only QUEUED then CANCELLED,
        // and no file is written for it.
        service.cancelDownload(TRACK);
        service.cancelDownload(live);
        host.runUntil(() -> statuses(live).contains("CANCELLED") && statuses(TRACK).contains("CANCELLED"));

        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statuses(TRACK));
        assertFalse(new File(service.getFilePath(TRACK)).exists());
        assertEquals(CacheState.CANCELLED, service.getStatus(live));
        assertFalse(service.isCached(live));
        // Cancelling mid-transfer removes the partial file and never produces a final one.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + FileDownloader.TEMP_SUFFIX).exists());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void recordsAreSavedToTheCacheFileAndLoadedBackByANewService() throws Exception {
        open(host, service);
        // Records are set directly, with no download; onDestroy must write them to SHARED, which
        // the wait below checks in app file storage.
        service.setKeep(TRACK, true);
        service.setStatus(TRACK, CacheState.DOWNLOADED);
        service.setProgress(TRACK, 12000);
        service.setStatus(TRACK2, CacheState.PAUSED);
        service.setProgress(TRACK2, 3000);
        service.onDestroy();
        host.runUntil(() -> app.getFileStreamPath(SHARED).exists());

        // Dropping the static map makes the new service read the records from the file rather than
        // reuse the map left in memory.
        AudioCacheService.putCacheMap(SHARED, null);
        Host host2 = new Host();
        AudioCacheService again = host2.service(AudioCacheService.class);
        created.add(again);
        // Cleared so open waits for the new service's LOADED reply and not the old one.
        received.clear();
        open(host2, again);

        assertTrue(again.isCached(TRACK));
        assertEquals(CacheState.DOWNLOADED, again.getStatus(TRACK));
        assertEquals(12000, again.getProgress(TRACK));
        // TRACK2 was neither kept nor DOWNLOADED, so it is not cached, yet its PAUSED status and
        // progress of 3000 survive the round trip.
        assertFalse(again.isCached(TRACK2));
        assertEquals(CacheState.PAUSED, again.getStatus(TRACK2));
        assertEquals(3000, again.getProgress(TRACK2));
    }

    @Test
    public void theScreenFileIsMergedIntoTheSharedFileAndASwitchSavesAndLeavesIt() throws Exception {
        // The shared file holds the cached TRACK and the screen's own file holds the paused
        // progress of TRACK2; both are written before the service opens them.
        AudioCacheMap shared = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        shared.setKeep(TRACK, true);
        shared.setStatus(TRACK, CacheState.DOWNLOADED);
        AudioCacheSaver.writeFile(app, SHARED, shared);
        AudioCacheMap own = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        own.setProgressStatus(TRACK2, 7000, CacheState.PAUSED);
        AudioCacheSaver.writeFile(app, OWN, own);

        open(host, service);
        // open only waits for SHARED, so this waits for the merged file too.
        host.runUntil(() -> loaded(OWN));
        assertTrue(service.isCached(TRACK));
        assertEquals(7000, service.getProgress(TRACK2));
        assertEquals(CacheState.PAUSED, service.getStatus(TRACK2));
        // After the merge the screen's own file is deleted; its records now live in the shared
        // map.
        assertFalse(app.getFileStreamPath(OWN).exists());

        // Switching saves the current map to SHARED before leaving it, and the new file holds
        // neither record, so the progress that read 7000 now reads 0.
        service.switchToFile("Podcast31518_cache.dat");
        host.runUntil(() -> !all("AudioCache.broadcast.SAVED").isEmpty());
        assertFalse(service.isCached(TRACK));
        assertEquals(0, service.getProgress(TRACK2));
        // Read straight from disk, the saved file holds both the shared record and the merged one.
        AudioCacheMap saved = AudioCacheLoader.readFile(app.getFileStreamPath(SHARED));
        assertTrue(saved.isCached(TRACK));
        assertEquals(7000, saved.getProgress(TRACK2));
    }

    @Test
    public void deleteRemovesTheCachedFileAndItsRecord() throws Exception {
        open(host, service);
        String path = cacheFile(TRACK);
        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", TRACK);
        app.startService(delete);
        host.runUntil(() -> !all("AudioCache.broadcast.DELETED").isEmpty());

        assertEquals(TRACK, all("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(TRACK));
        // getCacheItem still returns an item after the delete, but with keep cleared and its
        // status moved off DOWNLOADED.
        assertFalse(service.getCacheItem(TRACK).keep);
        assertNotEquals(CacheState.DOWNLOADED, service.getStatus(TRACK));
    }

    @Test
    public void withoutWritableStorageDownloadAndDeleteDoNothing() throws Exception {
        open(host, service);
        String path = cacheFile(TRACK);
        // Switched after cacheFile, so the cached file was written while storage was still
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        sendDownload(TRACK2);
        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", TRACK);
        app.startService(delete);
        // A fixed run rather than runUntil, because success here is the absence of any reply.
        host.run(500);

        assertTrue(statuses(TRACK2).isEmpty());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(all("AudioCache.broadcast.DELETED").isEmpty());
        assertTrue(new File(path).exists());
        assertTrue(service.isCached(TRACK));
    }

    @Test
    public void downloadFetchesAVanishedCachedFileAndResumesAPartialOne() throws Exception {
        open(host, service);
        // TRACK is recorded as DOWNLOADED with no file on disk, so the download must fetch it
        // again instead of answering ALREADY_IN_CACHE.
        service.setKeep(TRACK, true);
        service.setStatus(TRACK, CacheState.DOWNLOADED);
        byte[] served2 = Files.readAllBytes(new File("stubs/media/track2.wav").toPath());
        service.setStatus(TRACK2, CacheState.NONE);
        // Holds the first 10000 bytes of track2; each TRACK2 progress report must pass 10000 with
        // the full length as total, showing the download went on from this partial file.
        File part = new File(service.getFilePath(TRACK2) + FileDownloader.TEMP_SUFFIX);
        part.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(served2, 0, 10000);
        }
        sendDownload(TRACK);
        sendDownload(TRACK2);
        // Two DOWNLOADED replies are needed, one for each URI.
        host.runUntil(() -> all("AudioCache.broadcast.DOWNLOADED").size() == 2);

        assertArrayEquals(Files.readAllBytes(new File("stubs/media/track1.wav").toPath()),
                Files.readAllBytes(new File(service.getFilePath(TRACK)).toPath()));
        assertArrayEquals(served2, Files.readAllBytes(new File(service.getFilePath(TRACK2)).toPath()));
        assertFalse(part.exists());
        for (Intent progress : all("FileDownloader.broadcast.PROGRESS")) {
            if (TRACK2.equals(progress.getStringExtra(P + "extra.FROM_URI"))) {
                assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0) > 10000);
                assertEquals(served2.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
            }
        }
        assertTrue(service.isCached(TRACK2));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadRequestedBeforeAScreenSelectsTheCacheFileIsKeptInIt() throws Exception {
        // The record written here must survive a download that ends before this file is loaded.
        AudioCacheMap shared = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        shared.setProgress(TRACK2, 5000);
        AudioCacheSaver.writeFile(app, SHARED, shared);
        // Built first, as building a service idles the main thread and would hand on the replies held below.
        FileDownloader downloader = host.service(FileDownloader.class);
        AudioCacheLoader loader = host.service(AudioCacheLoader.class);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(P + "extra.FROM_URI", TRACK);
        // Called directly, so the download is requested before any cache file is selected.
        service.onStartCommand(download, 0, 1);
        // Starts the load of SHARED; its reply is held along with the download's.
        service.switchToFile(SHARED);
        // The download ends and the loader registers the file's map before either reply is handled.
        handOnAndWait(downloader);
        handOnAndWait(loader);
        // Only now are the held replies handled; the map must still contain the new download and
        // the file's TRACK2 progress of 5000.
        open(host, service);
        host.runUntil(() -> statuses(TRACK).contains("DOWNLOADED"));

        assertTrue(service.isCached(TRACK));
        assertTrue(new File(service.getFilePath(TRACK)).exists());
        assertEquals(5000, service.getProgress(TRACK2));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    /** Selects the cache files as Podcast31517 does once the service is bound, and waits for the shared file. */
    private void open(Host h, AudioCacheService s) {
        s.switchToFile(SHARED);
        s.mergeCacheFile(OWN);
        // An ERROR also ends the wait, so a failed load does not hang the test; the test's own
        // assertions then fail.
        h.runUntil(() -> loaded(SHARED) || !all("AudioCache.broadcast.ERROR").isEmpty());
    }

    /** Hands the next started intent to its service and waits until it is handled, its replies held on the main thread. */
    private void handOnAndWait(IntentService s) throws InterruptedException {
        // startId 100 is what getStopSelfId is compared with: an IntentService stops itself with
        // the id of the last intent it handled, so reading 100 means this intent is done.
        s.onStartCommand(shadowOf(app).getNextStartedService(), 0, 100);
        // Polls at most 300 times at 50 ms, about 15 seconds, then returns even if the intent was
        // not handled.
        for (int i = 0; i < 300 && shadowOf(s).getStopSelfId() != 100; i++) {
            Thread.sleep(50);
        }
    }

    /** A file downloaded earlier: the record is kept and the file is in the cache directory. */
    private String cacheFile(String uri) throws Exception {
        service.setKeep(uri, true);
        service.setStatus(uri, CacheState.DOWNLOADED);
        String path = service.getFilePath(uri);
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[]{1, 2, 3});
        }
        // Clears the replies to the record changes above, so tests see only what follows.
        received.clear();
        return path;
    }

    private void sendDownload(String uri) {
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(P + "extra.FROM_URI", uri);
        // AUTOPLAY false, so no autoplay intent is expected from these downloads.
        download.putExtra(P + "extra.AUTOPLAY", false);
        app.startService(download);
    }

    private List<Intent> all(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : received) {
            if ((P + action).equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    private List<String> statuses(String uri) {
        List<String> result = new ArrayList<>();
        for (Intent intent : all("AudioCache.broadcast.STATUS_CHANGE")) {
            // Status replies carry the URI in extra.FILE, which is how one download's statuses are
            // told apart from another's.
            if (uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                result.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return result;
    }

    private String errorMessage(String uri) {
        for (Intent intent : all("AudioCache.broadcast.ERROR")) {
            if (uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                return intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            }
        }
        // Returns null until an ERROR for this URI arrives, which lets runUntil poll it.
        return null;
    }

    private boolean loaded(String fileName) {
        for (Intent intent : all("AudioCache.broadcast.LOADED")) {
            if (fileName.equals(intent.getStringExtra(P + "extra.FILENAME"))) {
                return true;
            }
        }
        return false;
    }

    private int countSent(String action) {
        int count = 0;
        // Looks at the application's sent broadcasts, where a PendingIntent broadcast is recorded,
        // not at the local ones in received.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
