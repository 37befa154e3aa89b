/*
 * Shows one podcast episode from a playlist and drives its playback through two bound services:
 * AudioService plays the audio and AudioCacheService downloads files, caches them and remembers
 * playback positions. onCreate inflates the controls and picks the track from the saved state or
 * the launching intent. onStart loads the playlist, binds both services and registers three local
 * broadcast receivers, and onStop undoes all of that. Play, pause and menu actions send intents or
 * direct calls to the services. The receivers feed state, position, download and cache events back
 * into the seek bar, status text, control buttons and menu items. The service fields stay null
 * until onServiceConnected runs, so nearly every method checks them before use.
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

public class Podcast31517_Episode extends AndromoActivity {
    /**
     * Obtained in onCreate. onStart registers the three receivers through it and onStop
     * unregisters them, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null only between onStart and onStop. The null check in onStart keeps the receiver from
     * being registered twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Static, so it is shared by every instance of this screen. It gates the download, cancel and
     * delete options items and the download entries of the context menu.
     */
    private static boolean downloadEnabled;

    //region Variables
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Comes from Podcast31517_PlaylistManager or from the audio service. When the service already
     * holds an equal playlist, its instance replaces this one so that the current index and state
     * reflect the service.
     */
    private Playlist playlist;
    /**
     * -1 means not yet resolved. onCreate looks it up by activity name when it is still -1.
     */
    int podcastId = -1;

    /**
     * Index of the episode being displayed, or -1 for none. displayTrack sets it only when the
     * playlist has an item at that index. It is saved under "Track" and restored in onCreate.
     */
    private int trackIndex = -1;

    /**
     * Decides in onCreateOptionsMenu whether the share item is kept as an always-shown action or
     * removed.
     */
    private boolean shareEnabled = false;
    /**
     * These four menu item references are captured in onCreateOptionsMenu and are null until the
     * menu exists, so every later update checks them first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Mode used by the play button. onStart overwrites the STREAM default from PodcastPreferences
     * each time.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop. serviceBinding is raised
     * before bindService so that a bind still pending is not requested a second time.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The cache service follows the same bound/binding pattern as the audio service, with its own
     * flags.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Runs the delayed status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Flipped on every blink tick. It decides whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkVisible;


    /**
     * Views found lazily on first use. onStop clears statusText and seekBar so they are looked up
     * again after a restart.
     */
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ProgressBar downloadProgress;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private SeekBar seekBar;

    private int toolbarColor;
    /**
     * Colour applied to the control icons and texts. applyToolbarTint replaces it with the theme
     * or swatch colour.
     */
    private int toolbarTint = -536870913;
    //endregion

    private SeekBar getSeekBar() {
        // Finds the seek bar once and caches it in the field. Callers then use the field directly,
        // so they must call this first.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    //region Listeners
    private class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            playWithMode(playbackMode);

            getActivityTitleForAnalytics();
        }
    }

    private class PauseClickListener implements View.OnClickListener {
        /**
         * Attached to the pause button and, while playing, to the button area.
         */
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private void pausePlayback() {
        // Pauses only when the service is on this playlist and on the displayed track, so pausing
        // from one episode page never stops a different episode. The cache entry is marked PAUSED
        // before the PAUSE intent goes out.
        if (audioService != null && playlist != null) {
            final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isSamePlaylist && audioService.currentIndex == trackIndex) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                final Intent svc = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(svc);
            }
        }
    }
    //endregion

    //region Service connections and timers
    private final Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms while the service is playing and stops once it is paused or
        // stopped. It also stops after onStop clears seekBar. updateSeekBar starts the loop.
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean isSameTrack = isSamePlaylist && audioService.currentIndex == trackIndex;

                if (isSameTrack) {
                    final int position = audioService.getCurrentPosition();
                    // A position of zero or less is shown as 0:00 instead of being formatted.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // The next tick is scheduled only while playing, so a paused track shows a
                    // frozen position.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service. If that reference yields null,
            // nothing is marked bound and the method returns.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // Keep the progress bar in sync with the service
            updateSeekBar();

            if (playlist != null) {
                final Playlist latestPlaylist = audioService.getPlaylist();

                // An empty service gets this screen's playlist. Player type 2 matches the
                // PLAYER_TYPE extra sent with every intent here and the filter in
                // AudioServiceReceiver.
                if (latestPlaylist == null || latestPlaylist.size() == 0) {
                    // Load the activity's local playlist into the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    if (playlist.isSamePlaylist(latestPlaylist)) {
                        // Replace the activity's local playlist with the service's playlist
                        playlist = latestPlaylist;
                    }
                    else {
                        // Change to the new playlist only if it's not currently playing, preparing or paused
                        final AudioService.PlaybackState serviceState = latestPlaylist.state;
                        // The service's playlist is replaced only when its state is not Preparing,
                        // Playing or Paused, so opening an episode page does not interrupt another
                        // playlist.
                        final boolean isBusy = serviceState == AudioService.PlaybackState.Preparing || serviceState == AudioService.PlaybackState.Playing || serviceState == AudioService.PlaybackState.Paused;
                        if (!isBusy) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Forces onPrepareOptionsMenu to run again, because the go-to-current item depends
                // on the service's playlist.
                supportInvalidateOptionsMenu();

                final boolean isCurrent = audioService != null && playlist.getCurrentIndex() == trackIndex;
                // When the service is paused on the displayed track, the time text starts
                // blinking. The item comparison guards against an index that matches while the
                // item differs.
                if (isCurrent && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // Blink the time while the displayed track is paused
                    final AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }

            }
            else {
                // Without a playlist of its own, take the service's playlist if it belongs to this activity class
                final Playlist serviceList = audioService.getPlaylist();
                // With no playlist of its own, for example when opened without a loaded playlist,
                // the screen adopts the service's playlist only if it is a type 2 player. The
                // playlist must also record this class, either by exact name or by containing
                // classNamePart.
                if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                    final String name = getClass().getName();
                    if (name.equals(serviceList.activityClassName) || name.contains(serviceList.classNamePart)) {
                        playlist = serviceList;

                        // Show the current track
                        displayTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound state is cleared here. The binding flag is reset later in onStop.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // cacheServiceBound is set before the null check, so it stays true even when the
            // reference yields null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService == null)
                return;

            // Selects the shared cache file and then merges this podcast's own cache file into it.
            // onStart repeats the same pair when the service is already bound.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast31517_cache.dat");

            if (playlist != null) {
                final AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    final String fileUri = item.uri;
                    // Refreshes the status line for the displayed episode now that cache state can
                    // be read.
                    updateCacheStatus(fileUri);

                    // Restore the saved position unless this track is the one the service is playing
                    boolean audioServiceBusy = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex && audioService.isPrepared();
                    if (!audioServiceBusy) {
                        restoreProgress(item.uri);
                    }
                }

                // The download, cancel and delete visibility depends on cache state, which only
                // becomes readable once this connection exists.
                updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick toggles the current-time text between visible and invisible. stopBlink stops the
     * timer and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    //endregion

    //region Methods
    @Override
    public String[] getParentClassNamesArray() {
        // Class names from resources that are treated as possible parents of this screen.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        // Reachability is checked by the static parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    //region Lifecycle
    @Override
    public void onCreate(Bundle state) {
        // The base class runs first, which sets the content view, so the lookups below find the
        // layout's views.
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31517_activity_title);
        // Swaps the placeholder for the episode controls layout. NO_ID keeps the id that layout's
        // own root already has, and a failed inflate hides the placeholder.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Both buttons get click listeners and context menus. A long press opens
        // onCreateContextMenu, whose choices land in onContextItemSelected.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // The area around the buttons also opens the context menu. updateControlButtons assigns
        // its click listener.
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolves this podcast's activity index once. It is only used to build analytics text in
        // displayTrack.
        if (podcastId == -1) {
            podcastId = AppHelper.getActivityIndex(this, "com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517");
        }

        // Restore the saved state if it exists
        if (state != null) {
            // Restores the displayed index. When no playlist is loaded yet, onStart displays it
            // once the playlist arrives.
            trackIndex = state.getInt("Track");
            if (playlist != null && trackIndex != -1)
                displayTrack(trackIndex);
        }

        // With a playlist but no restored index, the index comes from the TRACK_INDEX extra, and
        // the playlist is replaced by the manager's latest one first.
        if (playlist != null && trackIndex == -1) {
            // Find the new track to display
            final Intent intent = getIntent();
            if (intent != null) {
                final int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
                // Always take the latest loaded playlist
                playlist = Podcast31517_PlaylistManager.getLoadedPlaylist();
                displayTrack(newTrack);
            }
        }

        AdLoader.loadInto(this, findViewById(R.id.contentAdLayout));

        // Volume keys should control music stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarTint to take the colour from the toolbar theme.
        applyToolbarTint(-1);
    }

    /**
     * Returns the cache service's state for a file URI, or the given default state
     * if there is no cache service or the state is NONE.
     */
    private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState defaultState) {
        // Example: the cache reports NONE and the default is PLAYING, so PLAYING is returned. The
        // cache reports DOWNLOADED, so DOWNLOADED wins over the default. Without a bound cache
        // service the default is always used.
        final CacheItem.CacheState cacheState = audioCacheService != null
                ? audioCacheService.getStatus(fileUri)
                : CacheItem.CacheState.NONE;
        return cacheState != CacheItem.CacheState.NONE ? cacheState : defaultState;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references are kept so onPrepareOptionsMenu, updateMenuItems and
        // updateGoToCurrentItem can toggle visibility without inflating the menu again.
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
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
            // With sharing disabled the item is removed entirely, not just hidden.
            menu.removeItem(R.id.share);
        }

        // Hands the inflated menu to the base class's three-argument variant, which produces the
        // final result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            // Go-to-current is shown only when the service plays this playlist, the playlist has a
            // current index, and that index is not the one displayed. Example: current 3 and
            // displayed 5 shows it; current 3 and displayed 3 hides it.
            if (playlist != null && audioService != null) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                final int currentIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            }
            else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // Download requires an uncached downloadable item whose cache state allows it. Cancel
        // requires an uncached item that is QUEUED or DOWNLOADING.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            final String fileUri = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);
            // "downloadable" means the item can be downloaded and is not cached yet. Download and
            // cancel require it; delete requires a downloadable item that is cached.
            final boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isCached(fileUri);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(fileUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUri()));
            }
        }
        else {
            // These items might already be inflated, so they need to be explicitly hidden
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids 11 to 19 are the ones onCreateContextMenu adds. Cases ending in break fall
        // through to the analytics call below, while early returns skip it.
        switch (item.getItemId()) {
            case 11: // Download and play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // A fresh request code from RequestCodes.next() is used for the pending
                        // intent that the cache service fires to start playback once the download
                        // completes.
                        final int baseCode = RequestCodes.next();
                        final PendingIntent pi = Podcast31517.buildServicePendingIntent(this, playlist, trackIndex, audioItem.title, baseCode);

                        // A bound cache service is called directly. Otherwise the same request
                        // travels as a DOWNLOAD intent with the URI, the autoplay flag and the
                        // pending intent as extras, so the action still works before binding
                        // completes.
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, pi);
                        }
                        else {
                            final Intent dlIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", getCurrentUri());
                            dlIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY", true);
                            dlIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY_INTENT", pi);
                            startService(dlIntent);
                        }
                    }
                    else {
                        // With no item or no playlist the menu event is still consumed, but
                        // nothing starts.
                        return true;
                    }
                }
                else {
                    return true;
                }
                break;

            case 12: // Download
                if (audioCacheService != null) {
                    // Plain download without autoplay. The unbound path sends the same request as
                    // an intent with AUTOPLAY false.
                    audioCacheService.startDownload(getCurrentUri(), false);
                }
                else {
                    final Intent dlIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    dlIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", getCurrentUri());
                    dlIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY", false);
                    startService(dlIntent);
                }
                return true;

            case 13: // Cancel download
                if (audioCacheService != null) {
                    // Cancelling needs the bound service. Without it the choice does nothing.
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case 14: // Stream
                // Streams regardless of the preferred mode.
                playWithMode(PlayMode.STREAM);
                break;

            case 15: // Play
                playWithMode(playbackMode);
                break;

            case 16: // Pause
                // Pauses only when the service is on this playlist and this track.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            case 17: // Stop
                // Stop is sent only when the service holds this playlist, whichever of its tracks
                // is current.
                if (isPlaylistActive()) {
                    // Send intent to service
                    final Intent svc = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(svc);
                }
                return true;

            case 18: // Rewind
                if (isPlaylistActive()) {
                    // Move seek bar to start position
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case 19: // Delete
                if (audioCacheService != null) {
                    // A bound cache service deletes directly. Otherwise a DELETE intent carries
                    // the URI. The DELETED broadcast then updates the status line.
                    audioCacheService.deleteCacheFile(getCurrentUri());
                }
                else {
                    final Intent dlIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    dlIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", getCurrentUri());
                    startService(dlIntent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the download-and-play, stream and play choices.
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes this screen before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent is stored so that the later getIntent in onStart reads its
            // TRACK_INDEX rather than the original one.
            setIntent(intent);

            // Take the latest loaded playlist
            final Playlist newPlaylist = Podcast31517_PlaylistManager.getLoadedPlaylist();
            // The manager's playlist replaces the current one only when it has one. A missing
            // TRACK_INDEX (-1) leaves the displayed track unchanged.
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            final int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrack != -1) {
                displayTrack(newTrack);
            }
        }
    }

    private void startAndBindService(final Intent initialPlayIntent) {
        // Starts the service first so it keeps running after this screen unbinds, then binds only
        // if not bound. Raising serviceBinding first stops onStart from requesting a second bind
        // while this one is pending.
        startService(initialPlayIntent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(initialPlayIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // Keep the seek bar in sync when the service is already bound
            updateSeekBar();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Each case returns on its own, except preferences and share, which build an intent and
        // fall through to startActivity below.
        switch (item.getItemId()) {
            case R.id.download:
                if (audioCacheService != null) {
                    // Same download path as the context menu's plain download, with AUTOPLAY
                    // false.
                    audioCacheService.startDownload(getCurrentUri(), false);
                }
                else {
                    final Intent dlIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    dlIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", getCurrentUri());
                    dlIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY", false);
                    startService(dlIntent);
                }
                return true;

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
                    final Intent dlIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    dlIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", getCurrentUri());
                    startService(dlIntent);
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Move seek bar to start position
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    // Send intent to service
                    final Intent svc = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(svc);
                }
                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's current index. A toast explains when there is no
                    // current track or no playlist.
                    final int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        displayTrack(currentIndex);
                    }
                    else {
                        final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                return true;

            case R.id.preferences:
                // Opens the podcast preferences. playbackMode is read from them again on the next
                // onStart.
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.share:
                // text falls back to the window title only when there is no playlist. With a
                // playlist but no item at trackIndex it becomes the empty itemText.
                String itemText = "";
                String text = getTitle().toString();
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        final String title = audioItem.title;
                        final String artist = audioItem.artist;
                        final String album = audioItem.album;
                        final String pubDate = audioItem.releaseDate;

                        final boolean artistKnown = artist != null && artist.length() > 0;
                        final boolean albumKnown = album != null && album.length() > 0;
                        final boolean dateKnown = pubDate != null && pubDate.length() > 0;

                        String msg;
                        // text = title (artist, album, date) fileUri
                        if (artistKnown || albumKnown || dateKnown) {
                            msg = title + " (";
                            if (artistKnown) {
                                msg += artist;
                                if (albumKnown) {msg += ", " + album;}
                                if (dateKnown) {
                                    final Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        // FORMAT_ABBREV_ALL with FORMAT_SHOW_DATE gives a short
                                        // localized date without the time.
                                        msg += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else {
                                if (albumKnown) {
                                    msg += album;
                                    if (dateKnown) {
                                        final Date date = DateParser.parse(pubDate);
                                        if (date != null) {
                                            msg += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else if (dateKnown) {
                                    final Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        msg += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            msg += ")";
                        }
                        else {
                            msg = title;
                        }

                        itemText = msg + " " + audioItem.uri;
                    }
                    text = itemText;
                }

                // Share the episode as plain text
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The composed text fills the listening_to format string and goes out as a
                // plain-text send intent.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        // Reached only by the preferences and share cases.
        startActivity(intent);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuinfo) {
        // The menu is rebuilt on every long press. addMenuItemIfMissing skips ids that are already
        // present.
        super.onCreateContextMenu(menu, v, menuinfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without both the cache service and a playlist, only the header title is shown.
        if (audioCacheService != null && playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            // An uncached downloadable item offers download, cancel, stream, pause and stop
            // entries. A cached or non-downloadable item offers play, pause and stop instead.
            final boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentUri());
            if (downloadable) {
                // Both download entries need the static downloadEnabled flag and a cache state
                // that canDownload accepts.
                if (downloadEnabled && canDownload(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                final boolean isStreamable = audioCacheService != null && isStreamable(getCurrentUri());
                if (isStreamable) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause is offered only while the service plays this track. Stop is also offered
                // while it is paused on this track.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // With no audio service, isPlayingCurrentTrack is false, so the condition
                // short-circuits and Play is added without touching the service.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears only when the seek bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears for any cached file, whichever branch ran above.
            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResId) {
        // Context menu ids must be unique, so an id already present is not added again.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResId);
        }
    }

    private boolean isStreamable(final String fileUri) {
        // Streaming is offered unless the file is already streaming, downloading, downloaded,
        // playing or paused. NONE, QUEUED and the other states return true.
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = audioCacheService.getStatus(fileUri);
        return cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING && cacheState != CacheItem.CacheState.PAUSED;
    }

    /**
     * Checks whether the given file URI can be downloaded from the current state
     * @param fileUri The file to check.
     * @return <em>true</em> if the file can be downloaded, <em>false</em> if it is queued, downloading, downloaded or playing.
     */
    private boolean canDownload(final String fileUri) {
        // PAUSED still allows a download here, unlike isStreamable.
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = audioCacheService.getStatus(fileUri);
        return cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloading(final String fileUri) {
        // Only the DOWNLOADING state counts. A QUEUED file returns false.
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = audioCacheService.getStatus(fileUri);
        return cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(final String fileUri) {
        // Cancel is offered for both QUEUED and DOWNLOADING.
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = audioCacheService.getStatus(fileUri);
        return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isPlaylistActive() {
        // True whenever the service holds this playlist, whatever track it is on.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A colour of -1 means no swatch colour, so the backgrounds stay unchanged. The text
        // colour is still passed on, and -1 there triggers the theme lookup.
        if (color != -1) {
            toolbarColor = color;

            // Colour the media controls layout with the new colour
            final LinearLayout playerLayout = findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
            final LinearLayout outerLayout = findViewById(R.id.episode_header);
            if (outerLayout != null) {
                outerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(textColor);
    }

    private void applyToolbarTint(int tint) {
        // With -1, the text colour comes from the toolbar_theme attribute. If that attribute
        // resolves to 0, the previous toolbarTint is kept.
        if (tint == -1) {
            // Derive the tint from the current toolbar theme
            final int themeId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                final Context themedContext = ThemeAttributes.createThemedContext(this, themeId);
                tint = ThemeAttributes.getTextColor(themedContext);
                toolbarTint = tint;
            }
        }
        else {
            toolbarTint = tint;
        }

        // SRC_IN recolours the icon shapes with the tint, and the time, status, track and date
        // texts get the same colour.
        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
    }

    //endregion Lifecycle

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Loads the playlist, shows the track, reads the preferred play mode, binds both services,
        // registers the receivers and syncs the seek bar.
        super.onStart();

        // A playlist kept from before a stop is reused. Otherwise the manager's currently loaded
        // one is taken.
        if (playlist == null) {
            playlist = Podcast31517_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            // A known trackIndex from saved state or an earlier display wins over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                // Display the current track
                displayTrack(trackIndex);
            }
            else {
                // Find the new track to display
                final Intent intent = getIntent();
                if (intent != null) {
                    final int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrack != -1) {
                        displayTrack(newTrack);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound, not started, here. BIND_AUTO_CREATE creates it when
        // needed, and the START action carries player type 2.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                final Intent svc = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.START", null, getApplicationContext(), AudioService.class);
                svc.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 2);
                bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
                // After bindService() the OS will call onServiceConnected
            }
        }

        if (!cacheServiceBound) {
            if (!cacheServiceBinding) {
                cacheServiceBinding = true;

                // The cache service is started before binding so it keeps running once this screen
                // unbinds in onStop. BIND_IMPORTANT raises the bound service's priority.
                final Intent cacheIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                startService(cacheIntent);
                bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
                // onServiceConnected opens the cache file and shows the status
            }
        }
        else if (audioCacheService != null) {
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast31517_cache.dat");
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field again, keeping registrations one per start.
        if (audioServiceReceiver == null) {
            // Service events: state, now-playing text, position, track change and error. The
            // now-playing text action has no branch in AudioServiceReceiver.
            final IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            // Download progress, completion, cancel and error from the file downloader. The
            // DOWNLOADED action has no branch in FileDownloaderReceiver.
            final IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.DOWNLOADED");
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
            // Cache events: load, download start and finish, already-cached, deletion, cancel,
            // error and status change.
            final IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DELETED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ERROR");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.LOADED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Syncs the seek bar with the service if it is already bound. Otherwise onServiceConnected
        // does it later.
        updateSeekBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Asks for the cache to be saved while audioCacheService still holds the bound instance,
        // before the fields below are cleared.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinds when bound or still binding, and resets both flags so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropping these cached views makes the progress updater stop and forces fresh lookups
        // after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Read back as "Track" in onCreate.
        state.putInt("Track", trackIndex);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container that onCreate uses.
        AdLoader.loadInto(this, findViewById(R.id.contentAdLayout));
    }
    //endregion

    private boolean isCurrentTrack() {
        // Compares against the playlist's own current index and does not ask the service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingCurrentTrack() {
        // Uses the service's currentIndex, so it is true only when the service holds this playlist
        // and sits on the displayed track.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    private boolean isCurrentFile(final String fileUri) {
        // Null or empty URIs never match, so broadcasts without a file are ignored even when
        // getCurrentUri returns "".
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri());
    }

    private String getCurrentUri() {
        // Returns "" when there is no playlist or no item at trackIndex.
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    //region Content methods
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31517_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
    //endregion

    //region Episode view methods
    private void displayTrack(int trackIndex) {
        // Does nothing when the index has no item, so an invalid index leaves trackIndex and the
        // screen unchanged.
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                final String title = item.title;
                final String description = item.description;

                this.trackIndex = trackIndex;


                String date = "";
                // Parseable dates are shown relative to now at minute resolution with abbreviated
                // month and relative units. An unparseable date string is shown as is.
                if (item.releaseDate != null && item.releaseDate.length() > 0) {
                    final Date releaseDate = DateParser.parse(item.releaseDate);
                    final Date currentDate = new Date();
                    if (releaseDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    }
                    else {
                        date = item.releaseDate;
                    }
                }

                // Show track title in the header
                TextView tv = findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(title);
                }

                // Show track number
                tv = findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The number shown is one-based. Example: trackIndex 0 in a playlist of 10
                    // items passes 1 and 10 to x_of_y.
                    final String trackInfo = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (tv != null) {
                        tv.setText(trackInfo);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Show or hide track date
                tv = findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (tv != null) {
                        tv.setText(date);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Show track description
                tv = findViewById(R.id.description_text);
                if (tv != null) {
                    // Falls back to the no_description string when the item has no description.
                    tv.setText(description != null ? description : getString(R.string.no_description));
                }

                // Show artist in the header
                tv = findViewById(R.id.artist_heading);
                final View divider = findViewById(R.id.artist_line);
                final TextView artistText = findViewById(R.id.artist_text);
                final String artist = "";
                if (artist.length() > 0) {
                    if (tv != null) {
                        tv.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Show the cache status
                updateCacheStatus(item.uri);

                // The download bar stays visible only while this file is DOWNLOADING, so switching
                // episodes hides a bar that belongs to another file.
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Shows the stored position for this file. A stored 0 leaves the previous display
                // unchanged.
                restoreProgress(item.uri);

                // Set total play time in seconds
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Re-evaluates the go-to-current item and the download items for the new track,
                // then mirrors the service's playback state.
                updateGoToCurrentItem();

                updateMenuItems();

                // Reflect the service's playback state
                syncWithService();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppHelper.getActivityName(this, podcastId)).append(")");
            }
        }
    }

    private void syncWithService() {
        // Reads the state straight from the bound service. applyPlaybackState does the same with a
        // state taken from a broadcast.
        if (audioService != null) {
            updateControlButtons(audioService.isPlaying());

            final AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                // A cache state such as DOWNLOADED replaces the PLAYING label. With no cache
                // service or a NONE state, PLAYING is shown.
                showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                // Paused always shows PAUSED and makes the time blink.
                showCacheStatus(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                // Stopped rewinds the display to 0:00 and stops the blink.
                resetProgress();
                stopBlink();
                showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();

                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Show a buffering message for tracks that are not cached
                        if (audioItem.isDownloadable()) {
                            if (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    private void applyPlaybackState(final AudioService.PlaybackState state) {
        // The pause button is shown only for Playing. Preparing keeps the play button.
        updateControlButtons(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            showCacheStatus(CacheItem.CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            // Stopped returns the display to 0:00 and stops the blink. The cache state, or
            // STOPPED, decides the status line, and STOPPED clears it.
            resetProgress();
            stopBlink();
            showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();

            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Show a buffering message for tracks that are not cached
                    if (audioItem.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // timeCurrentText is set only by setCurrentTimeText. Until a time has been shown there,
        // there is no blink to stop.
        if (blinkTimer == null || timeCurrentText == null)
            return;

        blinkTimer.stop();

        timeCurrentText.setVisibility(View.VISIBLE);
    }

    private void playWithMode(final PlayMode mode) {
        // Needs a valid index. The service gets this playlist first, so the TRACK_INDEX sent below
        // points into the same list.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and bundled assets play straight away. Otherwise the order is:
                // skip non-downloadable items, then play a cached copy, then stream in STREAM
                // mode, and only then download.
                if (item.isLocalFile() || item.isResource()) {
                    final Intent svc = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    svc.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TRACK_INDEX", trackIndex);
                    svc.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 2);
                    // Playback resumes from the seek bar position, which is also stored in the
                    // cache so restoreProgress finds it later.
                    final int seekTo = getSeekPosition();
                    svc.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    showCacheStatus(CacheItem.CacheState.PLAYING);

                    startAndBindService(svc);
                }
                else if (!item.isDownloadable()) {
                    // Not downloadable: nothing to do
                }
                else if (audioCacheService != null) {
                    // A cached file plays from cache. The label shows STREAMING only when the
                    // service is already streaming this same file.
                    final boolean fileExists = audioCacheService.isCached(item.uri);
                    if (fileExists) {
                        // Send intent to service to play the current track
                        final Intent svc = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        svc.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TRACK_INDEX", trackIndex);
                        svc.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 2);
                        final int seekTo = getSeekPosition();
                        svc.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        final CacheItem.CacheState state = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        showCacheStatus(state);

                        startAndBindService(svc);
                    }
                    else if (mode == PlayMode.STREAM) {
                        final Intent svc = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        svc.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TRACK_INDEX", trackIndex);
                        svc.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 2);
                        final int seekTo = getSeekPosition();
                        svc.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        // The label shows PLAYING only when the service is already playing this
                        // file from cache, otherwise STREAMING.
                        final CacheItem.CacheState state = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                        showCacheStatus(state);

                        startAndBindService(svc);
                    }
                    else if (canDownload(item.uri)) {
                        final String fileUrl = item.uri;
                        if (fileUrl != null && fileUrl.length() > 0) {
                            // Downloading needs writable storage. The start position is stored
                            // first, and a false return from startDownload means it did not start
                            // and gets a toast.
                            if (ConnectionChecker.isStorageWritable()) {
                                audioCacheService.setProgress(item.uri, getSeekPosition());

                                if (!audioCacheService.startDownload(fileUrl, true)) {
                                    final Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                            else {
                                final Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                }
                else {
                    // Without a bound cache service, remote items cannot be checked or downloaded,
                    // so only a toast is shown.
                    final Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    private ProgressBar getProgressBar() {
        // Lazy lookup cached in downloadProgress. It returns null when the layout has no such bar.
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            return downloadProgress;
        }
        else {
            return null;
        }
    }

    private void updateDownloadProgress(final int kbytesDownloaded, final int kbytesTotal) {
        final ProgressBar pbar = getProgressBar();
        if (pbar != null) {
            // Values are in kilobytes. Example: 512 of 2048 shows the bar at a quarter, while 2048
            // of 2048 hides it because the download is done.
            pbar.setMax(kbytesTotal);
            pbar.setProgress(kbytesDownloaded);

            pbar.setVisibility(kbytesDownloaded < kbytesTotal ? View.VISIBLE : View.GONE);
        }
    }

    private int getSeekPosition() {
        // Returns 0 when there is no seek bar, so playback then starts from the beginning.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        else {
            return 0;
        }
    }

    /**
     * The lazy lookup also sets the field that stopBlink relies on.
     */
    private void setCurrentTimeText(CharSequence time) {
        if (timeCurrentText == null) {
            timeCurrentText = findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    private void setTotalTimeText(CharSequence text) {
        if (timeTotalText == null) {
            timeTotalText = findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    private void hideDownloadProgress() {
        final ProgressBar pbar = getProgressBar();
        if (pbar != null) {
            pbar.setVisibility(View.GONE);
        }
    }

    private CacheItem.CacheState getCacheState(String fileUri) {
        // Returns NONE without a bound cache service, which displayTrack treats as not
        // downloading.
        return audioCacheService != null ? audioCacheService.getStatus(fileUri) : CacheItem.CacheState.NONE;
    }

    private void updateCacheStatus(String fileUri) {
        // The status text is left unchanged when the cache service is not bound.
        if (audioCacheService != null) {
            final CacheItem.CacheState state = audioCacheService.getStatus(fileUri);
            showCacheStatus(state);
        }
    }

    private void showCacheStatus(final CacheItem.CacheState cacheState) {
        // Show the status message in the status text box
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the text. Every other state shows its own localized label.
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Shows the position stored in the cache service for a file URI on the seek bar
     * and in the current time text.
     *
     * @param fileUri
     */
    private void restoreProgress(final String fileUri) {
        // Only positive stored positions are shown. A stored 0 leaves the current display as it
        // is, unlike updateSeekBar, which writes 0:00.
        if (audioCacheService != null) {
            final int position = audioCacheService.getProgress(fileUri);
            if (position > 0 && getSeekBar() != null) {
                // Update the seek bar and the current time display
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            }
        }
    }

    private void resetProgress() {
        // The time text is written even when there is no seek bar.
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // Always looks the seek bar up again instead of using the cache, so a reference cleared in
        // onStop is restored here.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            final boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean isCurrentTrack = isSamePlaylist && audioService.currentIndex == trackIndex;

            // A prepared service on this track supplies the seek bar maximum and position in
            // milliseconds and starts the one-second progress loop while playing.
            if (audioService.isPrepared() && isCurrentTrack) {
                final int serviceDurationMs = audioService.getDuration();
                seekBar.setMax(serviceDurationMs);

                // Update the seek bar with the current position
                final int serviceCurrentPositionMs = audioService.getCurrentPosition();
                if (serviceCurrentPositionMs > 0) {
                    seekBar.setProgress(serviceCurrentPositionMs);
                    setCurrentTimeText(TimeFormatter.formatMillis(serviceCurrentPositionMs));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Show the total duration
                final int totalDuration = audioService.getDuration();
                setTotalTimeText(totalDuration > 0 ? TimeFormatter.formatMillis(totalDuration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Otherwise the stored cache progress is shown. Without a cache service or an
                // item, the bar is only zeroed and the time text is left as it was.
                final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    final int position = audioCacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every call. Only user drags act.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A drag seeks the service only when it is on this track. Otherwise the
                    // position is just stored, so the next play starts there through
                    // getSeekPosition.
                    if (fromUser && audioService != null) {
                        final boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean isSameTrack = isSamePlaylist && audioService.currentIndex == trackIndex;
                        if (isSameTrack) {
                            // Seek only when this track is the one the service is playing
                            audioService.seekTo(progress);
                        }

                        // Update the time display next to the progress bar
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));

                        // Store the new playback position in the cache service
                        if (audioCacheService != null) {
                            final String fileUri = getCurrentUri();
                            audioCacheService.setProgress(fileUri, progress);
                        }

                    }
                }

            });

            // The pause button is shown only when the service is playing and on this track.
            final boolean showPause = audioService != null && audioService.isPlaying() && isCurrentTrack;
            updateControlButtons(showPause);
        }
    }

    private void updateControlButtons(final boolean playing) {
        // Lazy lookups, because this can run before onCreate's own lookups have been cached.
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
            // A tap on the area around the buttons does the opposite of the current state: pause
            // while playing, play otherwise.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void setStatusText(final String text) {
        // Free text for the status line, used for buffering, download and error messages.
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void updateGoToCurrentItem() {
        if (goToCurrentTrackItem != null) {
            final boolean current = goToCurrentTrackItem.isVisible();
            // Visible only when the service plays this playlist on a track other than the
            // displayed one. The menu is rebuilt only when the visibility actually changes.
            final boolean showGoCurrent = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (current != showGoCurrent) {
                goToCurrentTrackItem.setVisible(showGoCurrent);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems() {
        // Recomputes the download, cancel and delete visibility from cache state and rebuilds the
        // menu only when one of them changed. Cancel here counts only DOWNLOADING, and this method
        // does not check downloadEnabled.
        boolean requiresInvalidate = false;
        if (audioCacheService != null && playlist != null) {
            final String fileUri = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isCached(fileUri);
            if (downloadItem != null) {
                final boolean visible = downloadItem.isVisible();
                final boolean downloadVisible = downloadable && canDownload(fileUri);
                if (visible != downloadVisible) {
                    downloadItem.setVisible(downloadVisible);
                    requiresInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean visible = cancelDownloadItem.isVisible();
                final boolean cancelVisible = downloadable && isDownloading(fileUri);
                if (visible != cancelVisible) {
                    cancelDownloadItem.setVisible(cancelVisible);
                    requiresInvalidate = true;
                }
            }

            if (deleteItem != null) {
                final boolean visible = deleteItem.isVisible();
                final boolean deleteVisible = item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUri());
                if (visible != deleteVisible) {
                    deleteItem.setVisible(deleteVisible);
                    requiresInvalidate = true;
                }
            }
        }
        else {
            // Without the cache service or a playlist, any visible download item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                requiresInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                requiresInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                requiresInvalidate = true;
            }
        }

        if (requiresInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }
    //endregion Episode view methods

    //region Inner classes
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The state is applied only for a type 2 player whose item is this playlist's current
            // item at the displayed index. Any other state change resets this page to 0:00 with
            // the play button, for example when a different episode starts.
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.STATE_CHANGED".equals(action)) {
                final String newState = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.STATE");
                final int playerType = intent.getIntExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 0);
                final AudioItem item = intent.getParcelableExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem())) {
                    // Enum valueOf throws on a null or unknown state name, so the service must
                    // send one of the PlaybackState names.
                    applyPlaybackState(AudioService.PlaybackState.valueOf(newState));
                    if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
                        // Starting playback can change which track is current, so the
                        // go-to-current item is re-evaluated.
                        updateGoToCurrentItem();
                    }
                }
                else {
                    resetProgress();
                    updateControlButtons(false);
                    stopBlink();
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.POSITION_CHANGED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILE");
                // Positions are matched by file URI. A match updates the seek bar and time and
                // also stores the position in the cache.
                if (isCurrentFile(fileUri)) {
                    final int position = intent.getIntExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        // Update the seek bar and the current time display
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }

                    if (audioCacheService != null) {
                        // Store the new playback position in the cache service
                        audioCacheService.setProgress(fileUri, position);
                    }
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.TRACK_CHANGED".equals(action)) {
                final int track = intent.getIntExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TRACK_INDEX", -1);
                // A service move to another track is followed on screen. An index without an item
                // is ignored by displayTrack.
                if (track != trackIndex) {
                    // Show the track the service switched to
                    displayTrack(track);
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.ERROR".equals(action)) {

                // The ERROR status is shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fileUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentUri())) {
                        final long bytesDownloaded = intent.getLongExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TOTAL_BYTES", 0);
                        // With a known total, the status shows "x of y" and the bar tracks
                        // kilobytes. Without a total, it shows only the bytes so far and the bar
                        // is left untouched.
                        if (totalBytes > 0) {
                            setStatusText(TimeFormatter.formatBytesOfTotal(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Show what's been downloaded of the file
                            updateDownloadProgress(TimeFormatter.toKilobytes(bytesDownloaded), TimeFormatter.toKilobytes(totalBytes));
                        }
                        else {
                            setStatusText(TimeFormatter.formatBytes(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Refreshes the menu so cancel appears once the cache reports DOWNLOADING.
                        updateMenuItems();
                    }
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentUri())) {
                        // A cancelled download clears the bar and shows CANCELLED for the
                        // displayed file only.
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentUri())) {
                        final String message = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.ERROR_MESSAGE");
                        // A message from the downloader is shown formatted. Otherwise the generic
                        // ERROR label appears.
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        }
                        else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME");

                // Only loads of the two cache files this screen uses trigger a refresh of the menu
                // items.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast31517_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fileUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0) {
                    // Refreshes the menu when the displayed file starts downloading.
                    if (fileUri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fileUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // On completion, or when the file was already cached, the bar is hidden, the
                    // menu switches to delete and the state is recorded as DOWNLOADED.
                    if (fileUri.equals(getCurrentUri())) {

                        hideDownloadProgress();

                        updateMenuItems();

                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                        // Mark the file as downloaded in the cache service
                        saveDownloadStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DELETED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentUri())) {
                        // The "deleted" message remains for a short time, then is replaced by the current status
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        }
                                        else {
                                            if (audioCacheService != null) {
                                                showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                            }
                                        }
                                    }
                                    else {
                                        if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // Show a toast in addition to the "deleted" message on the status text
                        final Toast toast = Toast.makeText(Podcast31517_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentUri())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ERROR".equals(action)) {
                // This error reads the FILE extra, while the other cache actions read FROM_URI.
                final String fileUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILE");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentUri())) {
                        final String message = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        }
                        else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String fileUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILE");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentUri())) {
                        final String state = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.STATUS");
                        if (state != null) {
                            // Enum valueOf throws on an unknown status name. A null status is
                            // skipped above.
                            final CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(state);
                            showCacheStatus(cacheState);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    private void saveDownloadStatus(final String fileUri, final CacheItem.CacheState state) {
        // With a bound audio service, its current position is saved together with the state.
        // Example: 42000 ms is stored with DOWNLOADED. Without the service, -1 marks "no position"
        // and only the state is saved.
        if (fileUri != null && audioCacheService != null && playlist != null) {
            final int position = audioService != null ? audioService.getCurrentPosition() : -1;

            if (position != -1) {
                audioCacheService.setProgressStatus(fileUri, position, state);
            }
            else {
                audioCacheService.setStatus(fileUri, state);
            }
        }
    }
    //endregion Inner classes
}
