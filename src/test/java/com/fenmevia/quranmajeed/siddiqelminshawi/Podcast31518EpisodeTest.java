/*
 * Robolectric tests for the Podcast31518_Episode detail screen, which reuse await and pick from
 * Podcast31518Test. One test opens the screen from a tapped list row and drives play, seek, pause,
 * reopen, rewind and stop. The other two switch the default play mode to download through
 * downloadMode and check a completed download, deletion, cancellation and a server error. setUp
 * resets the static cache map and current playlist and takes the AudioService that the assertions
 * read, and open gives each screen host.run(300) before it is used.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import static com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518Test.await;
import static com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518Test.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Podcast31518EpisodeTest {

    private Host host;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Host.decodeAll();
        // The cache map and the manager's current playlist are static, so they are cleared for
        // each test.
        AudioCacheService.putCacheMap(Podcast31518.AUDIO_CACHE_DAT, null);
        Podcast31518_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        service = host.service(AudioService.class);
    }

    @Test
    public void tappedEpisodeShowsItsDetailsPlaysSeeksPausesKeepsThePositionRewindsAndStops() {
        ActivityController<Podcast31518> list = Podcast31518Test.open(host);
        // Tapping row 1 should start the episode screen, and the captured intent is later used to
        // open that screen twice.
        Podcast31518Test.row(list.get(), 1).performClick();
        Intent tapped = shadowOf(list.get()).getNextStartedActivity();
        list.pause().stop();

        ActivityController<Podcast31518_Episode> screen = open(tapped);
        Podcast31518_Episode episode = screen.get();
        assertEquals("track2", text(episode, R.id.title_text));
        // Row 1 is the second of the feed's three episodes, so x_of_y is filled with 2 and 3.
        assertEquals(episode.getString(R.string.x_of_y, 2, 3), text(episode, R.id.track_text));
        // The description is expected to give the file name and its size, here the byte count of
        // the stub track2.wav.
        assertEquals("track2.wav, 24044 bytes", text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        await(host, service::isPrepared);
        assertTrue(service.isStreaming());
        assertEquals("track2", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // setProgress reports fromUser as false, so the listener is called directly with true to
        // act like a drag; the service position should then reach 12000 ms.
        seekBar.setProgress(12000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.run(1500);
        assertTrue(String.valueOf(service.getCurrentPosition()), service.getCurrentPosition() >= 12000);

        episode.findViewById(R.id.pause).performClick();
        host.run(200);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        // The paused position is kept to compare with the reopened screen, and the cache service's
        // stored progress for the item should be at least the 12000 ms seek.
        int kept = service.getCurrentPosition();
        assertTrue(host.service(AudioCacheService.class).getProgress(service.getCurrentItem().uri) >= 12000);
        screen.pause().stop().destroy();

        // Reopening with the same intent should restore the seek bar and the current-time text
        // from the kept position.
        Podcast31518_Episode again = open(tapped).get();
        SeekBar shown = again.findViewById(R.id.seekbar);
        assertEquals(kept, shown.getProgress());
        assertEquals(TimeFormatter.formatMillis(kept), text(again, R.id.time_current));

        // Rewind is expected to zero the service position, the seek bar and the stored progress.
        shadowOf(again).clickMenuItem(R.id.rewind);
        host.run(100);
        assertEquals(0, service.getCurrentPosition());
        assertEquals(0, shown.getProgress());
        assertEquals(0, host.service(AudioCacheService.class).getProgress(service.getCurrentItem().uri));

        shadowOf(again).clickMenuItem(R.id.stop);
        host.run(200);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, again.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void inDownloadModePlayDownloadsThenPlaysTheFileAndTheControlsMenuDeletesAndCancels() {
        // The feed's episodes and an endless one, whose download runs until it is cancelled.
        Playlist playlist = downloadMode(new String[]{"http://127.0.0.1:8099/feed/Podcast31518.xml", "http://127.0.0.1:8099/live"},
                new String[]{"PODCAST_FEED", "REMOTE_FILE"});
        AudioCacheService cache = host.service(AudioCacheService.class);

        // In download mode, play should download instead of stream: the cached file must match the
        // stub track1.wav in size, and the player must stay stopped.
        ActivityController<Podcast31518_Episode> screen = open(new Intent().putExtra("TRACK_INDEX", 0));
        Podcast31518_Episode episode = screen.get();
        episode.findViewById(R.id.play).performClick();
        String uri = playlist.getUri(0);
        await(host, () -> cache.isCached(uri));
        File file = new File(cache.getFilePath(uri));
        assertEquals(new File("stubs/media/track1.wav").length(), file.length());
        assertTrue(service.isStopped());
        assertEquals(episode.getString(R.string.status_downloaded), text(episode, R.id.status_text));

        // Once the file is cached, a second play should play it from the cache.
        episode.findViewById(R.id.play).performClick();
        await(host, service::isPrepared);
        assertTrue(service.isPlayingFromCache());

        // Long-pressing the buttons view opens the controls context menu, which offers delete for
        // a downloaded episode.
        pick(host, episode.findViewById(R.id.buttons), R.string.audio_context_menu_delete);
        await(host, () -> !file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // Index 3 is the endless entry that follows the feed's three episodes in the built list.
        screen.newIntent(new Intent().putExtra("TRACK_INDEX", 3));
        String endless = playlist.getUri(3);
        episode.findViewById(R.id.play).performClick();
        await(host, () -> cache.getStatus(endless) == CacheItem.CacheState.DOWNLOADING);
        pick(host, episode.findViewById(R.id.buttons), R.string.audio_context_menu_cancel_download);
        await(host, () -> cache.getStatus(endless) == CacheItem.CacheState.CANCELLED);
        // After cancelling, neither the temporary file nor the final file should remain.
        assertFalse(new File(cache.getFilePath(endless) + FileDownloader.TEMP_SUFFIX).exists());
        assertFalse(new File(cache.getFilePath(endless)).exists());
        assertEquals(episode.getString(R.string.status_cancelled), text(episode, R.id.status_text));
    }

    @Test
    public void aFailedDownloadShowsTheServersError() {
        Playlist playlist = downloadMode(new String[]{"http://127.0.0.1:8099/audio/missing.wav"}, new String[]{"REMOTE_FILE"});
        AudioCacheService cache = host.service(AudioCacheService.class);
        Podcast31518_Episode episode = open(new Intent().putExtra("TRACK_INDEX", 0)).get();

        episode.findViewById(R.id.play).performClick();
        String uri = playlist.getUri(0);
        await(host, () -> cache.getStatus(uri) == CacheItem.CacheState.ERROR);
        // The extra host.run gives the screen time to show the error after the cache state
        // changes.
        host.run(200);
        // A missing file on the server should surface as "HTTP 404 Not Found" in the status text,
        // and no file should be written.
        assertEquals(episode.getString(R.string.error_message, "HTTP 404 Not Found"), text(episode, R.id.status_text));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(service.isStopped());
    }

    /** Sets the play mode to download, mounts the cache storage and hands the episode screen a list of these tracks. */
    private static Playlist downloadMode(String[] files, String[] types) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PodcastPreferencesFragment.DEFAULT_PLAY_MODE, PlayMode.DOWNLOAD.name()).commit();
        // Before build, the builder is given the episode screen as its detail activity, so the
        // list names that class.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast31518/podcast_playlist_2", null);
        builder.detailActivityName = Podcast31518_Episode.class.getName();
        String[] texts = new String[files.length];
        // The two text arrays are filled with one empty string per file, and the same array is
        // passed for both.
        Arrays.fill(texts, "");
        Playlist playlist = builder.addTracks(files, texts, texts, types).build();
        // Set as the manager's current playlist, which the episode screen is opened against by
        // TRACK_INDEX.
        Podcast31518_PlaylistManager.setCurrentPlaylist(playlist);
        return playlist;
    }

    private ActivityController<Podcast31518_Episode> open(Intent intent) {
        // Copying the intent and setting its class makes both a captured list intent and a bare
        // extras-only intent target the episode screen.
        ActivityController<Podcast31518_Episode> controller = Robolectric.buildActivity(Podcast31518_Episode.class,
                new Intent(intent).setClass(RuntimeEnvironment.getApplication(), Podcast31518_Episode.class)).setup();
        host.run(300);
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
