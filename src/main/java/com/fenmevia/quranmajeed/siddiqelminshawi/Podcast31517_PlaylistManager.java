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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast31517_PlaylistManager extends IntentService {
	
	/**
	 * Actions, broadcasts and extras each use their own prefix, so intent senders and receivers
	 * must build keys from these same constants.
	 */
	private final static String ACTION_PREFIX = "com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517.PlaylistManager.";
	private final static String BROADCAST_PREFIX = "com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517.PlaylistManager.broadcast.";
	private final static String EXTRA_PREFIX = "com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.";

	// the status of the service
	private volatile PlaylistManagerStatus    status           = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and reach these fields
	 * to cancel work on the worker thread.
	 */
	private volatile Playlist.PlaylistFile    playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager      broadcastManager;


	// if this is set to true, the service gets cancelled
	private volatile boolean cancelled = false;
	
	// the loaded playlist, if there is one
	private static Playlist loadedPlaylist = null;
	
	/**
	  * Creates the service, naming its worker thread.
	  */
	public Podcast31517_PlaylistManager() {
	    // Names the worker thread that runs onHandleIntent.
	    super("Podcast31517_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
	 * its age.
	 */
	static Intent createLoadIntent(Context context, String pathToPlaylist) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null,
								   context, Podcast31517_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", pathToPlaylist);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}	

	/**
	 * Loads the playlist
	 */
	private Playlist loadPlaylist(final String pathToPlaylist,
								  final long maxAgeMillis) {
		
		// Stays null when the file is cancelled, corrupt, stale, missing or unreadable; cancelled
		// and corrupt files leave the status unchanged.
		Playlist playlist = null;
		
		// create the playlist loader
		playlistLoader = new Playlist.PlaylistFile();
		if(playlistLoader != null) {
			// For example, with a max age of 86400000 and a timestamp 25 hours old, the age is
			// 90000000, so the playlist is STALE. A timestamp in the future also counts as stale.
			try {
				// get the current timestamp
				long timeNow = System.currentTimeMillis();
				
				// open the file
				playlistLoader.open(this, pathToPlaylist);
				
				if(playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// ignore..
				}
				else {
					// see how old the playlist is
					long ageOfPlaylist = timeNow - playlistLoader.timestamp;
					
					// see if the playlist is too old
					if((maxAgeMillis > 0) && ((ageOfPlaylist < 0) || (ageOfPlaylist > maxAgeMillis))) {
						// the playlist is stale
						setStatus(PlaylistManagerStatus.STALE);
					}
					else {
						// read all the playlist data
						playlist = playlistLoader.read(this);
						
						// the playlist is fresh, and fully loaded
						setStatus(PlaylistManagerStatus.FRESH);
						
						// set the cached playlist value
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException fe) {
				// the playlist file was not found
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch(IOException ie) {
				// there was an IO error opening the playlist
				ie.printStackTrace();
				// FileNotFoundException is caught first because it is a subclass of IOException.
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		
		// return the loaded playlist
		return playlist;
	}
	
	/**
	 * Reads the status saved by saveStatus, so callers without a service instance can query it.
	 * Returns UNKNOWN if none is stored.
	 */
	static PlaylistManagerStatus readStatus(final ContextWrapper context) {
		PlaylistManagerStatus statusToReturn = PlaylistManagerStatus.UNKNOWN;
		// This preferences name must match the one in saveStatus.
		final SharedPreferences sharedPref = context.getSharedPreferences("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517.PlaylistManager",
												  						  Context.MODE_PRIVATE);
		if((sharedPref != null) && sharedPref.contains("STATUS")) {
			// valueOf throws if the stored name is not a PlaylistManagerStatus constant, so renaming a
			// constant breaks values already saved.
			statusToReturn = PlaylistManagerStatus.valueOf(sharedPref.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		}
		return statusToReturn;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}	

	/**
	 * Static so the playlist outlives the service instance, which stops when its queue is empty,
	 * and stays available to later EXPAND and SAVE intents.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		// save the loaded playlist
		loadedPlaylist = playlist;
	}
		
	/**
	 * Saves the playlist
	 */
	private void savePlaylist(final Playlist playlist,
			  				  final String pathToPlaylist) {
		
		// A null or empty path, or no playlist, ends in ERROR_SAVING and an error broadcast
		// without saving.
		if(playlist == null || pathToPlaylist == null || "".equals(pathToPlaylist)) {
			// can't save if any of these values are null or empty
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			// error saving the playlist
			broadcastError(pathToPlaylist, null);
		}
		else {
			// setup the status to say the playlist is saving
			setStatus(PlaylistManagerStatus.SAVING);
			
			// create a playlist loader to write the playlist file
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if(playlistLoader == null) {
				// can't save if this value is null
				return;
			}
		
			// On success this returns early, so the error handling after the catch runs only on an
			// IOException.
			try {
				// save the playlist
				playlistLoader.write(this, pathToPlaylist);
				
				// the playlist is saved
				setStatus(PlaylistManagerStatus.SAVED);
				broadcastPlaylistSaved(pathToPlaylist);
				return;
			}
			catch(IOException ie) {
				ie.printStackTrace();
			}
			
			// error saving the playlist
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(pathToPlaylist, null);
		}
	}
	
	/**
	 * The in-memory status goes into broadcasts. The saved copy is what readStatus sees.
	 */
	private void setStatus(final PlaylistManagerStatus status) {
		// save the status of the playlist service
		this.status = status;
		
		// update the shared prefs
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(final String pathToPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", pathToPlaylist);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(final String key, final PlaylistManagerStatus status) {
		final SharedPreferences sharedPref = getSharedPreferences("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517.PlaylistManager",
														  		  Context.MODE_PRIVATE);
		if(sharedPref != null) {
			final SharedPreferences.Editor editor = sharedPref.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as this
				// returns. Blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Send an error broadcast
	 */
	private void broadcastError(final String pathToPlaylist, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if(pathToPlaylist != null) {
			intent.putExtra(EXTRA_PREFIX + "FILENAME", pathToPlaylist);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		// get the playlist status
		PlaylistManagerStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		// get the playlist status
		PlaylistManagerStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistManagerStatus.LOADING) || (playlistStatus == PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		// get the playlist status
		PlaylistManagerStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistManagerStatus.SAVING) || (playlistStatus == PlaylistManagerStatus.EXPANDING);
	}
	
	@Override public void onCreate() {
		// call the super
		super.onCreate();
		
		// create the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// While SAVING the loader is not cancelled, so a write in progress can finish.
		if (status != PlaylistManagerStatus.SAVING) {
			if((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				// cancel the playlist loader
				playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			// cancel the playlist expander
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		// IntentService handles queued intents one at a time, in arrival order.
		if(intent != null) {
			final String action = intent.getAction();
			if((ACTION_PREFIX + "action.LOAD").equals(action)) {
				// setup the status to say the playlist is loading
				setStatus(PlaylistManagerStatus.LOADING);

				final String pathToPlaylist = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// When the extra is absent the default is 24 hours: 24 * 60 * 60 * 1000 =
				// 86400000.
				long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", // 86400000L for (24 hours * 60 minutes * 60 seconds * 1000 milliseconds)
														  86400000L);
				
				if((pathToPlaylist == null) || ("".equals(pathToPlaylist))) {
					// error loading the playlist
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					// error loading the playlist
					broadcastError(pathToPlaylist, null);
				}
				else {
					// load the playlist
					final Playlist playlist = loadPlaylist(pathToPlaylist, maxAgeMillis);

                    // cancelled may have been set on the main thread by onStartCommand while the
                    // load ran.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						// error loading the playlist
						broadcastError(pathToPlaylist, null);
					}
					else {
						//  Send out the broadcast
						if(playlist != null) {
							if(playlist != null) {
								final Intent intentBroadcast = new Intent();
								intentBroadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// save the loaded playlist
								loadedPlaylist = playlist;
								intentBroadcast.putExtra(EXTRA_PREFIX + "FILENAME", pathToPlaylist);
								intentBroadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.playlistId);
								broadcastManager.sendBroadcast(intentBroadcast);
							}
						}
						else {
							final Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING for a cancelled or corrupt file.
							intentBroadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
							intentBroadcast.putExtra(EXTRA_PREFIX + "FILENAME", pathToPlaylist);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
					}
				}
			}
			else if((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				// setup the status to say the playlist is expanding
				setStatus(PlaylistManagerStatus.EXPANDING);

				// Expansion only works on a playlist left by an earlier LOAD or setLoadedPlaylist.
				Playlist  playlistToExpand      = loadedPlaylist;
				if(playlistToExpand != null) {
					// the expanded playlist, if there is one
					Playlist  playlistExpanded      = null;
					
					int       trackFilesRessourceId = 0;
					int       trackTitlesRessourceId = 0;
					int       trackDescriptionsRessourceId = 0;
					int       trackTrackTypesRessourceId = 0;
					String    saveFilename          = null;
			
					String    loadedPlaylistId = playlistToExpand.playlistId;

					// All four array ids are needed. Id 0 is never a valid resource, so
					// getStringArray throws and the expansion ends in ERROR_EXPANDING.
					trackFilesRessourceId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					trackTitlesRessourceId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID",	0);
					trackDescriptionsRessourceId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",		0);
					trackTrackTypesRessourceId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID",		0);
					saveFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// A missing filename still passes this check. savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(saveFilename)) &&
											     	  (intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));
					
						
					// expand the playlist, if cancel wasn't set
					if(cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						// error expanding the playlist
						broadcastError(null, playlistToExpand.playlistId);
						return;
					}
					else if(playlistToExpand != null) {
						Resources resources = getResources();
						
						if(resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.playlistId,
									   							   playlistToExpand.title);
							
							if(playlistExpander != null) {
								try {
									final String[] trackFilesArray             = resources.getStringArray(trackFilesRessourceId);
									final String[] trackTitlesArray            = resources.getStringArray(trackTitlesRessourceId);
									final String[] trackDescriptionsArray      = resources.getStringArray(trackDescriptionsRessourceId);
									final String[] trackTrackTypesArray        = resources.getStringArray(trackTrackTypesRessourceId);
							
									// expand the playlist
									playlistExpander.title        = playlistToExpand.title;
									playlistExpander.description  = playlistToExpand.description;
									playlistExpander.subtitle     = playlistToExpand.subtitle;
									playlistExpander.category     = playlistToExpand.category;
									// expand the playlist
									playlistExpanded = playlistExpander.addTracks(trackFilesArray,
																		trackTitlesArray,
																		trackDescriptionsArray,
																		trackTrackTypesArray).
												 					    build();
								}
								catch(Resources.NotFoundException ne) {
									// an id that names no array leaves the playlist unexpanded
									ne.printStackTrace();
								}
							}
						}
					}
					
					
					// ensure we haven't been cancelled
					if((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						// error expanding the playlist
						broadcastError(null, loadedPlaylistId);
					}
					else if(playlistExpanded != null) {
						// setup the status to say the playlist is expanded
						setStatus(PlaylistManagerStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlistExpanded);
				
						//  Send out the broadcast
						if(playlistExpanded != null) {
							final Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// save the loaded playlist
							loadedPlaylist = playlistExpanded;
							intentBroadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistExpanded.playlistId);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
						
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							// save the playlist after expanding it
							savePlaylist(playlistExpanded, saveFilename);
						}
					}
					else {
						// the expansion was unsuccessful
						// setup the status to say the playlist expansion failed
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						// error expanding the playlist
						broadcastError(null, loadedPlaylistId);
					}
				}
				else {
					// there is no loaded playlist to expand
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					// Nothing is loaded, so the error carries neither path nor id.
					broadcastError(null, null);
				}
				
			}
			else if((ACTION_PREFIX + "action.SAVE").equals(action)) {
				// save the playlist
				
				// setup the status to say the playlist is saving
				setStatus(PlaylistManagerStatus.SAVING);

				// Saves the cached playlist. If none is loaded, this reports ERROR_SAVING.
				String saveFile = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				savePlaylist(loadedPlaylist, saveFile);
			}
			else if((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL acts at once and does not
	 * wait behind queued work. The intent is still queued, and onHandleIntent ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		
		// check if we are trying to cancel
		if((intent != null) && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			// set the cancelled variable
			cancelled = true;
			
			if(playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
