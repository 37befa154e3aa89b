/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: it loads a playlist
 * from a named file, expands the cached playlist with tracks from string-array resources, and
 * saves the cached playlist to a file. Each step writes a status both to a volatile field and to
 * private SharedPreferences, so static helpers such as readStatus can answer from any context.
 * Results reach listeners as local broadcasts that carry the filename, playlist id or status name,
 * and a loaded or expanded playlist replaces the static currentPlaylist. A CANCEL intent is caught
 * in onStartCommand on the main thread, which marks the active file or builder as cancelled so the
 * running handler can report it.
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

public class Audio299883_PlaylistManager extends IntentService {
  /**
   * The prefix ends with a dot; the SharedPreferences file name used in readStatus and saveStatus
   * is this prefix with that final dot cut off by substring.
   */
  private static final String ACTION_PREFIX = "com.fenmevia.quranmajeed.siddiqelminshawi.Audio299883.PlaylistManager.";
  private static final String STATUS_KEY = "STATUS";
  // actions
  private static final String ACTION_LOAD = ACTION_PREFIX.concat("action.LOAD");
  private static final String ACTION_SAVE = ACTION_PREFIX.concat("action.SAVE");
  private static final String ACTION_EXPAND = ACTION_PREFIX.concat("action.EXPAND");
  private static final String ACTION_CANCEL = ACTION_PREFIX.concat("action.CANCEL");
  // broadcasts
  /* package */ static final String BROADCAST_PREFIX = ACTION_PREFIX.concat("broadcast.");
  /* package */ static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX.concat("PLAYLIST_LOADED");
  /* package */ static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX.concat("PLAYLIST_NOT_LOADED");
  /* package */ static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX.concat("PLAYLIST_EXPANDED");
  /* package */ static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX.concat("PLAYLIST_SAVED");
  /* package */ static final String BROADCAST_ERROR = BROADCAST_PREFIX.concat("ERROR");
  // extras (note: their prefix has no "Audio299883." part)
  private static final String EXTRA_PREFIX = "com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.";
  /**
   * The four resource-id extras name string-array resources that the EXPAND handler reads; a
   * missing extra defaults to 0.
   */
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX.concat("FILES_RES_ID");
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX.concat("TITLES_RES_ID");
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX.concat("DESCRIPTIONS_RES_ID");
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX.concat("TRACK_TYPES_RES_ID");
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX.concat("PLAYLIST_ID");
  private static final String EXTRA_STATUS = EXTRA_PREFIX.concat("STATUS");
  /* package */ static final String EXTRA_FILENAME = EXTRA_PREFIX.concat("FILENAME");
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX.concat("SAVE_AFTER_EXPANDING");
  /**
   * A LOAD intent without this extra gets 86400000 ms as its limit, but buildLoadIntent always
   * puts 0, which turns the age check off.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX.concat("MAX_AGE_MILLISECS");
  /**
   * Mirrors the last status written to preferences; broadcastError and the NOT_LOADED broadcast
   * read this field, so setStatus must run before them.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
  /**
   * Holds the file being read or written so that onStartCommand and onDestroy, running on the main
   * thread, can mark it cancelled; volatile makes those writes visible across threads.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  /**
   * Set on the main thread by a CANCEL intent; the handlers check it after loading and before
   * expanding.
   */
  private volatile boolean cancelRequested;
  /**
   * Static, so the cached playlist outlives a single service instance and is shared with package
   * code through getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;


  public Audio299883_PlaylistManager() {
    // The name is passed to IntentService for its worker thread.
    super("Audio299883_PlaylistManager");
  }

  // PUBLIC API FUNCTIONS

  /**
   * @return the ACTION PREFIX for the app
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * @return cached static instance of a playlist, or null
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Replaces the cached static instance of a playlist.
   *
   * @param playlist the playlist to cache, or null
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * @param context
   * @return true if currently adding children to an existing, loaded playlist
   */
  static boolean isExpanding(ContextWrapper context) {
    // Reads the persisted status rather than the field, so it works from any context even when no
    // service instance exists.
    return readStatus(context) == PlaylistManagerStatus.EXPANDING;
  }

  /**
   * @param context
   * @return true if currently loading or expanding a playlist
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistManagerStatus status = readStatus(context);
    return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
  }

  /**
   * @param context
   * @return true if currently saving or expanding a playlist
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistManagerStatus status = readStatus(context);
    return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
  }

  // PUBLIC API CALLS

  /**
   * Builds an intent asking the manager to <b>load</b> a Playlist from the specified file
   * @param context
   * @param filename
   */
  static Intent buildLoadIntent(Context context, String filename) {
    // Builds an explicit intent aimed at this service; the caller still has to start the service
    // with it.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio299883_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // zero means "always take is as is"
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  // PRIVATE METHODS

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // Returns the playlist read, or null. The status ends as FRESH, STALE, NOT_FOUND or
    // ERROR_LOADING, or stays LOADING when the file is cancelled or failed after opening.
    playlistFile = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (playlistFile != null) {
      try {
        long referenceTime = System.currentTimeMillis();
        // open the file for reading...
        playlistFile.open(this, filename);
        // Only a file that is neither cancelled nor failed after opening is read. Otherwise the
        // playlist stays null and the status is left unchanged.
        if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
          long age = referenceTime - playlistFile.timestamp;
          // zero means "always take is as is"
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistManagerStatus.STALE);
            return playlist;
          }
          playlist = playlistFile.read(this);
          setStatus(PlaylistManagerStatus.FRESH);
          // AudioService gets the playlist here, before onHandleIntent replaces currentPlaylist
          // and broadcasts.
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistManagerStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing has been saved yet; Enum.valueOf throws IllegalArgumentException
   * if the stored string is not a constant name.
   */
  static PlaylistManagerStatus readStatus(ContextWrapper context) {
    PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(STATUS_KEY)) {
        String statusString = settings.getString(STATUS_KEY, status.name());
        status = PlaylistManagerStatus.valueOf(statusString);
      }
    }
    return status;
  }

  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast;
   * otherwise the status goes SAVING, then SAVED with a SAVED broadcast, or ERROR_SAVING on an
   * IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // SAVING is set before the write, so that onDestroy leaves the file running instead of marking
    // it cancelled partway through.
    setStatus(PlaylistManagerStatus.SAVING);
    playlistFile = new Playlist.PlaylistFile(playlist);
    if (playlistFile == null) return;
    try {
      playlistFile.write(this, filename);
      setStatus(PlaylistManagerStatus.SAVED);
      broadcastSaved(filename);
    } catch (IOException ex) {
      ex.printStackTrace();
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Updates the field and then the preferences, so callers of readStatus elsewhere see the new
   * value once this returns.
   */
  private void setStatus(PlaylistManagerStatus newStatus) {
    status = newStatus;
    saveStatus(STATUS_KEY, newStatus);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistManagerStatus newStatus) {
    SharedPreferences settings = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, newStatus.name());
        // commit writes synchronously, which blocks only the worker thread that handlers run on.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status name so receivers can tell the cause apart, for example
    // CANCELLED_LOADING from ERROR_LOADING.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast helper uses this manager, so it must be set here before any intent is
    // handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left alone; a pending or running load's file is marked cancelled.
    if (status != PlaylistManagerStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
      playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    }
    if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
      playlistBuilder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistManagerStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The 86400000 ms default applies only when the extra is absent.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked after the load returns, so a cancelled load reports
        // CANCELLED_LOADING even if a playlist was read.
        if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
          setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            // send the playlist back to any listeners

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The cache is replaced before the broadcast, so a receiver calling getCurrentPlaylist
            // already sees the new playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          return;
        }
        // failed to load anything: send a broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Here the status is NOT_FOUND, STALE, ERROR_LOADING, or LOADING when the file opened as
        // cancelled or failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      if (ACTION_EXPAND.equals(action)) {
        // get the resource ids for files, titles, descriptions and track types
        setStatus(PlaylistManagerStatus.EXPANDING);
        // use the currentPlaylist
        Playlist loaded = currentPlaylist;
        if (loaded == null) {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        Playlist playlist;
        String loadedPlaylistId = loaded.playlistId;
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename disables saving; a null filename passes this test, so savePlaylist
        // rejects it later with ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        String[] files = null;
        String[] titles = null;
        String[] descriptions = null;
        String[] trackTypes = null;
        if (cancelRequested) {
          setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, loaded.playlistId);
          return;
        } else {
          Resources res = getResources();
          if (res != null) {
            playlist = null;
            playlistBuilder = new Playlist.PlaylistBuilder(loaded.playlistId, loaded.title);
            if (playlistBuilder != null) {
              // getStringArray throws for a resource id that does not exist, including the default
              // 0; the playlist then stays null and the expansion ends in ERROR_EXPANDING.
              try {
                files = res.getStringArray(filesResId);
                titles = res.getStringArray(titlesResId);
                descriptions = res.getStringArray(descsResId);
                trackTypes = res.getStringArray(trackTypesResId);
                playlistBuilder.category = loaded.category;
                playlistBuilder.sortOrder = loaded.sortOrder;
                playlistBuilder.source = loaded.source;
                playlistBuilder.language = loaded.language;
                playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
              } catch (Resources.NotFoundException ex) {
                ex.printStackTrace();
              }
            }
          } else {
            playlist = null;
          }
        }

        // The builder can be cancelled from onStartCommand or onDestroy while tracks are being
        // added.
        if (playlistBuilder != null && playlistBuilder.isCancelled()) {
          setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
          // tell listeners which playlist was being expanded
          broadcastError(null, loadedPlaylistId);
          return;
        }
        if (playlist != null) {
          setStatus(PlaylistManagerStatus.EXPANDED);
          // The service gets the expanded playlist before currentPlaylist is replaced.
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null) {
            // send the playlist back to any listeners
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          // save the expanded Playlist if necessary
          if (saveAfterExpanding) {
            // The status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING, with
            // its own broadcast.
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, loadedPlaylistId);
        }
        return;
      }
      if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistManagerStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever is cached; with no cached playlist, savePlaylist ends in ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        savePlaylist(playlist, filename);
        return;
      }
      if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as the intent arrives, so the cancel reaches the operation already
    // in progress instead of waiting in the queue behind it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelRequested = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
      }
      if (playlistBuilder != null) {
        playlistBuilder.cancel();
      }
      // Stopping the service leads to onDestroy, which repeats the cancellation checks.
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued; onHandleIntent simply returns for it.
    return super.onStartCommand(intent, flags, startId);
  }
};
