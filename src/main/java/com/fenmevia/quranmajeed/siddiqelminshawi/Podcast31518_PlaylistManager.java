/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age. EXPAND rebuilds the current playlist with tracks from
 * string-array resources, and SAVE writes the current playlist to a file. Each step records
 * progress through setStatus, which keeps the status in a field and in a private preferences file,
 * so the static getStatus helpers can report it anywhere. Results go out as local broadcasts, a
 * loaded or expanded playlist becomes the shared static current playlist, and CANCEL is handled in
 * onStartCommand on the main thread.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31518_PlaylistManager extends IntentService {


    // Broadcast intents
    private static final String INTENT_BASE_NAME = "com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518.PlaylistManager.";
    /**
     * Actions are the base name plus "action." and broadcasts are the base name plus "broadcast.",
     * so the bare base from getActionPrefix is a prefix of both.
     */
    private static final String INTENT_PREFIX = INTENT_BASE_NAME + "action.";
    private static final String BROADCAST_INTENT_PREFIX = INTENT_BASE_NAME + "broadcast.";

    // Base name of the extras attached to the intents
    private static final String EXTRA_BASE_NAME = "com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.";

    // Preferences file where information regarding the current status of the playlist service will
    // be stored.
    private static final String SHARED_PREFS_FILE = "com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518.PlaylistManager";

    // Actions supported by the PlaylistManager
    private static final String ACTION_LOAD = INTENT_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = INTENT_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = INTENT_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = INTENT_PREFIX + "CANCEL";

    // Extras
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_BASE_NAME + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_BASE_NAME + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + "extra.PLAYLIST_ID";

    // Item keys
    private static final String STATUS = "STATUS";

    // Default value of the maximum age of the playlist that should be loaded from the stored file.
    private static final long DEFAULT_MAX_AGE_MILLISEC = 86400000L; // 24 hours i.e. one day

    /**
     * Static, so it outlives a single service instance; replaced after each successful load or
     * expansion, and it is what EXPAND and SAVE work on.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value written by setStatus; sendErrorBroadcast and the not-loaded broadcast
     * read it, so it must be set before they are built.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel the work in progress.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by CANCEL and not cleared again within this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


    public Podcast31518_PlaylistManager() {
        super("Podcast31518_PlaylistManager");
    }



    /*
     * Helper factory method that returns an Intent initialized to load a playlist using the
     * PlaylistManager.
     *
     * Use of this convenience method is optional.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // The filename must be non-empty; onHandleIntent answers a null or empty one with
        // ERROR_LOADING.
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Podcast31518_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of zero means the stored playlist is never considered stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }



    /*
     * Loads the playlist with the specified filename.
     *
     * Occurences in which this method returns with a null value include:
     * - an IOException while reading from file
     * - the file is not found
     * - the loading was cancelled or failed
     * - the file is stale, and, therefore not reused (this is controlled by maxAge)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {

        // Held in the field, not a local, so a CANCEL or onDestroy can mark this load cancelled
        // while it runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) return null;

        PlaylistManagerStatus errorStatus;

        try {

            long now = System.currentTimeMillis();
            playlistFile.open(this, filename);

            // If the playlist was cancelled or failed during loading then return null.
            if (playlistFile.isCancelled() || playlistFile.isFailed()) return null;

            // Example with maxAgeMS 86,400,000: a file stamped 90,000,000 ms before now has age
            // 90,000,000, over the limit, so STALE; a stamp later than now gives a negative age,
            // also STALE. A maxAgeMS of 0 or less skips the check.
            long age = now - playlistFile.timestamp;
            if (maxAgeMS > 0) if (age < 0 || age > maxAgeMS) {
                setStatus(PlaylistManagerStatus.STALE);
                return null;
            }

            Playlist playlist = playlistFile.read(this);
            setStatus(PlaylistManagerStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;

        } catch (FileNotFoundException ex) {
            // Must precede the IOException catch, as FileNotFoundException is its subclass; a
            // missing file becomes NOT_FOUND rather than ERROR_LOADING.
            errorStatus = PlaylistManagerStatus.NOT_FOUND;
        } catch (IOException ex) {
            ex.printStackTrace();
            errorStatus = PlaylistManagerStatus.ERROR_LOADING;
        }

        // Only the exception paths reach here; the cancelled or failed path returns null and
        // leaves the LOADING status as it was.
        setStatus(errorStatus);
        return null;
    }


    /**
     * Reads the preferences file, not the field, so it works without a service instance and
     * returns whatever the last setStatus of any run stored, or UNKNOWN if none. A stored string
     * that is no PlaylistManagerStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                SHARED_PREFS_FILE, MODE_PRIVATE);
        if (sharedPrefs != null)
            if (sharedPrefs.contains(STATUS))
                status = PlaylistManagerStatus.valueOf(
                        sharedPrefs.getString(STATUS, PlaylistManagerStatus.UNKNOWN.name()));


        return status;
    }


    public static String getActionPrefix() {
        return INTENT_BASE_NAME;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        Podcast31518_PlaylistManager.currentPlaylist = playlist;
    }


    /**
     * Writes the specified playlist to a file with the specified filename.
     */

    private void savePlaylist(Playlist playlist, String filename) {

        // A null filename is sent without the filename extra, since sendErrorBroadcast adds it
        // only when non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, /* playlist ID: */ null);
            return;
        }

        setStatus(PlaylistManagerStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) return;

        try {
            playlistFile.write(this, filename);
            setStatus(PlaylistManagerStatus.SAVED);
            sendPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, /* playlist ID: */ null);
        }
    }


    /**
     * The field is set first, then the preferences file, so the running service and static
     * getStatus callers agree.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }


    /*
     * Broadcasts an intent after a playlist has been saved.
     */

    private void sendPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_INTENT_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * commit writes synchronously, so the new status is stored before setStatus returns; a null
     * preferences object or editor leaves the stored value unchanged.
     */
    private void saveStatus(String key, PlaylistManagerStatus value) {

        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if (sharedPrefs == null) return;

        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor != null) {
            editor.putString(key, value.name());
            editor.commit();
        }
    }


    /**
     * Used for every failure and cancellation. The status extra comes from the field, so each
     * caller sets the status first.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_INTENT_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These answer from the stored status, so they can report a state left by a run whose service
     * has already stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistManagerStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus s = getStatus(context);
        return s == PlaylistManagerStatus.LOADING || s == PlaylistManagerStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus s = getStatus(context);
        return s == PlaylistManagerStatus.SAVING || s == PlaylistManagerStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // A file still pending or running is marked CANCELLED unless a save is under way. A
        // pending or running builder is cancelled either way.
        if (status != PlaylistManagerStatus.SAVING) if (playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning())
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if (playlistBuilder != null)
            if (playlistBuilder.isPending() || playlistBuilder.isRunning())
                playlistBuilder.cancel();

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistManagerStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the one-day default applies; createLoadIntent sends 0, which turns
            // the age check off.
            long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISEC);

            Playlist playlist;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, /* playlistId: */ null);
                return;
            } else {
                playlist = loadPlaylist(filename, maxAgeMS);
            }

            // Checked after loading, and it takes precedence: even a playlist read in full is then
            // reported as CANCELLED_LOADING and never published.
            if (cancelled
                    || (playlistFile != null && playlistFile.isCancelled())
                    || (playlistBuilder != null && playlistBuilder.isCancelled())
                    ) {

                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, /* playlist ID: */ null);
                return;
            }

            // Covers NOT_FOUND, STALE and ERROR_LOADING, plus a cancelled or failed open that
            // leaves LOADING; the status extra tells receivers which.
            if (playlist == null) { // playlist not found or stale, etc.

                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_INTENT_PREFIX + "PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            } else {

                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_INTENT_PREFIX + "PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast so receivers calling getCurrentPlaylist get this
                // playlist.
                Podcast31518_PlaylistManager.currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                broadcastManager.sendBroadcast(loadedIntent);
            }


        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistManagerStatus.EXPANDING);

            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                sendErrorBroadcast(/* filename: */ null, /* playlist ID: */ null);
                return;
            }

            // All four array ids are required. A missing extra yields 0, and getStringArray
            // rejects it with Resources.NotFoundException; the expansion then ends in
            // ERROR_EXPANDING.
            int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descrResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename passes this test, and
            // savePlaylist later rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist newPlaylist = null;

            if (cancelled) {

                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(/* filename: */ null, currentPlaylist.playlistId);
                return;

            } else if (currentPlaylist != null) {

                Resources resources = getResources();

                if (resources == null) {
                    newPlaylist = null;
                } else {
                    // The new playlist keeps the current ID, title and the header fields copied
                    // below; its tracks come only from the four resource arrays. The builder sits
                    // in the field so a CANCEL can reach it.
                    playlistBuilder = new Playlist.PlaylistBuilder(
                            currentPlaylist.playlistId, currentPlaylist.title);
                    if (playlistBuilder != null) {
                        try {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);

                            String[] descriptions = resources.getStringArray(descrResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistBuilder.description = currentPlaylist.description;
                            playlistBuilder.language = currentPlaylist.language;
                            playlistBuilder.author = currentPlaylist.author;
                            playlistBuilder.copyright = currentPlaylist.copyright;

                            newPlaylist = playlistBuilder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        } catch (Resources.NotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            // Checked before the null result so a cancelled build reports CANCELLED_EXPANDING
            // rather than ERROR_EXPANDING.
            if (playlistBuilder != null)
                if (playlistBuilder.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(/* filename: */ null, currentPlaylist.playlistId);
                    return;
                }

            if (newPlaylist == null) {

                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                sendErrorBroadcast(/* filename: */ null, currentPlaylist.playlistId);
                return;


            } else {

                // Status, AudioService, publishing and broadcast all happen before any save, so a
                // failed save does not undo the expansion.
                setStatus(PlaylistManagerStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);

                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_INTENT_PREFIX + "PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Podcast31518_PlaylistManager.currentPlaylist = newPlaylist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
                broadcastManager.sendBroadcast(expandedIntent);

                // Same worker step, so the status goes on from EXPANDED to SAVING and then SAVED
                // or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(newPlaylist, filename);
            }


        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistManagerStatus.SAVING);

            Playlist currentPlaylist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filename);


        } else if (ACTION_CANCEL.equals(action)) {

            // cancellation will take place in onStartCommand, which is called before
            // onHandleIntent.
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // IntentService calls this on the main thread before queuing the intent, so a CANCEL
        // reaches a load or expansion the worker is still running: it raises the flag, marks the
        // file and builder, and stops the service, which leads to onDestroy.
        if (intent != null) if (ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            if (playlistBuilder != null) playlistBuilder.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


}
