/*
 * Plays the current Playlist through one MediaPlayer at a time. Screens drive it with PLAY, PAUSE,
 * STOP, SKIP and REWIND start actions or by binding. play releases the old player, sets the data
 * source and prepares asynchronously; onPrepared then moves to Playing, which starts the player,
 * requests focus and begins the position broadcasts. Every state change is broadcast locally,
 * along with TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and ERROR. Playlists that
 * must first be read arrive through the static hooks, which post to the main thread. While active,
 * a downloadable track plays from the shared cache file when it is kept there, and its cache state
 * follows the player.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a Playlist with MediaPlayer, in the foreground while a track is loaded, and
 * reports its state to the screens with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    public enum FocusState {
        FOCUSED, UNFOCUSED
    }

    private static final String PREFIX = "com.fenmevia.quranmajeed.siddiqelminshawi.";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The same id is used for each startForeground call, so a new call replaces the notification
     * text instead of adding another one.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * positionUpdater reposts itself at this interval, in milliseconds, for as long as the state
     * is Playing.
     */
    private static final long POSITION_INTERVAL_MS = 1000;
    // The screens always select this shared cache file first (switchToFile).
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";

    // The running instance, for the hooks the playlist managers call from their worker threads.
    private static volatile AudioService liveService;

    /**
     * Taken from PLAY's PLAYER_TYPE extra, kept when that extra is absent, and sent back in each
     * STATE_CHANGED.
     */
    public int playerType;
    public int currentIndex = -1;

    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected PlayerCommands playerCommands;
    protected FocusState focusState = FocusState.UNFOCUSED;
    protected AudioFocusHelper audioFocusListener;

    private Playlist playlist;
    private AudioItem loadedItem;
    /**
     * Set through setActive. Only while it is true does the service use and update the shared
     * audio cache.
     */
    private boolean active;
    private boolean playingFromCache;
    private MediaPlayer mediaPlayer;
    /**
     * Seek target in milliseconds, applied when playback next starts. Only a value above 0 seeks,
     * and it is reset to -1 afterwards.
     */
    private int startPosition = -1;
    private String notificationText = "";
    /**
     * Set on a transient focus loss, so the next focus gain resumes playback.
     */
    private boolean resumeOnFocusGain;
    /**
     * Non-null while a PLAY waits for its playlist. onPlaylistLoaded plays pendingTrackIndex at
     * pendingSeekTo when a playlist with this id arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable stops rescheduling itself once the state leaves Playing, so pausing or
            // stopping ends the broadcasts.
            if (playbackState == PlaybackState.Playing) {
                int position = getCurrentPosition();
                Intent intent = newBroadcast("broadcast.POSITION_CHANGED");
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
                intent.putExtra(PREFIX + "extra.FILE", loadedItem.uri);
                broadcastManager.sendBroadcast(intent);
                onTrackPositionChanged(loadedItem.uri, position);
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            int next = -1;
            if (playlist != null) {
                // Moves the playlist's own index to the finished track first, because a playlist
                // set by setPlaylist or expanded may hold a different index.
                playlist.setCurrentIndex(currentIndex);
                playlist.advance(Playlist.PlaylistAdvance.AUTOMATIC);
                next = playlist.getCurrentIndex();
            }
            // With no playlist, play finds no item and stops the service.
            play(next, -1);
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // The service stops before the error is sent, so receivers already see the Stopped
            // state. Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            stop();
            sendError("MediaPlayer error " + what + " (" + extra + ")");
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The hooks called from worker threads post to this main-thread handler, so all player and
        // playlist state changes run on one thread.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        playerCommands = new PlayerCommands(this);
        audioFocusListener = new AudioFocusHelper();

        // From Android O on, notifications need their channel to exist before showNotification
        // posts on CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        liveService = this;
    }

    @Override
    public void onDestroy() {
        if (liveService == this) {
            liveService = null;
        }
        // Position updates stop before the player is released, because the updater reads the
        // player's position.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        releaseAudioFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                playFromStart(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // If the system kills the service, it is not recreated until a new start command arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /**
     * Called on a manager's worker thread when a playlist was read from its file. The service takes
     * it when it asked for that playlist with the PLAYLIST_LOAD_INTENT of a PLAY.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The instance is read once into a local, so an onDestroy on the main thread cannot null
        // it between the check and the post.
        final AudioService service = liveService;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playlist whose id is not the latest request is dropped, for example when
                    // another list was asked for while this one was loading.
                    if (loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex, service.pendingSeekTo);
                    }
                }
            });
        }
    }

    /**
     * Called on a manager's worker thread with the playlist an expansion built. A service holding
     * the playlist of that id takes the expanded one.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = liveService;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist currently held is replaced. An expansion of a list the
                    // user has already left is ignored.
                    if (expanded.isSamePlaylist(service.playlist)) {
                        service.setPlaylist(expanded);
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The index is looked up by the loaded track's uri, so it follows that track into a
        // playlist whose order differs.
        currentIndex = (playlist != null && loadedItem != null) ? playlist.indexOfUri(loadedItem.uri) : -1;
    }

    public int getPlayerType() {
        return playerType;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public AudioItem getCurrentItem() {
        return loadedItem != null ? loadedItem : AudioItem.empty();
    }

    public boolean hasCurrentTrack() {
        return playbackState != PlaybackState.Stopped;
    }

    public String getCurrentTitle() {
        return hasCurrentTrack() ? getTrackTitle() : getString(R.string.no_track);
    }

    public int getCurrentPosition() {
        // -1 while Preparing or Stopped, because the player is not prepared then and cannot be
        // queried.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        // True for loaded remote files, live streams and podcast feeds that are not playing from
        // the cache.
        return hasCurrentTrack() && !playingFromCache && !loadedItem.isAsset() && !loadedItem.isLocalFile();
    }

    public boolean isPlayingFromCache() {
        return hasCurrentTrack() && playingFromCache;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            mediaPlayer.seekTo(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackSkipped() {
    }

    protected void onPlaybackRewound() {
    }

    protected void onTrackChanged(String trackId) {
    }

    protected void onTrackPositionChanged(String trackId, long position) {
    }

    /**
     * Handles PLAY. A PLAY naming a playlist the service does not hold asks the playlist manager to
     * load it and plays once onPlaylistLoaded delivers it. The track already loaded is resumed
     * (and moved to SEEK_TO); any other track is started.
     */
    void playFromStart(Intent intent) {
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        // With no TRACK_INDEX, the current index is used. Math.max turns -1 (nothing loaded) into
        // 0, so a fresh service starts at the first track.
        int index = Math.max(0, intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", currentIndex));
        int seekTo = intent.getIntExtra(PREFIX + "extra.SEEK_TO", -1);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");

        // A load is requested only when both the id and the load intent are present and the id
        // differs from the playlist already held. Otherwise the held playlist is used.
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingSeekTo = seekTo;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Clearing the pending id makes a late delivery of that playlist be ignored.
                pendingPlaylistId = null;
            }
        } else if (index != currentIndex || playbackState == PlaybackState.Stopped) {
            play(index, seekTo);
        } else if (playbackState != PlaybackState.Preparing) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (playbackState == PlaybackState.Paused) {
                // Paused goes back to Playing, which restarts the player. An already playing track
                // is only moved.
                setPlaybackState(PlaybackState.Playing);
            }
        }
    }

    /**
     * Focus mode for the pre-O request by stream type. getSecondaryMode is the one used to build
     * the O+ AudioFocusRequest.
     */
    int getPrimaryMode() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    int getSecondaryMode() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    AudioFocusRequest buildAudioFocusRequest() {
        return new AudioFocusRequest.Builder(getSecondaryMode())
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(audioFocusListener).build();
    }

    void requestAudioFocus() {
        // If the request is denied, focusState stays UNFOCUSED but playback still starts, because
        // setPlaybackState does not check the result.
        if (focusState != FocusState.FOCUSED) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioFocusListener.requestFocus(buildAudioFocusRequest())
                    : audioFocusListener.requestFocus(AudioManager.STREAM_MUSIC);
            if (granted) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    void releaseAudioFocus() {
        if (focusState == FocusState.FOCUSED) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioFocusListener.abandonFocus(buildAudioFocusRequest())
                    : audioFocusListener.abandonFocus();
            // The state becomes UNFOCUSED only when giving up the focus succeeds, so a failed
            // abandon is tried again on the next release.
            if (abandoned) {
                focusState = FocusState.UNFOCUSED;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Moving to Playing is what starts the prepared player. The notification then puts the
        // service in the foreground with the track title.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    protected AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /**
     * Records and broadcasts the state. Playing also starts the prepared player (at the pending
     * SEEK_TO position) and the periodic POSITION_CHANGED broadcasts.
     */
    protected void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The cache state is updated before the broadcast goes out, so receivers that read the
        // cache map see the new state.
        keepCacheState(state);
        if (state == PlaybackState.Playing) {
            requestAudioFocus();
            if (startPosition > 0) {
                mediaPlayer.seekTo(startPosition);
            }
            // Resetting the target means a later resume from Paused continues where it stopped
            // instead of jumping back.
            startPosition = -1;
            mediaPlayer.start();
            // Removing first keeps a single chain of position updates when Playing is entered
            // again, for example on resume.
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }

        Intent intent = newBroadcast("broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * While the list works through the cache (setActive), the loaded item's CacheState follows the
     * player: STREAMING or PLAYING (from the cached file), PAUSED, STOPPED.
     */
    private void keepCacheState(PlaybackState state) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
        // Only downloadable items of an active list are tracked, and only while the shared map is
        // registered with AudioCacheService.
        if (active && cacheMap != null && loadedItem != null && loadedItem.isDownloadable()) {
            if (state == PlaybackState.Playing) {
                // PLAYING means the cached file is the source, and STREAMING means the remote uri
                // is.
                cacheMap.setStatus(loadedItem.uri, playingFromCache ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            } else if (state == PlaybackState.Paused) {
                cacheMap.setStatus(loadedItem.uri, CacheItem.CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                cacheMap.setStatus(loadedItem.uri, CacheItem.CacheState.STOPPED);
            }
        }
    }

    protected void setNotificationText(String text) {
        notificationText = text;
    }

    protected String getTrackTitle() {
        return getCurrentItem().title;
    }

    protected void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(notificationText)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // A content intent is set only when the playlist names its screen. activityClassName is
        // used before the package name plus "." plus classNamePart.
        if (playlist != null && (playlist.activityClassName != null || playlist.classNamePart != null)) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.activityClassName != null ? playlist.activityClassName : getPackageName() + "." + playlist.classNamePart);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("AutoPlayTrack", currentIndex);
            intent.putExtra("TRACK_INDEX", currentIndex);
            intent.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so the notification always opens the current track.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    protected void pause(boolean releaseFocus) {
        // Only a Playing player is paused. Preparing, Paused and Stopped ignore the request.
        if (playbackState == PlaybackState.Playing) {
            mediaPlayer.pause();
            handler.removeCallbacks(positionUpdater);
            setPlaybackState(PlaybackState.Paused);
            // A transient focus loss passes false, so the focus is kept for the automatic resume.
            if (releaseFocus) {
                releaseAudioFocus();
            }
            onPlaybackPaused();
        }
    }

    protected void stop() {
        handler.removeCallbacks(positionUpdater);
        // The player is released before the state becomes Stopped. loadedItem stays, so
        // keepCacheState marks that track STOPPED and getCurrentItem still returns it.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        releaseAudioFocus();
        stopForeground(true);
        onPlaybackStopped();
        // This ends the started service; clients still bound keep the instance alive.
        stopSelf();
    }

    protected void skip() {
        if (playlist != null) {
            // The playlist is moved to the playing track before advancing, as on completion, so
            // the next track is counted from the track actually loaded.
            playlist.setCurrentIndex(currentIndex);
            playlist.advance(Playlist.PlaylistAdvance.MANUAL);
            play(playlist.getCurrentIndex(), -1);
            onPlaybackSkipped();
        }
    }

    protected void rewind() {
        if (playlist != null) {
            playlist.setCurrentIndex(currentIndex);
            playlist.previous();
            play(playlist.getCurrentIndex(), -1);
            onPlaybackRewound();
        }
    }

    /**
     * Plays the playlist item whose uri is the intent's data.
     */
    protected void playUrl(Intent intent) {
        // No playlist, or no item with the intent's data uri, means nothing happens.
        int index = playlist != null ? playlist.indexOfUri(intent.getDataString()) : -1;
        if (index >= 0) {
            play(index, -1);
        }
    }

    protected void pauseIfPlaying() {
        pause(true);
    }

    protected void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            setPlaybackState(PlaybackState.Playing);
        }
    }

    private void play(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            // A missing item, for example when the playlist ran out, stops the service instead of
            // playing.
            stop();
            return;
        }
        releasePlayer();
        currentIndex = index;
        playlist.setCurrentIndex(index);
        // Runs while loadedItem is still the previous track, so that track is marked STOPPED in
        // the cache before the switch.
        keepCacheState(PlaybackState.Stopped);
        loadedItem = item;
        startPosition = seekTo;
        // Reset for the new track. setDataSource sets it again only when the cached copy is used.
        playingFromCache = false;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        try {
            setDataSource(item);
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // A source that cannot be set stops the service and sends the message as an ERROR
            // broadcast, and no prepare happens.
            stop();
            sendError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }

        // Preparing is broadcast before TRACK_CHANGED. This state does not start the player;
        // onPrepared does.
        setPlaybackState(PlaybackState.Preparing);
        Intent trackIntent = newBroadcast("broadcast.TRACK_CHANGED");
        trackIntent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        broadcastManager.sendBroadcast(trackIntent);
        Intent textIntent = newBroadcast("broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getCurrentTitle());
        broadcastManager.sendBroadcast(textIntent);
        onTrackChanged(item.uri);
        // Preparation runs off the calling thread, and the listener set above continues in
        // onPrepared.
        mediaPlayer.prepareAsync();
    }

    /**
     * Assets are opened from the playlist's folder; other items play from their uri, or from the
     * cached copy when the list is active and the item is in the cache.
     */
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Example: folder "audio" and uri "001.mp3" open "audio/001.mp3", while a null or
            // empty folder opens "001.mp3". openFd needs the asset to be stored uncompressed.
            String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // MediaPlayer documents that the descriptor may be closed once setDataSource returns.
            descriptor.close();
        } else {
            String source = item.uri;
            if (active && item.isDownloadable()) {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
                // Only a kept entry is played from its file path. Anything else streams from the
                // uri.
                if (cacheMap != null && cacheMap.isCached(item.uri)) {
                    source = cacheMap.getFilePath(item.uri);
                    playingFromCache = true;
                }
            }
            mediaPlayer.setDataSource(source);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void sendError(String message) {
        Intent intent = newBroadcast("broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public static class PlayerCommands {

        public enum Command {
            SEEK_TO
        }

        private final AudioService service;

        PlayerCommands(AudioService service) {
            this.service = service;
        }

        /**
         * Seeking needs a prepared player and an item that is not a live stream.
         */
        public boolean supportsCommand(Command command) {
            AudioItem item = service.getCurrentItem();
            // Seeking is refused while nothing is prepared and for live streams, which have no
            // fixed position.
            return service.isPrepared() && !(item.type != null && item.type.isLiveStream());
        }

        public void seekTo(int position) {
            service.seekTo(position);
        }
    }

    /**
     * Requests and abandons audio focus, and pauses on a loss: a transient loss resumes on the next
     * gain, a permanent loss also gives up the focus.
     */
    public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

        /**
         * The AudioManager is fetched when the helper is created in onCreate, after the service
         * has a Context.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        public boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        public boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, getPrimaryMode()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        public boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        public boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                // Playback resumes only after a loss that was transient; after a permanent loss it
                // needs a new PLAY.
                if (resumeOnFocusGain) {
                    resumeOnFocusGain = false;
                    playIfPaused(null);
                }
            } else if (playbackState == PlaybackState.Playing) {
                // Example: a transient loss such as AUDIOFOCUS_LOSS_TRANSIENT pauses, keeps the
                // focus and resumes on the next gain. AUDIOFOCUS_LOSS pauses, gives up the focus
                // and does not resume. A player that is not Playing ignores any loss.
                resumeOnFocusGain = focusChange != AudioManager.AUDIOFOCUS_LOSS;
                pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
            }
        }
    }
}
