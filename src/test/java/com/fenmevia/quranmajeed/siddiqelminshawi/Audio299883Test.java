/*
 * Robolectric tests that drive the Audio299883 screen through its list rows, player buttons,
 * toolbar menu and long-press context menu. They check its views, AudioService state, toasts,
 * started intents, playlist broadcasts, and the sound files and defaults. Before each test, setUp
 * calls Host.startServer and Host.decodeAll and makes a new Host. Each test opens the screen with
 * start, which waits until the bound row titles equal ROWS. The controller field lets a test
 * pause, stop and destroy the screen and open a fresh one, checking what is kept across screens.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio299883Test {

    /**
     * Uri of the third row's track. Tests use it as the data-source key for injected errors and
     * tags, and expect it at the end of the toolbar share text.
     */
    private static final String REMOTE = "http://127.0.0.1:8099/audio/track3.wav";
    /**
     * Row titles in adapter order. In the sound tests rows 0 to 2 give track1.wav to track3.wav,
     * row 2 being the remote file, and row 3 is the live stream.
     */
    private static final List<String> ROWS = Arrays.asList("Surah Al-Fatiha", "Surah Al-Ikhlas", "Surah Yasin",
            "Quran Radio (live)", "track1", "track2", "track3");

    private Host host;
    /**
     * Replaced by every start, so it always drives the most recently opened screen.
     */
    private ActivityController<Audio299883> controller;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Host.decodeAll();
        host = new Host();
    }

    @After
    public void tearDown() {
        // Resets DataSource, which undoes the file-descriptor transform installed by the tag test.
        DataSource.reset();
    }

    private Audio299883 start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), Audio299883.class));
    }

    private Audio299883 start(Intent intent) {
        // setup takes the activity through create, start and resume. The rows are then waited for,
        // and another 500 ms is run for pending work, rather than being asserted at once.
        controller = Robolectric.buildActivity(Audio299883.class, intent).setup();
        host.runUntil(() -> rows(controller.get()).equals(ROWS));
        host.run(500);
        return controller.get();
    }

    @Test
    public void startsWithTheExpandedListThenLoadsTheSavedOneAndRefreshExpandsAgain() {
        List<String> broadcasts = managerBroadcasts();
        Audio299883 activity = start();
        assertEquals("Recitations", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(ROWS, rows(activity));
        assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_EXPANDED"));

        // A second screen must load the saved playlist rather than expand it again, so
        // PLAYLIST_LOADED is expected and PLAYLIST_EXPANDED is not.
        controller.pause().stop().destroy();
        host.run(500);
        broadcasts.clear();
        activity = start();
        assertEquals(ROWS, rows(activity));
        assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_LOADED"));
        assertFalse(broadcasts.toString(), broadcasts.contains("PLAYLIST_EXPANDED"));

        broadcasts.clear();
        // Refresh must expand again, which the test waits for as a PLAYLIST_EXPANDED broadcast
        // before comparing rows.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        host.runUntil(() -> broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(ROWS, rows(activity));
    }

    @Test
    public void tappingARowPlaysItAndTheTimeRuns() {
        Audio299883 activity = start();
        row(activity, 0).performClick();
        host.run(500);
        // Advancing the main looper by three seconds lets the position updates run, so the time
        // reaches at least 0:02 and the seek bar 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Surah Al-Fatiha", text(activity, R.id.track_title));
        // The first track is 30 seconds long.
        assertEquals("0:30", text(activity, R.id.time_total));
        // A string comparison works here because both values are m:ss with a single minute digit,
        // e.g. "0:03" compares above "0:02".
        assertTrue(text(activity, R.id.time_current), text(activity, R.id.time_current).compareTo("0:02") >= 0);
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
    }

    @Test
    public void controlsPausePlaySkipAndSeek() {
        Audio299883 activity = start();
        AudioService service = host.service(AudioService.class);
        row(activity, 0).performClick();
        host.run(500);

        activity.findViewById(R.id.pause).performClick();
        host.run(100);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: after 600 ms it is invisible, and 500 ms later it
        // is visible again.
        View time = activity.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        activity.findViewById(R.id.play).performClick();
        host.run(200);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        activity.findViewById(R.id.next).performClick();
        host.run(500);
        assertEquals("Surah Al-Ikhlas", text(activity, R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        host.run(500);
        assertEquals("Surah Al-Fatiha", text(activity, R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true) to 20000 ms, which must seek the
        // service and show 0:20.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getCurrentPosition() >= 20000);
        assertEquals("0:20", text(activity, R.id.time_current));
    }

    @Test
    public void reopeningFromTheNotificationAutoplaysOnlyWhenStopped() {
        AudioService service = host.service(AudioService.class);
        // AutoPlayTrack holds a row index: 1 starts Surah Al-Ikhlas on a stopped service.
        Audio299883 activity = start(new Intent(RuntimeEnvironment.getApplication(), Audio299883.class).putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Surah Al-Ikhlas", text(activity, R.id.track_title));

        controller.pause().stop().destroy();
        host.run(500);
        // With Al-Ikhlas already playing, the extra naming row 2 must not switch tracks.
        activity = start(new Intent(RuntimeEnvironment.getApplication(), Audio299883.class).putExtra("AutoPlayTrack", 2));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Surah Al-Ikhlas", service.getCurrentTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tappingThePlaybackNotificationOpensTheScreen() throws Exception {
        Audio299883 activity = start();
        row(activity, 1).performClick();
        host.run(500);
        // Sends the content intent of the last foreground notification. The intent it launched is
        // then started on a fresh screen, which must show the playing track.
        shadowOf(host.service(AudioService.class)).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Audio299883.class.getName(), opened.getComponent().getClassName());
        controller.pause().stop().destroy();
        assertEquals("Surah Al-Ikhlas", text(start(opened), R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBeOpenedLeavesItsErrorAsTheTitle() {
        // Makes the shadow player throw on the remote track, so playing row 2 leaves the exception
        // message as the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new java.io.IOException("Cannot open track3.wav"));
        Audio299883 activity = start();
        row(activity, 2).performClick();
        host.run(500);
        assertEquals("Cannot open track3.wav", text(activity, R.id.track_title));
    }

    @Test
    public void modesChangeFromIndicatorsAndMenuAndAreKept() {
        Audio299883 activity = start();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(activity, R.id.indicator_repeat));

        // The repeat item reports itself handled and switches the indicator from the repeat-one
        // icon to repeat-all.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all)));
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(activity, R.id.indicator_repeat));
        // The shuffle items change the mode but report the item as not handled.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off)));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.service(AudioService.class).getShuffleMode());
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on)));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());

        // After the screen is recreated, the menu checks and the service's repeat mode show both
        // modes were kept. One more tap on the indicator from repeat-all turns repeat off.
        controller.pause().stop().destroy();
        host.run(500);
        activity = start();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndARemoteFile() {
        // Every file-descriptor source maps to the key "asset", so the four tags below apply to
        // whichever asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Fatiha");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Al-Minshawi");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Murattal");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1960");
        // The remote file gets only artist and year, so its dialog must hide the album line and
        // fill the title from the row.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Al-Minshawi");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1962");
        Audio299883 activity = start();

        Dialog info = contextItem(activity, 0, R.string.audio_context_menu_track_info);
        assertEquals("Al-Fatiha", text(info, R.id.title_text));
        assertEquals("Al-Minshawi", text(info, R.id.artist_text));
        assertEquals("Murattal", text(info, R.id.album_text));
        assertEquals("1960", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Robolectric's showDialog prepares a managed dialog only when it creates it, so a new screen shows the next one.
        controller.pause().stop().destroy();
        activity = start();
        info = contextItem(activity, 2, R.string.audio_context_menu_track_info);
        assertEquals("Surah Yasin", text(info, R.id.title_text));
        assertEquals("Al-Minshawi", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("1962", text(info, R.id.year_text));
        assertEquals("Yasin, streamed from the recitation server.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheLiveStreamStatus() {
        Audio299883 activity = start();
        Dialog info = contextItem(activity, 3, R.string.audio_context_menu_track_info);
        // The live row's title text begins with the row title and a blank line; the rest comes
        // from the served status and is not matched exactly.
        assertTrue(text(info, R.id.title_text), text(info, R.id.title_text).startsWith("Quran Radio (live)\n\nStub tone "));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online) + "\n"));
        // The status starts with the online string and includes listener counts and a kbps
        // bitrate, as parsed from the status fields.
        assertTrue(status, status.matches("(?s).*\\d+ listeners, \\d+ unique\n.*\\d+ kbps"));
    }

    @Test
    public void soundItemsSetTheTrackOnceWriteSettingsIsAllowed() {
        // Write settings, storage permission, mounted storage and the provider below must all be
        // present for the sound items to finish.
        allowWriteSettings();
        Audio299883 activity = start();
        contextItem(activity, 1, R.string.audio_context_menu_ringtone);
        contextItem(activity, 2, R.string.audio_context_menu_notification_sound);
        contextItem(activity, 0, R.string.audio_context_menu_alarm_sound);
        // Two seconds of background work let the three sound jobs copy their files and set their
        // defaults.
        host.run(2000);

        assertSound(activity, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track2.wav");
        assertSound(activity, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track3.wav");
        assertSound(activity, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track1.wav");

        // A live stream cannot become a sound. The item only shows a toast naming the sound type.
        contextItem(activity, 3, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundItemAsksForWriteSettingsAndGoesOnWhenAllowed() {
        allowWriteSettings();
        // With the app op ignored, the screen must ask for write settings before going on.
        setWriteSettings(AppOpsManager.MODE_IGNORED);
        Audio299883 activity = start();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog)
                contextItem(activity, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the system write-settings screen for this package and expects
        // a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // The op is allowed before RESULT_OK is delivered, so the pending notification-sound
        // request can go on.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.run(1500);
        assertSound(activity, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track1.wav");
    }

    @Test
    public void ringtoneNeedsAPhoneAndSoundsNeedMountedStorage() {
        allowWriteSettings();
        // With no phone, the ringtone item must be left out of the context menu, while the alarm
        // item remains.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Audio299883 activity = start();
        assertTrue(row(activity, 0).performLongClick());
        assertFalse(menuTitles().contains(activity.getString(R.string.audio_context_menu_ringtone)));
        ShadowDialog.getLatestDialog().dismiss();

        // Unmounted storage stops the alarm sound with a toast and leaves no default alarm uri.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheTrackAndStopStops() {
        Audio299883 activity = start();
        // From the context menu, row 1 is shared as title text only. After playing the remote row,
        // the toolbar share appends REMOTE.
        contextItem(activity, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Surah Al-Ikhlas", share.getStringExtra(Intent.EXTRA_TEXT));

        row(activity, 2).performClick();
        host.run(500);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Surah Yasin " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

        // Stop must return the service to Stopped, show the play button and reset the current time
        // to 0:00.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        host.run(200);
        assertEquals(AudioService.PlaybackState.Stopped, host.service(AudioService.class).getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package in the shadow AppOpsManager.
     */
    private static void setWriteSettings(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void allowWriteSettings() {
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the provider below under the MediaStore authority, so the ringtone service's
        // delete and insert calls reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** The device's media store as the ringtone service uses it: inserts get an id, deletes of no rows remove nothing. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Counts inserts for the lifetime of one registered provider.
         */
        private int nextId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each insert appends the next id, 1, 2, 3 and so on, and never returns null, so the
            // service's refused-insert path never runs here.
            return ContentUris.withAppendedId(uri, ++nextId);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Reports zero rows deleted, as for a store with no earlier entry.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // addToMediaStore only deletes and inserts, so query, update and getType answer with
            // empty values.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private static void assertSound(Context context, int type, String folder, String file) {
        // A sound counts as set when the type has a non-null default uri and the copy exists in
        // that type's public folder under the track's file name.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, type));
        assertTrue(new java.io.File(Environment.getExternalStoragePublicDirectory(folder), file).isFile());
    }

    private static List<String> menuTitles() {
        // Expects the latest dialog to be the context menu's AlertDialog and collects its item
        // texts.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** Long-presses the row and picks the item of its context menu; returns the dialog shown afterwards. */
    private Dialog contextItem(Audio299883 activity, int index, int titleRes) {
        // The long press must be handled and show the context menu as the latest AlertDialog.
        // Items are matched by their text.
        assertTrue(row(activity, index).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        String title = activity.getString(titleRes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                shadowOf(list).performItemClick(i);
                host.run(1500);
                Dialog latest = ShadowDialog.getLatestDialog();
                // Null means no new dialog appeared after the click and 1.5 s of work, as for
                // items that only start work, share or toast.
                return latest == menu ? null : latest;
            }
        }
        // Fails the test when the row's menu lacks the item.
        throw new AssertionError(title + " not in the menu of row " + index);
    }

    /** Records the playlist manager's broadcasts as the screen receives them. */
    private static List<String> managerBroadcasts() {
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // A filter that lists CATEGORY_DEFAULT matches intents that carry that category as well as
        // intents with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(Audio299883_PlaylistManager.BROADCAST_PREFIX + name);
        }
        // Nothing unregisters the receiver, so it keeps recording through every screen a test
        // opens.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores each action without BROADCAST_PREFIX, e.g. the prefixed PLAYLIST_LOADED
                // action is recorded as PLAYLIST_LOADED.
                received.add(intent.getAction().substring(Audio299883_PlaylistManager.BROADCAST_PREFIX.length()));
            }
        }, filter);
        return received;
    }

    private static View row(Audio299883 activity, int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Only positions with a laid-out holder are found. Any other index yields null and a
        // NullPointerException.
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Titles of the list's rows, as the adapter binds them (the screen shows only the first few); none before it has one. */
    private static List<String> rows(Audio299883 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        AudioTrackAdapter adapter = (AudioTrackAdapter) recycler.getAdapter();
        List<String> titles = new ArrayList<>();
        // Binding a fresh holder per position reads every title, on screen or not. Before the
        // adapter exists the list is empty, so it cannot equal ROWS.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioTrackAdapter.TrackHolder holder = adapter.createViewHolder(recycler, 0);
            adapter.bindViewHolder(holder, i);
            titles.add(holder.title.getText().toString());
        }
        return titles;
    }

    private static int iconOf(Audio299883 activity, int id) {
        // Returns the resource id the indicator's drawable was created from, which tells the
        // repeat-one icon from repeat-all.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Audio299883 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // The view must also be visible, so a hidden line fails the test instead of yielding its
        // old text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
