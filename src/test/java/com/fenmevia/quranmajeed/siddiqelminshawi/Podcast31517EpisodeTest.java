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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Podcast31517EpisodeTest {

    private static final String TRACK2 = "http://127.0.0.1:8099/audio/track2.wav";
    private static final String TRACK3 = "http://127.0.0.1:8099/audio/track3.wav";

    private Host host;
    private Intent episodeIntent;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Host.decodeAll();
        host = new Host();
    }

    @Test
    public void tappingAnEpisodeShowsIt() {
        Podcast31517_Episode screen = openEpisode(1).get();

        assertEquals(Podcast31517_Episode.class.getName(), episodeIntent.getComponent().getClassName());
        assertEquals("track2", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.date_text).getVisibility());
        assertFalse(text(screen, R.id.date_text).isEmpty());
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
        host.run(3000);
        assertTrue(player.isPlaying());
        assertTrue(player.isStreaming());
        assertEquals(TRACK2, player.getCurrentItem().uri);
        assertEquals("0:30", text(screen, R.id.time_total));
        assertNotEquals("0:00", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.run(300);
        assertTrue(player.isPaused());
        assertEquals("Paused", text(screen, R.id.status_text));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        host.run(100);
        assertEquals(20000, player.getCurrentPosition());
        assertEquals("0:20", text(screen, R.id.time_current));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run(300);
        assertTrue(player.isStopped());
        assertEquals(20000, cache.getProgress(TRACK2));

        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(Podcast31517_Episode.class, episodeIntent).setup().get();
        host.run(500);
        System.out.println("DBG " + cache.getProgress(TRACK2) + " max=" + ((SeekBar) screen.findViewById(R.id.seekbar)).getMax() + " t=" + text(screen, R.id.time_current));
        assertEquals(20000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:20", text(screen, R.id.time_current));

        screen.findViewById(R.id.play).performClick();
        host.run(1000);
        assertTrue(player.getCurrentPosition() >= 20000);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.rewind));
        assertTrue(player.getCurrentPosition() < 1000);
        assertEquals(0, cache.getProgress(TRACK2));
    }

    @Test
    public void downloadModeDownloadsThenPlaysTheFileAndTheControlsMenuCancelsAndDeletes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PodcastPreferencesFragment.DEFAULT_PLAY_MODE, PlayMode.DOWNLOAD.name()).commit();
        Podcast31517_Episode screen = openEpisode(2).get();
        AudioService player = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        View play = screen.findViewById(R.id.play);

        play.performClick();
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
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
                shown.add(text(episode, R.id.status_text) + " " + bar.getProgress() + "/" + bar.getMax() + " " + bar.getVisibility());
            }
        }, progress);
        play.performClick();
        host.run(3000);
        assertEquals("[]", shown.toString());
        assertEquals("Downloaded", text(screen, R.id.status_text));
        File file = new File(cache.getFilePath(TRACK3));
        assertTrue(file.exists());
        assertFalse(player.isPlaying());

        play.performClick();
        host.run(1000);
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingFromCache());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run(300);
        Podcast31517Test.choose(play, "Delete");
        host.run(1000);
        assertFalse(file.exists());
        assertFalse(cache.isCached(TRACK3));
        assertEquals("Deleted", text(screen, R.id.status_text));
    }

    private ActivityController<Podcast31517_Episode> openEpisode(int position) {
        ActivityController<Podcast31517> list = Robolectric.buildActivity(Podcast31517.class).setup();
        host.run(3000);
        Podcast31517Test.row(list.get(), position).performClick();
        episodeIntent = shadowOf(list.get()).getNextStartedActivity();
        list.pause().stop();
        ActivityController<Podcast31517_Episode> episode = Robolectric.buildActivity(Podcast31517_Episode.class, episodeIntent).setup();
        host.run(500);
        return episode;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
