/*
 * Robolectric tests for the Podcast31518 list screen, plus static helpers that
 * Podcast31518EpisodeTest also uses. open builds the activity and waits for three rows. pick
 * long-presses a view and selects a context menu item by string resource, and await polls a
 * condition while advancing host.run in 100 ms steps. The tests cover feed versus saved-list
 * loading through the manager's local broadcasts, the row menu for streamed and downloaded
 * episodes, the options menu, and the cache sync after a restart. downloaded fakes a finished
 * download by setting cache status and keep and creating an empty file.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Podcast31518Test {

    /**
     * Prefix of the manager's broadcast actions; managerBroadcasts strips it so tests compare bare
     * names such as PLAYLIST_LOADED.
     */
    private static final String MANAGER = "com.fenmevia.quranmajeed.siddiqelminshawi.Podcast31518.PlaylistManager.broadcast.";

    private Host host;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Host.decodeAll();
        // The cache maps and the manager's list are static: drop what an earlier test left.
        AudioCacheService.putCacheMap(Podcast31518.AUDIO_CACHE_DAT, null);
        Podcast31518_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
    }

    @Test
    public void showsTheFeedEpisodesThenLoadsTheSavedListAndRefreshExpandsItAgain() {
        // The receiver is registered before the first open, so the broadcasts from the initial
        // feed expansion are recorded.
        List<String> broadcasts = managerBroadcasts();
        ActivityController<Podcast31518> first = open(host);
        assertEquals(Arrays.asList("track1", "track2", "track3"), rowTitles(first.get()));
        assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));
        // Waiting for SAVED before destroying ensures the second open finds a saved list.
        await(host, () -> Podcast31518_PlaylistManager.getStatus(first.get()) == PlaylistManagerStatus.SAVED);
        first.pause().stop().destroy();

        // Clearing leaves only the second activity's broadcasts, which must include a load and no
        // expansion.
        broadcasts.clear();
        Podcast31518 second = open(host).get();
        assertEquals(Arrays.asList("track1", "track2", "track3"), rowTitles(second));
        assertTrue(broadcasts.contains("PLAYLIST_LOADED"));
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));

        // Refresh should expand the feed again even though a saved list was loaded.
        shadowOf(second).clickMenuItem(R.id.refresh);
        await(host, () -> broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(Arrays.asList("track1", "track2", "track3"), rowTitles(second));
    }

    @Test
    public void rowMenuPlaysPausesRewindsAndStops() {
        Podcast31518 activity = open(host).get();
        AudioService service = host.service(AudioService.class);

        // Streaming row 2 and then row 0 checks that the second choice replaces the current item
        // with track1.
        pick(host, row(activity, 2), R.string.audio_context_menu_stream);
        await(host, service::isPrepared);
        pick(host, row(activity, 0), R.string.audio_context_menu_stream);
        await(host, service::isPrepared);
        assertEquals("track1", service.getCurrentItem().title);
        // Letting 1500 ms run makes the position greater than zero at the pause check.
        host.run(1500);

        pick(host, row(activity, 0), R.string.audio_context_menu_pause);
        // pick already ran the host for 200 ms, so the pause can be checked directly.
        assertTrue(service.isPaused());
        assertTrue(service.getCurrentPosition() > 0);

        pick(host, row(activity, 0), R.string.audio_context_menu_rewind);
        assertEquals(0, service.getCurrentPosition());

        pick(host, row(activity, 0), R.string.audio_context_menu_stop);
        assertTrue(service.isStopped());
        // the episode that playback left offers Stream again
        pick(host, row(activity, 2), R.string.audio_context_menu_stream);
    }

    @Test
    public void rowMenuOfADownloadedEpisodePlaysItsFileAndDeletesIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast31518 activity = open(host).get();
        AudioService service = host.service(AudioService.class);
        // Faking a finished download for row 2 is expected to turn its menu entry from Stream into
        // Play, which plays from the cache.
        File file = downloaded(uri(activity, 2));

        pick(host, row(activity, 2), R.string.audio_context_menu_play);
        await(host, service::isPrepared);
        assertEquals("track3", service.getCurrentItem().title);
        assertTrue(service.isPlayingFromCache());

        pick(host, row(activity, 2), R.string.audio_context_menu_delete);
        await(host, () -> !file.exists());
        assertFalse(host.service(AudioCacheService.class).isCached(service.getCurrentItem().uri));
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackSetsRepeatAndShuffleStopsAndOpensPreferences() {
        Podcast31518 activity = open(host).get();
        ShadowActivity screen = shadowOf(activity);
        AudioService service = host.service(AudioService.class);

        // With nothing playing, goto_current_track should show the no_current_track toast and
        // start nothing.
        screen.clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        pick(host, row(activity, 1), R.string.audio_context_menu_stream);
        await(host, service::isPrepared);
        screen.clickMenuItem(R.id.goto_current_track);
        Intent episode = screen.getNextStartedActivity();
        assertEquals(Podcast31518_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        // The two arrays are parallel: each menu item must set the mode at the same index and
        // store its name under REPEAT_MODE.
        int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            screen.clickMenuItem(items[i]);
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), activity.getSharedPreferences(
                    "com.fenmevia.quranmajeed.siddiqelminshawi.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }

        screen.clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screen.clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        screen.clickMenuItem(R.id.stop);
        host.run(100);
        assertTrue(service.isStopped());

        screen.clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onTheNextStartTheCacheSyncKeepsDownloadsWhoseFileIsThereAndDropsTheOthers() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Podcast31518> controller = open(host);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String present = uri(controller.get(), 0);
        String missing = uri(controller.get(), 1);
        downloaded(present);
        // Clearing keep for the present entry shows that the sync keeps it because its file
        // exists, not because of the flag.
        cache.setKeep(present, false);
        // The missing entry is recorded as downloaded, and then its file is removed.
        assertTrue(downloaded(missing).delete());

        // Restarting and resuming runs the sync, which should keep present, drop missing, and show
        // row 0 as downloaded.
        controller.pause().stop().restart().resume();
        await(host, () -> cache.isCached(present) && !cache.isCached(missing));
        assertEquals(controller.get().getString(R.string.status_downloaded),
                ((TextView) row(controller.get(), 0).findViewById(R.id.episode_status)).getText().toString());
    }

    /** Opens the list screen and waits until the feed's three episodes are shown. */
    static ActivityController<Podcast31518> open(Host host) {
        ActivityController<Podcast31518> controller = Robolectric.buildActivity(Podcast31518.class).setup();
        // Rows are counted from attached RecyclerView children, so the wait ends once three rows
        // are laid out.
        await(host, () -> rowTitles(controller.get()).size() == 3);
        return controller;
    }

    private static String uri(Podcast31518 activity, int position) {
        return ((AudioItem) ((EpisodeAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position)).uri;
    }

    /** Records the episode in the cache as a finished download leaves it, with its file. */
    private File downloaded(String uri) throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        cache.setKeep(uri, true);
        File file = new File(cache.getFilePath(uri));
        // createNewFile returns false if the file already exists, so the assertion also checks
        // that no earlier file was left; the file is empty.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    static List<String> rowTitles(Podcast31518 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only attached children are read, in layout order, so the list matches adapter order only
        // while every row fits on screen.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.episode_title)).getText().toString());
        }
        return titles;
    }

    static View row(Podcast31518 activity, int position) {
        // A child index equals the adapter position only while the list is unscrolled and row 0 is
        // the first child.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** Long-presses the view, picks the context menu item with the given title and runs what it started. */
    static void pick(Host host, View view, int titleRes) {
        assertTrue(view.performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String title = view.getContext().getString(titleRes);
        ListAdapter items = dialog.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            // Each adapter item is compared through its String.valueOf form with the resolved
            // title.
            titles.add(String.valueOf(items.getItem(i)));
        }
        assertTrue(title + " in " + titles, titles.contains(title));
        shadowOf(dialog).clickOnItem(titles.indexOf(title));
        host.run(200);
    }

    static void await(Host host, BooleanSupplier condition) {
        // The wait is capped at 150 polls of 100 ms, 15000 ms of host time, and the final
        // assertion fails if the condition is still false.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            host.run(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static List<String> managerBroadcasts() {
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + name);
        }
        // An intent with categories matches only if the filter lists every one, so DEFAULT is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);
        return actions;
    }
}
