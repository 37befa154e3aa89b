/*
 * Drives the Podcast31517 list screen and its episode screen end to end, with Host standing in for
 * the services and the stub server supplying the feed and media. openEpisode builds the list,
 * gives it 3 s of host time to load, clicks a row and opens the episode screen from the captured
 * intent. Tests then act through clicks and menu items and advance with host.run, so started
 * services and the main looper make progress. The same AudioService and AudioCacheService
 * instances come from host.service, so their state can be checked between steps. Preferences
 * switch to download play mode, and the external storage state is faked to reach the storage error
 * path.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Podcast31517EpisodeTest {

    /**
     * The cache service's state is looked up by these remote URIs of the second and third stub
     * episodes.
     */
    private static final String TRACK2 = "http://127.0.0.1:8099/audio/track2.wav";
    private static final String TRACK3 = "http://127.0.0.1:8099/audio/track3.wav";

    private Host host;
    private Intent episodeIntent;
    /**
     * Kept as a field because one test reopens the list after closing the episode screen.
     */
    private ActivityController<Podcast31517> list;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        // Every data source prepares as a 30 s track, hence the "0:30" total.
        Host.decodeAll();
        // A new Host per test creates and binds fresh service instances for the screens.
        host = new Host();
    }

    @Test
    public void tappingAnEpisodeShowsIt() {
        Podcast31517_Episode screen = openEpisode(1).get();

        assertEquals(Podcast31517_Episode.class.getName(), episodeIntent.getComponent().getClassName());
        assertEquals("track2", text(screen, R.id.title_text));
        // Position 1 is the second of the three stub episodes.
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.date_text).getVisibility());
        assertFalse(text(screen, R.id.date_text).isEmpty());
        // The description is the stub feed's file name and size.
        assertEquals("track2.wav, 24044 bytes", text(screen, R.id.description_text));
    }

    @Test
    public void playPauseSeekStopRewindAndTheKeptPosition() {
        ActivityController<Podcast31517_Episode> controller = openEpisode(1);
        Podcast31517_Episode screen = controller.get();
        AudioService player = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);

        screen.findViewById(R.id.play).performClick();
        assertEquals("Streaming", text(screen, R.id.status_text));
        // host.run lets the services handle their started intents. The extra 2 s of looper time
        // then advances playback, so the current time moves past 0:00.
        host.run(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(player.isPlaying());
        assertTrue(player.isStreaming());
        assertEquals(TRACK2, player.getCurrentItem().uri);
        assertEquals("0:30", text(screen, R.id.time_total));
        assertEquals("Streaming", text(screen, R.id.status_text));
        assertEquals(CacheItem.CacheState.STREAMING, cache.getStatus(TRACK2));
        assertNotEquals("0:00", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.run(300);
        assertTrue(player.isPaused());
        assertEquals("Paused", text(screen, R.id.status_text));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Passing fromUser as true acts like the user dragging the bar to 20000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        host.run(100);
        assertEquals(20000, player.getCurrentPosition());
        assertEquals("0:20", text(screen, R.id.time_current));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run(300);
        assertTrue(player.isStopped());
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(TRACK2));
        // The position at stop, 20000 ms, is kept as the cache entry's progress.
        assertEquals(20000, cache.getProgress(TRACK2));

        // The screen is destroyed and rebuilt from the same intent to check that the kept position
        // reaches a fresh screen.
        controller.pause().stop().destroy();
        // The stub feed gives no durations; with a known one the bar can hold the saved position.
        Podcast31517_PlaylistManager.getLoadedPlaylist().getItem(1).duration = 30;
        screen = Robolectric.buildActivity(Podcast31517_Episode.class, episodeIntent).setup().get();
        host.run(500);
        assertEquals(20000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:20", text(screen, R.id.time_current));

        screen.findViewById(R.id.play).performClick();
        host.run(1000);
        // Playback resumes from the kept position, not from zero.
        assertTrue(player.getCurrentPosition() >= 20000);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.rewind));
        // Rewind clears the kept progress before any host time passes; the player reaches the
        // start only after the next run.
        assertEquals(0, cache.getProgress(TRACK2));
        assertEquals("0:00", text(screen, R.id.time_current));
        host.run(100);
        assertTrue(player.getCurrentPosition() < 1000);
    }

    @Test
    public void downloadModeDownloadsThenPlaysTheFileAndTheControlsMenuCancelsAndDeletes() {
        // Download mode needs mounted external storage. Without it, play shows a toast instead, as
        // the next test checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloadMode();
        Podcast31517_Episode screen = openEpisode(2).get();
        AudioService player = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        View play = screen.findViewById(R.id.play);

        play.performClick();
        // In download mode a click queues the file instead of playing it.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(TRACK3));
        Podcast31517Test.choose(play, "Cancel download");
        host.run(1000);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(TRACK3));
        assertEquals("Cancelled", text(screen, R.id.status_text));
        assertFalse(player.isPlaying());

        final List<String> shown = new ArrayList<>();
        final Podcast31517_Episode episode = screen;
        IntentFilter progress = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // On each PROGRESS broadcast, the receiver snapshots the status text and the progress bar,
        // so the first and last updates can be checked.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
                shown.add(text(episode, R.id.status_text) + " " + bar.getProgress() + "/" + bar.getMax() + " " + bar.getVisibility());
            }
        }, progress);
        play.performClick();
        host.run(3000);
        assertTrue(shown.toString(), shown.get(0).startsWith("Downloading ") && shown.get(0).endsWith(" " + View.VISIBLE));
        // The last update shows the bar at its maximum and already gone.
        assertEquals("Downloading 32 kB of 32 kB 31/31 " + View.GONE, shown.get(shown.size() - 1));
        assertEquals("Downloaded", text(screen, R.id.status_text));
        File file = new File(cache.getFilePath(TRACK3));
        assertTrue(file.exists());
        // A finished download does not start playback; the next click plays the cached file.
        assertFalse(player.isPlaying());

        play.performClick();
        host.run(1000);
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingFromCache());
        assertEquals("Playing", text(screen, R.id.status_text));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run(300);
        // Delete from the play button's menu, offered once playback has stopped, removes both the
        // file and the cache entry.
        Podcast31517Test.choose(play, "Delete");
        host.run(1000);
        assertFalse(file.exists());
        assertFalse(cache.isCached(TRACK3));
        assertEquals("Deleted", text(screen, R.id.status_text));
    }

    @Test
    public void downloadModeReportsMissingStorageAndAFailedDownload() throws Exception {
        downloadMode();
        String gone = "http://127.0.0.1:8099/audio/gone.wav";
        // The stub server has no such file, so this download fails.
        savePlaylist(gone, "gone", "REMOTE_FILE");
        // With storage unmounted, the first click shows the storage error toast and leaves the
        // cache state at NONE.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Podcast31517_Episode screen = openEpisode(0).get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals("gone", text(screen, R.id.title_text));

        screen.findViewById(R.id.play).performClick();
        assertEquals(screen.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(CacheItem.CacheState.NONE, cache.getStatus(gone));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.findViewById(R.id.play).performClick();
        host.run(2000);
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(gone));
        // The status text reports the failed request's HTTP status.
        assertEquals("Error: HTTP 404 Not Found", text(screen, R.id.status_text));
    }

    @Test
    public void aDownloadedEpisodesRowMenuPlaysTheFileAndDeletesIt() {
        downloadMode();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Podcast31517_Episode> episode = openEpisode(2);
        AudioService player = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        episode.get().findViewById(R.id.play).performClick();
        host.run(2000);
        File file = new File(cache.getFilePath(TRACK3));
        assertTrue(file.exists());
        // Closing the episode screen and restarting the list brings the list back to the front
        // after the download.
        episode.pause().stop().destroy();
        list.restart().resume();
        host.run(1000);

        // The row menu of the downloaded episode offers Play, which plays from the cache.
        Podcast31517Test.choose(Podcast31517Test.row(list.get(), 2), "Play");
        host.run(1000);
        assertTrue(player.isPlayingFromCache());

        list.get().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run(300);
        Podcast31517Test.choose(Podcast31517Test.row(list.get(), 2), "Delete");
        host.run(1000);
        assertFalse(file.exists());
        assertEquals(list.get().getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playOfAnAssetEpisodeBeforeTheCacheServiceConnectsStartsIt() throws Exception {
        savePlaylist("track1.wav", "one", "ASSET");
        // The list is built right after the save, so its load reads the one ASSET episode.
        list = Robolectric.buildActivity(Podcast31517.class).setup();
        host.run(3000);
        Podcast31517Test.row(list.get(), 0).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        list.pause().stop();
        // Only create and start run here, unlike setup, so the screen has not been resumed when
        // play is clicked.
        Podcast31517_Episode screen = Robolectric.buildActivity(Podcast31517_Episode.class, intent).create().start().get();

        screen.findViewById(R.id.play).performClick();
        host.run(1000);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        // An asset item keeps its plain file name as its URI.
        assertEquals("track1.wav", player.getCurrentItem().uri);
    }

    /** Saves a one-episode list as the manager writes it, for the list screen to load. */
    private static void savePlaylist(String uri, String title, String type) throws Exception {
        // uri, title and type go into the JSON as they are, without escaping, so they must not
        // contain quotes. The timestamp is the current time, so the list is as new as possible
        // when the screen loads it.
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"playlistId\":\"Podcast31517/podcast_playlist_1\","
                + "\"sortOrder\":0,\"source\":\"MANUAL\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\","
                + "\"items\":[{\"uri\":\"" + uri + "\",\"title\":\"" + title + "\",\"type\":\"" + type + "\",\"duration\":0}]}";
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Podcast31517_playlist.json", 0)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void downloadMode() {
        // commit writes synchronously, so the mode is in place before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PodcastPreferencesFragment.DEFAULT_PLAY_MODE, PlayMode.DOWNLOAD.name()).commit();
    }

    private ActivityController<Podcast31517_Episode> openEpisode(int position) {
        list = Robolectric.buildActivity(Podcast31517.class).setup();
        // 3 s of host time lets the list load its playlist and show its rows before a row is
        // clicked.
        host.run(3000);
        Podcast31517Test.row(list.get(), position).performClick();
        // Robolectric records the started activity instead of launching it, so the test builds the
        // episode screen from that intent.
        episodeIntent = shadowOf(list.get()).getNextStartedActivity();
        // Pausing and stopping the list matches what happens when the episode screen covers it.
        list.pause().stop();
        ActivityController<Podcast31517_Episode> episode = Robolectric.buildActivity(Podcast31517_Episode.class, episodeIntent).setup();
        // The 500 ms let the episode screen's services respond before the test acts.
        host.run(500);
        return episode;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
