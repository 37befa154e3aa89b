/*
 * Drives AudioService as the screens do. setUp registers a decoded duration for each of the three
 * track URLs with ShadowMediaPlayer, records each STATE_CHANGED, POSITION_CHANGED and ERROR
 * broadcast as a short text carrying its state or message, and binds to the service with the START
 * intent. Tests give a playlist straight to the service with handOver, send action intents through
 * send, and advance the main looper's clock past a track's duration so the track reaches its end.
 * The recorded events, the service's getters and the first posted notification then show the
 * playback state. tearDown unregisters the receiver and clears the static map for audio_cache.dat
 * that the cache test registers.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of every action, broadcast and extra name built or matched here.
     */
    static final String P = "com.fenmevia.quranmajeed.siddiqelminshawi.";
    /**
     * Base of the track URLs; appending 1.wav, 2.wav or 3.wav gives the tracks used by threeTracks
     * and setUp.
     */
    static final String URL = "http://127.0.0.1:8099/audio/track";
    // the stub media: track1.wav 1 s, track2.wav 1.5 s, track3.wav 2 s
    static final int[] DURATIONS = {1000, 1500, 2000};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the prefix and "broadcast.", then appends the state or the error message, so
            // an event reads "STATE_CHANGED Playing" or "ERROR Cannot open track3.wav".
            String name = intent.getAction().substring((P + "broadcast.").length());
            if (intent.hasExtra(P + "extra.STATE"))
                name += " " + intent.getStringExtra(P + "extra.STATE");
            if (intent.hasExtra(P + "extra.ERROR_MESSAGE"))
                name += " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            events.add(name);
        }
    };
    private Host host;
    private AudioService service;

    @Before
    public void setUp() {
        // Each URL decodes with its own duration, so the tests can time a track's end with
        // idleFor.
        for (int i = 0; i < 3; i++)
            decodes(URL + (i + 1) + ".wav", DURATIONS[i]);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        host = new Host();
        service = bind();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    static void decodes(String dataSource, int durationMs) {
        // The 20 is ShadowMediaPlayer's preparation delay in milliseconds; the 100 ms runs in send
        // are long enough for preparation to finish.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dataSource), new ShadowMediaPlayer.MediaInfo(durationMs, 20));
    }

    static Playlist threeTracks(String id) {
        String[] files = {URL + "1.wav", URL + "2.wav", URL + "3.wav"};
        String[] types = {"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"};
        // The titles One, Two and Three sit at indexes 0, 1 and 2, which the tests read back
        // through getCurrentItem().title.
        return new Playlist.PlaylistBuilder(id, "Tracks")
                .addTracks(files, new String[] {"One", "Two", "Three"}, new String[3], types).build();
    }

    /** Binds as the screens do, with the START intent, and takes the service from its binder. */
    private AudioService bind() {
        // A one-element array, because the anonymous connection cannot assign a local variable.
        final AudioService[] bound = new AudioService[1];
        app.bindService(new Intent(P + "audio.action.START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder holding the service by reference; get() yields the
                // running instance the tests drive.
                bound[0] = ((ServiceBinder<AudioService>) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the host so onServiceConnected has been called before bound[0] is read.
        host.run(0);
        return bound[0];
    }

    private Intent action(String name) {
        return new Intent(P + "audio.action." + name, null, app, AudioService.class);
    }

    private Intent play(int index) {
        // PLAYER_TYPE 2 is the same value handOver stores in service.playerType.
        return action("PLAY").putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 2);
    }

    /** Starts the intent as the screens do, then lets the fake clock pass. */
    private void send(Intent intent, long millis) {
        app.startService(intent);
        // run(0) lets the service handle the started intent; idleFor then advances the main
        // looper's clock by millis, where 100 ms passes the 20 ms preparation.
        host.run(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Playlist handOver(Playlist playlist, boolean active) {
        service.setPlaylist(playlist);
        // Set directly, as the screens' bind would leave it, to the same value that play sends.
        service.playerType = 2;
        service.setActive(active);
        return playlist;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Returns the first posted notification, or null once none is shown.
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void playsPausesResumesAndStopsTheChosenTrack() {
        handOver(threeTracks("Podcast31517/playlist_0"), false);

        // 100 ms covers preparation, so the service reaches Playing and sends one position update
        // in that time.
        send(play(1), 100);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "STATE_CHANGED Playing", "POSITION_CHANGED"), events);
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Two"));

        send(action("PAUSE"), 0);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // PLAY without an index resumes the paused track, so currentIndex stays 1.
        send(action("PLAY"), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(1, service.currentIndex);
        send(action("STOP"), 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Stopping removes the playback notification.
        assertNull(notification());
    }

    @Test
    public void skipRewindAndTrackEndMoveThroughTheList() {
        handOver(threeTracks("Podcast31517/playlist_0"), false);
        send(play(0), 100);

        send(action("SKIP"), 100);
        assertEquals("Two", service.getCurrentItem().title);
        send(action("REWIND"), 100);
        assertEquals("One", service.getCurrentItem().title);
        // Track one lasts 1000 ms; idling 1100 ms passes its end, so completion moves on to Two
        // and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATIONS[0] + 100));
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        Playlist playlist = handOver(threeTracks("Podcast31517/playlist_0"), false);
        // The repeat mode is set on the playlist itself before play starts.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(play(2), 100);
        // Track three lasts 2000 ms; after 2100 ms under ONE_TRACK it is still index 2 and
        // playing, since the same track began again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATIONS[2] + 100));
        assertEquals(2, service.currentIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, the next end of the last track wraps around to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATIONS[2]));
        assertEquals(0, service.currentIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Under OFF, the last track has no next one when it ends, so the service stops.
        send(play(2), 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATIONS[2]));
        assertTrue(service.isStopped());
    }

    @Test
    public void shufflePlaysInTheShuffleOrder() {
        Playlist playlist = handOver(threeTracks("Podcast31517/playlist_0"), false);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Order 2, 0, 1: from index 2, SKIP goes to 0, the end of track 0 after 1000 ms goes to 1,
        // and REWIND from 1 goes back to 0.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        send(play(2), 100);

        send(action("SKIP"), 100);
        assertEquals(0, service.currentIndex);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATIONS[0] + 100));
        assertEquals(1, service.currentIndex);
        send(action("REWIND"), 100);
        assertEquals(0, service.currentIndex);
    }

    @Test
    public void playWithSeekToStartsThere() {
        handOver(threeTracks("Podcast31517/playlist_0"), false);
        // SEEK_TO is in milliseconds into track three; after 100 ms the position is at least 1200.
        send(play(2).putExtra(P + "extra.SEEK_TO", 1200), 100);

        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 1200);

        // the loaded track, paused, resumes at the new position
        send(action("PAUSE"), 0);
        send(play(2).putExtra(P + "extra.SEEK_TO", 300), 100);
        assertTrue(service.isPlaying());
        int position = service.getCurrentPosition();
        // A position below 1200 shows the seek moved back to 300 rather than resuming where the
        // track was paused.
        assertTrue(position >= 300 && position < 1200);
    }

    @Test
    public void focusLossPausesAndOnlyATransientLossResumes() {
        handOver(threeTracks("Podcast31517/playlist_0"), false);
        send(play(2), 100);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Takes the listener from the service's last focus request, so the test can call it as the
        // system would.
        AudioManager.OnAudioFocusChangeListener system = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // A transient loss pauses, and the following gain resumes playback.
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // After a permanent loss, a later gain does not resume: the service stays paused.
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void aSourceThatFailsSendsErrorAndStops() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every player created, so the last one, used for track two, can be made to fail.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // the URL is accepted, but the decoder never gets it prepared
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "2.wav"), new ShadowMediaPlayer.MediaInfo(DURATIONS[1], -1));
        handOver(threeTracks("Podcast31517/playlist_0"), false);
        send(play(1), 100);
        // Reports MEDIA_ERROR_UNKNOWN (1) with MEDIA_ERROR_IO (-1004), which the service turns
        // into the message "MediaPlayer error 1 (-1004)".
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Idles so the broadcasts sent on the error are delivered before events is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "STATE_CHANGED Stopped", "ERROR MediaPlayer error 1 (-1004)"), events);
        assertNull(notification());

        // a source that cannot even be opened
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "3.wav"), new IOException("Cannot open track3.wav"));
        events.clear();
        send(play(2), 100);
        // No Preparing event this time: opening the source fails before preparation starts.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Cannot open track3.wav"), events);
    }

    @Test
    public void aDownloadedItemOfAnActiveListPlaysTheCachedFile() {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setKeep(URL + "3.wav", true);
        cache.setStatus(URL + "3.wav", CacheItem.CacheState.DOWNLOADED);
        // Registers a map for audio_cache.dat in which track three is kept and DOWNLOADED, so the
        // service finds its URI cached.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        // only the cached file decodes: the network URL would fail
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "3.wav"), new IOException("network"));
        // The cached file's path decodes with track three's duration, so playback can only succeed
        // from the cache.
        decodes(cache.getFilePath(URL + "3.wav"), DURATIONS[2]);
        // handOver marks the list active, as the test name requires for the cached file to be
        // played.
        handOver(threeTracks("Podcast31517/playlist_0"), true);

        send(play(2), 100);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingFromCache());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThenPlaysTheIndex() throws Exception {
        handOver(threeTracks("Podcast31517/playlist_0"), false);
        Intent load = Audio299883_PlaylistManager.buildLoadIntent(app, "Audio299883_playlist.json");
        Intent play = play(2).putExtra(P + "extra.PLAYLIST_ID", "Audio299883/playlist_0")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        app.startService(play);
        // Handled directly with the intent just started; a PLAY for another playlist id sends the
        // load PendingIntent, which becomes the next started service.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(load.getAction(), started.getAction());
        // Until that playlist arrives, the service stays stopped.
        assertTrue(service.isStopped());

        final Playlist loaded = threeTracks("Audio299883/playlist_0");
        // onPlaylistLoaded is static and called off the main thread; the idle that follows lets
        // the service take the playlist and play index 2.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(loaded, service.getPlaylist());
        assertEquals("Three", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
