/*
 * Shows one audio playlist as a list of episodes. From that list the user can play, pause, skip,
 * rewind, download, stream, delete cached copies, share tracks, view track info and set a track as
 * a ringtone. onStart binds to AudioService for playback and to AudioCacheService for downloads,
 * and registers four local broadcast receivers; onStop undoes all of this. The playlist is built
 * straight from resource arrays, or, when it is expandable, it comes from
 * Podcast31517_PlaylistManager, which works as a service and passes results through its static
 * loaded-playlist slot plus a broadcast. The playlist field is shared with CacheSyncTask's
 * background pass. autoPlayTrack and permissionType/permissionTrack carry pending work across
 * asynchronous callbacks.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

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
 * The activity is its own click listener for the transport buttons, and its own row-tap and
 * context-menu listener for EpisodeAdapter. Every path that starts playback sets the service's
 * playerType to 2, matching the PLAYER_TYPE extra 2 used in each intent here.
 */
public class Podcast31517 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeMenuListener {
    /**
     * Set to false in the static initializer. It is the only gate for the "download" and "download
     * and play" context entries in onCreateItemContextMenu.
     */
    private static boolean downloadEnabled;
    private static AndromoActivity.ParentChecker activityHelper;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheStarted is set as soon as onStart asks to bind, and cacheBound only once the connection
     * arrives. onStop unbinds when either is true, so a bind still in flight is also released.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds only the most recently started CacheSyncTask, which is the one onStop cancels.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3. It is saved under "GettingTrackInfo", and
     * a non-null restored value makes onCreate ask for a playlist load with max age 0.
     */
    AudioItem pendingItem;
    MetadataTask infoTask;
    /**
     * Restored from and saved to the instance state under the key "LastBad7Html". isNewBadHtml
     * compares a stream uri against it before stream metadata is fetched.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played by whichever path first has both a playlist and a bound
     * service: the audio connection callback or refreshListAdapter. onCreate sets it to false.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should be visible. Both dialog buttons clear it,
     * onPrepareDialog fills the dialog only when it is set, and onCreate forces a max age of 0 for
     * the playlist load when it was saved as true.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheSnapshot cacheProvider;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    int appNameResId;
    private int permissionType;
    private int permissionTrack;
    private PlayMode playerType;
    private Toast toast;
    private int tintColor;
    private int toolbarTint;
    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart skips binding if either is set, and onStop unbinds if either is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * ringtoneAllowed, notificationAllowed and alarmAllowed gate context groups 1 to 3 in
     * onContextItemSelected. shareEnabled gates group 4 and the share context entry. All of them
     * start false in the constructor.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private boolean blinkVisible;
    /**
     * Built in the constructor, so it posts to the looper of the thread that creates the activity,
     * which is the main thread. onTrackInfoLoaded and onPrepareDialog post their dialog and toast
     * work through it.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * The track named by the launching intent's "AutoPlayTrack" extra, or -1 when there is none.
     * It takes precedence over autoStartPending and is reset to -1 once it has been consumed.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;

    /**
     * -1 in appNameResId, permissionType, permissionTrack, displayRotation and autoPlayTrack means
     * "not set yet" or "nothing pending". onCreate, onActivityResult and the service callbacks
     * test for exactly -1.
     */
    public Podcast31517() {
        super();
        this.appNameResId = -1;
        this.permissionType = -1;
        this.permissionTrack = -1;
        this.playerType = PlayMode.STREAM;
        this.toast = null;
        this.tintColor = -536870913;
        this.toolbarTint = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareEnabled = false;
        this.shareMenuEnabled = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder carries the service through serviceReference.get(). On connect, the
                // screen and the service settle which playlist object both of them use.
                Podcast31517.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Podcast31517.this.serviceBound = true;
                if ((Podcast31517.this.playlist) != null && (Podcast31517.this.audioService) != null) {
                    Playlist servicePlaylist = Podcast31517.this.audioService.getPlaylist();
                    // If the service has no playlist, or an empty one, it adopts this screen's
                    // list. If it already holds the same playlist, the screen adopts the service's
                    // copy instead, so the list shows its current index and state. If a different
                    // playlist is loaded, the service is left as it is.
                    if ((servicePlaylist) == null || (servicePlaylist.size()) == 0) {
                        Podcast31517.this.audioService.setPlaylist(Podcast31517.this.playlist);
                        Podcast31517.this.audioService.playerType = 2;
                        Podcast31517.this.audioService.setActive(true);
                    } else if (Podcast31517.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast31517.this.playlist = servicePlaylist;
                        Podcast31517.this.audioService.playerType = 2;
                        Podcast31517.this.audioService.setActive(true);
                        // The adapter may still hold the screen's own copy, so it is pointed at
                        // the service's object to keep rows in step with playback.
                        EpisodeAdapter adapter = ((EpisodeAdapter) Podcast31517.this.recyclerView.getAdapter());
                        if ((adapter) != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A cache sync runs now because the playing item's status (PLAYING, STREAMING,
                    // PAUSED) can only be worked out while a service is bound.
                    Podcast31517.this.startCacheSync();
                    // Pending autoplay is handled only here, when a playlist already exists.
                    // Otherwise refreshListAdapter handles it after the playlist arrives. Both
                    // flags are cleared, so the track starts once.
                    if (Podcast31517.this.autoPlayTrack >= 0) {
                        Podcast31517.this.playTrack(Podcast31517.this.autoPlayTrack);
                        Podcast31517.this.autoPlayTrack = -1;
                        Podcast31517.this.autoStartPending = false;
                    } else if (Podcast31517.this.autoStartPending) {
                        Podcast31517.this.playTrack(0);
                        Podcast31517.this.autoStartPending = false;
                    }
                }

                // The goto_current_track item depends on the service's playlist, so the menu is
                // rebuilt and onPrepareOptionsMenu runs again.
                Podcast31517.this.supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Podcast31517.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                Podcast31517.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Podcast31517.this.cacheBound = true;
                // The shared cache file is selected first and this screen's own cache file is
                // merged into it. onStart repeats the same pair when the service is already bound.
                Podcast31517.this.cacheService.switchToFile("audio_cache.dat");
                Podcast31517.this.cacheService.mergeCacheFile("Podcast31517_cache.dat");
                // Marks the service active again only if it is already playing this screen's
                // playlist.
                if (Podcast31517.this.audioService != null && (Podcast31517.this.playlist) != null && (Podcast31517.this.playlist.isSamePlaylist(Podcast31517.this.audioService.getPlaylist()))) {
                    Podcast31517.this.audioService.setActive(true);
                }

                EpisodeAdapter adapter = ((EpisodeAdapter) Podcast31517.this.recyclerView.getAdapter());
                if ((adapter) != null) {
                    // Rows read download state through the cache provider, so the adapter gets the
                    // service as soon as it is bound.
                    adapter.setCacheProvider(Podcast31517.this.cacheService);
                }

                // A second sync pass starts here, because the pass started by the audio connection
                // finds no cache service until this one has connected.
                Podcast31517.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Every reference to the lost cache service is dropped, including the adapter's,
                // so no row queries a dead service.
                Podcast31517.this.cacheBound = false;
                Podcast31517.this.cacheProvider = null;
                Podcast31517.this.cacheService = null;
                EpisodeAdapter adapter = ((EpisodeAdapter) Podcast31517.this.recyclerView.getAdapter());
                if ((adapter) != null) {
                    adapter.setCacheProvider(null);
                }
            }
        };
        // Each tick toggles the elapsed-time view. blinkVisible holds what the next tick shows:
        // when it is false, the view goes INVISIBLE and the flag flips to true, so the next tick
        // makes it VISIBLE again.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Podcast31517.this.currentTimeView != null) {
                    TextView view = Podcast31517.this.currentTimeView;
                    int visibility = !Podcast31517.this.blinkVisible ? View.INVISIBLE : View.VISIBLE;
                    view.setVisibility(visibility);
                    Podcast31517.this.blinkVisible = !Podcast31517.this.blinkVisible;
                }
            }
        });
        // Updates the seek bar and elapsed time once a second while playing
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Podcast31517.this.audioService != null && Podcast31517.this.seekBar != null) {
                    int position = Podcast31517.this.audioService.getCurrentPosition();
                    // A position of -1 means the player has no position. The bar is still set to
                    // -1 and the text reads "0:00".
                    if (position != -1) {
                        Podcast31517.this.seekBar.setProgress(position);
                        Podcast31517.this.setCurrentTimeText(Podcast31517.formatTime(position));
                    } else {
                        Podcast31517.this.seekBar.setProgress(position);
                        Podcast31517.this.setCurrentTimeText("0:00");
                    }

                    // The runnable reposts itself on the seek bar every 1000 ms, but only while
                    // the service is playing. Pausing or stopping ends the loop, and so does a
                    // null seek bar or service, such as after onStop.
                    if (Podcast31517.this.audioService.isPlaying()) {
                        Podcast31517.this.seekBar.postDelayed(Podcast31517.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * requestCode should differ between calls: PendingIntent.getService with flags 0 returns any
     * existing PendingIntent with the same action, component and request code, so extras of an
     * earlier call would be reused.
     */
    static PendingIntent buildServicePendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent service = Podcast31517.buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, service, 0);
    }

    /**
     * Builds the explicit PLAY intent for AudioService. It carries the track index, player type 2,
     * the playlist id when a playlist is given, the manager's action prefix and an optional
     * non-empty title. It also carries a PendingIntent for the manager's load action on the
     * playlist JSON file, so the service can have the playlist loaded.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYLIST_ID", playlist.playlistId);
        }

        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYLIST_MANAGER_PREFIX", Podcast31517_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TITLE", title);
        }

        Intent loadIntent = Podcast31517_PlaylistManager.createLoadIntent(context, "Podcast31517_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds a share line such as "Title (Artist, Album, date) uri" and wraps it in the
     * listening_to string. Each missing part drops out along with its comma: with no artist, an
     * album "Juz 1" and no date, the result is "Title (Juz 1) uri". With no title, only the uri is
     * used. A null item, or an empty title and uri, still yields listening_to with an empty
     * argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.releaseDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    Date d;
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasDate) {
                            // DateParser turns the stored release date into a Date, and DateUtils
                            // formats it with abbreviated names and the date shown, in the device
                            // locale.
                            d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate) {
                        d = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }

                title += item.uri;
                desc = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                desc = item.uri;
            }
        }

        return this.getString(R.string.listening_to, desc);
    }

    /**
     * Sets a ringtone (type 1), notification sound (2) or alarm (3) once external storage write
     * permission is held. The type doubles as the permission request code, and
     * onRequestPermissionsResult maps 1, 2 and 3 the same way the switch below does. The pending
     * pair is stored first, because the dialog and the result arrive later.
     */
    private void setSoundWithPermission(int type, int track) {
        this.permissionType = type;
        this.permissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the app's own dialog is shown first. Only
            // its positive button goes on to the system request. The negative button, any other
            // button and cancel all clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int option) {
                        switch(option) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast31517.this.permissionType = -1;
                                Podcast31517.this.permissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[1];
                                permissions[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
                                ActivityCompat.requestPermissions(Podcast31517.this, permissions, Podcast31517.this.permissionType);
                                return;
                            default:
                                Podcast31517.this.permissionType = -1;
                                Podcast31517.this.permissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast31517.this.permissionType = -1;
                        Podcast31517.this.permissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch(type) {
                case 1:
                    this.setSoundFromTrack(track, 1);
                    break;
                case 2:
                    this.setSoundFromTrack(track, 2);
                    break;
                case 3:
                    // Alarm type 3 becomes 4 here, because setSoundFromTrack and getSoundTypeName
                    // use 4 for alarms and throw on 3.
                    this.setSoundFromTrack(track, 4);
                    break;
                default:
                    break;
            }

            // When permission was already held the work is done, so the pending pair is reset to
            // -1 at once.
            this.permissionType = -1;
            this.permissionTrack = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON. maxAge is in
     * milliseconds: callers pass 86400000, which is 24 × 60 × 60 × 1000, or one day, or 0 from
     * onCreate when track info state is being restored.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517.PlaylistManager.action.LOAD", null, this, Podcast31517_PlaylistManager.class);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.FILENAME", "Podcast31517_playlist.json");
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, and stores its enum name
     * under "REPEAT_MODE". commit() writes synchronously. A single Toast is reused, so a rapid run
     * of changes replaces its text instead of stacking toasts. A null or empty message shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.fenmevia.quranmajeed.siddiqelminshawi.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the service this screen's playlist and starts it at the playlist's current
        // index, or 0 when there is no playlist. Nothing happens until the service is bound.
        if (id == R.id.play) {
            if ((this.audioService) != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 2);
                this.startService(intent);
                Podcast31517.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if ((this.audioService) != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.stop) {
            if ((this.audioService) != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it is playing this playlist.
            // Otherwise only the local current index moves and the rows are redrawn, so the
            // highlighted track changes without starting playback.
            if (this.isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if ((this.playlist) != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if ((adapter) != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if ((this.playlist) != null) {
                this.playlist.advance(Playlist.PlaylistAdvance.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if ((adapter) != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on getPlayOrder. The new mode
            // is written to the local playlist only.
            Playlist.ShuffleMode shuffle = this.getPlayOrder();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                Toast.makeText(this, R.string.audio_shuffle_is_on, Toast.LENGTH_SHORT).show();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                Toast.makeText(this, R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
            }
            if (this.playlist != null) {
                this.playlist.shuffleMode = shuffle;
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. With no playlist, the
            // start is OFF, so the first tap moves to ONE_TRACK and setRepeatMode still updates
            // the service and the preference.
            Playlist.RepeatMode repeat = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeat) {
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeat, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeat, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeat, this.getString(R.string.repeat_is_off));
                default:
                    break;
            }
        }

    }

    /**
     * Receives a track's info and turns it into the fields dialog 2 shows. The task fields are
     * cleared at once so a new request can start. Dialog work is posted to the handler so it runs
     * on the main looper after the current call returns.
     */
    private void onTrackInfoLoaded(final AudioItem item, final StreamMetadata info) {
        this.infoTask = null;
        this.pendingItem = null;
        if ((this.handler) != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast31517.this.removeDialog(3);
                    String shoutCast = "";
                    // No metadata, or the shared empty metadata object (compared by identity),
                    // gives only the item title and an empty stream section, so onPrepareDialog
                    // hides that section.
                    if (info == null || info == StreamMetadata.empty()) {
                        Podcast31517.this.trackInfoTitle = item.title;
                    } else {
                        String line_sep = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) {
                            // With a stream title, the dialog title becomes the item title, a
                            // blank line, then the stream title, joined with the platform line
                            // separator.
                            Podcast31517.this.trackInfoTitle = item.title + line_sep + line_sep + info.getTitle();
                        } else {
                            Podcast31517.this.trackInfoTitle = item.title;
                        }

                        // The stream section lists five lines: online or offline status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutCast += Podcast31517.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_sep;
                        shoutCast += Podcast31517.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line_sep;
                        shoutCast += Podcast31517.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + line_sep;
                        shoutCast += Podcast31517.this.getString(R.string.metadata_max_listeners, info.maxListeners) + line_sep;
                        shoutCast += Podcast31517.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    Podcast31517.this.trackInfoShoutcast = shoutCast;
                    // Artist, album and year are blanked so their sections stay hidden. Only
                    // title, stream statistics and description come from this path. The scroll
                    // position is reset so the description starts at the top.
                    Podcast31517.this.trackInfoArtist = "";
                    Podcast31517.this.trackInfoAlbum = "";
                    Podcast31517.this.trackInfoYear = "";
                    Podcast31517.this.trackInfoDescription = item.description;
                    Podcast31517.this.trackInfoScrollY = 0;
                    Podcast31517.this.showingTrackInfo = true;
                    Podcast31517.this.showDialog(2);
                    Podcast31517.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * The same click listener serves both buttons, so each caller switches on the button constant.
     * Cancelling by back or outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * False when the cache service is null or the name is null or empty. Otherwise it checks
     * the path the cache service resolves for the name, not the name itself.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. A null uri gives false, which
     * makes onPrepareDialog skip the metadata fetch and report empty info.
     */
    private boolean isNewBadHtml(String html) {
        boolean newHtml = false;
        if (html != null && !html.equals(this.lastBadHtml)) {
            newHtml = true;
        }

        return newHtml;
    }

    /**
     * Formats a player position in milliseconds for the elapsed-time text through TimeFormatter.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Used when the app may not write system settings. The pending pair is stored first; the
     * positive button opens the system write-settings screen for this package with request code
     * 50, and onActivityResult picks the work back up. Negative, other buttons and cancel clear
     * the pair.
     */
    private void requestWriteSettingsThenSet(int type, int track) {
        this.permissionType = type;
        this.permissionTrack = track;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int option) {
                Intent settingsIntent;
                switch(option) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast31517.this.permissionType = -1;
                        Podcast31517.this.permissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.fenmevia.quranmajeed.siddiqelminshawi"));
                        Podcast31517.this.startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        Podcast31517.this.permissionType = -1;
                        Podcast31517.this.permissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast31517.this.permissionType = -1;
                Podcast31517.this.permissionTrack = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is done without a bound service or a new list. When the service already holds a
        // list whose contents differ from the screen's current list, but which has the same
        // playlist identity as the new one, the new list takes over the service's position.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when the item at that index is the item the
                    // service is playing. Otherwise the playing item is searched in the new list,
                    // first as an item, then by uri. For example, with index -1 and a playing uri
                    // found at position 3 in the new list, the new list's current index becomes 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list copies the service's playback state so rows show whether the
                // current track is playing, paused or stopped.
                newPlaylist.state = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState can keep it and
     * onCreate can show it again. The view lookup is cached until onStop or playTrack clears it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if ((this.trackTitleView) == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if ((this.trackTitleView) != null) {
            this.trackTitleView.setText(statusText);
        }

    }

    /**
     * Plays a row. The current index is set first, even when playback cannot start, so the list
     * highlights the row. The item comes from the adapter. Without an adapter item or a bound
     * service, nothing else happens.
     */
    private void playTrack(int trackIndex) {
        if ((this.playlist) != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        EpisodeAdapter adapter = ((EpisodeAdapter) this.recyclerView.getAdapter());
        AudioItem item = null;
        if ((adapter) != null) {
            item = ((AudioItem) adapter.getItem(trackIndex));
        }

        if ((item) != null && (this.audioService) != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.TRACK_INDEX", trackIndex);
            // A saved progress of 0 or more becomes SEEK_TO, so a partly heard episode resumes
            // where it stopped. A negative value means no saved progress, and play starts from the
            // beginning.
            if ((this.cacheService) != null) {
                int pos = this.cacheService.getProgress(item.uri);
                if (pos >= 0) {
                    serviceIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.SEEK_TO", pos);
                }
            }

            // The service is started before it is bound so it keeps running after this screen
            // unbinds in onStop. trackTitleView is cleared so the next setStatusText finds the
            // view again.
            this.startService(serviceIntent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones (type 1) the device has a phone radio. Each
     * failed check shows a toast and stops. If all pass, SetRingtoneService gets the item, the
     * playlist folder and the type (1, 2 or 4).
     */
    private void setSoundFromTrack(int position, int type) {
        if (Podcast31517.isExternalStorageMounted()) {
            if ((this.playlist) != null) {
                AudioItem item = null;
                if ((this.playlist.isValidIndex(position))) {
                    item = this.playlist.getItem(position);
                }

                if ((item) != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasPhoneRadio() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps 1, 2 and 4 to their names. Type 3 and any other value throw IllegalArgumentException,
     * so callers must use 4 for alarms.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch(type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                resId = R.string.alarm_sound;
                break;
        }

        return this.getString(resId);
    }

    private static String getEventName() {
        // Always returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts the manager's EXPAND action, which builds the playlist from the four track resource
     * arrays and saves it to the JSON file afterwards (SAVE_AFTER_EXPANDING). The static slot is
     * seeded first with an empty playlist carrying the id, current shuffle mode, repeat OFF and
     * episode screen name. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast31517_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast31517/podcast_playlist_1";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = this.getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityName = "com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517_Episode";
        Podcast31517_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31517_track_files);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31517_track_titles);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31517_track_descriptions);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31517_track_types);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.FILENAME", "Podcast31517_playlist.json");
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps its playlist. A null cache
     * service is not pushed, so an already set provider stays. The saved scroll position is then
     * restored, and any pending autoplay is consumed.
     */
    private void refreshListAdapter() {
        if ((this.recyclerView) == null) {
            return;
        }

        if ((this.recyclerView.getAdapter()) == null) {
            EpisodeAdapter adapter = new EpisodeAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast31517);
            this.recyclerView.setAdapter(adapter);
        } else {
            EpisodeAdapter adapter = ((EpisodeAdapter) this.recyclerView.getAdapter());
            if ((adapter) != null) {
                adapter.setPlaylist(this.playlist);
                if ((this.cacheService) != null) {
                    adapter.setCacheProvider(this.cacheService);
                }
            }
        }

        this.restoreListScroll();
        if ((this.playlist) != null && (this.audioService) != null) {
            boolean isThisPlaylist;
            if (this.autoPlayTrack >= 0) {
                isThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isThisPlaylist). A stopped player, or one paused on another playlist, starts
                // the requested track. A playing service, or one paused on this list, is left
                // alone. autoPlayTrack is consumed either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isThisPlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else if (this.autoStartPending) {
                isThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isThisPlaylist) {
                    this.playTrack(0);
                }

            } else {
                // With nothing pending, this returns before autoStartPending is touched. With no
                // playlist or no service, nothing is consumed and the audio connection callback
                // handles it later.
                return;
            }

            this.autoStartPending = false;
        }

    }

    /**
     * Returns the local playlist's shuffle mode, else the service's, else SEQUENTIAL. The null
     * test on the local variable always passes.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = null;
        if (playOrder == null) {
            if ((this.playlist) != null) {
                playOrder = this.playlist.shuffleMode;
            } else if ((this.audioService) != null) {
                playOrder = this.audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    private void restoreListScroll() {
        // getPreferences is private to this activity. "listIndex" defaults to 0, which scrolls to
        // the top when nothing was saved.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if ((prefs) != null) {
            int index = prefs.getInt("listIndex", 0);
            if ((this.layoutManager) != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if ((this.currentTimeView) == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if ((this.currentTimeView) != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void saveListState() {
        if ((this.layoutManager) != null) {
            // The first fully visible row is saved. -1, when no row is fully visible, is stored as
            // 0. The playlist's state name and current index are stored next to it. commit()
            // writes synchronously, which matters because onPause calls this.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if ((prefs) != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if ((editor) != null) {
                    editor.putInt("listIndex", index);
                    if ((this.playlist) != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return (this.audioService) != null && (this.playlist) != null && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only API 23 and later
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Each call starts a new background pass. An earlier pass keeps running, but only the newest
     * is held in syncTask for onStop to cancel.
     */
    private void startCacheSync() {
        this.syncTask = this.new CacheSyncTask();
        if ((this.syncTask) != null) {
            this.syncTask.execute(new Void[0]);
        }
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A device reporting PHONE_TYPE_NONE counts as having no radio. A missing TelephonyManager
        // counts as having one.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the indeterminate progress view in the refresh item when the item exists. When it does
     * not yet exist, progressPending is set, so onCreateOptionsMenu starts the animation once the
     * menu is built.
     */
    private void startRefreshAnimation() {
        boolean isDone = true;
        if ((this.refreshMenuItem) != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            isDone = false;
        }

        this.progressPending = isDone;
    }

    private void stopRefreshAnimation() {
        if ((this.refreshMenuItem) != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.progressPending = false;
    }

    /**
     * The static slot is filled before the SAVE service is started, so the manager has the current
     * playlist to write to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517.PlaylistManager.action.SAVE", null, this, Podcast31517_PlaylistManager.class);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.FILENAME", "Podcast31517_playlist.json");
        Podcast31517_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row. The playlist travels through the manager's
     * static slot, not the intent. FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen in
     * the task, and AdLoader wraps the launch. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast31517_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast31517_PlaylistManager.setLoadedPlaylist(this.playlist);
        AdLoader.launch(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the row's context menu. Each entry's group id is the action code
     * onContextItemSelected switches on, and its item id is the row position. Remote,
     * downloadable, uncached items get download and stream entries. Other items get play, pause,
     * stop, rewind and delete. Without a bound cache service, only share can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.cacheService != null) {
                boolean isCurrent = true;
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !this.cacheService.isCached(item.uri)) {
                    if (Podcast31517.downloadEnabled) {
                        CacheItem.CacheState downloadStatus = this.cacheService.getStatus(item.uri);
                        // Downloading is offered only when the item is not already queued,
                        // downloading, downloaded or playing. "Download and play" is also hidden
                        // while the item is streaming.
                        boolean canDownload = downloadStatus != CacheItem.CacheState.QUEUED && downloadStatus != CacheItem.CacheState.DOWNLOADING
                                && downloadStatus != CacheItem.CacheState.DOWNLOADED && downloadStatus != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (this.cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamStatus = this.cacheService.getStatus(item.uri);
                    boolean canStream = streamStatus != CacheItem.CacheState.STREAMING && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED && streamStatus != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // The row counts as current only when the service holds this playlist and the
                    // row is its current index.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }

                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Rewind is offered for the current track only when the player is past
                    // position 0. For any other row, it is offered when the cache has saved
                    // progress above 0.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }

                    // For local or cached items, the entries follow the playlist's stored playback
                    // state. Play is hidden only while this row is playing, pause shows while
                    // playing or preparing, and stop shows unless stopped.
                    AudioService.PlaybackState state = this.playlist.state;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null && this.cacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast31517_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentChecker with the "material" key to decide whether the
        // parent screen can be reached.
        return Podcast31517.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings request from requestWriteSettingsThenSet. If the permission was
        // granted and both pending values are set, the work resumes and storage permission is
        // checked next. If it was refused, the pair is cleared.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionType != -1 && this.permissionTrack != -1) {
                    this.setSoundWithPermission(this.permissionType, this.permissionTrack);
                }
            } else {
                this.permissionType = -1;
                this.permissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches a context entry. The item id is the row position, and -1 means the item did not
     * come from a row, so super handles it. Groups 1 to 3 set sounds, 4 shares, 6 opens track
     * info, and 11 to 19 are the row actions from onCreateItemContextMenu. For example, "Download"
     * on row 7 arrives as group 12, id 7.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        int groupId = item.getGroupId();
        if (groupId != 6) {
            switch(groupId) {
                case 1:
                    if (this.ringtoneAllowed) {
                        // Ringtones, notification and alarm sounds need both write-settings and
                        // storage permission. Write-settings is checked first; when it is missing,
                        // that request runs and onActivityResult continues to
                        // setSoundWithPermission.
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, position);
                        } else {
                            this.requestWriteSettingsThenSet(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, position);
                        } else {
                            this.requestWriteSettingsThenSet(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, position);
                        } else {
                            this.requestWriteSettingsThenSet(3, position);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        if ((this.playlist) != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                // buildNowPlayingText wraps its result in listening_to. The empty
                                // check falls back to the app's name.
                                String desc = this.buildNowPlayingText(audioItem);
                                if (desc.length() == 0) {
                                    String title = AppHelper.getAppName(this, this.appNameResId);
                                    desc = this.getString(R.string.listening_to, title);
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", desc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if ((intent) != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                default:
                    switch(groupId) {
                        case 11:
                            if ((this.playlist) != null) {
                                AudioItem audioItem = this.playlist.getItem(position);
                                if ((audioItem) != null && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
                                    // A fresh request code keeps this PendingIntent from reusing
                                    // one built for another track with different extras.
                                    int requestCode = RequestCodes.next();
                                    PendingIntent pendingIntent = buildServicePendingIntent(this, this.playlist, position, audioItem.title, requestCode);
                                    if ((pendingIntent) != null) {
                                        // With a bound cache service, the download with autoplay
                                        // is started by a direct call. Otherwise an explicit
                                        // DOWNLOAD intent carrying the same uri, autoplay flag and
                                        // PendingIntent starts the service.
                                        if ((this.cacheService) != null) {
                                            this.cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingIntent);
                                        } else {
                                            intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY", true);
                                            intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY_INTENT", pendingIntent);
                                            this.startService(intent);
                                        }

                                        Podcast31517.getEventName();
                                        this.getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        case 12:
                            if ((this.playlist) != null) {
                                AudioItem audioItem = this.playlist.getItem(position);
                                if ((audioItem) != null && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
                                    if ((this.cacheService) == null) {
                                        intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.AUTOPLAY", false);
                                        this.startService(intent);
                                    } else {
                                        this.cacheService.startDownload(audioItem.uri, false);
                                    }
                                }
                            }
                            break;
                        case 13:
                            if ((this.playlist) != null && (this.cacheService) != null) {
                                AudioItem currentAudioItem = this.playlist.getItem(position);
                                if (currentAudioItem != null) {
                                    this.cacheService.cancelDownload(currentAudioItem.uri);
                                }
                            }
                            break;
                        case 14:
                        // Stream (14) and play (15) both go through playTrack, which resumes from
                        // saved cache progress.
                        case 15:
                            this.playTrack(position);
                            Podcast31517.getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        case 16:
                            // Pause and stop act only when the service holds this playlist and the
                            // row is its current track, so a stale menu cannot pause another
                            // playlist.
                            if ((this.audioService) != null && (this.playlist) != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.playerType = 2;
                                this.audioService.setActive(true);
                                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                this.startService(intent);
                            }
                            break;
                        case 17:
                            if ((this.audioService) != null && (this.playlist) != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.playerType = 2;
                                this.audioService.setActive(true);
                                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                this.startService(intent);
                            }
                            break;
                        case 18:
                            // Rewind on the current track seeks the player to 0 and clears saved
                            // progress. On any other row, only saved progress is cleared, which
                            // needs the cache service. The rows are redrawn only when something
                            // was reset.
                            boolean result = false;
                            if ((this.audioService) != null && (this.playlist) != null) {
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setActive(true);
                                    this.audioService.seekTo(0);
                                    if ((this.cacheService) != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(position), 0);
                                    }

                                    result = true;
                                } else if ((this.cacheService) != null) {
                                    this.cacheService.setProgress(this.playlist.getUri(position), 0);
                                    result = true;
                                }

                                if (result) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if ((adapter) != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            if ((this.playlist) != null) {
                                AudioItem audioItem = this.playlist.getItem(position);
                                if ((audioItem) != null) {
                                    if ((this.cacheService) == null) {
                                        intent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI", audioItem.uri);
                                        this.startService(intent);
                                    } else {
                                        this.cacheService.deleteCacheFile(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
        } else {
            // Group 6 opens dialog 3. pendingItem must be set before showDialog, because
            // onPrepareDialog reads it to start the info loader.
            if ((this.playlist) != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if ((audioItem) != null) {
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }

            }
        }

        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state, and reads pending autoplay from the
     * intent. It then obtains the playlist: if the manager is idle, an expandable list is loaded
     * through the manager and any other list is built from resources at once. If the manager is
     * already busy, the screen waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast31517_activity_title);
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The app name resource is resolved once. -1 means it has not been looked up yet.
        if (this.appNameResId == -1) {
            this.appNameResId = AppHelper.getAppNameResId(this);
        }

        boolean hasData = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState, including the exact
            // spelling "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasData = this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if ((this.statusText) != null) {
                this.setStatusText(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent incomingIntent = this.getIntent();
        if (incomingIntent != null) {
            this.autoPlayTrack = incomingIntent.getIntExtra("AutoPlayTrack", -1);
            incomingIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoStartPending = false;
        // While the manager is already loading or expanding, no new request is made, and the
        // result arrives through PlaylistManagerReceiver. On a fresh start (no saved state),
        // expandability is still worked out so the refresh item appears.
        if (!Podcast31517_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31517_track_types, R.array.Podcast31517_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Restoring track info state, or a pending info request, passes a max age of 0
                // instead of one day (86400000 ms).
                this.requestPlaylistLoad(this.showingTrackInfo || hasData ? 0L : 86400000L);
            } else {
                // Non-expandable lists are built straight from resources with the same id as in
                // expandPlaylist, so isSamePlaylist matches a service that got the list by either path.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast31517/podcast_playlist_1";
                builder = builder.fromResources(this, R.array.Podcast31517_track_files, R.array.Podcast31517_track_titles, R.array.Podcast31517_track_descriptions, R.array.Podcast31517_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = this.getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityName = "com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517_Episode";
                this.playlist = builder.build();
                this.refreshListAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31517_track_types, R.array.Podcast31517_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Podcast31517_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager wm = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        if ((display) != null) {
            this.displayRotation = display.getRotation();
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then filled in onPrepareDialog before each
        // show. Id 2 is the track info dialog and id 3 is the progress dialog shown while the info
        // loads.
        Dialog result;
        switch(id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        Podcast31517.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast31517.this.showingTrackInfo = false;
                    }
                });
                result = builder.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the loader and removes dialog 3 so it is
                // rebuilt next time. Without a running task, cancelling does none of this.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if ((Podcast31517.this.infoTask) != null) {
                            Podcast31517.this.infoTask.cancel(true);
                            Podcast31517.this.infoTask = null;
                            Podcast31517.this.pendingItem = null;
                            Podcast31517.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share action is removed unless shareMenuEnabled is set, and the constructor sets it
        // to false.
        if (!this.shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ((shareItem) != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ((shareItem) != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh item is kept only for playlists that need it. Its reference is stored for
        // the animation methods, and an animation asked for earlier is started now that the item
        // exists.
        if (this.refreshNeeded) {
            this.refreshMenuItem = (menu.findItem(R.id.refresh));
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running info loader and drops the pending item. The service reference is
        // cleared here, while unbinding happens in onStop.
        if ((this.infoTask) != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        Intent intent = null;
        switch(id) {
            // Opens the episode screen for the service's current track, but only when the service
            // holds this playlist and it has a current index. Otherwise a "no current track" toast
            // appears.
            case R.id.goto_current_track:
                if ((this.playlist) != null && this.audioService != null) {
                    boolean isThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (isThisPlaylist && currentIndex != -1) {
                        intent = new Intent(this, Podcast31517_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast31517_PlaylistManager.setLoadedPlaylist(this.playlist);
                        this.startActivity(intent);
                        handled = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                handled = true;
                break;
            // The scroll position is saved first, so the list can return to it when the expanded
            // playlist arrives.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                Podcast31517.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if ((this.playlist) != null) {
                    Playlist.RepeatMode repeatAll = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatAll, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if ((this.playlist) != null) {
                    Playlist.RepeatMode repeatOff = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatOff, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ((this.playlist) != null) {
                    Playlist.RepeatMode repeatOne = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatOne, null);
                    handled = true;
                }
                break;
            // Builds the share text. It prefers the service's current title (unless it equals the
            // no_track placeholder) followed by the item's uri. Otherwise it uses this playlist's
            // current item, and as a last resort "listening to" plus the app name.
            case R.id.share:
                String msg = "";
                if ((this.audioService) != null && (this.audioService.hasCurrentTrack())) {
                    String nowPlaying = this.audioService.getCurrentTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        msg = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem) != null) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }

                        msg += currentItem.uri;
                    }
                } else if ((this.playlist) != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    msg = this.buildNowPlayingText(currentItem);
                }

                if (msg.length() == 0) {
                    String appName = AppHelper.getAppName(this, this.appNameResId);
                    msg = this.getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", msg);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // Both shuffle cases leave handled false, so super.onOptionsItemSelected also receives
            // these items.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = shuffle;
                }
                break;
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = shuffle;
                }
                break;
            case R.id.stop:
                if ((this.audioService) != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // saveListState runs on every pause, so scroll position and player state survive leaving
        // the screen.
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section of dialog 2 (artist, album, year, stream statistics, description)
        // shows its heading, divider and text only when its value is non-empty, and hides all
        // three otherwise. An empty title shows track_has_no_title.
        if (id == 2) {
            TextView view;
            View section_heading;
            TextView view_text;
            ScrollView sv;
            if (this.showingTrackInfo && (this.trackInfoView) != null) {
                view = this.trackInfoView.findViewById(R.id.title_text);
                if ((view) != null) {
                    String title = this.getString(R.string.track_has_no_title);
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    }

                    view.setText(title);
                }

                section_heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View section_line = this.trackInfoView.findViewById(R.id.artist_line);
                view_text = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if ((section_heading) != null) {
                        section_heading.setVisibility(View.VISIBLE);
                    }

                    if ((section_line) != null) {
                        section_line.setVisibility(View.VISIBLE);
                    }

                    if ((view_text) != null) {
                        view_text.setText(this.trackInfoArtist);
                        view_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ((section_heading) != null) {
                        section_heading.setVisibility(View.GONE);
                    }

                    if ((section_line) != null) {
                        section_line.setVisibility(View.GONE);
                    }

                    if ((view_text) != null) {
                        view_text.setVisibility(View.GONE);
                    }
                }

                section_heading = this.trackInfoView.findViewById(R.id.album_heading);
                section_line = this.trackInfoView.findViewById(R.id.album_line);
                view_text = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if ((section_heading) != null) {
                        section_heading.setVisibility(View.VISIBLE);
                    }

                    if ((section_line) != null) {
                        section_line.setVisibility(View.VISIBLE);
                    }

                    if ((view_text) != null) {
                        view_text.setText(this.trackInfoAlbum);
                        view_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ((section_heading) != null) {
                        section_heading.setVisibility(View.GONE);
                    }

                    if ((section_line) != null) {
                        section_line.setVisibility(View.GONE);
                    }

                    if ((view_text) != null) {
                        view_text.setVisibility(View.GONE);
                    }
                }

                section_heading = this.trackInfoView.findViewById(R.id.year_heading);
                section_line = this.trackInfoView.findViewById(R.id.year_line);
                view_text = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if ((section_heading) != null) {
                        section_heading.setVisibility(View.VISIBLE);
                    }

                    if ((section_line) != null) {
                        section_line.setVisibility(View.VISIBLE);
                    }

                    if ((view_text) != null) {
                        view_text.setText(this.trackInfoYear);
                        view_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ((section_heading) != null) {
                        section_heading.setVisibility(View.GONE);
                    }

                    if ((section_line) != null) {
                        section_line.setVisibility(View.GONE);
                    }

                    if ((view_text) != null) {
                        view_text.setVisibility(View.GONE);
                    }
                }

                section_heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                section_line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                view_text = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if ((section_heading) != null) {
                        section_heading.setVisibility(View.VISIBLE);
                    }

                    if ((section_line) != null) {
                        section_line.setVisibility(View.VISIBLE);
                    }

                    if ((view_text) != null) {
                        view_text.setText(this.trackInfoShoutcast);
                        view_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ((section_heading) != null) {
                        section_heading.setVisibility(View.GONE);
                    }

                    if ((section_line) != null) {
                        section_line.setVisibility(View.GONE);
                    }

                    if ((view_text) != null) {
                        view_text.setVisibility(View.GONE);
                    }
                }

                section_heading = this.trackInfoView.findViewById(R.id.description_heading);
                section_line = this.trackInfoView.findViewById(R.id.description_line);
                view_text = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if ((section_heading) != null) {
                        section_heading.setVisibility(View.VISIBLE);
                    }

                    if ((section_line) != null) {
                        section_line.setVisibility(View.VISIBLE);
                    }

                    if ((view_text) != null) {
                        view_text.setText(this.trackInfoDescription);
                        view_text.setVisibility(View.VISIBLE);
                        sv = this.trackInfoView.findViewById(R.id.scrollview);
                        if ((sv) != null) {
                            final ScrollView scrollView = sv;
                            // The saved scroll offset is posted, not applied at once, so it runs
                            // after the dialog lays out the new description. Scrolling before
                            // layout would have no height to scroll into.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast31517.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if ((section_heading) != null) {
                        section_heading.setVisibility(View.GONE);
                    }

                    if ((section_line) != null) {
                        section_line.setVisibility(View.GONE);
                    }

                    if ((view_text) != null) {
                        view_text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.pendingItem;
            if ((item) != null) {
                final AudioItem loadingItem = item;
                // Live streams fetch stream metadata only when isNewBadHtml accepts the uri.
                // Otherwise the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    String uri = item.uri;
                    if (this.isNewBadHtml(uri)) {
                        this.pendingItem = item;
                        TrackInfoLoader loader = new TrackInfoLoader() {
                            @Override
                            public void onInfoLoaded(StreamMetadata info) {
                                Podcast31517.this.onTrackInfoLoaded(loadingItem, info);
                            }
                        };
                        ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(loader);
                        this.infoTask = metadataTask;
                        String[] uris = new String[1];
                        uris[0] = uri;
                        metadataTask.execute(uris);
                    } else {
                        this.onTrackInfoLoaded(item, StreamMetadata.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoLoader loader = new TrackInfoLoader() {
                        @Override
                        public void onInfoLoaded(StreamMetadata info) {
                            Podcast31517.this.onTrackInfoLoaded(loadingItem, info);
                        }
                    };
                    // Asset items are opened from the playlist folder when it is non-empty, so
                    // folder "audio" and uri "001.mp3" open "audio/001.mp3". When opening fails,
                    // the state is cleared and the progress dialog is removed, with a toast.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(loader);
                        this.infoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if ((folder) != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor[] descriptors = new AssetFileDescriptor[1];
                            descriptors[0] = this.getAssets().openFd(path);
                            assetTask.execute(descriptors);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if ((this.handler) != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Podcast31517.this.removeDialog(3);
                                        Toast.makeText(Podcast31517.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read through
                        // RemoteInfoTask from their uri.
                        RemoteInfoTask streamTask = new RemoteInfoTask(loader);
                        this.infoTask = streamTask;
                        String[] uris = new String[1];
                        uris[0] = item.uri;
                        streamTask.execute(uris);
                    }
                }
            } else if ((this.handler) != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(Podcast31517.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service holds this playlist and it has a
        // current index. The connection and playlist receivers rebuild the menu when either
        // changes.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if ((item) != null) {
            boolean gotoEnabled = false;
            if ((this.playlist) != null && (this.audioService) != null) {
                boolean isThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (isThisPlaylist && currentIndex != -1) {
                    gotoEnabled = true;
                }
            }

            item.setVisible(gotoEnabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setSoundWithPermission, and 3 again maps to alarm type 4.
        // A refusal or an empty result array does nothing. The pending pair is cleared after every
        // result, including codes this screen does not own.
        switch(requestCode) {
            case 1:
                if ((grantResults.length) > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromTrack(this.permissionTrack, 1);
                }
                break;
            case 2:
                if ((grantResults.length) > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromTrack(this.permissionTrack, 2);
                }
                break;
            case 3:
                if ((grantResults.length) > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromTrack(this.permissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionType = -1;
        this.permissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expandable playlist is refreshed from the manager's last
        // status. EXPANDED expands again, and SAVED reloads the file with a one-day max age.
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistManagerStatus currentStatus = Podcast31517_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistManagerStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (currentStatus == PlaylistManagerStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change. onPause resets
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending info item is saved only when non-null, so onCreate reads null otherwise.
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll position is read only while the info dialog is shown. Otherwise the last
        // stored offset is saved.
        if (this.showingTrackInfo && (this.trackInfoView) != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if ((scrollView) != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the default play mode from preferences each time the screen starts.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START intent binds with BIND_AUTO_CREATE, which creates the service if needed.
            // onServiceConnected then completes the hand-over of the playlist.
            Intent audioIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound && !this.cacheStarted) {
            this.cacheStarted = true;
            // The cache service is started before it is bound, so as a started service it keeps
            // running after onStop unbinds. BIND_IMPORTANT raises its priority while bound.
            Intent cacheIntent = new Intent("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if ((this.cacheBound) && (this.cacheService) != null) {
            this.cacheService.switchToFile("audio_cache.dat");
            this.cacheService.mergeCacheFile("Podcast31517_cache.dat");
        }

        // Each receiver is created and registered only when its field is null, so repeated starts
        // never register it twice. onStop unregisters it and nulls the field. All of them use the
        // local broadcast manager, so only in-app broadcasts arrive.
        if ((this.cacheReceiver) == null) {
            IntentFilter cacheFilter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if ((this.cacheReceiver) != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
            }
        }

        if ((this.audioReceiver) == null) {
            IntentFilter audioFilter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if ((this.audioReceiver) != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if ((this.ringtoneReceiver) == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if ((this.ringtoneReceiver) != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if ((this.playlistReceiver) == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if ((this.playlistReceiver) != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write the file anyway.
        if (this.playlistExpandable && !Podcast31517_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The sync pass is cancelled before the cache service is unbound. The task keeps its own
        // service reference, and cancelling stops its loop between items.
        if ((this.syncTask) != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // The adapter loses its cache provider before unbinding, so rows do not query a service
        // about to go away.
        EpisodeAdapter adapter = ((EpisodeAdapter) this.recyclerView.getAdapter());
        if ((adapter) != null) {
            adapter.setCacheProvider(null);
        }

        // The cache is asked to save while cacheService still holds the bound service, because the
        // next block clears that field.
        AudioCacheService.requestSaveCache(this, this.cacheService);
        if (this.cacheBound || this.cacheStarted) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheStarted = false;
            this.cacheService = null;
        }

        if ((this.cacheReceiver) != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if ((this.audioReceiver) != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if ((this.ringtoneReceiver) != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if ((this.playlistReceiver) != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // View references are dropped so they are looked up again after the next start. The
        // refresh animation is stopped and its pending flag cleared.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyColor) {
        // -1 is taken as "no colour", and the last good toolbar colour is kept.
        if (color != -1) {
            this.toolbarColor = color;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        Podcast31517.activityHelper = new AndromoActivity.ParentChecker();
        Podcast31517.downloadEnabled = false;
    }

    // Brings the cache status of each playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        // Taken on the main thread, since onStop clears the screen's field while a pass may run.
        private final AudioCacheService cacheService = Podcast31517.this.cacheService;

        /**
         * Instances capture the screen's cache service at construction (see the field), so
         * startCacheSync must run on the main thread after the service is bound.
         */
        public CacheSyncTask() {
        }

        /**
         * Runs on a background thread, reading playlist through the outer instance. It only calls
         * the cache service it was created with and reports whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Works through the playlist in order. For each row with a cache entry, it clears keep
            // when the file is gone or storage is unreadable. It marks DOWNLOADED entries as kept
            // when the file exists, and otherwise resets them to NONE. With a bound player, it
            // also starts queued downloads and sets the playing row's status. The loop checks
            // isCancelled before each item.
            Playlist currentPlaylist = Podcast31517.this.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.cacheService != null) {
                boolean storageReadable = ConnectionChecker.isStorageReadable();
                boolean downloadAllowed = ConnectionChecker.isDownloadAllowed();
                if ((Podcast31517.this.audioService) != null) {
                    boolean isThisPlaylist = Podcast31517.this.playlist.isSamePlaylist(Podcast31517.this.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared against
                    // instead of the service's item.
                    AudioItem playingItem = isThisPlaylist ? Podcast31517.this.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = Podcast31517.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < numItems && !this.isCancelled(); ++i) {
                        AudioItem playlistItem = Podcast31517.this.playlist.getItem(i);
                        if ((playlistItem) != null) {
                            String fromUri = playlistItem.uri;
                            boolean isPlayingItem = playlistItem.isSameItem(playingItem);
                            if (this.cacheService.hasCacheEntry(fromUri)) {
                                CacheItem cacheItem = this.cacheService.getCacheItem(fromUri);
                                if (cacheItem.keep) {
                                    // For example, a kept entry whose file was removed, or any
                                    // kept entry while storage is unreadable, loses its keep flag
                                    // and sets changed.
                                    if (!(storageReadable && Podcast31517.this.cachedFileExists(this.cacheService, cacheItem.fileName))) {
                                        this.cacheService.setKeep(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && Podcast31517.this.cachedFileExists(this.cacheService, cacheItem.fileName)) {
                                        this.cacheService.setKeep(fromUri, true);
                                    } else {
                                        this.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only when ConnectionChecker
                                // allows downloads now, and only for downloadable, non-live items.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        this.cacheService.startDownload(playlistItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !isPlayingItem)) {
                                    this.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isThisPlaylist && isPlayingItem) {
                                CacheItem.CacheState playerState;
                                // The playing row gets STREAMING or PLAYING from the player. A
                                // paused player gives PAUSED, and any other state leaves the row
                                // as it is.
                                if (Podcast31517.this.audioService.isPlaying()) {
                                    if (Podcast31517.this.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!Podcast31517.this.audioService.isPaused()) {
                                        continue;
                                    }

                                    playerState = CacheItem.CacheState.PAUSED;
                                }

                                this.cacheService.setStatus(fromUri, playerState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the keep and DOWNLOADED rules run. Status
                    // changes tied to playback need the service.
                    int numItems = Podcast31517.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < numItems && !this.isCancelled(); ++i) {
                        AudioItem playlistItem = Podcast31517.this.playlist.getItem(i);
                        if ((playlistItem) != null) {
                            String fromUri = playlistItem.uri;
                            if (this.cacheService.hasCacheEntry(fromUri)) {
                                CacheItem cacheItem = this.cacheService.getCacheItem(fromUri);
                                if (cacheItem.keep) {
                                    if (storageReadable && Podcast31517.this.cachedFileExists(this.cacheService, cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.cacheService.setKeep(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageReadable && Podcast31517.this.cachedFileExists(this.cacheService, cacheItem.fileName)) {
                                        this.cacheService.setKeep(fromUri, true);
                                    } else {
                                        this.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if ((Podcast31517.this.playlist) != null) {
                AudioCacheService service = Podcast31517.this.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when the pass changed something and was not cancelled. The
            // result is a Boolean the background pass boxed.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && Podcast31517.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast31517.this.recyclerView.getAdapter();
                if ((adapter) != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every audio broadcast is ignored unless the service is playing this screen's
            // playlist, so another playlist's progress never moves this seek bar.
            if (!Podcast31517.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.STATE");
                intent.getIntExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast31517.this.recyclerView.getAdapter();
                if ((adapter) != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.POSITION_CHANGED".equals(action)) {
                    if ((Podcast31517.this.seekBar) != null) {
                        // POSITION_CHANGED carries the position in milliseconds, defaulting to 0.
                        // It only applies while the seek bar exists.
                        int position = intent.getIntExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.SEEK_POSITION", 0);
                        Podcast31517.this.seekBar.setProgress(position);
                        Podcast31517.this.setCurrentTimeText(Podcast31517.formatTime(position));
                    }

                    return;
                }

                if ("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    return;
                }

                if (!"com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.fenmevia.quranmajeed.siddiqelminshawi.broadcast.ERROR".equals(action)) {
                        // An error message from the player replaces the status text and is saved
                        // with the instance state.
                        String msg = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.ERROR_MESSAGE");
                        if ((msg) != null) {
                            Podcast31517.this.setStatusText(msg);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change redraws the rows so download states update.
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast31517.this.recyclerView.getAdapter();
                if ((adapter) != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A delete notice toasts only when the deleted uri belongs to this playlist.
                if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                    if ((fromUri) != null && fromUri.length() > 0 && (Podcast31517.this.playlist) != null) {
                        int index = Podcast31517.this.playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast31517.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if ("com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FILENAME");
                    // Only loads of the two cache files this screen uses start a new sync pass and
                    // redraw.
                    if ((fileName) != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast31517_cache.dat"))) {
                        Podcast31517.this.startCacheSync();
                        RecyclerView.Adapter adapter = Podcast31517.this.recyclerView.getAdapter();
                        if ((adapter) != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (!"com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.CANCELLED".equals(action) && "com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.broadcast.ERROR".equals(action)) {
                    // Cache errors show their message as a toast. Null or empty messages are
                    // dropped.
                    String errorMessage = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.ERROR_MESSAGE");
                    if ((errorMessage) != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast31517.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                String fromUri = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.extra.FROM_URI");
                if ((fromUri) != null && fromUri.length() > 0 && (Podcast31517.this.playlist) != null) {
                    Podcast31517.this.playlist.indexOfUri(fromUri);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares against the old list.
                // It is true when the service has no playlist, or holds one matching the old list,
                // and only then does the service receive the new list.
                boolean isServicePlaylist = Podcast31517.this.audioService != null && (Podcast31517.this.audioService.getPlaylist() == null || Podcast31517.this.audioService.getPlaylist().isSamePlaylist(Podcast31517.this.playlist));
                // A loaded list always has its repeat mode reset to OFF. The shuffle mode comes
                // from getPlayOrder, called before the list is replaced, so the old list's shuffle
                // mode carries over.
                Playlist.RepeatMode repeatMode = Podcast31517.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffle = Podcast31517.this.getPlayOrder();
                Playlist loadedPlaylist = Podcast31517_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Podcast31517.this.playlist = loadedPlaylist;
                    Podcast31517.this.playlist.repeatMode = repeatMode;
                    Podcast31517.this.playlist.shuffleMode = shuffle;
                    Podcast31517.this.syncServicePlaylist(Podcast31517.this.playlist);
                    Podcast31517.this.refreshListAdapter();
                    // The freshly loaded list is saved again through the manager.
                    Podcast31517.this.savePlaylist();
                    if (isServicePlaylist) {
                        Podcast31517.this.audioService.setPlaylist(Podcast31517.this.playlist);
                        Podcast31517.this.audioService.playerType = 2;
                    }

                    Podcast31517.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is expanded from resources
                // instead.
                Podcast31517.this.expandPlaylist();
            } else if ("com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = Podcast31517.this.audioService != null && (Podcast31517.this.audioService.getPlaylist() == null || Podcast31517.this.audioService.getPlaylist().isSamePlaylist(Podcast31517.this.playlist));
                Playlist.RepeatMode repeatMode = Podcast31517.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffle = Podcast31517.this.getPlayOrder();
                Playlist loadedPlaylist = Podcast31517_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Podcast31517.this.playlist = loadedPlaylist;
                    Podcast31517.this.playlist.repeatMode = repeatMode;
                    Podcast31517.this.playlist.shuffleMode = shuffle;
                    Podcast31517.this.syncServicePlaylist(Podcast31517.this.playlist);
                    // Unlike the LOADED branch, no save follows here, because expandPlaylist asks
                    // the manager to save after expanding.
                    Podcast31517.this.refreshListAdapter();
                    if (isServicePlaylist) {
                        Podcast31517.this.audioService.setPlaylist(Podcast31517.this.playlist);
                        Podcast31517.this.audioService.playerType = 2;
                    }

                    Podcast31517.this.supportInvalidateOptionsMenu();
                }

                // The refresh animation stops on PLAYLIST_EXPANDED even when the manager returned
                // no playlist.
                Podcast31517.this.stopRefreshAnimation();
            } else if (!"com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31517.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.fenmevia.quranmajeed.siddiqelminshawi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be the name of a PlaylistManagerStatus constant. Enum
                    // valueOf throws IllegalArgumentException for any other string. Only
                    // ERROR_EXPANDING has an effect: it stops the refresh animation.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Podcast31517.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
