/*
 * Runs an Android service that plays short clips on top of AudioService. It maps the action
 * strings of start intents onto the base class's playback methods. It requests and releases audio
 * focus along a path chosen by platform version, and the shared focusState stops repeated requests
 * or releases. A headphone-disconnect broadcast becomes a pause command through the same
 * onStartCommand dispatcher. When a player finishes preparing, the playback state and notification
 * are updated.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * The playback and track hooks below are final and empty, so no subclass can react to these
     * events and nothing happens here.
     */
    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackSkipped() {
    }

    @Override
    protected final void onPlaybackRewound() {
    }

    @Override
    protected final void onTrackChanged(String trackId) {
    }

    @Override
    protected final void onTrackPositionChanged(String trackId, long position) {
    }

    @Override
    final void playFromStart(Intent intent) {
        // If a clip is already playing and the player can seek, it is moved back to zero before
        // the base class handles the play request, so a repeated play starts the clip from the
        // beginning.
        if (playbackState == PlaybackState.Playing && playerCommands != null &&
                playerCommands.supportsCommand(PlayerCommands.Command.SEEK_TO)) {
            playerCommands.seekTo(0);
        }

        super.playFromStart(intent);
    }

    @Override
    public final String getPlayAction() {
        // onStartCommand compares against the same literal strings, so an action string changed
        // here must also be changed there, or that command goes unhandled.
        return "com.fenmevia.quranmajeed.siddiqelminshawi.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.fenmevia.quranmajeed.siddiqelminshawi.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.fenmevia.quranmajeed.siddiqelminshawi.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.fenmevia.quranmajeed.siddiqelminshawi.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.fenmevia.quranmajeed.siddiqelminshawi.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        ServiceBinder<SoundboardService> binder = new ServiceBinder<>(this);
        return binder;
    }

    /**
     * Built lazily and cached, so requesting and abandoning focus on API 26+ pass the same request
     * object.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final int getPrimaryMode() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    @Override
    final int getSecondaryMode() {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    /*
     * Handle system-initiated events.
     */

    @Override
    public void onCreate() {
        super.onCreate();

        // Register a receiver to listen for when the headphones disconnect.
        try {
            // Registered on the application context to match the unregister call in onDestroy; any
            // failure is swallowed so service creation still completes.
            getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister the headphones receiver.
        try {
            // Unregistering a receiver that is not registered throws, for example when
            // registration failed in onCreate, so the exception is ignored.
            getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception ex) {
            // Do nothing.
        }
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // AudioFocusRequest.Builder exists only from API 26, and the shown code calls this
            // method only inside the Build.VERSION_CODES.O branches. The request asks for
            // transient focus with ducking, accepts a delayed grant, and asks to be paused rather
            // than ducked.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusListener).build();
        }
        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is requested only when it is not already held. focusState changes only when
            // the listener reports success, so a refused request leaves it unfocused and the next
            // call tries again.
            if (focusState != FocusState.FOCUSED && audioFocusListener != null && audioFocusListener.requestFocus(buildAudioFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else if (focusState != FocusState.FOCUSED && audioFocusListener != null &&
                audioFocusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.FOCUSED;
        }
    }

    @Override
    final void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Mirrors requestAudioFocus: focus is abandoned only when held, and on API 26+ the
            // same cached request is passed.
            if (focusState == FocusState.FOCUSED && audioFocusListener != null &&
                    audioFocusListener.abandonFocus(buildAudioFocusRequest())) {
                focusState = FocusState.UNFOCUSED;
            }
        } else {
            if (focusState == FocusState.FOCUSED && audioFocusListener != null &&
                    audioFocusListener.abandonFocus()) {
                focusState = FocusState.UNFOCUSED;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Called once the MediaPlayer has finished preparing. The notification shows the track
        // title followed by the playing label in parentheses.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. An action that matches none of the strings below also does
        // nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.soundboard.action.PLAY".equals(action)) {
                playFromStart(intent);
            } else if ("com.fenmevia.quranmajeed.siddiqelminshawi.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.fenmevia.quranmajeed.siddiqelminshawi.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.fenmevia.quranmajeed.siddiqelminshawi.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.fenmevia.quranmajeed.siddiqelminshawi.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.fenmevia.quranmajeed.siddiqelminshawi.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.fenmevia.quranmajeed.siddiqelminshawi.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.fenmevia.quranmajeed.siddiqelminshawi.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Handle headphones disconnecting.
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Calls onStartCommand directly instead of starting a service, so the pause runs in
            // this instance on the receiver's thread. The pause action string leads to
            // pause(true).
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                pauseIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

}
