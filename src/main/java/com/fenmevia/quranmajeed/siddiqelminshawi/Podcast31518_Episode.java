/*
 * Detail screen for one episode of a podcast playlist. It shows the episode's title, position,
 * date and description, and drives playback and offline caching through two bound services.
 * AudioService plays the tracks, while AudioCacheService keeps a download state and a saved
 * playback position for each URI. onStart binds both services and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them, so every path that uses a service must cope
 * with a null service. The receivers, the one-second progress updater and the seek bar listener
 * compare each event against the playlist, trackIndex or getCurrentUri(), so only events for the
 * shown episode change the controls. showTrack changes the shown episode and then resyncs the
 * menus, progress and buttons from both services.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Shows the details and playback controls of a single podcast episode.
 */
public class Podcast31518_Episode extends AndromoActivity {
    /**
     * Whether the download entries are offered in the menus.
     */
    private static boolean downloadsEnabled;

    /**
     * Shared by all instances of this screen. isParentReachable asks it whether the parent
     * activity can be reached for the "material" referrer type.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Taken from the binder's service reference in onServiceConnected. It is cleared on disconnect
     * and in onStop, so it is null whenever the screen is not bound, and every use must check it
     * first.
     */
    private AudioService audioService;
    /**
     * The receiver fields are non-null only while registered. onStart creates and registers a
     * receiver only when its field is null, and onStop unregisters it and sets the field back to
     * null, so each receiver is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * cacheServiceStarted is set in onStart before the connection arrives, and cacheServiceBound
     * is set when the connection arrives. onStop unbinds when either flag is set and clears both,
     * so the next onStart binds again.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * Source of per-URI cache state and saved positions. It is null until the cache connection
     * arrives and again after onStop. Code that needs it either skips its work, shows a toast, or
     * sends an intent to the service.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Blink phase of the current-time label. Each timer tick shows the label when this is true and
     * hides it when false, then flips the flag.
     */
    private boolean blinkVisible;
    /**
     * Background color received from the toolbar swatch. It is applied to the controls strip and
     * the episode header.
     */
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * These four menu items are captured in onCreateOptionsMenu and stay null until the menu is
     * first built. updateMenuItems and updateGotoTrackItem skip them until then.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * View references filled lazily by findViewById on first use. onStop clears statusText and
     * seekBar so they are looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * serviceBound becomes true only once the connection delivers a live service.
     * serviceBindRequested is true from the moment bindService is called, which stops onStart and
     * startAudioService from binding twice while a connection is pending.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * The value -1 means not yet resolved. onCreate looks up this screen's activity index once,
     * and showTrack uses it.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen. It stays -1 until showTrack accepts an index
     * that yields an item. It is saved under "Track" in onSaveInstanceState.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share entry from the options menu.
     */
    private boolean showShareButton = false;
    /**
     * Reloaded from the podcast preferences on each onStart. The play button and the context play
     * entry use it; the stream entry always passes STREAM instead.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created when the activity object is constructed, so its runnables run on that thread's
     * looper. It is used to restore the status line after a delete message.
     */
    private final Handler handler = new Handler();
    /**
     * Default tint for the controls. applyTint overwrites it with the supplied contents color or
     * the theme's contrast color.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Both listeners are built once and reused. updatePlayButtons swaps them on the buttons
     * container depending on whether the shown track is playing.
     */
    private PlayClickListener playClickListener = new PlayClickListener((byte) 0);
    private PauseClickListener pauseClickListener = new PauseClickListener((byte) 0);

    /**
     * Handles taps on the play button.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        /**
         * The byte argument is ignored; this constructor only delegates to the private one.
         */
        PlayClickListener(byte unused) {
            this();
        }

        @Override
        public final void onClick(View view) {
            // The tap is routed through the preference-derived mode. Depending on the item type,
            // cache state and mode, it plays, streams or starts a download.
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Handles taps on the pause button, and on the buttons container while the shown track plays.
     * pausePlayback ignores the tap unless the service holds this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        PauseClickListener(byte unused) {
            this();
        }

        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls. STATE_CHANGED updates the buttons, blink
     * and status line. POSITION_CHANGED moves the seek bar and stores the position. TRACK_CHANGED
     * shows the service's new track, and ERROR shows the error status. NOW_PLAYING_TEXT_CHANGED is
     * in the filter but matches no branch here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.STATE");
                int playerType = intent.getIntExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 0);
                AudioItem newItem = (AudioItem) intent.getParcelableExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.CURRENT_ITEM");

                /*
                 * Only update playback state if the audio service is playing the track
                 * shown by this activity
                 */
                if (playerType == 2 && playlist != null && newItem != null && playlist.getCurrentIndex() == trackIndex
                        && newItem.isSameItem(playlist.getCurrentItem())) {
                    // Enum valueOf throws IllegalArgumentException if the extra names no
                    // PlaybackState, and NullPointerException if the extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);

                    updatePlayButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();

                        String uri = getCurrentUri();
                        // The cache's own status wins, for example DOWNLOADED for a cached
                        // episode. PLAYING is used only when the cache reports NONE or is unbound.
                        CacheItem.CacheState status = resolveCacheState(uri, CacheItem.CacheState.PLAYING);
                        setStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        // Pausing starts the blinking of the current time and shows the PAUSED
                        // label. Playing, stopped and preparing all stop the blink so the label
                        // stays visible.
                        startBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        // A stopped service clears the position to 0:00. The status then comes
                        // from the cache, and setStatusText clears the line for STOPPED.
                        resetProgress();
                        stopBlink();
                        String uri = getCurrentUri();
                        CacheItem.CacheState status = resolveCacheState(uri, CacheItem.CacheState.STOPPED);
                        setStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isDownloadable()) {
                                    // Buffering is shown only for remote downloadable items that
                                    // are not cached. For cached, local or resource items, the
                                    // status line keeps its previous text while preparing.
                                    if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                                        String s = getString(R.string.buffering);
                                        setStatusMessage(s);
                                    }
                                }
                            }
                        }
                    }

                    // Playing is the only state after which the go-to-current-track entry is
                    // rechecked.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    // Not currently playing
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlink();
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.POSITION_CHANGED".equals(action)) {
                String current = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILE");
                // isCurrentFile rejects null or empty names, so position updates for another
                // episode leave this screen untouched.
                if (isCurrentFile(current)) {
                    int msec = intent.getIntExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.SEEK_POSITION", 0);

                    // getSeekBar looks the view up again if onStop cleared the field.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.formatMillis(msec));
                    }

                    if (audioCacheService != null) {
                        // Storing the live position lets restoreSavedProgress and updateSeekBar
                        // resume from it once the service has moved to another track.
                        audioCacheService.setProgress(current, msec);
                    }
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.TRACK_CHANGED".equals(action)) {
                int i = intent.getIntExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TRACK_INDEX", -1);
                // No redisplay happens when the service reports the index already shown. When the
                // extra is missing, -1 is passed on, and showTrack changes nothing if the playlist
                // returns no item for it.
                if (i != trackIndex) {
                    showTrack(i);
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.ERROR".equals(action)) {
                // The broadcast carries no file, so it is not matched against the shown track. The
                // status changes only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Mirrors FileDownloader progress, cancellation and errors, but only for the shown URI. Every
     * handled branch ends with updateMenuItems so the download, cancel and delete entries follow
     * the new state. DOWNLOADED is in the filter but has no branch here; completion reaches this
     * screen through the cache receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                // A null, empty or different URI means another episode's download, and the
                // broadcast is ignored.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progressLong = intent.getLongExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PROGRESS_BYTES", 0);
                    long totalLong = intent.getLongExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TOTAL_BYTES", 0);

                    // With a known total, the message shows progress of total and the bar is
                    // filled. When the total is 0 or missing, only the byte count is shown and the
                    // bar is left as it was.
                    if (totalLong > 0) {
                        String format = context.getString(R.string.downloading_x_of_y_bytesize);
                        String msg = TimeFormatter.formatBytesOfTotal(context, progressLong, totalLong, format);
                        setStatusMessage(msg);

                        // ProgressBar takes int values, so both long byte counts go through the
                        // same conversion before being used as max and progress.
                        int progress = TimeFormatter.toKilobytes(progressLong);
                        int total = TimeFormatter.toKilobytes(totalLong);

                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            // The bar stays visible while the converted progress is below the
                            // converted total, and hides once they are equal. For example, 512 of
                            // 2048 keeps it VISIBLE, and 2048 of 2048 sets it GONE.
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }

                    }
                    else {
                        String s = context.getString(R.string.downloading_x_bytesize);
                        setStatusMessage(TimeFormatter.formatBytes(context, progressLong, s));
                    }
                    updateMenuItems();
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String error = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.ERROR_MESSAGE");
                    // A non-empty error text from the downloader is put into the error_message
                    // format. Otherwise the generic ERROR label from the cache states is shown.
                    if (error != null && error.length() > 0) {
                        String errorMsg = context.getString(R.string.error_message, error);
                        setStatusMessage(errorMsg);
                    }
                    else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    // Any failure hides the progress bar so a stale partial bar does not remain on
                    // screen.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Follows AudioCacheService events for the shown URI and keeps the status line and download
     * menu entries in step with them. On DOWNLOADED it also writes the completed state back into
     * the cache, together with the live playback position when one is known.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME");
                // LOADED fires per cache file. Only the shared file and this podcast's file, the
                // two that onServiceConnected selects and merges, refresh the menu.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast31518_cache.dat"))) {
                    updateMenuItems(); // enables or disables download/delete
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateMenuItems(); // enables or disables download/delete
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar hides and the status
                // becomes DOWNLOADED.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems(); // enables or disables download/delete
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    if (audioCacheService != null && playlist != null) {
                        // Store the downloaded status, with the playback position when there is one
                        int pos = -1;
                        // pos stays -1 when the audio service is unbound, which selects setStatus
                        // and leaves the saved position alone. A live position is stored along
                        // with the state.
                        if (audioService != null) {
                            pos = audioService.getCurrentPosition();
                        }
                        if (pos != -1) {
                            audioCacheService.setProgressStatus(uri, pos, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The "deleted" message is shown first. After 4500 ms, that is 4.5 seconds,
                    // the runnable replaces it with the live playback state, or with the cache's
                    // status when the service is idle or unbound, and then refreshes the menu.
                    String s = context.getString(R.string.status_deleted);
                    setStatusMessage(s);
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable re-reads both service fields when it runs, because
                                // either may have been cleared by onStop during the delay.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    }
                                    else {
                                        if (audioCacheService != null) {
                                            CacheItem.CacheState status = audioCacheService.getStatus(getCurrentUri());
                                            setStatusText(status);
                                        }
                                    }
                                }
                                else {
                                    if (audioCacheService != null) {
                                        CacheItem.CacheState status = audioCacheService.getStatus(getCurrentUri());
                                        setStatusText(status);
                                    }
                                }
                                updateMenuItems(); // enables or disables download/delete
                            }
                        }, 4500);
                    }
                    // A long toast confirms the deletion in addition to the temporary status text.
                    String toast = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast31518_Episode.this, toast, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems(); // enables or disables download/delete
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ERROR".equals(action)) {
                // Unlike most branches here, this one reads the URI from the FILE extra rather
                // than FROM_URI.
                String uri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String extra = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.ERROR_MESSAGE");
                    if (extra != null && !extra.isEmpty()) {
                        String s = context.getString(R.string.error_message, extra);
                        setStatusMessage(s);
                    }
                    else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems(); // enables or disables download/delete
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String s = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.STATUS");
                    if (s != null) {
                        // valueOf throws IllegalArgumentException if the status string names no
                        // CacheState. A null status skips the update.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(s);
                        setStatusText(status);
                        updateMenuItems(); // enables or disables download/delete
                    }
                }
            }
        }
    }

    /**
     * This runnable updates the seek bar and the current time while the service plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater runs only while a seek bar exists and the service is playing or paused.
            // When paused it updates once and does not reschedule, so the bar stays still until
            // playback resumes.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isSamePlaylist = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    isSamePlaylist = true;
                }
                // The service must hold the same playlist at the shown index. Otherwise the bar
                // keeps showing the shown episode's saved position while another track plays.
                boolean isSameResource = isSamePlaylist && audioService.currentIndex == trackIndex;

                if (isSameResource) {
                    int msec = audioService.getCurrentPosition();

                    // A position of 0 or less shows as 0:00. For example, 75000 ms is formatted as
                    // the current time and set as progress 75000.
                    if (msec > 0) {
                        seekBar.setProgress(msec);
                        String s = TimeFormatter.formatMillis(msec);
                        setCurrentTime(s);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                /*
                 * If the service is still playing, continue updating the progress
                 */
                if (audioService.isPlaying()) {
                    // The updater reschedules itself through the seek bar's message queue, one
                    // tick every 1000 ms, and stops once the service is no longer playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * This connects the activity to the audio service so the seek bar
     * and the playlist can be kept in sync with it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // If the service reference has already been cleared, the connection is ignored and
            // serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder)serviceBinder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // Track receiver was registered in onStart()
            updateSeekBar();

            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // When the service already holds this playlist, the activity switches to the
                // service's instance so indices and states agree. When the service holds a
                // different playlist that is not preparing, playing or paused, or holds none at
                // all, this screen's playlist is installed with player type 2. A different
                // playlist that is preparing, playing or paused is left untouched.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                    }
                    else if (audioServicePlaylist.state != AudioService.PlaybackState.Preparing &&
                            audioServicePlaylist.state != AudioService.PlaybackState.Playing &&
                            audioServicePlaylist.state != AudioService.PlaybackState.Paused) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilding the options menu runs onPrepareOptionsMenu, which needs the now-bound
                // service to decide the go-to-track entry.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // Blinking resumes only when the screen reconnects to a paused service that
                    // holds exactly the shown item.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        AudioService.PlaybackState status = audioService.getPlaybackState();
                        if (status == AudioService.PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null) {
                                if (item.isSameItem(audioService.getCurrentItem())) {
                                    startBlink();
                                }
                            }
                        }
                    }
                }
            }
            else {
                /*
                 * If the playlist is not set, see if the audio service already holds
                 * a playlist that this activity can handle.
                 */
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // With no playlist of its own, the screen adopts the service's playlist only if it
                // is non-empty, has player type 2, and names this activity class exactly or
                // contains the stored class-name fragment. showTrack then displays the service's
                // current track.
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className = Podcast31518_Episode.this.getClass().getName();
                        if (className.equals(audioServicePlaylist.activityClassName) || className.contains(audioServicePlaylist.classNamePart)) {
                            playlist = audioServicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // This is called when the service process goes away, not on unbindService. The field
            // is cleared so later calls fall back to their unbound paths.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // cacheServiceBound is set even when the reference is empty, so onStop still unbinds.
            // The steps that follow need a live service.
            audioCacheService = (AudioCacheService) ((ServiceBinder)serviceBinder).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Selects the shared cache file and merges this podcast's file into it before any
                // status is read. onStart repeats both calls when the service is already bound.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast31518_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);

                        // A saved position is applied only when the service is not playing this
                        // track. If it is, updateSeekBar's live position must not be overwritten
                        // by an older saved one.
                        boolean matchesAudioService = false;
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (audioService.currentIndex == trackIndex) {
                                    matchesAudioService = true;
                                }
                            }
                        }
                        if (!matchesAudioService) {
                            restoreSavedProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete visibility depends on the cache, so the menu is
                    // recomputed as soon as the cache is available.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Blinks the "time current" TextView while the playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing blinks until setCurrentTime or another lookup has filled timeCurrentText.
            if (timeCurrentText != null) {
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Finds the seek bar lazily and caches it in the field. onStop clears the field, so the first
     * call after a restart looks it up again. It returns null if the layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private SeekBar.OnSeekBarChangeListener podcastSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags act here. setProgress calls from the updater and the receivers
            // arrive with fromUser false, so they never seek the service.
            if (fromUser && audioService != null) {
                boolean isSamePlaylist = false;
                if (playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isSamePlaylist = true;
                    }
                }
                boolean isSameResource = isSamePlaylist && audioService.currentIndex == trackIndex;

                // The seek goes to the service only when it holds the shown track. Otherwise the
                // new position is only displayed and saved, and the next playTrack sends it as
                // SEEK_TO, so playback starts there.
                if (isSameResource) {
                    audioService.seekTo(progress);
                }

                String s = TimeFormatter.formatMillis(progress);
                setCurrentTime(s);

                if (audioCacheService != null) {
                    String uri = getCurrentUri();
                    audioCacheService.setProgress(uri, progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Looks up the current-time label on first use and does nothing when the layout lacks it.
     * setTotalTime below works the same way for the total-time label.
     */
    void setCurrentTime(String s) {
        if (timeCurrentText == null) {
            timeCurrentText = findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(s);
        }
    }

    void setTotalTime(String s) {
        if (timeTotalText == null) {
            timeTotalText = findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(s);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its own label from
     * getLabel.
     */
    void setStatusText(CacheItem.CacheState cacheState) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if(cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Shows free text such as buffering, download progress or an error message, bypassing the
     * state labels.
     */
    void setStatusMessage(String msg) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    /**
     * Always starts the service with the given intent. When not yet bound, it also binds with the
     * same intent, and the seek bar is synced later in onServiceConnected. When already bound, the
     * seek bar syncs at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * Plays the shown track according to its type and cache state. Local files and resources play
     * directly. Remote, non-live, downloadable items play from the cache when cached, stream in
     * STREAM mode, and otherwise start a download. Every play path sends a PLAY intent with the
     * track index, player type 2 and the seek bar position as SEEK_TO, after storing that position
     * in the cache. Live streams and remote items that are not downloadable fall through without
     * action.
     */
    void playTrack(PlayMode playMode) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                // Installing this playlist on a bound service first means the TRACK_INDEX sent
                // below is resolved against it.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isLocalFile() || item.isResource()) {
                        Intent intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 2);
                        // The start offset comes from the seek bar, which may hold a saved or
                        // dragged position. For example, progress 120000 starts two minutes in.
                        int pos = getSeekPosition();
                        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.SEEK_TO", pos);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(item.uri, pos);
                        }
                        setStatusText(CacheItem.CacheState.PLAYING);
                        startAudioService(intent);
                    }
                    else if (!item.type.isLiveStream()) {
                        if (item.isDownloadable()) {
                            if (audioCacheService != null) {
                                if (audioCacheService.isCached(item.uri)) { // Play from cache
                                    Intent intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 2);
                                    int pos = getSeekPosition();
                                    intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.SEEK_TO", pos);
                                    audioCacheService.setProgress(item.uri, pos);
                                    CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                                    boolean set = false;
                                    if (audioService != null) {
                                        AudioItem serviceItem = audioService.getCurrentItem();
                                        // If the service already holds this track and is streaming
                                        // it, the label stays STREAMING even though a cached copy
                                        // now exists.
                                        if (isCurrentFile(serviceItem.uri)) { // if the service holds this track...
                                            if (audioService.isStreaming()) {
                                                status = CacheItem.CacheState.STREAMING;
                                                set = true;
                                            }
                                        }
                                    }
                                    if (!set) {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                    setStatusText(status);
                                    startAudioService(intent);
                                }
                                else { // Audio not in cache
                                    if (playMode == PlayMode.STREAM) { // If streaming...
                                        Intent intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TRACK_INDEX", trackIndex);
                                        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 2);
                                        int pos = getSeekPosition();
                                        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.SEEK_TO", pos);
                                        audioCacheService.setProgress(item.uri, pos);
                                        CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                                        boolean set = false;
                                        if (audioService != null) {
                                            AudioItem serviceItem = audioService.getCurrentItem();
                                            // The reverse case: if the service is already playing
                                            // this track from the cache, the label shows PLAYING
                                            // instead of STREAMING.
                                            if (isCurrentFile(serviceItem.uri)) { // if it is this one...
                                                if (audioService.isPlayingFromCache()) {
                                                    status = CacheItem.CacheState.PLAYING;
                                                    set = true;
                                                }
                                            }
                                        }
                                        if (!set) {
                                            status = CacheItem.CacheState.STREAMING;
                                        }
                                        setStatusText(status);
                                        startAudioService(intent);
                                    }
                                    else { // Not streaming...
                                        // A download starts only when the cache state is not
                                        // queued, downloading, downloaded or playing. The current
                                        // seek position is saved first. startDownload gets true as
                                        // its second argument here, while the menu download passes
                                        // false.
                                        if (isDownloadable(item.uri)) { // If we can download, do so and don't do anything else
                                            String uri = item.uri;
                                            if (uri != null && uri.length() > 0) {
                                                if (ConnectionChecker.isStorageWritable()) {
                                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                                    if (!audioCacheService.startDownload(uri, true)) {
                                                        String toast = getString(R.string.error_unable_to_start_download);
                                                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                                else {
                                                    String toast = getString(R.string.error_external_storage_not_available);
                                                    Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                // Without a bound cache service, a downloadable item cannot be
                                // played at all from here, so a toast reports it.
                                String toast = getString(R.string.error_unable_to_access_cache);
                                Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when no seek bar exists, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int pos = 0;
        if (getSeekBar() != null) {
            pos = seekBar.getProgress();
        }
        return pos;
    }

    /**
     * Pauses only when the service's playlist and index match the shown track. The cache is marked
     * PAUSED before the PAUSE intent is sent.
     */
    void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isSamePlaylist = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                isSamePlaylist = true;
            }
            boolean matchingMedia = isSamePlaylist && audioService.currentIndex == trackIndex;

            if (matchingMedia) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Falls back to an empty string when there is no playlist or no item at trackIndex; otherwise
     * it returns the item's uri as stored.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    /**
     * Null and empty inputs are never a match, so broadcasts without a file name are ignored by
     * callers.
     */
    private boolean isCurrentFile(String uri) {
        if (uri != null && uri.length() > 0) {
            String s = getCurrentUri();
            return uri.equals(s);
        }
        return false;
    }

    /**
     * Reads the cache's state for the URI and falls back to defaultState when the cache reports
     * NONE or is unbound. For example, a cached episode gives DOWNLOADED, while an unknown one
     * with default PLAYING gives PLAYING.
     */
    CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;

        if (audioCacheService != null) {
            state = audioCacheService.getStatus(uri);
        }

        if (state == CacheItem.CacheState.NONE) {
            state = defaultState;
        }
        return state;
    }

    /**
     * The entry is visible when the service is bound, a track is shown, the service holds this
     * playlist, and the playlist's current index is a different track. The menu is invalidated
     * only when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = false;

            if (audioService != null && trackIndex != -1) {
                if (isPlaylistActive()) {
                    if (!isCurrentTrack()) {
                        shouldBeVisible = true;
                    }
                }
            }
            if (wasVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True when the service holds the same playlist, whatever its playback state.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Also requires the service index to equal the shown track. It does not check whether audio is
     * actually playing; callers test isPlaying or isPaused for that.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * Uses the playlist's own current index rather than the service's, and does not need the
     * service bound.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Matches DOWNLOADING only, unlike isQueuedOrDownloading below, which also accepts QUEUED.
     */
    private boolean isDownloading(String uri) {
        boolean downloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            if (status == CacheItem.CacheState.DOWNLOADING) {
                downloading = true;
            }
        }
        return downloading;
    }

    private boolean isQueuedOrDownloading(String uri) {
        boolean queuedOrDownloading = false;

        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);

            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                queuedOrDownloading = true;
            }
        }
        return queuedOrDownloading;
    }

    /**
     * Returns false when the cache is unbound. Otherwise it is true for any state except queued,
     * downloading, downloaded or playing, including NONE, CANCELLED, ERROR, PAUSED and STREAMING.
     */
    private boolean isDownloadable(String uri) {
        boolean downloadable = false;

        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);

            if  (status != CacheItem.CacheState.QUEUED &&
                    status != CacheItem.CacheState.DOWNLOADING &&
                    status != CacheItem.CacheState.DOWNLOADED &&
                    status != CacheItem.CacheState.PLAYING) {

                downloadable = true;
            }
        }
        return downloadable;
    }

    /**
     * Recomputes download, cancel and delete visibility and invalidates the menu only if one of
     * them changed. Download needs a downloadable, uncached item whose state allows downloading.
     * Cancel needs such an item in DOWNLOADING. Delete needs a downloadable item that is already
     * cached. With the cache unbound or no playlist, all three are hidden. Invalidation re-runs
     * onPrepareOptionsMenu, which also checks downloadsEnabled and offers cancel for QUEUED.
     */
    void updateMenuItems() {
        boolean invalidate = false;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = false;
            if (item != null) {
                if (item.isDownloadable() && !audioCacheService.isCached(uri)) {
                    downloadable = true;
                }
            }
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean shouldBeVisible = false;
                if (downloadable) {
                    if (isDownloadable(uri)) {
                        shouldBeVisible = true;
                    }
                }
                if (wasVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = false;
                if (downloadable) {
                    if (isDownloading(uri)) {
                        shouldBeVisible = true;
                    }
                }
                if (wasVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean shouldBeVisible = false;
                if (item != null && item.isDownloadable()) {
                    if (audioCacheService.isCached(getCurrentUri())) {
                        shouldBeVisible = true;
                    }
                }
                if (wasVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Syncs the seek bar and the time labels with the audio service, or with the
     * position saved in the cache when the service holds another track.
     */
    protected void updateSeekBar() {
        // Always looks the seek bar up again instead of trusting the cached field. The method
        // needs both the view and a bound service and otherwise returns without change.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isSamePlaylist = false;
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    isSamePlaylist = true;
                }
            }
            boolean isSameResource = isSamePlaylist && audioService.currentIndex == trackIndex;

            // Live values are used only when the service is prepared and holds this track. The max
            // is set to the service duration, so progress and duration are both in milliseconds.
            if (audioService.isPrepared() && isSameResource) {
                seekBar.setMax(audioService.getDuration());
                int msec = audioService.getCurrentPosition();

                if (msec > 0) {
                    seekBar.setProgress(msec);
                    String s = TimeFormatter.formatMillis(msec);
                    setCurrentTime(s);
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    String s = TimeFormatter.formatMillis(duration);
                    setTotalTime(s);
                }
                else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) { // Only update progress if playing
                    seekBar.postDelayed(progressUpdater, 1000); // updates the UI every second while playing
                }
            }
            else {
                // Otherwise the position saved in the cache for the shown URI is displayed. With
                // no cache or item, the bar goes to 0 and the time label is left unchanged.
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        String s = TimeFormatter.formatMillis(progress);
                        setCurrentTime(s);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            // The drag listener is attached on every sync, so it is only active once the service
            // is bound.
            seekBar.setOnSeekBarChangeListener(podcastSeekBarChangeListener);
            boolean shouldShowPause = false;
            // Pause shows only when the service is playing the shown track. Playback of a
            // different track leaves the play button up.
            if (audioService.isPlaying() && isCurrentPlaying()) {
                shouldShowPause = true;
            }
            updatePlayButtons(shouldShowPause);
        }
    }

    /**
     * Shows exactly one of play or pause. It also points the buttons container's click handler at
     * the action of the visible button, so a tap anywhere on the container toggles playback.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stops the blink timer and leaves the current time visible.
     */
    void stopBlink() {
        // When the time label has not been looked up yet, neither the timer nor the label is
        // touched.
        if (blinkTimer != null) {
            if (timeCurrentText != null) {
                blinkTimer.stop();
                timeCurrentText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts the blink timer on the current time.
     */
    void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Leaves the status line unchanged when the cache service is unbound.
     */
    void refreshCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            setStatusText(status);
        }
    }

    /**
     * Only positive saved positions are applied. A saved 0 or a missing entry leaves the bar as it
     * is, and the time label changes only if a seek bar exists.
     */
    protected void restoreSavedProgress(String uri) {
        if (audioCacheService != null) {
            final int progress = audioCacheService.getProgress(uri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Looks up the download bar lazily and hides it; nothing happens if the layout lacks it.
     */
    protected void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31518_activity_title);

        // The controls stub is switched to the episode controls layout and inflated. Setting NO_ID
        // as the inflated id lets the inflated root keep the id declared in its own layout. If
        // inflation yields nothing, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the container opens onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (podcastId == -1) {
            podcastId = AppHelper.getActivityIndex(this, "com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518");
        }

        // Only the index is restored here. Both restore branches need a playlist, and when none is
        // set yet, onStart loads it and shows the restored or intent track.
        if (savedInstanceState != null) { // Restore saved info
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int intenttrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast31518_PlaylistManager.getCurrentPlaylist();

                showTrack(intenttrackIndex);
            }
        }
        AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyTint to derive the tint from the toolbar theme until the toolbar swatch
        // supplies real colors.
        applyTint(-1);
    }

    /**
     * A background of -1 leaves the controls strip and header colors unchanged. A contents value
     * of -1 makes applyTint fall back to the theme-derived tint.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int contents) {
        if (background != -1) {
            toolbarColor = background;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout normalHeader = findViewById(R.id.episode_header);
            if (normalHeader != null) {
                normalHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(contents);
    }

    /**
     * Given -1, the tint becomes the contrast color of the toolbar theme's color. If the theme
     * attribute resolves to 0, the previous tintColor is kept. The tint is applied to the play and
     * pause icons with SRC_IN and to the five text views of the controls.
     */
    private void applyTint(int contents) {
        if (contents == -1) { // No color given, derive one from the toolbar theme
            int toolbarMenuTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarMenuTheme != 0) {
                tintColor = ThemeAttributes.getThemeColor(this, toolbarMenuTheme);
                tintColor = ThemeAttributes.getContrastColor(tintColor);
            }
        }
        else {
            tintColor = contents;
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(tintColor);
        }
        TextView statusView = findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(tintColor);
        }
        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(tintColor);
        }
        TextView trackView = findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(tintColor);
        }
        TextView dateView = findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(tintColor);
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the episode layout that onCreate's view lookups and the controls stub rely on.
        setContentView(R.layout.audio_episode_main);
    }

    /*
     * This is the new Intent data that should be handled
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls, such as in onStart, see the new
        // one. The manager's current playlist is adopted if there is one. The new track is shown
        // only if the intent carries TRACK_INDEX; without it the old trackIndex stays even if the
        // playlist changed.
        if (intent != null) {
            setIntent(intent);

            Playlist newplaylist = Podcast31518_PlaylistManager.getCurrentPlaylist();
            if (newplaylist != null) {
                playlist = newplaylist;
            }

            int newtrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newtrackIndex != -1) {
                showTrack(newtrackIndex);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loads the playlist when the screen has none, then prefers the restored trackIndex over
        // the intent's TRACK_INDEX. An intent without the extra shows nothing.
        if (playlist == null) {
            playlist = Podcast31518_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();

                if (intent != null) {
                    int intenttrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intenttrackIndex != -1) {
                        showTrack(intenttrackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound once per start with a START intent carrying player type 2.
        // serviceBindRequested blocks a second bind while the connection is pending. The service
        // is only bound here; playTrack's PLAY intent is what starts it.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. When it is already
        // bound, the shared file is reselected and merged again instead.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            if (cacheServiceBound) {
                if (audioCacheService != null) {
                    audioCacheService.switchToFile("audio_cache.dat");
                    audioCacheService.mergeCacheFile("Podcast31518_cache.dat");
                }
            }
        }

        // Each receiver is registered on the local broadcast manager with its own action filter
        // and the default category. Its field acts as the registered flag for onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DELETED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.LOADED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Runs before the connection arrives. With audioService still null it does nothing, and
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is asked to save before the binding and the service reference are dropped.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinds whenever a bind was requested, even if the connection never arrived, so the
        // pending binding is released.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        // Clearing both cache flags lets the next onStart start and bind the cache service again.
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropping these view references makes the lazy lookups find the views again after a
        // restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the content ad layout again when the base class signals a delayed ad
        // load.
        AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31518_activity_title);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the shown index is saved. The playlist is fetched again from the playlist manager
        // in onStart.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Inflates the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the four dynamic items so later code can toggle them without a Menu.
        // The share entry is promoted to always-shown with an icon when showShareButton is set,
        // and removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Decides which menu items are visible for the shown track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to entry shows when the service holds this playlist and its current index is
        // valid and differs from the shown track. For example, showing index 4 while the current
        // index is 2 makes it visible.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(same && currentTrackIndex != -1 &&  currentTrackIndex != trackIndex);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // The download entries appear only when downloadsEnabled is set and the cache and playlist
        // are present; otherwise all three are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = false;
            if (item != null) {
                // Download and cancel only apply to remote tracks that are not yet cached.
                if (item.isDownloadable() && !audioCacheService.isCached(uri)) {
                    downloadable = true;
                }
            }

            if (downloadItem != null) {
                if (downloadable) {
                    downloadItem.setVisible(isDownloadable(uri));
                }
                else {
                    downloadItem.setVisible(false);
                }
            }

            if (cancelDownloadItem != null) {
                if (downloadable) {
                    // Cancel is offered for queued as well as running downloads.
                    cancelDownloadItem.setVisible(isQueuedOrDownloading(uri));
                }
                else {
                    cancelDownloadItem.setVisible(false);
                }
            }

            if (deleteItem != null) {
                if (item != null && item.isDownloadable()) {
                    deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
                }
                else {
                    deleteItem.setVisible(false);
                }
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options menu item selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Rewind seeks the service to 0 and clears the saved position of the playlist's
            // current item, which can differ from the shown track. The seek bar is reset only when
            // the shown track is the one in the service.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            // Jumps to the playlist's current track. When there is no current track or no
            // playlist, a toast explains why.
            case R.id.goto_current_track:
                int currentIndex;
                String msg;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    else {
                        msg = getString(R.string.no_current_track);
                    }
                }
                else {
                    msg = getString(R.string.error_no_playlist);
                }
                Toast.makeText(Podcast31518_Episode.this, msg, Toast.LENGTH_LONG).show();
                return true;

            // Uses the bound cache directly. When it is unbound, a DOWNLOAD intent with the URI
            // and autoplay false is sent to start the service instead. Delete below falls back to
            // a DELETE intent in the same way.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                }
                else {
                    Intent downloadAudio = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    downloadAudio.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", getCurrentUri());
                    downloadAudio.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY", false);
                    startService(downloadAudio);
                }
                return true;

            // Cancel has no intent fallback, so it does nothing while the cache is unbound.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCacheFile(getCurrentUri());
                }
                else {
                    Intent deleteIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;

            // Stop is sent only when the service holds this playlist, even if another track of it
            // is playing.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopAudio = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopAudio);
                }
                return true;

            case R.id.preferences:
                Intent podcastPreferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(podcastPreferencesIntent);
                return true;

            // Builds the share text as the title with optional details in parentheses, then the
            // uri. For example, title "Ep 1", artist "Reader", album "Vol 2" and an unparseable
            // date give "Ep 1 (Reader, Vol 2) " followed by the uri. Without a playlist, the
            // activity title is used. With a playlist but no item, the text is empty.
            case R.id.share:
                String text = "";
                String itemTitle;
                String artist;
                String album;
                String releaseDate;
                Date releaseDateValue;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasReleaseDate;
                String title = getTitle().toString();
                AudioItem audioItem;

                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        itemTitle = audioItem.title;
                        artist = audioItem.artist;
                        album = audioItem.album;
                        releaseDate = audioItem.releaseDate;
                        hasArtist = artist != null && artist.length() > 0;
                        hasAlbum = album != null && album.length() > 0;
                        hasReleaseDate = releaseDate != null && releaseDate.length() > 0;
                        if (hasArtist || hasAlbum || hasReleaseDate) {
                            String details = itemTitle + " (";
                            if (hasArtist) {
                                details += artist;
                                if (hasAlbum) {
                                    details += ", " + album;
                                }
                                if (hasReleaseDate) {
                                    releaseDateValue = DateParser.parse(releaseDate);
                                    if (releaseDateValue != null) {
                                        details += ", " + DateUtils.formatDateTime(this, releaseDateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                details += album;
                                if (hasReleaseDate) {
                                    releaseDateValue = DateParser.parse(releaseDate);
                                    if (releaseDateValue != null) {
                                        details += ", " + DateUtils.formatDateTime(this, releaseDateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasReleaseDate) {
                                releaseDateValue = DateParser.parse(releaseDate);
                                if (releaseDateValue != null) {
                                    details += DateUtils.formatDateTime(this, releaseDateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle = details + ")";
                        }
                        text = itemTitle + " ";
                        text += audioItem.uri;
                    }
                    title = text;
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                // Whatever text results is wrapped in the listening_to string and sent as a
                // plain-text share.
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,title));
                startActivity(i);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Context entries use ids 11 to 19, which onContextItemSelected handles. Nothing is added
     * unless the cache service is bound and a playlist exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            // Remote, uncached items get download, download-and-play, cancel, stream, pause and
            // stop entries as their states allow. Cached, local and non-downloadable items go to
            // the else branch, which offers play, pause and stop.
            if (item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentUri())) {
                if (downloadsEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String uri = getCurrentUri();
                boolean shouldShowStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded, playing or paused.
                    if (cacheState != CacheItem.CacheState.STREAMING &&
                            cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED &&
                            cacheState != CacheItem.CacheState.PLAYING && cacheState != CacheItem.CacheState.PAUSED) {
                        shouldShowStream = true;
                    }
                }
                if (shouldShowStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentPlaying()) {
                    if (audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                }

                if (isCurrentPlaying()) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // With no service, isCurrentPlaying is false, so play is always offered and
                // isPlaying is not evaluated.
                if (audioService == null) {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentPlaying()) {
                        if (audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                    }

                    if (isCurrentPlaying()) {
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
            }
            // Rewind appears only when the bar shows a position past 0, and delete only when a
            // cached file exists.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * An item is added only if its id is absent, so a repeated pause or stop check cannot create
     * duplicates. All items go into group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemText) {
        MenuItem item = menu.findItem(menuItemId);
        if (item == null) {
            menu.add(0, menuItemId, 0, menuItemText);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code from RequestCodes keeps this PendingIntent distinct
                        // from earlier ones. The cache fires it to start playback once the
                        // download completes.
                        int persistentId = RequestCodes.next();
                        PendingIntent startPlayingIntent = Podcast31518.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, persistentId);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, startPlayingIntent);
                        }
                        else {
                            Intent downloadAudio = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadAudio.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", getCurrentUri());
                            downloadAudio.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY", true);
                            downloadAudio.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY_INTENT", startPlayingIntent);
                            startService(downloadAudio);
                        }
                        // break leads to the shared analytics call and the final return true. When
                        // there is no playlist or item, it returns true directly.
                        break;
                    }
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                }
                else {
                    Intent downloadAudio = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadAudio.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", getCurrentUri());
                    downloadAudio.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY", false);
                    startService(downloadAudio);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14:
                // Stream forces STREAM mode, while play uses the preference mode and may start a
                // download instead.
                playTrack(PlayMode.STREAM);
                break;

            case 15:
                playTrack(playMode);
                break;

            case 16:
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17:
                if (isPlaylistActive()) {
                    Intent stopAudio = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopAudio);
                }
                return true;

            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCacheFile(getCurrentUri());
                }
                else {
                    Intent deleteIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by the cases that break: 11 with an item, 14 and 15.
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Accepts the index only if the playlist yields an item; otherwise nothing changes, trackIndex
     * included. It fills the title, the one-based position text (index 2 of 10 shows "3 of 10"),
     * the date and the description. It then refreshes the cache status, saved progress, duration,
     * menus and play state for the new track.
     */
    protected void showTrack(int newtrackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(newtrackIndex);
            if (item != null) {
                trackIndex = newtrackIndex;

                String title = item.title;
                String description = item.description;

                /*
                 * Special handling for the release date
                 */
                String formattedReleaseDate = "";
                // A parseable date is shown relative to now at minute granularity with abbreviated
                // units and months. A date the parser cannot read is shown as the raw string.
                if (item.releaseDate != null && item.releaseDate.length() > 0) {
                    Date newdate = DateParser.parse(item.releaseDate);
                    Date todaysdate = new Date();
                    if (newdate != null) {
                        formattedReleaseDate = DateUtils.getRelativeTimeSpanString(newdate.getTime(), todaysdate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        formattedReleaseDate = item.releaseDate;
                    }
                }
                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                TextView dateText = findViewById(R.id.date_text);
                if (formattedReleaseDate != null && formattedReleaseDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(formattedReleaseDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Display description
                    if (description == null) {
                        // Only a null description gets the placeholder text; an empty one is shown
                        // as empty.
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }
                String artist = "";
                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                refreshCacheStatus(item.uri);

                // The download bar stays only while the cache reports DOWNLOADING. An unbound
                // cache reports NONE and hides it.
                CacheItem.CacheState cacheState = getCacheState(item.uri);
                boolean downloading = cacheState == CacheItem.CacheState.DOWNLOADING;
                if (!downloading) {
                    hideDownloadProgress();
                }

                restoreSavedProgress(item.uri);

                // The item duration is in seconds, while the seek bar works in milliseconds. For
                // example, 300 s sets max 300000 to match the positions from the service.
                if (item.duration > 0) {
                    String durationText = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(durationText);

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                updateGotoTrackItem();
                updateMenuItems();
                // Applies the service's current state to the buttons, blink and status line for
                // the newly shown track.
                syncWithService();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppHelper.getActivityName(this, podcastId)).append(")");
            }
        }
    }

    /**
     * Returns NONE when the cache service is unbound; otherwise it returns the cache's status for
     * the URI.
     */
    CacheItem.CacheState getCacheState(String uri) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(uri);
        }
        return state;
    }

    /**
     * Applies the same state handling as the STATE_CHANGED branch, but reads the state from the
     * service directly. Unlike the receiver, it does not check that the service holds the shown
     * track before applying the state.
     */
    void syncWithService() {
        if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());

            AudioService.PlaybackState serviceState = audioService.getPlaybackState();

            if (serviceState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();

                String uri = getCurrentUri();
                CacheItem.CacheState status = resolveCacheState(uri, CacheItem.CacheState.PLAYING);
                setStatusText(status);
            }
            else if (serviceState == AudioService.PlaybackState.Paused) {
                startBlink();
                setStatusText(CacheItem.CacheState.PAUSED);
            }
            else if (serviceState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();

                String uri = getCurrentUri();
                CacheItem.CacheState status = resolveCacheState(uri, CacheItem.CacheState.STOPPED);
                setStatusText(status);
            }
            else if (serviceState == AudioService.PlaybackState.Preparing) {
                stopBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isDownloadable()) {
                            if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                                String s = getString(R.string.buffering);
                                setStatusMessage(s);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This resets the progress view, typically if the audio service has completed its playback.
     */
    private void resetProgress() {
        // The time label is reset even when no seek bar is found.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        String referrerType = "material";
        return parentChecker.isReachable(this, referrerType);
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }
}
