/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads and ringtone
 * assignment for them through two bound services. The list comes from one of two places. It is
 * built directly from resource arrays, or requested from Podcast31518_PlaylistManager, whose
 * LOADED, NOT_LOADED and EXPANDED broadcasts reach PlaylistManagerReceiver; that receiver installs
 * the list, reconciles it with the audio service and refreshes the adapter. Service connections,
 * the four local broadcast receivers and the background CacheSyncTask exist only between onStart
 * and onStop, which releases them all. Menu and button choices become intents or direct calls on
 * AudioService and AudioCacheService. A ringtone choice is carried through the write-settings and
 * storage-permission callbacks in permissionRequest and permissionTrackIndex.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the player buttons and also receives the episode
 * adapter's row-click and row-context-menu callbacks, so every user action on this screen is
 * dispatched from the methods below.
 */
public class Podcast31518 extends AndromoActivity implements View.OnClickListener,
        EpisodeAdapter.EpisodeClickListener,
        EpisodeAdapter.EpisodeMenuListener {
    /**
     * Returned by getActivityTypeForAnalytics and turned into an event name by
     * getAnalyticsEventName, which lowercases it and appends a suffix, giving "podcast_event".
     */
    private static final String ACTIVITY_NAME = "Podcast";

    /**
     * This is -1 until onCreate resolves it through AppHelper.
     */
    int appNameResId = -1;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000. onCreate sends it as the max age of a playlist load unless
     * the track-info dialog is up or being restored, and onRestart always sends it.
     */
    private static final long CACHE_MAX_AGE = 24 * 60 * 60 * 1000; // millisecs in a day

    /**
     * Ids for the activity's managed dialogs: this one shows the finished track details, built in
     * onCreateDialog and filled in onPrepareDialog each time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * The indeterminate progress dialog shown while track details load; preparing it is what
     * starts the loader task.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Passed to startActivityForResult when opening the system write-settings screen, and matched
     * in onActivityResult to resume a pending ringtone choice.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Every load, expand and save request to the playlist manager, and the load intent embedded in
     * play intents, carry this same name, so they all read and write one playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Podcast31518_playlist.json";
    /**
     * Merged into the shared audio cache file whenever the cache service is bound or rebound; a
     * LOADED broadcast naming either file starts a new cache sync.
     */
    private static final String CACHE_FILENAME = "Podcast31518_cache.dat";

    /**
     * Context-menu groups for per-track actions. Each menu entry uses the action as its group and
     * the track position as its item id, and onContextItemSelected switches on these together with
     * the groups declared further down, so all values must stay distinct.
     */
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_TRACK_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int STREAM_TRACK_MENU_GROUP = 14;
    private static final int PLAY_TRACK_MENU_GROUP = 15;
    private static final int PAUSE_AUDIO_MENU_GROUP = 16;
    private static final int STOP_AUDIO_MENU_GROUP = 17;
    private static final int RESTART_TRACK_MENU_GROUP = 18;
    private static final int DELETE_TRACK_MENU_GROUP = 19;

    /**
     * Gates the download and download-and-play entries of an uncached track's context menu; while
     * false those two entries are not offered.
     */
    private static boolean cacheEnabled;
    /**
     * Menu group (ringtone, notification or alarm) of a ringtone assignment waiting on a
     * permission; -1 means none is pending. It also serves as the permission request code.
     */
    private int permissionRequest = -1;
    /**
     * Track position for the pending assignment; cleared to -1 together with permissionRequest on
     * cancel, refusal or completion.
     */
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private Toast toast = null;

    private int tintColor = -536870913;
    private int toolbarTint = -536870913;

    /**
     * Shared by all instances of this screen; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set once the audio service connection arrives, and cleared by onServiceDisconnected or
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before the
     * connection callback has arrived; onStop unbinds when either flag is set.
     */
    private boolean serviceBindRequested = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each receiver field is created and registered in onStart only when null, and unregistered
     * and reset to null in onStop, so at most one registration of each exists.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These allow flags decide whether the ringtone, notification, alarm and share context actions
     * do anything when chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When true the share item is shown in the action bar; otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareButton = false;
    /**
     * True when the list comes from the playlist manager rather than straight from resources; it
     * decides whether onStop saves the list and onRestart reloads it, and survives recreation
     * through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connects, or once updateAdapter runs while the
     * service is stopped or paused on another list; both paths clear it.
     */
    private boolean resumePending;
    /**
     * Track index taken from the AutoPlayTrack extra, -1 for none. Whichever of onServiceConnected
     * or updateAdapter runs first consumes it and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * cacheServiceStarted marks that the cache service was started and a bind requested;
     * cacheServiceBound turns true only when the connection arrives.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * Flipped on every blink tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; loader callbacks post their dialog and toast
     * work through it.
     */
    private final Handler handler = new Handler();
    /**
     * The most recently started sync pass; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The list this screen shows. It can be replaced by the service's own copy on connection, or
     * by a list the playlist manager loaded or expanded.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheSnapshot cacheSnapshot;
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Last toolbar background colour reported by onToolbarSwatchReady.
     */
    private int toolbarColor;

    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeCurrentText.
     */
    private TextView timeCurrentText;

    /**
     * Set when the refresh spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can show it once the item is created.
     */
    private boolean refreshStarted;
    /**
     * Held only while needRefresh keeps the refresh item in the menu; null otherwise.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item; set for expandable lists and saved across
     * recreation.
     */
    private boolean needRefresh;

    /**
     * Last error text shown in the track title view; saved and shown again after recreation.
     */
    private String statusText;
    /**
     * Cached track title view; onStop and playItem reset it so the next setStatusText looks it up
     * again.
     */
    private TextView trackTitleView;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * True while the track-details dialog is meant to be on screen; its OK button and cancel clear
     * it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * The metadata task currently running, if any; it is cancelled on dialog cancel and in
     * onDestroy.
     */
    MetadataTask infoLoader;
    /**
     * Track whose details are being fetched. It is saved in the instance state so the progress
     * dialog and its load can resume after recreation.
     */
    AudioItem pendingTrack;
    /**
     * Uri of the last live stream whose metadata fetch failed. It is volatile so a write from any
     * thread, such as the error callback's, is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the details dialog: 0 for a newly shown track, or the saved value
     * after recreation.
     */
    int trackInfoScrollY;
    /**
     * Texts displayed by the details dialog; populateTrackInfo and the tag loader fill them, and
     * all are saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * On connection it reconciles this screen's list with the service's. A service holding a
     * non-empty list that is the same playlist has its copy adopted here, so positions and state
     * match; a service holding a different non-empty list is left alone; a service with no list or
     * an empty one is given this screen's list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is the service's ServiceBinder, and the service instance is read from its
            // serviceReference.
            Podcast31518.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Podcast31518.this.serviceBound = true;
            // Without a list here nothing is reconciled and no cache sync or autoplay happens;
            // only the menu is refreshed below.
            if (Podcast31518.this.playlist != null && Podcast31518.this.audioService != null) {
                Playlist servicePlaylist = Podcast31518.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast31518.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast31518.this.playlist = servicePlaylist;
                        // The same player type value is written wherever this screen hands the
                        // service a playlist, and is put in every play intent's PLAYER_TYPE extra.
                        Podcast31518.this.audioService.playerType = 2;
                        Podcast31518.this.audioService.setActive(true);
                        // The adapter must show the adopted list object, or row states would be
                        // read from a different copy.
                        EpisodeAdapter podcastAdapter = (EpisodeAdapter) Podcast31518.this.recyclerView
                                .getAdapter();
                        if (podcastAdapter != null) {
                            podcastAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Podcast31518.this.audioService.setPlaylist(Podcast31518.this.playlist);
                    Podcast31518.this.audioService.playerType = 2;
                    Podcast31518.this.audioService.setActive(true);
                }
                // Starts a cache sync now that the service's current item can be compared with
                // each row.
                Podcast31518.this.startCacheSync();
                // An explicit autoplay track wins over a pending resume. Example: AutoPlayTrack
                // extra 4 plays track 4 and clears both flags.
                if (Podcast31518.this.autoPlayTrack >= 0) {
                    Podcast31518.this.playItem(Podcast31518.this.autoPlayTrack);
                    Podcast31518.this.autoPlayTrack = -1;
                    Podcast31518.this.resumePending = false;
                } else if (Podcast31518.this.resumePending) {
                    Podcast31518.this.playItem(0);
                    Podcast31518.this.resumePending = false;
                }
            }
            // Runs even without a playlist, so the go-to-current-track item's visibility is
            // recomputed in onPrepareOptionsMenu.
            Podcast31518.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Podcast31518.this.serviceBound = false;
        }
    };

    /**
     * The cache service connection wires the cache into the adapter and starts a sync; a
     * disconnection detaches it again.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Podcast31518.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
                    .get();
            Podcast31518.this.cacheServiceBound = true;
            // The shared cache file is selected before this screen's own cache file is merged into
            // it; onStart repeats the same pair when the service is already bound.
            Podcast31518.this.audioCacheService.switchToFile(AUDIO_CACHE_DAT);
            Podcast31518.this.audioCacheService.mergeCacheFile(CACHE_FILENAME);
            // Marks the audio service active again only when it is playing this screen's playlist.
            if (Podcast31518.this.audioService != null && Podcast31518.this.playlist != null
                    && Podcast31518.this.playlist
                            .isSamePlaylist(Podcast31518.this.audioService.getPlaylist())) {
                Podcast31518.this.audioService.setActive(true);
            }
            // The adapter reads each row's download state from the cache provider.
            EpisodeAdapter adapter = (EpisodeAdapter) Podcast31518.this.recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setCacheProvider(Podcast31518.this.audioCacheService);
            }
            Podcast31518.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping the service reference and detaching the adapter stops later menu and row
            // code from calling a disconnected service.
            Podcast31518.this.cacheServiceBound = false;
            Podcast31518.this.cacheSnapshot = null;
            Podcast31518.this.audioCacheService = null;
            EpisodeAdapter adapter = (EpisodeAdapter) Podcast31518.this.recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setCacheProvider(null);
            }
        }
    };

    /**
     * Each tick shows or hides the current-time text according to blinkVisible, then flips it.
     * Starting from false, the first tick hides the text and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast31518.this.timeCurrentText != null) {
                Podcast31518.this.timeCurrentText
                        .setVisibility(Podcast31518.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast31518.this.blinkVisible = !Podcast31518.this.blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and time text. It reposts itself every 1000 ms
     * only while the service reports playing, so it stops on its own when playback stops, and also
     * once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast31518.this.audioService != null) {
                if (Podcast31518.this.seekBar != null) {
                    int seekPosition = Podcast31518.this.audioService.getCurrentPosition();
                    // A position of -1 means no position: the bar is still set to -1 and the time
                    // shows "0:00".
                    if (seekPosition != -1) {
                        Podcast31518.this.seekBar.setProgress(seekPosition);
                        Podcast31518.this.setTimeCurrentText(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        Podcast31518.this.seekBar.setProgress(seekPosition);
                        Podcast31518.this.setTimeCurrentText("0:00");
                    }
                    if (Podcast31518.this.audioService.isPlaying()) {
                        Podcast31518.this.seekBar.postDelayed(Podcast31518.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // With showShareButton set, share is shown as an action when there is room; otherwise the
        // item is removed from the menu.
        if (this.showShareButton) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for lists that can be refreshed. If a spinner was requested
        // before the menu existed, refreshStarted causes showRefresh to apply it now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshStarted) {
                showRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands off to the base class's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean enabled;
        // Go-to-current-track is visible only when the service plays this same playlist and the
        // list has a current index; it is hidden with no list or no service.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (this.playlist == null || this.audioService == null) {
                enabled = false;
            } else {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int index = this.playlist.getCurrentIndex();
                enabled = sameList && index != -1;
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31518_activity_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens the episode screen for the current track with CLEAR_TOP. The list is published
            // through the playlist manager's static current playlist, since only the index travels
            // in the intent.
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int index = this.playlist.getCurrentIndex();
                    if (sameList && index != -1) {
                        Intent intent = new Intent(this, Podcast31518_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast31518_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                // Reached when the service plays another list, or there is no current index, list
                // or service.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            // Refresh saves the scroll position before re-expanding, so restoreScrollPosition can
            // return to it when the expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Repeat entries return true only with a playlist; without one they break out to the
            // base class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            // The share text is the service's current title (unless it is the no-track
            // placeholder) followed by the item uri. Failing that, the list's current item text is
            // used, and finally "listening to" with the app name.
            case R.id.share: {
                String description = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String songTitle = this.audioService.getCurrentTitle();
                    if (songTitle != null && songTitle.length() > 0
                            && !songTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppHelper.getAppName(this, this.appNameResId));
                }
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", description);
                startActivity(share);
                return true;
            }
            // Shuffle entries only set the mode on the list and then fall through to the base
            // class, unlike the repeat entries, which return true.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = newShuffleMode;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = newShuffleMode;
                }
                break;
            }
            // Stop is sent as a start-service intent carrying the service's own stop action.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies a repeat mode to the service and the list and persists its name. The editor is
     * committed synchronously into a preferences file named after SoundBoardActivity. A null or
     * empty message shows no toast, which is the case for the options-menu paths.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // The value stored under REPEAT_MODE is the enum name, for example "ALL_TRACKS".
        SharedPreferences settings = getSharedPreferences(
                "com.fenmevia.quranmajeed.siddiqelminshawi.SoundBoardActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is kept and its text replaced, so quick repeated taps update a single
                // toast instead of queuing several.
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the list to the service and sends a play intent for the list's current
            // index, or 0 when there is no list.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service as rewind
                // and skip. Otherwise they only move the list's own current index and redraw the
                // rows, without starting playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.PlaylistAdvance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Flips between SEQUENTIAL and SHUFFLE starting from getShuffleMode. The toast is
                // shown even without a list, although the new mode is then not stored anywhere.
                Playlist.ShuffleMode newMode;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                int message;
                if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = R.string.audio_shuffle_is_off;
                } else {
                    message = R.string.audio_shuffle_is_on;
                }
                if (this.playlist != null) {
                    this.playlist.shuffleMode = newMode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
                // Without a list it starts from the OFF default, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : getRepeatModeDefault();
                int message;
                switch (mode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = R.string.repeating_current_song;
                        setRepeatMode(repeatMode, getString(message));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = R.string.repeating_all_songs;
                        setRepeatMode(repeatMode, getString(message));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = R.string.repeat_is_off;
                        setRepeatMode(repeatMode, getString(message));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds a track's context menu; every entry uses the action as group and the position as item
     * id. Without a bound cache service only the header and the share entry are added. The first
     * branch covers remote downloadable tracks not yet cached; the second covers local, cached or
     * non-downloadable ones.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (this.playlist != null && this.playlist.isValidIndex(pos)) {
            AudioItem item = this.playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !this.audioCacheService.isCached(item.uri)) {
                    if (cacheEnabled) {
                        CacheItem.CacheState state = CacheItem.CacheState.NONE;
                        if (this.audioCacheService != null) {
                            state = this.audioCacheService.getStatus(item.uri);
                        }
                        // Download needs a state other than queued, downloading, downloaded or
                        // playing; download-and-play is further withheld while the track is
                        // streaming.
                        boolean canCache = this.audioCacheService != null
                                && state != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canCache) {
                            if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_MENU_GROUP, pos, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_TRACK_MENU_GROUP, pos, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while a download is running.
                    boolean isDownloading = this.audioCacheService != null
                            && this.audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(CANCEL_DOWNLOAD_MENU_GROUP, pos, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState state = CacheItem.CacheState.NONE;
                    if (this.audioCacheService != null) {
                        state = this.audioCacheService.getStatus(item.uri);
                    }
                    // Stream needs a state other than streaming, downloading, downloaded or
                    // playing.
                    boolean canStream = this.audioCacheService != null
                            && state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(STREAM_TRACK_MENU_GROUP, pos, 0, R.string.audio_context_menu_stream);
                    }

                    // A track is current when the service plays this same list and the list's
                    // current index is pos. Pause is offered while playing; stop while playing or
                    // paused; restart when the position is past 0. For any other track, restart
                    // appears when saved progress is above 0.
                    boolean isCurrent = this.audioService != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(pos);
                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(PAUSE_AUDIO_MENU_GROUP, pos, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(STOP_AUDIO_MENU_GROUP, pos, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(RESTART_TRACK_MENU_GROUP, pos, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(RESTART_TRACK_MENU_GROUP, pos, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrent = this.audioService != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(pos);
                    // Here the playlist's state field holds its playback state. Pause is
                    // offered while playing or preparing, and stop in any state but Stopped.
                    AudioService.PlaybackState playbackState = this.playlist.state;
                    // Play is offered unless this is the current track and the list's state is
                    // Playing.
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_TRACK_MENU_GROUP, pos, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE_AUDIO_MENU_GROUP, pos, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_AUDIO_MENU_GROUP, pos, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(RESTART_TRACK_MENU_GROUP, pos, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(RESTART_TRACK_MENU_GROUP, pos, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache holds a file for the uri.
                    if (item != null && this.audioCacheService.isCached(item.uri)) {
                        menu.add(DELETE_TRACK_MENU_GROUP, pos, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareAllowed) {
                menu.add(SHARE_MENU_GROUP, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the chosen context action. The item id is the track position, and -1 marks entries not
     * built here. Cache actions call the bound cache service directly; when it is not bound they
     * build an intent that is started once the switch is done. trackEvent marks actions that start
     * playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track details: the pending track is stored and the progress dialog shown, and the load
        // itself starts in onPrepareDialog.
        if (groupId == METADATA_MENU_GROUP) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrack = audioItem;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        Intent intent = null;
        boolean trackEvent = false;
        AudioItem audioItem;
        switch (groupId) {
            // Ringtone, notification and alarm share one flow: when system settings are writable
            // go straight to the storage permission step, otherwise ask for settings access first,
            // recording the choice either way.
            case RINGTONE_MENU_GROUP:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_MENU_GROUP, itemId);
                    } else {
                        requestSettingsPermission(RINGTONE_MENU_GROUP, itemId);
                    }
                }
                break;
            case NOTIFICATION_MENU_GROUP:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_MENU_GROUP, itemId);
                    } else {
                        requestSettingsPermission(NOTIFICATION_MENU_GROUP, itemId);
                    }
                }
                break;
            case ALARM_MENU_GROUP:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_MENU_GROUP, itemId);
                    } else {
                        requestSettingsPermission(ALARM_MENU_GROUP, itemId);
                    }
                }
                break;
            case SHARE_MENU_GROUP:
                if (this.shareAllowed) {
                    Intent share = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = getNowPlayingText(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppHelper.getAppName(this, this.appNameResId));
                            }
                            share = new Intent("android.intent.action.SEND");
                            share.setType("text/plain");
                            share.putExtra("android.intent.extra.TEXT", description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // Download-and-play builds a PendingIntent that plays the track once the download
            // finishes. A fresh request code from RequestCodes.next keeps each such PendingIntent
            // separate instead of replacing an earlier one whose intent differs only in extras.
            case DOWNLOAD_AND_PLAY_MENU_GROUP:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int notificationRequestCode = RequestCodes.next();
                        PendingIntent intentOnFinish = createPlayPendingIntent(
                                this, this.playlist, itemId, audioItem.title, notificationRequestCode);
                        if (intentOnFinish != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, intentOnFinish);
                            } else {
                                // Unbound path: the same download is requested through a DOWNLOAD
                                // intent carrying the uri, the autoplay flag and the pending play
                                // intent.
                                intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY_INTENT", intentOnFinish);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case DOWNLOAD_TRACK_MENU_GROUP:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri, false);
                        } else {
                            intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_MENU_GROUP:
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play both go through playItem, which hands the list to the service and
            // resumes from saved progress.
            case STREAM_TRACK_MENU_GROUP:
            case PLAY_TRACK_MENU_GROUP:
                this.playItem(itemId);
                trackEvent = true;
                break;
            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing; otherwise no intent is sent.
            case PAUSE_AUDIO_MENU_GROUP:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                }
                break;
            case STOP_AUDIO_MENU_GROUP:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                }
                break;
            // Restart on the current track seeks the player to 0 and clears saved progress. On any
            // other track it only clears saved progress, which needs the cache service. Rows are
            // redrawn when either happened.
            case RESTART_TRACK_MENU_GROUP:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete removes the cached file for the uri, directly or through a DELETE intent.
            case DELETE_TRACK_MENU_GROUP:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCacheFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // At most one intent is built by the switch and it is started here, after the switch.
        if (intent != null) {
            startService(intent);
        }
        if (trackEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Groups for the ringtone, notification, alarm, share and details entries. The first three are
     * also used as permission request codes, which onRequestPermissionsResult switches on.
     */
    static final int RINGTONE_MENU_GROUP = 1;
    static final int NOTIFICATION_MENU_GROUP = 2;
    static final int ALARM_MENU_GROUP = 3;
    static final int SHARE_MENU_GROUP = 4;
    static final int METADATA_MENU_GROUP = 6;

    /**
     * Second step of a ringtone assignment. When storage permission is already granted the sound
     * is set at once and the pending choice cleared. Otherwise either a rationale dialog is shown
     * first or permission is requested directly, with the mode as request code.
     */
    private void requestStoragePermission(int mode, int index) {
        this.permissionRequest = mode;
        this.permissionTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (mode) {
                case RINGTONE_MENU_GROUP:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_MENU_GROUP:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU_GROUP:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequest = -1;
            this.permissionTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons: OK requests the permission using
                        // the recorded mode, and any other button clears the pending choice.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast31518.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Podcast31518.this.permissionRequest);
                                break;

                            default:
                                Podcast31518.this.permissionRequest = -1;
                                Podcast31518.this.permissionTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast31518.this.permissionRequest = -1;
                                Podcast31518.this.permissionTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast31518.this.permissionRequest = -1;
                        Podcast31518.this.permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mode);
                // The ringtone is set in onRequestPermissionsResult.
            }
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this package; onActivityResult
     * picks the flow up again with the storage step when access was granted.
     */
    private void requestSettingsPermission(int mode, int index) {
        this.permissionRequest = mode;
        this.permissionTrackIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenmevia.quranmajeed.siddiqelminshawi"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    default:
                        Podcast31518.this.permissionRequest = -1;
                        Podcast31518.this.permissionTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast31518.this.permissionRequest = -1;
                        Podcast31518.this.permissionTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast31518.this.permissionRequest = -1;
                Podcast31518.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 there is no runtime write-settings check, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * One listener receives both the OK and the cancel button, telling them apart by the which
     * argument; a back-press or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener yesNoClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, yesNoClickListener)
                .setNegativeButton(android.R.string.cancel, yesNoClickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The details dialog keeps its inflated view in trackInfoView and is refilled by
            // onPrepareDialog every time it is shown; OK and cancel both mark it as no longer
            // showing.
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Podcast31518.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Podcast31518.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Cancelling the progress dialog cancels the running loader, drops the pending track
            // and removes the dialog. It does nothing when no loader is running.
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog loadDialog = new ProgressDialog(this);
                dialog = loadDialog;
                loadDialog.setMessage(getString(R.string.getting_track_info));
                loadDialog.setIndeterminate(true);
                loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Podcast31518.this.infoLoader != null) {
                            Podcast31518.this.infoLoader.cancel(true);
                            Podcast31518.this.infoLoader = null;
                            Podcast31518.this.pendingTrack = null;
                            Podcast31518.this.removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Each section's heading, rule and text are hidden together when its value is null or
            // empty. Artist, album and year come only from the tags of a file track, so for a live
            // stream those sections stay hidden.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? this
                            .getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistRule = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artist = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(this.trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumRule = this.trackInfoView.findViewById(R.id.album_line);
                TextView album = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(this.trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearRule = this.trackInfoView.findViewById(R.id.year_line);
                TextView year = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(this.trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRule = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastInfo = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.GONE);
                    }
                    if (shoutcastInfo != null) {
                        shoutcastInfo.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastInfo != null) {
                        shoutcastInfo.setText(this.trackInfoShoutcast);
                        shoutcastInfo.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionRule = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionInfo = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.GONE);
                    }
                    if (descriptionInfo != null) {
                        descriptionInfo.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.VISIBLE);
                    }
                    if (descriptionInfo != null) {
                        descriptionInfo.setText(this.trackInfoDescription);
                        descriptionInfo.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the dialog's layout;
                        // trackInfoScrollY is 0 for a new track and the saved offset after
                        // recreation.
                        final ScrollView descriptionScroll = this.trackInfoView.findViewById(R.id.scrollview);
                        if (descriptionScroll != null) {
                            descriptionScroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    descriptionScroll.scrollTo(0, Podcast31518.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // Preparing the progress dialog starts a load, including after recreation when
            // pendingTrack came back from the saved state. There are three routes: live streams
            // use ShoutcastMetadataTask, asset tracks use AssetInfoTask on an opened descriptor,
            // and anything else uses RemoteInfoTask with the uri.
            final AudioItem loadTrack = this.pendingTrack;
            if (loadTrack != null) {
                if (loadTrack.type.isLiveStream()) {
                    // A live stream is fetched again only when its uri differs from lastBadHtml;
                    // otherwise empty metadata is shown at once.
                    if (isNewBadHtml(loadTrack.uri)) {
                        this.pendingTrack = loadTrack;
                        MetadataTask.Callback callback = new MetadataTask.Callback() {
                            @Override
                            public void onMetadata(AudioItem audioItem, StreamMetadata metadata) {
                                Podcast31518.this.showTrackInfo(loadTrack, metadata);
                            }

                            @Override
                            public void onError(AudioItem audioItem, String errorMessage, Error err) {
                                // On failure, the stream's uri is remembered, so asking again for
                                // the same stream shows empty details at once instead of fetching
                                // again; the dialog work is posted to the handler.
                                Podcast31518.this.infoLoader = null;
                                Podcast31518.this.pendingTrack = null;
                                Podcast31518.this.lastBadHtml = loadTrack.uri;
                                if (Podcast31518.this.handler != null) {
                                    Podcast31518.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Podcast31518.this.removeDialog(GET_TRACK_INFO_DIALOG);
                                            Toast.makeText(Podcast31518.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                        this.infoLoader = task;
                        task.execute(new String[]{loadTrack.uri});
                        return;
                    }
                    // Same failed stream as before: the dialog shows the track title and
                    // description with the Shoutcast section hidden.
                    this.showTrackInfo(loadTrack, StreamMetadata.empty());
                    return;
                }
                this.pendingTrack = loadTrack;
                TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
                    @Override
                    public void onTrackInfoLoaded(String title, final String artist, final String album, final String year) {
                        // Loader state is cleared before posting, so a cancel arriving meanwhile
                        // finds no loader and leaves the dialogs alone.
                        Podcast31518.this.infoLoader = null;
                        Podcast31518.this.pendingTrack = null;
                        if (Podcast31518.this.handler != null) {
                            Podcast31518.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast31518.this.removeDialog(GET_TRACK_INFO_DIALOG);
                                    // populateTrackInfo blanks artist, album and year, so the tag
                                    // values must be assigned after it.
                                    Podcast31518.this.populateTrackInfo(loadTrack, StreamMetadata.empty());
                                    // A missing tag is null; its section then stays hidden, so no
                                    // value of an earlier track shows.
                                    Podcast31518.this.trackInfoArtist = artist;
                                    Podcast31518.this.trackInfoAlbum = album;
                                    Podcast31518.this.trackInfoYear = year;
                                    Podcast31518.this.trackInfoScrollY = 0;
                                    Podcast31518.this.showingTrackInfo = true;
                                    Podcast31518.this.showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                if (loadTrack.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.infoLoader = task;
                    try {
                        // Asset path: folder "podcasts" with file "a.mp3" gives "podcasts/a.mp3";
                        // a null or empty folder leaves just "a.mp3".
                        String file = loadTrack.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String fileName = (folder != null && !"".equals(folder)) ? (folder + "/" + file) : file;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoLoader = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast31518.this.removeDialog(GET_TRACK_INFO_DIALOG);
                                    Toast.makeText(Podcast31518.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(callback);
                this.infoLoader = task;
                task.execute(new String[]{loadTrack.uri});
                return;
            }
            // No track was pending, for example after a cancel: the progress dialog is just
            // removed with an error toast.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast31518.this.removeDialog(GET_TRACK_INFO_DIALOG);
                        Toast.makeText(Podcast31518.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri always gives false.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew = false;
        if (html != null && !html.equals(this.lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Clears the loader state immediately, then on the main thread swaps the progress dialog for
     * the details dialog, starting at the top of its scroll view.
     */
    private void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
        this.infoLoader = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast31518.this.removeDialog(GET_TRACK_INFO_DIALOG);

                    populateTrackInfo(track, metadata);
                    Podcast31518.this.trackInfoScrollY = 0;

                    Podcast31518.this.showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog texts for a track. The empty metadata instance, matched by reference, or
     * null gives just the title and an empty Shoutcast section. Real metadata appends the stream
     * title after a blank line and builds five lines: status, current and unique listeners, peak,
     * max and bitrate.
     */
    private void populateTrackInfo(AudioItem track, StreamMetadata metadata) {
        if (metadata == null || metadata == StreamMetadata.empty()) {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        } else {

            String separator = System.getProperty("line.separator");
            // Example with Android's "\n" separator: track "Episode 1" and stream title "Live"
            // give "Episode 1\n\nLive".
            if (metadata.getTitle().length() > 0) {
                trackInfoTitle = track.title +
                        separator + separator +
                        metadata.getTitle();
            } else {
                trackInfoTitle = track.title;
            }
            // An online value of 0 selects the offline status text; any other value selects
            // online.
            trackInfoShoutcast = getString(metadata.online == 0 ? R.string.metadata_status_offline
                    : R.string.metadata_status_online) + separator
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Artist, album and year are always reset here; the tag loader sets them afterwards for
        // file tracks.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Puts the indeterminate progress view on the refresh item. Without the item the request is
     * remembered in refreshStarted and applied by onCreateOptionsMenu.
     */
    private void showRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.refreshStarted = false;
        } else {
            this.refreshStarted = true;
        }
    }

    /**
     * Removes the spinner when the item exists and always clears the pending request.
     */
    private void hideRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.refreshStarted = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves dialog, refresh and status state; onCreate reads each one back under the same key,
     * including the "LastBad7Html" spelling.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the details dialog is showing.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshStarted);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Restores saved dialog and refresh state, reads the autoplay extra, then gets the list by one
     * of three routes: a manager load for an expandable list, a direct build from resource arrays,
     * or waiting for a load or expansion already in progress. It also loads ads and records the
     * rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31518_activity_title);

        this.recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppHelper.getAppNameResId(this);
        }
        boolean showingOrRestoringShowingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingOrRestoringShowingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending track means the progress dialog and its load will resume, so it
            // counts as showing track info.
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                showingOrRestoringShowingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }

            this.refreshStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.resumePending = false;
        // Only when the playlist manager is neither loading nor expanding is a new load requested
        // or the list built here.
        if (!Podcast31518_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast31518_track_types,
                    R.array.Podcast31518_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Max age is one day normally, and 0 while the details dialog is showing or being
                // restored. The result arrives as a manager broadcast.
                requestPlaylistLoad(!this.showingTrackInfo && !showingOrRestoringShowingTrackInfo ? CACHE_MAX_AGE : 0L);
            } else {
                // A non-expandable list is built from the four parallel resource arrays under a
                // fixed id and installed in the adapter at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast31518/podcast_playlist_2";
                builder = builder.fromResources(this,
                        R.array.Podcast31518_track_files,
                        R.array.Podcast31518_track_titles,
                        R.array.Podcast31518_track_descriptions,
                        R.array.Podcast31518_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityName = "com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518_Episode";
                this.playlist = builder.build();
                updateAdapter();
            }
        } else {
            // A load is already under way: on a fresh start the expandable flags are computed
            // here, since no saved state supplies them, and the spinner is shown while the manager
            // is expanding.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast31518_track_types,
                        R.array.Podcast31518_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Podcast31518_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Save current screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_NAME;
    }

    /**
     * Answered by a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter makes the
     * receiver expand the list instead.
     */
    private void requestPlaylistLoad(long mustBeNewerThan) {
        Intent intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518.PlaylistManager.action.LOAD",
                null, this, Podcast31518_PlaylistManager.class);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                mustBeNewerThan);
        startService(intent);
    }

    /**
     * Publishes an item-less list carrying this playlist's id and settings as the manager's
     * current list, then asks the manager to expand it from the resource arrays and save the
     * result. The spinner stays until an EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast31518_PlaylistManager.class);

        Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
        plb.id = "Podcast31518/podcast_playlist_2";
        plb.source = Playlist.PlaylistSource.MANUAL;
        plb.shuffleMode = getShuffleMode();
        plb.repeatMode = Playlist.RepeatMode.OFF;
        plb.detailActivityName = "com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518_Episode";
        Podcast31518_PlaylistManager.setCurrentPlaylist(plb.build());

        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast31518_track_files);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast31518_track_titles);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast31518_track_descriptions);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast31518_track_types);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefresh();
    }

    /**
     * The manager saves whatever list is published as current, so this screen's list is published
     * before the SAVE request.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518.PlaylistManager.action.SAVE",
                null, this, Podcast31518_PlaylistManager.class);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast31518_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * This hands a freshly loaded or expanded list to the service without losing the playing
     * track. Nothing is handed over when the service is on a different list. If the service's list
     * already matches the current one, indices are left alone. Otherwise the track is found again:
     * first by the service's own index when it still points at the service's current item, then by
     * identity, then by uri. An invalid result leaves the new list's index unchanged. The
     * service's playback state is copied into state. With no service playlist, the new list is
     * handed over as is.
     */
    private void syncWithService(Playlist playlist) {
        // Does nothing without a service or a list.
        if (this.audioService != null && playlist != null) {
            Playlist playlistBeingPlayed = this.audioService.getPlaylist();
            if (playlistBeingPlayed != null) {
                Playlist.checkConsistency();
                // When the service's list already matches the one this screen holds, indices are
                // left as they are and only the state is copied.
                if (!playlistBeingPlayed.matches(this.playlist)) {
                    if (!playlistBeingPlayed.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Find the playing track in the new playlist
                    int trackIndex = playlistBeingPlayed.getCurrentIndex();
                    // Example: the service's index is 3, but item 3 is no longer the service's
                    // current item. The current item is then looked up in the new list, first by
                    // identity and then by uri; if it is found at 5, index 5 is set.
                    if (trackIndex == -1
                            || !AudioItem.areSame(playlistBeingPlayed.getItem(trackIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem track = this.audioService.getCurrentItem();
                        if (track != null) {
                            // Try to match by identity
                            trackIndex = playlist.indexOf(track);
                            if (trackIndex == -1) {
                                // Try to match by uri
                                trackIndex = playlist.indexOfUri(track.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied even when the lists matched.
                playlist.state = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Builds "listening to" text in the form "Title (Artist, Album, Date) uri". Absent parts are
     * skipped with their commas, for example "Ep 1 (Album, date) uri". Without a title the text is
     * just the uri, or empty when there is no uri either. Dates are parsed by DateParser and shown
     * as abbreviated dates.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String desc = "";

        if (audioItem != null
                && (audioItem.title != null && audioItem.title.length() > 0)) {
            desc = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String date = audioItem.releaseDate;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = date != null && date.length() > 0;

            if (hasArtist || hasAlbum || hasDate) {
                desc = desc + " (";
                if (hasArtist) {
                    desc = desc + artist;
                    if (hasAlbum) {
                        desc = desc + ", " + album;
                    }
                    if (hasDate) {
                        Date songDate = DateParser.parse(date);
                        desc = desc + ", "
                                + DateUtils.formatDateTime(this, songDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    desc = desc + album;
                    if (hasDate) {
                        Date songDate = DateParser.parse(date);
                        desc = desc + ", "
                                + DateUtils.formatDateTime(this, songDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasDate) {
                    Date songDate = DateParser.parse(date);
                    desc = desc
                            + DateUtils.formatDateTime(this, songDate.getTime(),
                            DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                }
                desc = desc + ")";
            }
            // The title is non-empty here, so a space always separates it from the uri.
            if (desc.length() > 0) {
                desc = desc + " ";
            }
            desc = desc + audioItem.uri;
        } else if (audioItem != null) {
            String url = audioItem.uri;
            if (url != null && url.length() > 0) {
                desc = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Handles playlist manager results. A loaded list is installed, synced, shown and saved;
     * NOT_LOADED triggers an expansion; an expanded list is installed like a loaded one, but not
     * saved again here, and hides the spinner. An ERROR with status ERROR_EXPANDING also hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before this.playlist is replaced: the new list goes to the service only
                // when a service is bound and its list is null or the same playlist as the old
                // one.
                boolean needPlaylistUpdate = true;
                if (Podcast31518.this.audioService == null
                        || (Podcast31518.this.audioService.getPlaylist() != null
                        && !Podcast31518.this.audioService.getPlaylist().isSamePlaylist(Podcast31518.this.playlist))) {
                    needPlaylistUpdate = false;
                }
                // Repeat mode is reset to OFF on every load, while the shuffle mode is read from
                // the list about to be replaced, so it carries over.
                Playlist.RepeatMode repeatMode = Podcast31518.getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = Podcast31518.this.getShuffleMode();
                Playlist loadedPlaylist = Podcast31518_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast31518.this.playlist = loadedPlaylist;
                    Podcast31518.this.playlist.repeatMode = repeatMode;
                    Podcast31518.this.playlist.shuffleMode = shuffleMode;
                    Podcast31518.this.syncWithService(Podcast31518.this.playlist);
                    Podcast31518.this.updateAdapter();
                    // The loaded list is written back through the manager right away.
                    Podcast31518.this.savePlaylistToFile();
                    if (needPlaylistUpdate) {
                        Podcast31518.this.audioService.setPlaylist(Podcast31518.this.playlist);
                        Podcast31518.this.audioService.playerType = 2;
                    }
                    Podcast31518.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Podcast31518.this.expandPlaylist();
            } else if ("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean needPlaylistUpdate = true;
                if (Podcast31518.this.audioService == null
                        || (Podcast31518.this.audioService.getPlaylist() != null
                        && !Podcast31518.this.audioService.getPlaylist().isSamePlaylist(Podcast31518.this.playlist))) {
                    needPlaylistUpdate = false;
                }
                Playlist.RepeatMode repeatMode = Podcast31518.getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = Podcast31518.this.getShuffleMode();
                Playlist expandedPlaylist = Podcast31518_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    Podcast31518.this.playlist = expandedPlaylist;
                    Podcast31518.this.playlist.repeatMode = repeatMode;
                    Podcast31518.this.playlist.shuffleMode = shuffleMode;
                    // The expand request already asked the manager to save after expanding, so no
                    // save call is made here.
                    Podcast31518.this.syncWithService(Podcast31518.this.playlist);
                    Podcast31518.this.updateAdapter();
                    if (needPlaylistUpdate) {
                        Podcast31518.this.audioService.setPlaylist(Podcast31518.this.playlist);
                        Podcast31518.this.audioService.playerType = 2;
                    }
                    Podcast31518.this.supportInvalidateOptionsMenu();
                }
                Podcast31518.this.hideRefresh();
            } else if (!"com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistManagerStatus name.
                    PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Podcast31518.this.hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Uses the list's mode, then the service's mode, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Every loaded or built list starts with repeat OFF.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Registered between onStart and onStop for the ringtone-set and ringtone-error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles cache service broadcasts. A status change redraws the rows; a deletion of a uri in
     * this list shows a toast; a LOADED for the shared or this screen's cache file starts a sync
     * and redraws; an error with a message shows it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action)) {
                RecyclerView.Adapter adapter = Podcast31518.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DOWNLOADED"
                    .equals(action)
                    || "com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                String uriString = intent
                        .getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0 && Podcast31518.this.playlist != null) {
                    Podcast31518.this.playlist.indexOfUri(uriString);
                }
            } else if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DELETED"
                    .equals(action)) {
                String uriString = intent
                        .getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (Podcast31518.this.playlist != null) {
                        int trackIndex = Podcast31518.this.playlist.indexOfUri(uriString);
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast31518.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.LOADED"
                    .equals(action)) {
                String fileName = intent
                        .getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME");
                // Only the two cache files this screen uses trigger a resync.
                if (fileName != null && (fileName.equals(AUDIO_CACHE_DAT) || fileName.equals(Podcast31518
                        .CACHE_FILENAME))) {
                    Podcast31518.this.startCacheSync();
                    RecyclerView.Adapter adapter = Podcast31518.this.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.CANCELLED"
                    .equals(action)
                    && "com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ERROR"
                    .equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast31518.this, errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles audio service broadcasts, ignoring all of them while the service plays another list.
     * State changes redraw the rows, position changes update the seek bar and time, and errors
     * replace the track title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Make sure this is the playlist the user is listening to
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.STATE_CHANGED"
                    .equals(action)) {
                intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.STATE");
                intent.getIntExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast31518.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (Podcast31518.this.seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    final int pos = intent.getIntExtra(
                            "com.fenmevia.quranmajeed.siddiqelminshawi.extra.SEEK_POSITION", 0);
                    Podcast31518.this.seekBar.setProgress(pos);
                    Podcast31518.this.setTimeCurrentText(TimeFormatter.formatMillis(pos));
                }
            } else if ("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Now playing text is not shown here
            } else if (!"com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.TRACK_CHANGED"
                    .equals(action)
                    && "com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.ERROR"
                    .equals(action)) {
                String errorText = intent
                        .getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setStatusText(errorText);
                }
            }
        }
    }

    /**
     * True when no telephony manager is available or the phone type is anything other than none,
     * so only devices that report no phone radio are refused a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order: mounted storage, a list, a valid index, not a live stream, and for the
     * ringtone type only, a phone. It then hands the item, the list's folder and the type to
     * SetRingtoneService; each failed check shows its own toast.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        String message;
        if (!isExternalStorageMounted()) {
            message = this.getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(Podcast31518.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(itemId)) {
                audioItem = this.playlist.getItem(itemId);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLiveStream()) {
                message = this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.AUDIO_FOLDER",
                        this.playlist.folder);
                intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            }
        }
    }

    /**
     * Accepts only the ringtone, notification and alarm types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int prompt;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                prompt = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                prompt = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                prompt = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(prompt);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background colour of -1 is ignored and the previous value kept.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
        }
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position on every pause so restoreScrollPosition can return to it.
        saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Stores the first fully visible row in the activity's private preferences; -1, when no row is
     * fully visible, is saved as 0. With a list, its state name and current index are stored too.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * For expandable lists, re-requests the list when coming back from stopped. A finished
     * expansion is expanded again, and a saved list is loaded with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();

            PlaylistManagerStatus playlistStatus = Podcast31518_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistManagerStatus.SAVED) {
                requestPlaylistLoad(CACHE_MAX_AGE);
            }
        }
    }

    private static String getAnalyticsEventName() {
        return ACTIVITY_NAME.toLowerCase() + "_event";
    }

    /**
     * Binds the audio service with auto-create, without starting it, so the binding alone keeps it
     * running from this screen. The cache service is both started and bound, so it keeps running
     * after onStop unbinds. If the cache service is already bound, its files are reselected
     * instead. Then each missing receiver is registered with the local broadcast manager.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 2);
            // The connection callback later adopts or hands over the playlist and consumes any
            // autoplay request.
            this.bindService(intent, this.audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound
                && !this.cacheServiceStarted) {
            this.cacheServiceStarted = true;
            Intent intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, this.cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.switchToFile(AUDIO_CACHE_DAT);
            this.audioCacheService.mergeCacheFile(CACHE_FILENAME);
        }

        if (this.audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DELETED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.LOADED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ERROR");
            // Each filter also carries CATEGORY_DEFAULT, so a broadcast must match both its action
            // and this category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver,
                        filter);
            }
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver,
                        filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver,
                        filter);
            }
        }
    }

    /**
     * True only when both the service and the list exist and the service is playing this same
     * playlist.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Saves an expandable list unless the manager is busy, stops the cache sync, unbinds both
     * services, detaches the cache from the adapter, asks for the cache to be saved and
     * unregisters every receiver. It then drops cached views, which stops the progress updater,
     * and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast31518_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding also happens when only a bind was requested, so a connection still on its way
        // is released.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        EpisodeAdapter adapter = (EpisodeAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheProvider(null);
        }
        // Called before the cache service reference is cleared below, so the current instance is
        // passed.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if (this.cacheServiceBound || this.cacheServiceStarted) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceStarted = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager
                    .unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(
                    this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager
                    .unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefresh();
    }

    @Override
    public void onDestroy() {
        // Cancels any running metadata load so its callback does not show dialogs for a destroyed
        // activity.
        if (this.infoLoader != null) {
            this.infoLoader.cancel(true);
            this.infoLoader = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            // Back from the write-settings screen: if access is now granted and a choice is
            // pending, continue with the storage step; otherwise drop the choice.
            if (canWriteSettings()) {
                if (this.permissionRequest != -1 && this.permissionTrackIndex != -1) {
                    requestStoragePermission(this.permissionRequest, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequest = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the menu group recorded when asking. When the first result is granted,
     * the saved track is set as that sound type; the pending choice is cleared afterwards whatever
     * the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequest = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * The cache file shared across screens; this screen's own cache file is merged into it.
     */
    static final String AUDIO_CACHE_DAT = "audio_cache.dat";

    /**
     * Wraps the play intent in a service PendingIntent under the caller's request code.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int itemId, String itemTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, itemId, itemTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent carrying the track index, the player type, the playlist id when known,
     * the manager's action prefix and the title when non-empty. It also carries a PendingIntent
     * for a LOAD of this screen's playlist file, made with its own fresh request code.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, final String itemName) {
        Intent intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYLIST_ID", playlist.playlistId);
        }
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast31518_PlaylistManager.getActionPrefix());
        if (itemName != null && !itemName.isEmpty()) {
            intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TITLE", itemName);
        }

        Intent loadIntent = Podcast31518_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Remembers the text for the saved state and shows it in the track title view, looking the
     * view up only when not cached.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = this
                    .findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    // Reconciles cache entries with the playlist and the playback state
    final class CacheSyncTask extends AsyncTask {
        // Taken on the main thread, since onStop clears the screen's field while a pass may run.
        private final AudioCacheService cacheService = Podcast31518.this.audioCacheService;

        /**
         * The service reference is captured when the task object is built on the main thread.
         */
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            CacheItem cacheItem;
            String uri;
            AudioItem item;

            if (Podcast31518.this.playlist != null && this.cacheService != null) {
                // Both checks are read once per pass. A cached file only counts as present while
                // the cache storage is readable; otherwise every kept entry loses its keep flag and
                // every DOWNLOADED entry falls back to NONE, whether or not the file exists.
                boolean storageReadable = ConnectionChecker.isStorageReadable();
                boolean downloadAllowed = ConnectionChecker.isDownloadAllowed();
                if (Podcast31518.this.audioService != null) {
                    boolean current = Podcast31518.this.playlist.isSamePlaylist(Podcast31518.this.audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared instead of a
                    // current item.
                    AudioItem currentItem = current
                            ? Podcast31518.this.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = Podcast31518.this.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = Podcast31518.this.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (this.cacheService.hasCacheEntry(uri)) {
                                cacheItem = this.cacheService
                                        .getCacheItem(uri);
                                if (cacheItem.keep) {
                                    // Example: a kept entry whose file "ep1.mp3" is gone, or whose
                                    // storage is unreadable, has its keep flag cleared and counts
                                    // as a change.
                                    boolean haveCachedFile = storageReadable
                                            && hasCachedFile(this.cacheService, cacheItem.fileName);
                                    if (!haveCachedFile) {
                                        this.cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry whose file exists becomes kept; one
                                    // without a file drops to NONE. Both count as changes.
                                    boolean haveCachedFile = storageReadable
                                            && hasCachedFile(this.cacheService, cacheItem.fileName);
                                    if (haveCachedFile) {
                                        this.cacheService.setKeep(uri, true);
                                    } else {
                                        this.cacheService.setStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status comes from the cacheItem read above. Queued downloads are
                                // started from here only while downloads are allowed. A PLAYING or
                                // STREAMING state left on a track that is not the service's
                                // current one becomes STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.cacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!current || !isCurrentItem)) {
                                    this.cacheService.setStatus(
                                            uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track takes its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. When stopped, the state
                            // set above is left and the loop moves on.
                            if (current && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (Podcast31518.this.audioService.isPlaying()) {
                                    if (Podcast31518.this.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (Podcast31518.this.audioService.isPaused()) {
                                    playState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                this.cacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; the playback states are
                    // left alone.
                    int count = Podcast31518.this.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = Podcast31518.this.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (this.cacheService.hasCacheEntry(uri)) {
                                cacheItem = this.cacheService
                                        .getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (storageReadable && hasCachedFile(this.cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.cacheService.setKeep(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && hasCachedFile(this.cacheService, cacheItem.fileName)) {
                                        this.cacheService.setKeep(uri, true);
                                    } else {
                                        this.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a keep flag was cleared or a DOWNLOADED entry
                                // was updated; an intact kept file or a non-DOWNLOADED entry skips
                                // to the next row.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the pass finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && Podcast31518.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast31518.this.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resolves the name through the cache service's file path and checks that the file exists.
     */
    private boolean hasCachedFile(AudioCacheService cacheService, String cacheFileName) {
        // A null or empty file name counts as no file, as does a null cache service.
        boolean cacheFileExists = cacheService != null && cacheFileName != null && cacheFileName.length() > 0
                && new File(cacheService.getFilePath(cacheFileName)).exists();
        return cacheFileExists;
    }

    /**
     * Each call starts a new pass and replaces the stored task reference; the calls come from
     * service connections and cache LOADED broadcasts.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Negative positions are ignored. The episode screen opens with CLEAR_TOP and the index, reads
     * the list from the manager's current playlist, and is launched through AdLoader with an
     * ActivityLauncher.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast31518_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast31518_PlaylistManager.setCurrentPlaylist(this.playlist);

        AdLoader.launch(this, new ActivityLauncher(this, intent));
    }

    /**
     * Creates the adapter on first use, passing this activity three times along with the list, the
     * cache service and the row layout; later calls just swap the list and cache provider. It then
     * restores the scroll position and handles a pending autoplay or resume.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new EpisodeAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    this.audioCacheService,
                    R.layout.podcast_list_row_podcast31518));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCacheProvider(this.audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Autoplay plays only when the service is stopped, or paused on a different list.
                // Example: paused on this same list, nothing plays, but autoPlayTrack is still
                // cleared.
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !playing)) {
                    this.playItem(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no autoplay and no resume pending, nothing more happens.
                if (!this.resumePending) {
                    return;
                }
                boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !playing)) {
                    this.playItem(0);
                }
            }
            this.resumePending = false;
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Falls back to the top row when no position was saved.
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Makes the track current, hands the list to the service and sends a play intent. The item
     * comes from the adapter, so nothing plays before an adapter exists. Saved progress of 0 or
     * more is sent as SEEK_TO, and the service is bound with the same intent if it is not bound
     * yet.
     */
    private void playItem(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);

            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TRACK_INDEX", trackIndex);
            if (this.audioCacheService != null) {
                int seekPos = this.audioCacheService.getProgress(audioItem.uri);
                // Example: saved progress 45000 makes playback resume 45 seconds into the track.
                if (seekPos >= 0) {
                    intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.SEEK_TO", seekPos);
                }
            }
            this.startService(intent);

            // Dropping the cached title view makes the next setStatusText look it up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setTimeCurrentText(String text) {
        // Looked up once and then reused until onStop clears it.
        if (this.timeCurrentText == null) {
            this.timeCurrentText = this
                    .findViewById(R.id.time_current);
        }
        if (this.timeCurrentText != null) {
            this.timeCurrentText.setText(text);
        }
    }
}
