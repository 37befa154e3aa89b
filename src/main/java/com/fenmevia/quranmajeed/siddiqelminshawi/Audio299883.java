/*
 * Shows one audio playlist and controls its playback through a bound AudioService, keeping the
 * list rows, seek bar, time labels, title and the play/pause, shuffle and repeat indicators in
 * step with the service. The playlist is either built at once from the track resource arrays or,
 * when expandable, loaded and expanded by Audio299883_PlaylistManager, which reports back through
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers, and onStop releases both, so service broadcasts only reach the screen between those
 * two calls. Most updates first check that the service holds this screen's playlist, because the
 * service may be playing a different playlist. Shuffle and repeat modes are stored in shared
 * preferences and read from there before any fallback. The track context menu sets sounds after a
 * settings and storage permission chain, shares text, fetches track info into dialogs and manages
 * downloads through AudioCacheService.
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own button click listener and the adapter's track click and context menu
 * listener, which is why refreshPlaylistView passes this three times when it builds the
 * AudioTrackAdapter.
 */
public class Audio299883 extends AndromoActivity implements View.OnClickListener, AudioTrackAdapter.TrackClickListener, AudioTrackAdapter.TrackMenuListener {
	
	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/** Receives intents from AudioService. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles the five actions registered in onStart. Each broadcast is dropped unless the
		 * service holds this screen's playlist, so a different playlist playing elsewhere never
		 * moves these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();

			// isCurrentPlaylistPlaying is also false while audioService is still null, so
			// broadcasts that arrive before the binding completes are ignored.
			if (!isCurrentPlaylistPlaying()) {
				// Not our playlist
				return;
			}

			if ("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.STATE_CHANGED".equals(broadcastAction)) {
				String stateName = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.STATE");
				intent.getIntExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant and NullPointerException when the STATE extra is missing, so the sender
				// must always include a valid state name.
				AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateName);
				
				switch (currentState) {
				// Preparing shows the new title early and already switches to the pause button;
				// the position is reset to zero because the new track has not started yet.
				case Preparing:

					if (audioService != null) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					
					updatePlayPauseButtons(true);
					resetTimeBlink();
					
					if (seekBarMain != null) 
						seekBarMain.setProgress(0);

					setCurrentTimeText("0:00");
					
					break;
				// onStop clears seekBarMain, so it is looked up again here before being reset.
				case Stopped:
					if(seekBarMain == null)
						seekBarMain = findViewById(R.id.seekbar);
					
					if (seekBarMain != null) {
						seekBarMain.setProgress(0);
					}
					
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetTimeBlink();
					// If we're not already showing the no-track text, clear the title
					if ((taStatusText != null) && !taStatusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					
					break;
				// updatePlaybackUi reloads duration, position and title and starts the one-second
				// progressUpdater chain; resetTimeBlink ends any blink left from a pause with the
				// time visible.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					resetTimeBlink();
					break;
				// Paused keeps the position where it is and starts blinking the current time; the
				// next Preparing, Stopped or Playing state stops the blink through resetTimeBlink.
				case Paused:
					updatePlayPauseButtons(false);
					
					if (taBlinkTimer != null)
						taBlinkTimer.start();
					
					break;
				default:
					break;
				}
				
				// Cue the playlist RecyclerView to refresh its current item icons
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				// Runs after every state, including those that fall to default, so each row's
				// playing icon follows the service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
				// Position updates need the seek bar; without it the broadcast is dropped rather
				// than only updating the label.
				if (seekBarMain == null) {
					return;
				}
				
				// The position is in milliseconds, the same unit updatePlaybackUi uses for the
				// seek bar maximum, so it is set directly and formatted for the time label.
				int seekPos = intent.getIntExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.SEEK_POSITION", 0);
				seekBarMain.setProgress(seekPos);
				setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
			} else if ("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
				String nowPlayingText = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.NOW_PLAYING_TEXT");
						
				// An empty or missing text becomes the no-track string. Otherwise, if the service
				// is stopped and the title already shows something other than no-track, the title
				// is blanked, matching what the Stopped state does.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
					    (taStatusText != null) &&
					    !taStatusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				
				setTrackTitle(nowPlayingText);
			} else if (!"com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.TRACK_CHANGED".equals(broadcastAction)
					&& "com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.ERROR".equals(broadcastAction)) {
				// The enclosing test first excludes TRACK_CHANGED, so this branch runs for ERROR
				// alone and TRACK_CHANGED changes nothing in this receiver. A missing message
				// leaves the title as it was.
				String errorMessage = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.ERROR_MESSAGE");
				
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/** Receives intents from SetRingtoneService. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();
			
			if (!"com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
				"com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.ERROR".equals(broadcastAction);
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results. LOADED and EXPANDED both take the manager's
	 * playlist, reapply the current shuffle and repeat modes, hand it to the service and redraw;
	 * NOT_LOADED starts an expansion from resources, and EXPANDED or an ERROR_EXPANDING status
	 * ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String broadcastAction = intent.getAction();
			
			if ("com.fenmevia.quranmajeed.siddiqelminshawi.Audio299883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				boolean matchingFiles;
				
				// Computed before taPlaylist is replaced: true when the service holds no playlist
				// or one that is the same playlist as the old taPlaylist. It decides further down
				// whether the service is given the new list.
				matchingFiles = (audioService != null) && 
								((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(taPlaylist));

				// Modes are read before the swap because getRepeatMode and getShuffleMode can fall
				// back to taPlaylist, and the fresh list may carry other values.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				
				// getCurrentPlaylist hands over the list the manager built. A null result leaves the
				// current playlist untouched.
				Playlist newPlaylist = Audio299883_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					taPlaylist = newPlaylist;
					taPlaylist.repeatMode = repeatMode;
					taPlaylist.shuffleMode = shuffleMode;
					
					// syncServicePlaylist gives the service the list unless the service holds an
					// unrelated playlist; the matchingFiles step below repeats the hand-over when
					// the service had this list or none.
					syncServicePlaylist(taPlaylist);
					
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Since we already have the playlist
					savePlaylist();
	
					// Uses the match worked out before the swap; the service takes the new list
					// and player type 0 only when it held the old one or nothing.
					if (matchingFiles) {
						audioService.setPlaylist(taPlaylist);
						audioService.playerType = 0;
					}
					
					// Update time/seekers/etc.
					updatePlaybackUi();
					
					// updatePlaybackUi does not start the blink, so a service already paused on
					// this list gets its blink restarted here.
					if ((audioService != null) && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (taBlinkTimer != null)
								taBlinkTimer.start();
						}
					}
		
				}
			} else if ("com.fenmevia.quranmajeed.siddiqelminshawi.Audio299883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction)) {
				// No saved playlist could be loaded, so it is built from the resource arrays;
				// expandPlaylist also starts the refresh animation that the EXPANDED and ERROR
				// branches stop.
				expandPlaylist();
			} else if ("com.fenmevia.quranmajeed.siddiqelminshawi.Audio299883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				boolean matchingFiles;
				
				matchingFiles = (audioService != null) &&
								((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(taPlaylist));

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio299883_PlaylistManager.getCurrentPlaylist();
				
				// The same swap as for LOADED, except that savePlaylist, updatePlaybackUi and the
				// blink restart are not run here; expandPlaylist already asks the manager to save
				// after expanding.
				if (newPlaylist != null) {
					taPlaylist = newPlaylist;
					taPlaylist.repeatMode = repeatMode;
					taPlaylist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(taPlaylist);
					
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
		
					if (matchingFiles) {
						audioService.setPlaylist(taPlaylist);
						audioService.playerType = 0;
					}
				}
				
				// Runs whether or not a playlist was taken, so the refresh indicator ends even
				// when getCurrentPlaylist returns null.
				stopRefreshAnimation();
			} else if ("com.fenmevia.quranmajeed.siddiqelminshawi.Audio299883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)) {
				// Ignore
			} else if ("com.fenmevia.quranmajeed.siddiqelminshawi.Audio299883.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {
				// A null STATUS extra is skipped, while a name that is not a PlaylistManagerStatus
				// constant would make valueOf throw. Only ERROR_EXPANDING has an effect: it ends
				// the refresh animation that expandPlaylist started.
				String playlistManagerStatusName = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.STATUS");
				
				if (playlistManagerStatusName != null) {
					PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.valueOf(playlistManagerStatusName);
					
					switch (playlistManagerStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles AudioCacheService entries with the files on storage and with
	 * what the audio service is doing, returning true when any entry changed so onPostExecute can
	 * redraw the rows. It reads everything through the activity field, which must be set before
	 * execute because doInBackground dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		Audio299883 activity;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean listChanged = false;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if ((activity.taPlaylist != null) && (activity.audioCacheService != null)) {
				int entryCount = 0;
				// When storage is not readable no file can be found, so every kept or downloaded
				// entry counts as missing. startDownloads decides whether orphaned queued entries
				// may be restarted.
				boolean useCache = ConnectionChecker.isStorageReadable();
				boolean startDownloads = ConnectionChecker.isDownloadAllowed();
				CacheItem checkCacheItem;

				if (activity.audioService != null) {
					// When the service holds another playlist the current item is
					// AudioItem.empty(), and every step that acts on the current item also
					// requires matchingFiles.
					boolean matchingFiles = activity.taPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (matchingFiles ? activity.audioService.getCurrentItem() : AudioItem.empty());

					entryCount = activity.taPlaylist.size();
					
					// isCancelled is checked on each pass, so onStop's cancel(true) ends the loop
					// between two items.
					for (int i = 0; (i < entryCount) && !isCancelled(); i++) {
						AudioItem checkItem = activity.taPlaylist.getItem(i);
						
						if (checkItem != null) {
							String checkUri = checkItem.uri;
							boolean isCurrentItem = checkItem.isSameItem(currentItem);
							
							if (activity.audioCacheService.hasCacheEntry(checkUri)) {
								checkCacheItem = activity.audioCacheService.getCacheItem(checkUri);
	
								// A kept entry whose file is gone, or cannot be checked because
								// storage is unreadable or the name is empty, loses its keep flag;
								// an existing file leaves it as it is.
								if (checkCacheItem.keep) {
									// Make sure file still exists
									boolean fileExists = false;
	
									if (useCache && 
										(activity.audioCacheService != null) && 
										(checkCacheItem.fileName != null) &&
										(checkCacheItem.fileName.length() > 0)) {
										
										File fileCheck = new File(activity.audioCacheService.getFilePath(checkCacheItem.fileName));
										
										if (fileCheck.exists()) {
											fileExists = true;
										}
									}
	
									if (!fileExists) {
										activity.audioCacheService.setKeep(checkUri, false);
										listChanged = true;
									}
								} else if (checkCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Make sure file still exists
									boolean fileExists = false;
	
									if (useCache && 
										(activity.audioCacheService != null) && 
										(checkCacheItem.fileName != null) &&
										(checkCacheItem.fileName.length() > 0)) {
	
										File fileCheck = new File(activity.audioCacheService.getFilePath(checkCacheItem.fileName));
										
										if (fileCheck.exists()) {
											fileExists = true;
										}
									}
									
									// A downloaded entry that is not yet kept is marked keep when
									// its file exists and reset to NONE when it does not; in both
									// cases the entry changed, so listChanged is set.
									if (fileExists) {
										// Set to keep if file exists
										activity.audioCacheService.setKeep(checkUri, true);
									} else {
										// File missing or no cache. Reset to none. 
										activity.audioCacheService.setStatus(checkUri, CacheItem.CacheState.NONE);
									}
	
									listChanged = true;
								}
								
								CacheItem.CacheState currentState = checkCacheItem.state;
	
								// A QUEUED entry is restarted only when downloads are allowed and
								// the item is downloadable and not a live stream. A PLAYING or
								// STREAMING entry is set to STOPPED unless it is the service's
								// current item on this same playlist.
								if (startDownloads && (currentState == CacheItem.CacheState.QUEUED)) {
									// Try to start download again if there is an orphaned queue entry
									if (checkItem.isDownloadable() && !checkItem.type.isLiveStream()) {
										activity.audioCacheService.startDownload(checkItem.uri, false);
									}
								} else if (((currentState == CacheItem.CacheState.PLAYING) || (currentState == CacheItem.CacheState.STREAMING)) &&
										   (!matchingFiles || !isCurrentItem)) {
									// If it was playing/streaming when stopped, set to stopped if not the current item
									activity.audioCacheService.setStatus(checkUri, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
							
							// The service's current track on this playlist takes its cache status
							// from the live player: STREAMING or PLAYING while playing, PAUSED
							// while paused; a stopped service leaves the status unchanged.
							if (matchingFiles && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(checkUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(checkUri, CacheItem.CacheState.PLAYING);
									}
									listChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(checkUri, CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the keep and downloaded checks run, and
					// play states in the cache are left untouched.
					entryCount = activity.taPlaylist.size();
					
					for (int i = 0; (i < entryCount) && !isCancelled(); i++) {
						AudioItem checkItem = activity.taPlaylist.getItem(i);
						
						if (checkItem != null) {
							String itemUri = checkItem.uri;

							if (activity.audioCacheService.hasCacheEntry(itemUri)) {
								checkCacheItem = activity.audioCacheService.getCacheItem(itemUri);
								
								if (checkCacheItem.keep) {
									// Make sure file still exists
									boolean fileExists = false;
	
									if (useCache && 
										(activity.audioCacheService != null) && 
										(checkCacheItem.fileName != null) &&
										(checkCacheItem.fileName.length() > 0)) {
	
										File fileCheck = new File(activity.audioCacheService.getFilePath(checkCacheItem.fileName));
										
										if (fileCheck.exists()) {
											fileExists = true;
										}
									}
	
									if (!fileExists) {
										activity.audioCacheService.setKeep(itemUri, false);
										listChanged = true;

									}
								} else if (checkCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Make sure file still exists
									boolean fileExists = false;
	
									if (useCache && 
										(activity.audioCacheService != null) && 
										(checkCacheItem.fileName != null) && 
										(checkCacheItem.fileName.length() > 0)) {
										
										File fileCheck = new File(activity.audioCacheService.getFilePath(checkCacheItem.fileName));
										
										if (fileCheck.exists()) {
											fileExists = true;
										}
									}
									
									if (fileExists) {
										// Set to keep if file exists
										activity.audioCacheService.setKeep(itemUri, true);
									} else {
										// File missing or no cache. Reset to none. 
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
	
									listChanged = true;
		
								}
							}
						}
					}
				}
			} else if (activity.taPlaylist != null) {
				AudioCacheService acs = activity.audioCacheService;
			}
			
			return listChanged;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean listChanged) {
			if (isCancelled()) {
				return;
			}
			
			// The adapter is redrawn only when at least one cache entry changed during the pass.
			if (listChanged && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				// Cue the playlist RecyclerView to refresh its items
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate;
	 * AUTOPLAY_TRACK_INDEX_KEY is read from the launching intent instead.
	 */
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	static final String AUTOPLAY_TRACK_INDEX_KEY = "AutoPlayTrack";

	/**
	 * Managed dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO = 2;
	private static final int WAIT_FOR_TRACK_LOAD = 3;

	/**
	 * Context menu group ids. onCreateTrackContextMenu stores the track index as each item's id
	 * and one of these as its group, and onContextItemSelected switches on the group.
	 */
	private static final int ITEM_MENU_RINGTONE = 1;
	private static final int ITEM_MENU_NOTIFICATION = 2;
	private static final int ITEM_MENU_ALARM = 3;
	private static final int ITEM_MENU_SHARE = 4;
	private static final int ITEM_MENU_TRACK_INFO = 6;
	private static final int ITEM_MENU_ADD_TO_CACHE = 11;
	private static final int ITEM_MENU_DOWNLOAD = 12;
	private static final int ITEM_MENU_CANCEL_DOWNLOAD = 13;
	private static final int ITEM_MENU_PLAY = 14;
	private static final int ITEM_MENU_STREAM = 15;
	private static final int ITEM_MENU_PAUSE = 16;
	private static final int ITEM_MENU_STOP = 17;
	private static final int ITEM_MENU_GOTO_START = 18;
	private static final int ITEM_MENU_REMOVE_FROM_CACHE = 19;

	/**
	 * Permission request codes; the same value is kept in pendingPermissionRequest so the later
	 * callbacks know which sound type was asked for.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION = 2;
	private static final int PERMISSION_SET_ALARM = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_CHANGE_SETTINGS = 50;

	private int toolbarBackgroundColor;
	/**
	 * Last text given to setTrackTitle; several branches compare it with the no-track string to
	 * decide whether the title may be replaced.
	 */
	private String taStatusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, filled by showTrackInfo or the tag listener and saved in
	 * the instance state so the dialog can be filled again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the wait dialog is up; saved in the bundle, and a
	 * non-null value on restore counts as restoring track info in onCreate.
	 */
	AudioItem pendingTrackItem;
	MetadataTask trackInfoLoader;
	/**
	 * Compared by hasNewHtml and carried through the bundle under LAST_BAD7_HTML_KEY.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays describe a playlist the manager has to expand; it selects the
	 * load or expand path in onCreate, onRestart and onStop and decides whether the refresh menu
	 * item appears.
	 */
	private boolean taPlaylistIsExpandable;
	/**
	 * Request to play track 0; refreshPlaylistView and onServiceConnected act on it once both the
	 * playlist and the service are available and then clear it.
	 */
	private boolean taAutoPlayPending;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set by onCreateOptionsMenu only for expandable playlists; start and stopRefreshAnimation
	 * change its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a requested refresh animation that could not start because the menu item did not
	 * exist yet; onCreateOptionsMenu starts it when the item is found, and the flag is saved in
	 * the bundle.
	 */
	private boolean taRefreshAnimating;
	private boolean taNeedRefreshAction;
	boolean showingTrackInfo;
	private Playlist taPlaylist;
	private AudioCacheSnapshot cacheServiceHolder;
	private SeekBar seekBarMain;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int appNameResId = -1;
	/**
	 * -1 means nothing is pending. The request and its track index are set and cleared
	 * together.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrackIndex = -1;
	private PlayMode podcastPlaybackMode = PlayMode.STREAM;
	private Toast toast = null;
	/**
	 * Both tints are replaced in applyControlTint, which runs from onCreate and again from
	 * onToolbarSwatchReady.
	 */
	private int taPrimaryTint = -536870913;
	private int taSecondaryTint = -536870913;
	/**
	 * serviceBound follows the connection callbacks, and bindRequested stops onStart and
	 * playTrackAt from binding again while a bind is pending; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so its posts run on the main thread; loader
	 * callbacks use it for all dialog work.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent to play once the playlist and the service are both ready;
	 * -1 means none.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * onServiceConnected takes the service object from the binder, then either adopts the
	 * service's instance of this playlist or gives the service this list when it holds none. A
	 * pending autoplay runs here because the service may only now be available.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
			serviceBound = true;

			// Runs even with a null service, and then shows the no-track state.
			updatePlaybackUi();

			if (audioService != null) {
				if (isCurrentPlaylistPlaying()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (taBlinkTimer != null)
							taBlinkTimer.start();
					}
				}
			}

			if ((taPlaylist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// A service holding a different non-empty playlist is left alone here, though an
				// autoplay below still hands it this list through playTrackAt.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// Existing list
					if (taPlaylist.isSamePlaylist(servicePlaylist)) {
						// Same playlist: the service's instance replaces the local one so the
						// current index and state come from the service, and the adapter is
						// pointed at it.
						taPlaylist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setActive(false);
						AudioTrackAdapter adapter = (AudioTrackAdapter)recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no list or an empty one, so it is given this one.
					audioService.setPlaylist(taPlaylist);
					audioService.playerType = 0;
					audioService.setActive(false);
				}

				// An index from the launch intent wins over a pending play of track 0; both flags
				// are cleared so the play happens only once.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
		    		taAutoPlayPending = false;
				} else if (taAutoPlayPending) {
					playTrackAt(0);
					taAutoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag changes; audioService keeps its value until onDestroy clears it.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			// On each connection the cache service is switched to audio_cache.dat and then this
			// screen's Audio299883_cache.dat is merged into it, in that order.
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio299883_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheServiceHolder = null;
		}
	};

	/** Blinks the current time while playback is paused. */
	private BlinkTimer taBlinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips the time label between visible and hidden, with blinkVisible holding the
		// state for the next tick; the label can be left hidden when the timer stops, which is why
		// resetTimeBlink forces it visible.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private Runnable progressUpdater = new Runnable() {
		// Copies the service position to the seek bar and time label, then posts itself on the
		// seek bar one second later for as long as the service is playing; once playback stops the
		// chain ends until updatePlaybackUi starts another.
		@Override
        public final void run() {
        	// Host activity might be destroyed
        	if (audioService == null) {
        		return;
        	}
        	
			if (seekBarMain != null) {
				int seekPos = audioService.getCurrentPosition();
				SeekBar seekBar = seekBarMain;
				String timeText;
				
				// A position of -1 is passed to the seek bar unchanged while the label shows 0:00.
				if (seekPos != -1) {	
					seekBar.setProgress(seekPos);
					timeText = TimeFormatter.formatMillis(seekPos);
				} else {
					seekBar.setProgress(seekPos);
					timeText = "0:00";
				}
					
				setCurrentTimeText(timeText);
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			} 
        }
	};

	/**
	 * Builds the share text for a track. With a title, artist, album and year are added in that
	 * order inside parentheses, joined by a comma and a space, and the URI follows after one space
	 * when shouldShowUri allows; without a title the URI alone is used. For example title T,
	 * artist A, no album and year Y give T (A, Y). The result is always passed through the
	 * listening_to string, even for a null item.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String titleText;
		
		if (audioItem == null) {
			titleText = "";
		} else {
			titleText = audioItem.title;
			
			if ((titleText != null) && (titleText.length() > 0)) {
				String artistText = audioItem.artist;
				String albumText = audioItem.album;
				String yearText = audioItem.year;
				boolean hasArtist = (artistText != null) && (artistText.length() > 0);
				boolean hasAlbum = (albumText != null) && (albumText.length() > 0);
				boolean hasYear = (yearText != null) && (yearText.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear) {
					titleText += " (";
					
					if (hasArtist) {
						titleText += artistText;
						
						if (hasAlbum) {
							titleText += ", " + albumText;
						}
						
						if (hasYear) {
							titleText += ", " + yearText;
						}
					} else if (hasAlbum) {
						titleText += albumText;
						
						if (hasYear) {
							titleText += ", " + yearText;
						}
					} else if (hasYear) {
						titleText += yearText;
					}
					
					titleText += ")";
				}

				if (audioItem.shouldShowUri()) {
					if (titleText.length() > 0) {
						titleText += " ";
					}
					
					titleText += audioItem.uri;
				}
			} else {
				// Use just the URI
				String uriText = audioItem.uri;
				
				if ((uriText != null) && (uriText.length() > 0)) {
					titleText = audioItem.uri;
				} else {
					titleText = "";
				}
			}
		}
		
		return getString(R.string.listening_to, titleText);
	}
	
	/**
	 * Stores the request and track index first, since the explanation dialog, the system prompt
	 * and onRequestPermissionsResult all read them later. If write access is already granted the
	 * ringtone service starts at once and the pair is cleared; otherwise an explanation dialog is
	 * shown first when the platform asks for one, or the system prompt is raised directly.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
		final String requiredPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		String permissionMessage = getString(R.string.file_save_permission_request);

		pendingPermissionRequest = requestCode;
		pendingPermissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, requiredPermission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermission)) {
				DialogInterface.OnClickListener permissionDialogListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// OK asks the system using the stored request code, so the answer reaches
						// onRequestPermissionsResult under the same sound type; Cancel clears the
						// stored pair.
						case DialogInterface.BUTTON_POSITIVE:
							// Request permission
							ActivityCompat.requestPermissions(Audio299883.this, new String[] {requiredPermission}, pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrackIndex = -1;
							break;
						}
					}
				};
				
				DialogInterface.OnCancelListener permissionCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrackIndex = -1;
					}
				};
				
				showPermissionDialog(permissionMessage, permissionDialogListener, permissionCancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {requiredPermission}, requestCode);
			}
		} else {
			// Permission has been granted. Do the corresponding set ringtone action. 
			switch (requestCode) {
			case PERMISSION_SET_RINGTONE:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_SET_NOTIFICATION:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_SET_ALARM:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			
			// The pair is cleared after an immediate start, including for an unknown request code
			// that started nothing.
			pendingPermissionRequest = -1;
			pendingPermissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file; the outcome comes back as
	 * a LOADED or NOT_LOADED broadcast. maxAgeMilliSecs is passed through as the MAX_AGE extra:
	 * onCreate sends 86400000 (one day) on a normal start and 0 while restoring track info, and
	 * onRestart sends one day.
	 */
	private void requestPlaylistLoad(long maxAgeMilliSecs) {
		Intent msgIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.Audio299883.PlaylistManager.action.LOAD", null, this, Audio299883_PlaylistManager.class);
		msgIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.FILENAME", "Audio299883_playlist.json");
		msgIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(msgIntent);
	}

	/**
	 * May be called from loader callbacks, so the dialog work is posted to the main-thread
	 * handler; the loader fields are cleared first so cancelling the wait dialog no longer finds a
	 * running task.
	 */
	private void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
		trackInfoLoader = null;
		pendingTrackItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					String shoutcastInfo;
					removeDialog(WAIT_FOR_TRACK_LOAD);
					
					// With no metadata, or the empty instance, only the playlist title is shown.
					// Otherwise the stream title is added after two line breaks and a block of
					// status, listener, peak, maximum and bitrate lines is built.
					if ((metadata == null) || (metadata == StreamMetadata.empty())) {
						shoutcastInfo = "";
						trackInfoTitle = trackItem.title;
					} else {
						String newlineText = System.getProperty("line.separator");
						
						if (metadata.getTitle().length() > 0) {
							trackInfoTitle = trackItem.title + newlineText + newlineText + metadata.getTitle();
						} else {
							trackInfoTitle = trackItem.title;
						}
						
						shoutcastInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newlineText +
										getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newlineText +
										getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newlineText +
										getString(R.string.metadata_max_listeners, metadata.maxListeners) + newlineText +
										getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked so onPrepareDialog hides those rows for
					// this kind of track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(TRACK_INFO);
					hasNewHtml(trackItem.uri);
				}
			});
		}
	}
	
	/**
	 * SEQUENTIAL shows the shuffle icon in the secondary tint and SHUFFLE shows it in the primary
	 * tint; SHUFFLE keeps whatever icon is already set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		
		if (shuffleIndicator != null) {
			int indicatorColor;
			
			switch (shuffleMode) {
			case SEQUENTIAL: 
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorColor = taSecondaryTint;
				break;
			case SHUFFLE:
				indicatorColor = taPrimaryTint;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(taSecondaryTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to this screen's list and to the service's list, which may be a different
	 * object. When shuffle is turned on, the service list copies this list's new shuffle order if
	 * the lengths agree, so both play the same order, and otherwise shuffles on its own. The mode
	 * is then shown, saved under PLAYLIST_MODE and optionally toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// oldPlaylist is the same object as taPlaylist, so the order copied below is the one
		// taPlaylist.shuffle() has just produced.
		Playlist oldPlaylist = taPlaylist; 
		
		if (taPlaylist != null) {
			taPlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				taPlaylist.shuffle();
			}
		}
		
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Example: a shuffle order of 10 entries against a service list of 12 items is not
				// copied and the service list shuffles itself. A null or empty service item list
				// skips the length test, and the order is copied.
				boolean copyShuffleOrder = ((taPlaylist != null) && (oldPlaylist != null) && (oldPlaylist.shuffleOrder != null));
				
				// If the old length is not the same, do not copy the shuffle order
				if (copyShuffleOrder && (servicePlaylist.items != null) && (servicePlaylist.items.size() != 0) && (oldPlaylist.shuffleOrder.size() != servicePlaylist.items.size())) {
					copyShuffleOrder = false;
				}
					
				if (copyShuffleOrder) {
					servicePlaylist.shuffleOrder = new ArrayList<>(oldPlaylist.shuffleOrder);
				} else {
					servicePlaylist.shuffle();
				}
			}

		}
		
		updateShuffleIndicator(shuffleMode);
		
		// Save the shuffle mode
		SharedPreferences prefs = getAppPrefs();
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode returns the new mode from now on.
				editor.commit();
			}
		}
		
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary tint; ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both finally filtered with the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		
		if (repeatIndicator != null) {
			int indicatorColor;
			
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorColor = taSecondaryTint;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorColor = taPrimaryTint;
				break;
			case ALL_TRACKS: 
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
				indicatorColor = taPrimaryTint;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(taSecondaryTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, the service gets the mode through its own setRepeatMode rather than through
	 * its playlist; the mode is saved under REPEAT_MODE, which getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (taPlaylist != null) {
			taPlaylist.repeatMode = repeatMode;
		}
			
		updateRepeatIndicator(repeatMode);

		// Save the repeat mode
		SharedPreferences prefs = getAppPrefs();
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the which value; dismissing
	 * with back or an outside touch goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder;
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Exactly one of play and pause is shown: pause only when the caller says playback is active
	 * and the service holds this playlist. Button lookups are kept in the fields after the first
	 * success.
	 */
	private void updatePlayPauseButtons(boolean changingState) {
		boolean playing = changingState && isCurrentPlaylistPlaying(); 

		if (playButton == null)
			playButton = findViewById(R.id.play);
		
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
		        playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * onPrepareDialog uses this to choose between fetching live stream metadata and opening the
	 * dialog with empty metadata.
	 */
	private boolean hasNewHtml(String newUrlStr) {
		// True for any non-null URI that differs from lastBadHtml, including when that field is
		// null.
		return (newUrlStr != null) && !newUrlStr.equals(lastBadHtml);
	}

	/**
	 * Stores the pending request, then shows an explanation; OK opens the system write-settings
	 * screen for this package and the answer comes back in onActivityResult, which continues with
	 * the storage step. Cancel or back clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrackIndex = trackIndex;

		String permissionMessage = getString(R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener permissionDialogListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.fenmevia.quranmajeed.siddiqelminshawi"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_CHANGE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionTrackIndex = -1;
					break;
				}
			}
		};
		
		DialogInterface.OnCancelListener permissionCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrackIndex = -1;
			}
		};
		
		showPermissionDialog(permissionMessage, permissionDialogListener, permissionCancelListener);
	}

	/** Brings the service's playlist in line with a newly loaded playlist. */
	private void syncServicePlaylist(Playlist playlist) {
		// Nothing happens without a service or a list. When the service holds a list that is not
		// this screen's but is the same playlist as the new one, the service's current track is
		// located in the new list, first by item and then by URI, and made current there.
		if ((audioService != null) && (playlist != null)) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.checkConsistency();
				
				// Check to see if service is playing our playlist
				if (!serviceList.matches(taPlaylist)) {
					// A service list that neither matches taPlaylist nor is the same playlist ends
					// the method before setPlaylist, so an unrelated playlist in the service is
					// not replaced.
					if (!serviceList.isSamePlaylist(playlist)) {
						return;
					}

					// Same list, maybe downloaded already. Update.
					int selectIndex = serviceList.getCurrentIndex();
					
					// The service list's own index is trusted only when it points at the service's
					// current item; for example, if index 3 holds a different item from
					// getCurrentItem, the item is searched for in the new list.
					if ((selectIndex == -1) || !AudioItem.areSame(serviceList.getItem(selectIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						
						if (serviceItem != null) {
							selectIndex = playlist.indexOf(serviceItem);
							
							if (selectIndex == -1) {
								selectIndex = playlist.indexOfUri(serviceItem.uri);
							}
						} else {
							selectIndex = -1;
						}
					}

					// An index of -1 from the search leaves the new list's current index
					// unchanged.
					if (playlist.isValidIndex(selectIndex)) {
						playlist.setCurrentIndex(selectIndex);
					}
				}
				
				// The list takes the service's playback state, which saveListState later stores
				// under playerState.
				playlist.state = audioService.getPlaybackState();
			}
			
			// Reached when the service has no list, when its list matches taPlaylist, or after the
			// index sync; player type 0 goes with every hand-over in this class.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
		}
	}

	/**
	 * One Toast instance is reused, so a new message updates the one already made instead of
	 * creating another; null or empty text shows nothing.
	 */
	private void showToast(String toastText) {
		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/** Tints the music controls; -1 takes the color from the toolbar theme. */
	private void applyControlTint(int primaryTint) {
		// -1 takes the primary tint from the toolbar theme's text color; if that theme attribute
		// resolves to 0 the previous primary tint is kept.
		if (primaryTint == -1) {
			int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarTheme != 0) {
				taPrimaryTint = ThemeAttributes.getTextColor(ThemeAttributes.createThemedContext(this, toolbarTheme));
			}
		} else {
			taPrimaryTint = primaryTint;
		}
		
		// The secondary tint starts equal to the primary tint and is replaced by the theme's
		// secondary text color when a toolbar theme exists; the shuffle and repeat views get the
		// secondary tint, every other control the primary.
		taSecondaryTint = taPrimaryTint;
		int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarTheme != 0) {
			taSecondaryTint = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.createThemedContext(this, toolbarTheme), taPrimaryTint);
		}
		
		ImageView playView = findViewById(R.id.play);
		
		if (playView != null) {
			playView.setColorFilter(taPrimaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseView = findViewById(R.id.pause);
		
		if (pauseView != null) {
			pauseView.setColorFilter(taPrimaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleView = findViewById(R.id.track_title);
		
		if (titleView != null) {
			titleView.setTextColor(taPrimaryTint);
		}
		
		TextView currentView = findViewById(R.id.time_current);
		
		if (currentView != null) {
			currentView.setTextColor(taPrimaryTint);
		}
		
		ImageView prevView = findViewById(R.id.prev);
		
		if (prevView != null) {
			prevView.setColorFilter(taPrimaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextView = findViewById(R.id.next);
		
		if (nextView != null) {
			nextView.setColorFilter(taPrimaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		
		if (shuffleView != null) {
			shuffleView.setColorFilter(taSecondaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		
		if (repeatView != null) {
			repeatView.setColorFilter(taSecondaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalView = findViewById(R.id.time_total);
		
		if (totalView != null) {
			totalView.setTextColor(taPrimaryTint);
		}
	}
    
	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index
	 * holds an item, that it is not a live stream and, for ringtones only, that the device has a
	 * phone radio; each failure shows a long toast and stops. Only then are the item, the playlist
	 * folder and the RingtoneManager type sent to SetRingtoneService.
	 */
	private void startSetRingtoneService(int trackIndex, int setType) {
		if (isExternalStorageMounted()) {
			if (taPlaylist != null) {
				AudioItem source = null;
				
				if (taPlaylist.isValidIndex(trackIndex)) {
					source = taPlaylist.getItem(trackIndex);
				}

				if (source != null) {
					if (source.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(setType)), Toast.LENGTH_LONG).show();
						return;
					}
					
					boolean hasPhone = hasPhoneService();
					
					// Notification and alarm sounds are allowed without a phone radio; only the
					// ringtone type is refused.
					if (!hasPhone && (setType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} 
					
					Intent msgIntent;
					msgIntent = new Intent(this, SetRingtoneService.class);
					msgIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.AUDIO_ITEM", source);
					msgIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.AUDIO_FOLDER", taPlaylist.folder);
					msgIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.RINGTONE_TYPE", setType);
					startService(msgIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(setType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String newTime) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		
		if (totalTimeView != null) {
			totalTimeView.setText(newTime);
		}
	}
		
	/**
	 * Marks the index current in this list, hands the whole list to the service and starts it with
	 * a play intent carrying the index. If the service is not bound yet it binds with the same
	 * intent and onServiceConnected refreshes the views; otherwise they are refreshed at once.
	 */
	private void playTrackAt(int trackIndex) {
		if (taPlaylist != null) {
			taPlaylist.setCurrentIndex(trackIndex);
		}
		
		// The track comes from the adapter rather than the list; without an adapter, an item or a
		// service nothing is sent, though the list's current index has already been changed.
		AudioTrackAdapter adapter = (AudioTrackAdapter)recyclerView.getAdapter();
		AudioItem trackItem = null;

		if (adapter != null) {
			trackItem = (AudioItem)adapter.getItem(trackIndex);
		}
		
		if ((trackItem == null) || (audioService == null)) {
			return;
		}

		audioService.setPlaylist(taPlaylist);
		audioService.playerType = 0;
		audioService.setActive(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		// Clearing the cached title view makes setTrackTitle look it up again on its next call.
		trackTitleView = null;
		
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}
	
	private void setCurrentTimeText(String newTime) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		
		if (currentTimeView != null) {
			currentTimeView.setText(newTime);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display strings; any other value throws
	 * IllegalArgumentException, and the callers pass only these three.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String result;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: 
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		
		return result;
	}

	/**
	 * The text is recorded even when the view cannot be found, so later comparisons with the
	 * no-track string see what was meant to be shown.
	 */
	private void setTrackTitle(String newTitle) {
		taStatusText = newTitle;
		
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}
	
	/**
	 * Puts an empty builder-made playlist with this screen's id and current modes into the
	 * manager's static holder, then asks the manager to fill it from the four track arrays and
	 * save it to the JSON file afterwards. The result comes back as an EXPANDED or ERROR
	 * broadcast, both of which stop the animation started here.
	 */
	private void expandPlaylist() {
		Intent serviceIntent;
		Playlist.PlaylistBuilder builder;
		
		serviceIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.Audio299883.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio299883_PlaylistManager.class);
		builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio299883/playlist_0";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.detailActivityName = getClass().getName();
		
		Audio299883_PlaylistManager.setCurrentPlaylist(builder.build());
		
		serviceIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio299883_track_files);
		serviceIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio299883_track_titles);
		serviceIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio299883_track_descriptions);
		serviceIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio299883_track_types);
		
		serviceIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.FILENAME", "Audio299883_playlist.json");
		serviceIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the saved scroll position. With both a list and a service present it uses up any pending
	 * autoplay.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioTrackAdapter(this, this, this, taPlaylist));
	    } else {
	    	AudioTrackAdapter adapter = (AudioTrackAdapter)recyclerView.getAdapter();
	    	
	    	if (adapter != null) {
	    		adapter.setPlaylist(taPlaylist);
	    	}
	    }

	    restoreListScroll();
	    
    	if ((taPlaylist != null) && (audioService != null)) {
    		// Autoplay starts only when the service is stopped, or paused on another playlist; a
    		// pause on this playlist is left alone. Either way the request is used up.
    		if (autoPlayTrackIndex >= 0) {
	    		// Play the specified index only if the current list is not already playing, or if it is and the specified index is different.
	    		boolean matchingFiles = taPlaylist.isSamePlaylist(audioService.getPlaylist());

		    	// Autoplay starts only when the service is stopped, or paused on another
		    	// playlist. A pause on this playlist is left alone. Either way the request is used
		    	// up.
		    	if (audioService.isStopped() || (audioService.isPaused() && !matchingFiles))
		    		playTrackAt(autoPlayTrackIndex);
		    	
	    		autoPlayTrackIndex = -1;
	    		taAutoPlayPending = false;
    		} else if (taAutoPlayPending) {
	    		// A pending play of track 0 follows the same rule as an index from the launch
	    		// intent.
	    		boolean matchingFiles = taPlaylist.isSamePlaylist(audioService.getPlaylist());

		    	if (audioService.isStopped() || (audioService.isPaused() && !matchingFiles))
		    		playTrackAt(0);
		    	
		    	taAutoPlayPending = false;
    		}
    	} 
	}

	/**
	 * Named preference file holding the shuffle and repeat modes, while the scroll position and
	 * player state go to the activity's own getPreferences file.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.fenmevia.quranmajeed.siddiqelminshawi.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The saved value normally wins, because loadSavedRepeatMode falls back to OFF instead of null
	 * whenever preferences exist; the playlist, service and OFF fallbacks apply only when
	 * getAppPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		
		if (repeatMode == null) {
			if (taPlaylist != null) {
				repeatMode = taPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Same order as getRepeatMode: saved value first, then the playlist, the service and
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		
		if (shuffleMode == null) {
			if (taPlaylist != null) {
				shuffleMode = taPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * A stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs;
		Playlist.RepeatMode repeatMode = null;
		
		prefs = getAppPrefs();
		
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		return repeatMode;
	}

	/**
	 * A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs;
		Playlist.ShuffleMode shuffleMode = null;
		
		prefs = getAppPrefs();
		
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		return shuffleMode;
	}
	
	/**
	 * Scrolls to the index saved by saveListState, or to 0 when nothing has been saved.
	 */
	private void restoreListScroll() {
		SharedPreferences preferences;
		preferences = getPreferences(MODE_PRIVATE);
		
		if (preferences != null) {
			int listIndex;
			listIndex = preferences.getInt("listIndex", 0); 
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, plus the list's play
	 * state and current index; nothing is saved without a layout manager.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int saveIndex;
			
			saveIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (saveIndex == RecyclerView.NO_POSITION) {
				saveIndex = 0;  // use the first item to display on scroll restore. 
			}
			
			SharedPreferences preferences;
			preferences = getPreferences(MODE_PRIVATE);
			
			if (preferences != null) {
				SharedPreferences.Editor editor;
				editor = preferences.edit();
				
				if (editor != null) {
					editor.putInt("listIndex", saveIndex);
					if (taPlaylist != null) {
						editor.putString("playerState", taPlaylist.state.name());
						editor.putInt("currentTrack", taPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds this playlist in any playback state, paused and stopped
	 * included.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) && (taPlaylist != null) && taPlaylist.isSamePlaylist(audioService.getPlaylist());
	}
		
    private boolean canWriteSettings() {
    	// Require run-time permission for SDK 23+
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		return Settings.System.canWrite(this);
    	} else {
    		return true;
    	}
    }

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneService() {
		boolean result = true;

		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telManager != null) {
			int phoneType = telManager.getPhoneType();
			result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * With the menu item present the progress view is shown in it; otherwise taRefreshAnimating is
	 * set so onCreateOptionsMenu can start it later and the bundle keeps the request.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			taRefreshAnimating = false;
		} else {
			taRefreshAnimating = true;
		}
	}
	
	/**
	 * The flag is cleared in every case, so a stop before the menu exists also cancels a deferred
	 * start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		
		taRefreshAnimating = false;
	}
	
	/** Updates audio/indicators. Does not change playlist displayed. */
	private void updatePlaybackUi() {
		boolean matchingFiles;
		
		// Looked up again on every call because onStop clears the field; without the seek bar view
		// nothing else in this method runs.
		seekBarMain = findViewById(R.id.seekbar);
		
		if (seekBarMain != null) {
	        matchingFiles = (audioService != null) && isCurrentPlaylistPlaying();
			
			if (matchingFiles) {
				seekBarMain.setEnabled(true);

				// The seek bar maximum is the track duration, so progress values are milliseconds
				// like the position broadcasts.
				if (audioService.hasCurrentTrack()) {
					seekBarMain.setMax(audioService.getDuration());

					// The title is replaced only when no title view is cached, no text is recorded
					// or the text is still no-track, so an error message or blank title set
					// elsewhere is kept.
					if ((trackTitleView == null) || (taStatusText == null) || taStatusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					
					int seekPos = audioService.getCurrentPosition();

					String timeText;

					if (seekPos != -1) {	
						seekBarMain.setProgress(seekPos);
						timeText = TimeFormatter.formatMillis(seekPos);
					} else {
						seekBarMain.setProgress(0);
						timeText = "0:00";
					}

					setCurrentTimeText(timeText);

					seekPos = audioService.getDuration();
					
					if (seekPos != -1) {	
						timeText = TimeFormatter.formatMillis(seekPos);
					} else {
						timeText = "0:00";
					}
					
					setTotalTimeText(timeText);
					
					if (audioService.isPlaying()) {
						// Starts the one-second progressUpdater chain only while the service is
						// playing.
						seekBarMain.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBarMain.setProgress(0);
				}
				
				// The listener is replaced on every call. A user drag seeks the service only while
				// it holds this playlist, but the time label follows the thumb either way.
				seekBarMain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
						// Ignore
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
						// Ignore
					}
					
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormatter.formatMillis(progress));
						}
					}  
				});  
			} else {
				seekBarMain.setEnabled(false);
				seekBarMain.setProgress(0);
			}

			// The buttons get isPlaying, so a service paused on this list shows the play button.
			if (matchingFiles) {
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// With another playlist or no service every control is reset to the no-track state
				// and the rows are redrawn.
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
			}
		}
	}

	/**
	 * Puts taPlaylist into the manager's static holder, then asks the manager to write it to the
	 * JSON file; the SAVED broadcast that follows is ignored by the receiver.
	 */
	private void savePlaylist() {
		Intent serviceIntent;
			
		serviceIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.Audio299883.PlaylistManager.action.SAVE", null, this, Audio299883_PlaylistManager.class);
		serviceIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.FILENAME", "Audio299883_playlist.json");
		Audio299883_PlaylistManager.setCurrentPlaylist(taPlaylist);
		startService(serviceIntent);
	}

	/**
	 * Stops the blink and forces the time label visible, since the blink can stop on a hidden
	 * phase; it does nothing until the time view has been found once through setCurrentTimeText.
	 */
	private void resetTimeBlink() {
		if ((taBlinkTimer != null) && (currentTimeView != null)) {
			taBlinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative indices from the adapter are ignored; any other index starts playback of that
	 * track.
	 */
	@Override
	public final void onTrackClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		
		playTrackAt(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item's id carries the track index and its group carries the action, which
	 * onContextItemSelected reads back. The track info entry needs a real item, and the ringtone
	 * entry also needs a phone radio, in line with startSetRingtoneService.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if ((taPlaylist != null) && taPlaylist.isValidIndex(trackIndex)) {
			AudioItem trackItem = taPlaylist.getItem(trackIndex);
			
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(ITEM_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(ITEM_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationMenuEnabled) {
				menu.add(ITEM_MENU_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
				menu.add(ITEM_MENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled) {
				menu.add(ITEM_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio299883_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screen class names come from the resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * After the write-settings screen closes, a granted permission continues to the storage step
	 * with the stored request and track index; a refusal drops the pair. The base class receives
	 * every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_CHANGE_SETTINGS) {
			if (canWriteSettings()) {
				// Check to see if we have stored the task. 
				if ((pendingPermissionRequest != -1) && (pendingPermissionTrackIndex != -1)) {
					requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrackIndex = -1;
			}
		}
	
		super.onActivityResult(requestCode, resultCode, data);
	}
	 
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control bar buttons. Play, pause and stop go to the service as intents; previous
	 * and next use the service only when it holds this list, and otherwise just move this list's
	 * current index and redraw the rows without playing. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always gives this list to the service first, so pressing it while
					// another playlist is loaded switches the service to this one, starting at
					// this list's current index (0 without a list).
					audioService.setPlaylist(taPlaylist);
					audioService.playerType = 0;
	
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (taPlaylist != null)
						trackIndex = taPlaylist.getCurrentIndex();
					intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				} 
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				} 
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				} else {
					if (taPlaylist != null) {
						taPlaylist.previous();
				        RecyclerView.Adapter adapter = recyclerView.getAdapter();

				        if (adapter != null) {
				        	adapter.notifyDataSetChanged();
				        }
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else {
					if (taPlaylist != null) {
						taPlaylist.advance(Playlist.PlaylistAdvance.MANUAL);
				        RecyclerView.Adapter adapter = recyclerView.getAdapter();

				        if (adapter != null) {
				        	adapter.notifyDataSetChanged();
				        }
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} 
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode rm = getRepeatMode();
				
				switch (rm) {
				case OFF:
					rm = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(rm, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					rm = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(rm, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					rm = Playlist.RepeatMode.OFF;
					setRepeatMode(rm, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			} 
		}
	}

	/**
	 * The item id is the track index and the group id the action, as set in
	 * onCreateTrackContextMenu; an id of -1 marks items this screen did not add, which go to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		
		// Track info is handled before the switch: the track is stored and the wait dialog shown,
		// and onPrepareDialog for that dialog starts the fetch.
		if (groupId == ITEM_MENU_TRACK_INFO) {
			if (taPlaylist != null) {
				AudioItem trackItem = taPlaylist.getItem(trackIndex);
				
				if (trackItem != null) {
					pendingTrackItem = trackItem;
					showDialog(WAIT_FOR_TRACK_LOAD);
				}
			}
			
			return true;
		}
		
		switch (groupId) {
		// The sound actions first need write-settings permission when canWriteSettings is false,
		// then storage permission; both steps carry the same request code and track index.
		case ITEM_MENU_RINGTONE:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(PERMISSION_SET_RINGTONE, trackIndex);
				} else {
					requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, trackIndex);
				}
			}
			break;
		case ITEM_MENU_NOTIFICATION:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(PERMISSION_SET_NOTIFICATION, trackIndex);
				} else {
					requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, trackIndex);
				}
			}
			break;
		case ITEM_MENU_ALARM:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(PERMISSION_SET_ALARM, trackIndex);
				} else {
					requestWriteSettingsPermission(PERMISSION_SET_ALARM, trackIndex);
				}
			}
			break;
		case ITEM_MENU_SHARE:
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				
				if (taPlaylist != null) {
					AudioItem trackItem = taPlaylist.getItem(trackIndex);
					
					if (trackItem != null) {
						// An empty built text is replaced by a message naming the app.
						String shareText = buildNowPlayingText(trackItem);
						
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppHelper.getAppName(this, appNameResId));
						}
						
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// Starts a download that plays the track when done: a PendingIntent wraps a play intent
		// for this index and playlist, which itself carries a PendingIntent that reloads this
		// playlist file. Each PendingIntent gets its own request code from RequestCodes.next(), so
		// the system keeps them apart. A bound cache service receives it directly; otherwise it
		// travels in a DOWNLOAD intent.
		case ITEM_MENU_ADD_TO_CACHE:
			if (taPlaylist != null) {
				AudioItem trackItem = taPlaylist.getItem(trackIndex);
				
				if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist playlist = taPlaylist;
					String title = trackItem.title;
					
					Intent playIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 0);
					
					if (playlist != null) {
						playIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYLIST_ID", playlist.playlistId);
					}
					
					playIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYLIST_MANAGER_PREFIX", Audio299883_PlaylistManager.getActionPrefix());
					
					if ((title != null) && !title.isEmpty()) {
						playIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TITLE", title);
					}
					
					Intent loadIntent = Audio299883_PlaylistManager.buildLoadIntent(this, "Audio299883_playlist.json");
					playIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					
					if (autoplayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownloadWithAutoplay(trackItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// The same gate as adding to the cache, but with no autoplay; an unbound cache service is
		// reached through a DOWNLOAD intent.
		case ITEM_MENU_DOWNLOAD:
			if (taPlaylist != null) {
				AudioItem trackItem = taPlaylist.getItem(trackIndex);
				
				if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", trackItem.uri);
						downloadIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.startDownload(trackItem.uri, false);
					}
				}
			}
			break;
		// Cancelling needs a bound cache service; without one the action does nothing.
		case ITEM_MENU_CANCEL_DOWNLOAD:
			if ((taPlaylist != null) && (audioCacheService != null)) {
				AudioItem trackItem = taPlaylist.getItem(trackIndex);
				
				if (trackItem != null) {
					audioCacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
		case ITEM_MENU_PLAY:
		case ITEM_MENU_STREAM:
			playTrackAt(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the service holds this list and the menu's track is its
		// current one.
		case ITEM_MENU_PAUSE:
			if ((audioService != null) && (taPlaylist != null)
					&& taPlaylist.isSamePlaylist(audioService.getPlaylist()) && taPlaylist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 0;
				audioService.setActive(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case ITEM_MENU_STOP:
			if ((audioService != null) && (taPlaylist != null)
					&& taPlaylist.isSamePlaylist(audioService.getPlaylist()) && taPlaylist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 0;
				audioService.setActive(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// For the track the service is playing on this list, seeks to 0 and resets its cached
		// progress; for any other track only the cached progress is reset, which needs a bound
		// cache service. The rows are redrawn only if something changed.
		case ITEM_MENU_GOTO_START:
			if ((audioService != null) && (taPlaylist != null)) {
				boolean positionChanged = false;
				
				if (taPlaylist.isSamePlaylist(audioService.getPlaylist()) && taPlaylist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 0;
					audioService.setActive(false);
					audioService.seekTo(0);
					
					if (audioCacheService != null) {
						audioCacheService.setProgress(taPlaylist.getUri(trackIndex), 0);
					}
					
					positionChanged = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(taPlaylist.getUri(trackIndex), 0);
					positionChanged = true;
				}
				
				if (positionChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file through the bound service, or through a DELETE intent when the
		// service is not bound.
		case ITEM_MENU_REMOVE_FROM_CACHE:
			if (taPlaylist != null) {
				AudioItem trackItem = taPlaylist.getItem(trackIndex);
				
				if (trackItem != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", trackItem.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteCacheFile(trackItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Wires up the controls, then obtains a playlist: when the manager is idle it either asks for
	 * the saved expandable playlist or builds the list straight from the track arrays, and when
	 * the manager is busy it waits for its broadcasts. Saved instance state is read first because
	 * it decides the load age and the refresh menu flags.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio299883_activity_title);
		
		ViewStub controlsStub = findViewById(R.id.music_controls);
		
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated layout's own id, which onToolbarSwatchReady looks
			// up.
			controlsStub.setInflatedId(View.NO_ID);
			
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
			playButton = findViewById(R.id.play);
		
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = findViewById(R.id.prev);
		
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton = findViewById(R.id.next);
		
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		recyclerView = findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, since it is used here without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameResId == -1) {
			appNameResId = AppHelper.getAppNameResId(this);
		}
		
		boolean restoringTrackInfo;
		
		// The track info fields and flags are restored before the playlist is requested, so the
		// load below can tell whether a dialog is being brought back.
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = bundle.getString(LAST_BAD7_HTML_KEY);
			pendingTrackItem = bundle.getParcelable(GETTING_TRACK_INFO_KEY);
			
			if (pendingTrackItem != null) {
				// A pending fetch counts as restoring track info even when the dialog itself was
				// not showing.
				restoringTrackInfo = true;
			}
			
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			taStatusText = bundle.getString("StatusText");
			
			if (taStatusText != null) {
				setTrackTitle(taStatusText);
			}
			
			taRefreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
			taNeedRefreshAction = bundle.getBoolean("NeedRefreshAction");
			taPlaylistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		Intent intent = getIntent();
		
		if (intent != null) {
			// -1 when the launching intent has no autoplay index.
			autoPlayTrackIndex = intent.getIntExtra(AUTOPLAY_TRACK_INDEX_KEY, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		taAutoPlayPending = false;
		
		// This branch runs only when the manager reports no load or expansion in progress.
		if (!Audio299883_PlaylistManager.isLoadingOrExpanding(this)) {
			taPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio299883_track_types, R.array.Audio299883_track_files);
			
			if (taPlaylistIsExpandable) {
				taNeedRefreshAction = true;
				// One day, 86400000 ms, is the maximum age on a normal start; 0 is sent while
				// track info is being restored.
				requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A playlist that needs no expansion is built synchronously from the resource
				// arrays and shown at once, with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio299883/playlist_0";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio299883_track_files,
						R.array.Audio299883_track_titles, R.array.Audio299883_track_descriptions, R.array.Audio299883_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.detailActivityName = getClass().getName();
				taPlaylist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// During a running load the flags come from the bundle; a fresh start works them out
			// again, and the refresh animation resumes if an expansion is under way.
			if (bundle == null) {
				taNeedRefreshAction = taPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio299883_track_types, R.array.Audio299883_track_files);
			}
			
			if (Audio299883_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		
		// -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
		applyControlTint(-1);
	}

	/**
	 * Builds the two managed dialogs; their contents are filled in onPrepareDialog, which runs on
	 * every showDialog. The track info dialog inflates its view once and keeps it in trackInfoView
	 * for onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case WAIT_FOR_TRACK_LOAD:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the wait dialog cancels a running loader and forgets the track; with no
			// loader set the dialog only closes.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingTrackItem = null;
						removeDialog(WAIT_FOR_TRACK_LOAD);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	/**
	 * The share item is forced into the toolbar when enabled. The refresh item is kept only for
	 * expandable playlists, and holding it in refreshMenuItem lets the refresh animation reach it;
	 * a deferred animation starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (taNeedRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (taRefreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Repeats the ad placement made in onCreate when the base class signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any track info fetch and drops the service reference before the base class tears the
	 * activity down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position before expanding the playlist again from resources. Repeat
	 * items count as handled only with a playlist. The shuffle items change the mode but report
	 * not handled, so the base class also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (taPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (taPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (taPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share:
			String shareText = "";
			
			// The service's current track is used even if it belongs to another playlist; the
			// no-track title is skipped, and the URI is added when shouldShowUri allows. Without a
			// service track this list's current item is used, and the app name is the last resort.
			if ((audioService != null) && audioService.hasCurrentTrack()) {
				String currentTitle = audioService.getCurrentTitle();
				
				if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, currentTitle);
				}
				
				AudioItem currentItem = audioService.getCurrentItem();
				
				if ((currentItem != null) && currentItem.shouldShowUri()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					
					shareText = shareText + currentItem.uri;
				}
			} else if ((taPlaylist != null) && (taPlaylist.getCurrentIndex() != -1)) {
				shareText = buildNowPlayingText(taPlaylist.getCurrentItem());
			}
			
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppHelper.getAppName(this, appNameResId));
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves scroll and play state on every pause; configChanging is set again only by
	 * onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		configChanging = false;
	}

	/**
	 * For TRACK_INFO, fills each field and shows a row of heading, line and text only when its
	 * value is non-empty. For WAIT_FOR_TRACK_LOAD, starts the fetch for pendingTrackItem: stream
	 * metadata for live streams, tags from the asset file for assets, or a remote read otherwise,
	 * each path ending in the TRACK_INFO dialog. With no pending track the wait dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				
				if (titleText != null) {
					// An empty title shows the track_has_no_title string instead.
					titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
							// Restore the scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == WAIT_FOR_TRACK_LOAD) {
			final AudioItem trackItem = pendingTrackItem;
			
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// A live stream is queried only when hasNewHtml allows it; otherwise the
					// dialog opens at once with empty metadata.
					if (hasNewHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						ShoutcastMetadataTask metadataLoader = new ShoutcastMetadataTask(new MetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(StreamMetadata metadata) {
								showTrackInfo(trackItem, metadata);
							}
						});
						trackInfoLoader = metadataLoader;
						metadataLoader.execute(new String[] {trackItem.uri});
						return;
					}
					
					showTrackInfo(trackItem, StreamMetadata.empty());
					return;
				}
				
				pendingTrackItem = trackItem;
				// The tag listener clears the loader and the pending track at once, then posts the
				// dialog change to the handler; the tag title is used only when non-empty, else
				// the playlist title.
				TrackInfoLoader.Listener tagListener = new TrackInfoLoader.Listener() {
					@Override
					public void onTrackInfoLoaded(final String title, final String artist, final String album, final String year) {
						trackInfoLoader = null;
						pendingTrackItem = null;
						
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(WAIT_FOR_TRACK_LOAD);
									trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : trackItem.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO);
								}
							});
						}
					}
				};
				
				// Asset tracks are read from the app's assets through a file descriptor in the
				// background.
				if (trackItem.isAsset()) {
					AssetInfoTask assetLoader = new AssetInfoTask(tagListener);
					trackInfoLoader = assetLoader;
					
					try {
						String fileName = trackItem.uri;
						String folder = taPlaylist != null ? taPlaylist.folder : null;
						// Folder "audio" and uri "a.mp3" give "audio/a.mp3"; with no folder (or
						// no playlist yet) the uri is used alone.
						String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						// If openFd throws, the catch clears the loader and shows the info dialog
						// with the playlist data only.
						assetLoader.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoLoader = null;
						pendingTrackItem = null;
						
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(trackItem, null);
								}
							});
						}
						
						return;
					}
				}
				
				// Any other non-live track is read from its URI in the background.
				RemoteInfoTask urlLoader = new RemoteInfoTask(tagListener);
				trackInfoLoader = urlLoader;
				urlLoader.execute(new String[] {trackItem.uri});
				return;
			}
			
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(WAIT_FOR_TRACK_LOAD);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu items for the current shuffle and repeat modes each time the menu opens,
	 * so the saved preferences decide the marks.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				
				MenuItem checkedItem = subMenu.findItem(checkedId);
				
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Uses the track index stored when the request was made; a denial does nothing further, and
	 * the pending pair is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_SET_RINGTONE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtoneService(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			
			break;
		case PERMISSION_SET_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtoneService(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		case PERMISSION_SET_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtoneService(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingPermissionRequest = -1;
		pendingPermissionTrackIndex = -1;
	}

	/**
	 * When returning to an expandable playlist, reads the manager's last status: EXPANDED starts a
	 * fresh expansion and SAVED a load with a one-day age limit; other states do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (taPlaylistIsExpandable) {
			AdLoader.resume();
			PlaylistManagerStatus status = Audio299883_PlaylistManager.readStatus(this);
			
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			
			if (status == PlaylistManagerStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back: the pending track, track info fields, refresh and expandable
	 * flags and the title. The dialog's scroll offset is read from the live view only while the
	 * dialog is showing; otherwise the key is not written and onCreate uses 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		
		if (pendingTrackItem != null) {
			bundle.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
		}
		
		bundle.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
		bundle.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", taRefreshAnimating);
		bundle.putBoolean("NeedRefreshAction", taNeedRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", taPlaylistIsExpandable);
		bundle.putString("StatusText", taStatusText);
	}

	/**
	 * Binds to AudioService with a START intent unless a bind is done or pending, registers the
	 * three receivers with the local broadcast manager, then refreshes the playback views. The
	 * null receiver fields keep a receiver from being registered twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		podcastPlaybackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.STATE_CHANGED");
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
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.Audio299883.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.Audio299883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.Audio299883.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.Audio299883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.Audio299883.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds, unregisters the receivers and drops cached
	 * views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (taPlaylistIsExpandable && !Audio299883_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound) {
			// Unbinding leaves audioService set; the broadcasts that would use it are no longer
			// received once the receivers below are gone.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cleared so the next calls look the views up again; updatePlaybackUi finds the seek bar
		// on its own.
		trackTitleView = null;
		seekBarMain = null;
		stopRefreshAnimation();
	}

	/**
	 * A background of -1 leaves the controls' color unchanged; the tint, which may also be -1,
	 * goes to applyControlTint, where -1 means take it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
		if (backgroundColor != -1) {
			toolbarBackgroundColor = backgroundColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		
		applyControlTint(tintColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
}
