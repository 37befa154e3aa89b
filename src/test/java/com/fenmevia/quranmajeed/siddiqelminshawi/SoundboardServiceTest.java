/*
 * Robolectric tests that drive SoundboardService through start intents whose actions are a fixed
 * prefix plus PLAY, PAUSE, SKIP, REWIND or STOP. Before each test, setUp registers decodes for
 * three tracks and gives the service a three-item playlist. The send method starts the service
 * with one action, lets Host run its work, then moves the main looper clock forward by the given
 * milliseconds so that playback advances. The tests check the state, the current title and
 * position, and the pause on the audio-becoming-noisy broadcast.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private SoundboardService service;

    @Before
    public void setUp() {
        // Registers decodes for the URLs ending in 1.wav, 2.wav and 3.wav with DURATIONS[0] to
        // [2]. This happens before the service exists and before the playlist is set.
        for (int i = 0; i < 3; i++)
            AudioServiceTest.decodes(AudioServiceTest.URL + (i + 1) + ".wav", AudioServiceTest.DURATIONS[i]);
        service = host.service(SoundboardService.class);
        service.setPlaylist(AudioServiceTest.threeTracks("Soundboard/playlist_0"));
    }

    private void send(String action, long millis) {
        app.startService(new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.soundboard.action." + action, null, app, SoundboardService.class));
        host.run(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void soundboardActionsControlPlayback() {
        send("PLAY", 100);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("One", service.getCurrentItem().title);
        send("PAUSE", 0);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        send("SKIP", 100);
        assertEquals("Two", service.getCurrentItem().title);
        send("REWIND", 100);
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send("STOP", 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void playWhilePlayingRestartsAndNoisyOutputPauses() {
        // After 600 ms of simulated playback the position must be at least 500. A second PLAY with
        // no time advanced must bring it back under 100, so PLAY restarts the current track rather
        // than being ignored.
        send("PLAY", 600);
        assertTrue(service.getCurrentPosition() >= 500);
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 100);

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
    }
}
