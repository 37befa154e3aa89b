/*
 * Drives the three playlist manager services with the intents their screens send, calling
 * onHandleIntent directly while the stub server, started once before the class, serves the feed. A
 * local broadcast receiver turns each manager broadcast into a short string: the last segment of
 * the action, plus any STATUS extra. These strings are collected in events, so tests compare the
 * exact order of outcomes. After each test, the managers' current playlists, the default proxy
 * selector and the default locale are reset. These are process-wide and would otherwise carry over
 * into the next test. Helpers map a screen name to its manager class and to its static getter and
 * setter, whose names differ between managers.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The three playlist managers, driven with the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    static final String P = "com.fenmevia.quranmajeed.siddiqelminshawi.";
    /**
     * X is the prefix of the extra keys used here; for example, X + "FILENAME" carries the file
     * name.
     */
    static final String X = P + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ProxySelector proxySelector = ProxySelector.getDefault();
    private final Locale locale = Locale.getDefault();
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Keeps only the text after the last dot. P +
            // "Audio299883.PlaylistManager.broadcast.ERROR" becomes "ERROR", and with a STATUS of
            // ERROR_SAVING the entry is "ERROR ERROR_SAVING".
            String name = action.substring(action.lastIndexOf('.') + 1);
            if (intent.hasExtra(X + "STATUS"))
                name += " " + intent.getStringExtra(X + "STATUS");
            events.add(name);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        Host.startServer();
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Five broadcast names for each of three screens give fifteen actions, so the receiver
        // hears whichever manager a test drives.
        for (String screen : new String[] {"Audio299883", "Podcast31517", "Podcast31518"})
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
        // A filter without this category would reject broadcasts that carry CATEGORY_DEFAULT.
        // Intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Tests replace these process-wide defaults. Restoring them keeps later tests from
        // fetching through the cancelling selector or parsing under the Arabic locale.
        ProxySelector.setDefault(proxySelector);
        Locale.setDefault(locale);
        // The current playlists are set through static setters, so they outlive the test instance;
        // null gives the next test a clean start.
        Audio299883_PlaylistManager.setCurrentPlaylist(null);
        Podcast31517_PlaylistManager.setLoadedPlaylist(null);
        Podcast31518_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void expandBuildsTheListWithTheFeedEpisodesAndSavesIt() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio299883/playlist_0";
        // The playlist starts with no items. EXPAND must fill it from the resource arrays and the
        // feed while keeping its id.
        Audio299883_PlaylistManager.setCurrentPlaylist(builder.build());

        handle(Audio299883_PlaylistManager.class, expandIntent("Audio299883", "Audio299883_playlist.json"));

        // PLAYLIST_SAVED follows PLAYLIST_EXPANDED because the intent sets SAVE_AFTER_EXPANDING.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        Playlist expanded = Audio299883_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio299883/playlist_0", expanded.playlistId);
        // The first four entries come from the resource arrays: two bundled assets, one remote
        // file and one live stream. The feed's entries follow, one per stub media file.
        List<String> expected = new ArrayList<>(Arrays.asList(
                "ASSET track1.wav Surah Al-Fatiha",
                "ASSET track2.wav Surah Al-Ikhlas",
                "REMOTE_FILE http://127.0.0.1:8099/audio/track3.wav Surah Yasin",
                "LIVE_STREAM http://127.0.0.1:8099/live Quran Radio (live)"));
        for (String name : new String[] {"track1", "track2", "track3"}) {
            File file = new File("stubs/media/" + name + ".wav");
            // The feed date is compared at whole-second precision. A modification time of 1234567
            // ms, for example, is expected as 1234000.
            expected.add("REMOTE_FILE http://127.0.0.1:8099/audio/" + name + ".wav " + name + " | "
                    + name + ".wav, " + file.length() + " bytes | " + file.lastModified() / 1000 * 1000);
        }
        List<String> actual = new ArrayList<>();
        for (AudioItem item : expanded.items) {
            String line = item.type + " " + item.uri + " " + item.title;
            // Only items with a release date, which here are the feed's items, get the description
            // and parsed time appended; resource items keep the short form.
            if (item.releaseDate != null)
                line += " | " + item.description + " | " + DateParser.parse(item.releaseDate).getTime();
            actual.add(line);
        }
        assertEquals(expected, actual);
        // The save writes the named file into the app's private files directory.
        assertTrue(app.getFileStreamPath("Audio299883_playlist.json").isFile());
    }

    @Test
    public void loadReadsTheSavedListBackAndTellsWhyNot() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio299883/playlist_0";
        // fromResources fills the list from the same four arrays the EXPAND intent names, so the
        // saved list has items and descriptions worth comparing.
        Playlist saved = builder.fromResources(app, R.array.Audio299883_track_files, R.array.Audio299883_track_titles,
                R.array.Audio299883_track_descriptions, R.array.Audio299883_track_types).build();
        Audio299883_PlaylistManager.setCurrentPlaylist(saved);
        handle(Audio299883_PlaylistManager.class, intent("Audio299883", "SAVE", "Audio299883_playlist.json"));
        // Clearing the current list makes the next LOAD read the file instead of reusing the
        // object in memory.
        Audio299883_PlaylistManager.setCurrentPlaylist(null);

        handle(Audio299883_PlaylistManager.class, Audio299883_PlaylistManager.buildLoadIntent(app, "Audio299883_playlist.json"));
        Playlist loaded = Audio299883_PlaylistManager.getCurrentPlaylist();
        // A different object with the same id and item lines shows that the list made the round
        // trip through the file.
        assertNotSame(saved, loaded);
        assertEquals("Audio299883/playlist_0", loaded.playlistId);
        assertEquals(describe(saved), describe(loaded));

        // A file that was never written ends in NOT_FOUND.
        handle(Audio299883_PlaylistManager.class, Audio299883_PlaylistManager.buildLoadIntent(app, "missing.json"));
        // The sleep lets the saved list become older than 1 ms, so a maximum age of 1 ms makes
        // this LOAD report STALE.
        Thread.sleep(5);
        Intent stale = intent("Audio299883", "LOAD", "Audio299883_playlist.json").putExtra(X + "MAX_AGE_MILLISECS", 1L);
        handle(Audio299883_PlaylistManager.class, stale);
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE"), events);
    }

    @Test
    public void unreachableFeedAndEmptyFilenamesEndInErrors() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast31517/podcast_playlist_1";
        Podcast31517_PlaylistManager.setLoadedPlaylist(builder.build());
        // the first entry of these files ("track1.wav") is no feed address that can be fetched
        Intent expand = expandIntent("Podcast31517", "Podcast31517_playlist.json")
                .putExtra(X + "FILES_RES_ID", R.array.Audio299883_track_files);

        handle(Podcast31517_PlaylistManager.class, expand);
        // An empty file name makes LOAD and SAVE fail too, each with its own status.
        handle(Podcast31517_PlaylistManager.class, intent("Podcast31517", "LOAD", ""));
        handle(Podcast31517_PlaylistManager.class, intent("Podcast31517", "SAVE", ""));

        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_LOADING", "ERROR ERROR_SAVING"), events);
        // The failed expand leaves the loaded list empty as it was, and nothing reaches the files
        // directory.
        assertEquals(0, Podcast31517_PlaylistManager.getLoadedPlaylist().size());
        assertEquals(0, app.fileList().length);
    }

    @Test
    public void cancelStopsARunningExpandAndTheStatusFollowsEachStep() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast31518/podcast_playlist_2";
        Playlist unexpanded = builder.build();
        Podcast31518_PlaylistManager.setCurrentPlaylist(unexpanded);
        List<String> steps = new ArrayList<>();
        // Each entry records the status, then three flags: L for loading or expanding, S for
        // saving or expanding, E for expanding. A dash marks a flag that is false.
        SharedPreferences.OnSharedPreferenceChangeListener recorder = (prefs, key) -> steps.add(
                Podcast31518_PlaylistManager.getStatus(app)
                        + (Podcast31518_PlaylistManager.isLoadingOrExpanding(app) ? " L" : " -")
                        + (Podcast31518_PlaylistManager.isSavingOrExpanding(app) ? "S" : "-")
                        + (Podcast31518_PlaylistManager.isExpanding(app) ? "E" : "-"));
        // The listener sits on the manager's own preferences file, and the expected steps show
        // each status write reaching it.
        app.getSharedPreferences(P + "Podcast31518.PlaylistManager", 0).registerOnSharedPreferenceChangeListener(recorder);
        // One instance is created and called directly, so the CANCEL sent from the selector
        // reaches the same object that runs the expand.
        Podcast31518_PlaylistManager manager = Robolectric.buildService(Podcast31518_PlaylistManager.class).create().get();
        // the CANCEL comes in while the manager is fetching the feed
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // The default ProxySelector is consulted when the feed URL is opened, so this
                // CANCEL arrives while the fetch is under way.
                manager.onStartCommand(intent("Podcast31518", "CANCEL", null), 0, 2);
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });

        // Runs on the test thread, so the expand, and the cancel inside it, finish before the call
        // returns.
        manager.onHandleIntent(expandIntent("Podcast31518", "Podcast31518_playlist.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), events);
        // The cancelled expand keeps the original object as current and writes no file.
        assertSame(unexpanded, Podcast31518_PlaylistManager.getCurrentPlaylist());
        assertEquals(0, app.fileList().length);

        handle(Podcast31518_PlaylistManager.class, intent("Podcast31518", "SAVE", "Podcast31518_playlist.json"));
        handle(Podcast31518_PlaylistManager.class, Podcast31518_PlaylistManager.createLoadIntent(app, "Podcast31518_playlist.json"));
        // EXPANDING sets all three flags, SAVING sets only S, and LOADING sets only L.
        // CANCELLED_EXPANDING, SAVED and FRESH clear them. One expand, one save and one load give
        // these six writes in this order.
        assertEquals(Arrays.asList("EXPANDING LSE", "CANCELLED_EXPANDING ---", "SAVING -S-", "SAVED ---",
                "LOADING L--", "FRESH ---"), steps);
    }

    @Test
    public void expandHandsTheExpandedListToTheServiceThatHoldsTheOldOne() throws Exception {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        for (String screen : new String[] {"Audio299883", "Podcast31517", "Podcast31518"}) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.id = screen + "/playlist_0";
            Playlist unexpanded = builder.build();
            setCurrent(screen, unexpanded);
            // The service holds the unexpanded object, and the test checks that after EXPAND it
            // holds the expanded one instead.
            service.setPlaylist(unexpanded);

            // The file name is empty; only the hand-over to the service is checked here.
            handle(managerClass(screen), expandIntent(screen, ""));
            Playlist expanded = current(screen);
            assertNotSame(unexpanded, expanded);
            assertSame(expanded, service.getPlaylist());
        }
    }

    @Test
    public void anExpandWithoutTheDescriptionsArrayEndsInOneError() throws Exception {
        for (String screen : new String[] {"Audio299883", "Podcast31517", "Podcast31518"}) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.id = screen + "/playlist_0";
            setCurrent(screen, builder.build());
            // Resource id 0 names no array. Reading the descriptions therefore fails, and each
            // manager sends one ERROR_EXPANDING and neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED.
            handle(managerClass(screen), expandIntent(screen, "").putExtra(X + "DESCRIPTIONS_RES_ID", 0));
        }

        assertEquals(Collections.nCopies(3, "ERROR ERROR_EXPANDING"), events);
        // The last manager's status stays at ERROR_EXPANDING after the failure.
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, Podcast31518_PlaylistManager.getStatus(app));
    }

    @Test
    public void feedDatesParseInTheirFormsWhateverTheDeviceLanguage() {
        // Under an Arabic default locale, locale-dependent day and month names would not match the
        // English feed text, so the parser must fix its own locale.
        Locale.setDefault(new Locale("ar", "EG"));
        long expected = 1797426465000L; // 2026-12-16 13:07:45 GMT
        assertEquals(expected, DateParser.parse("Wed, 16 Dec 2026 13:07:45 GMT").getTime());
        // A leading space, no weekday and a +0200 offset: 15:07:45 at +0200 is the same instant as
        // 13:07:45 GMT.
        assertEquals(expected, DateParser.parse(" 16 Dec 2026 15:07:45 +0200").getTime());
        // Without seconds the time falls on the whole minute, 45 s earlier, hence expected -
        // 45000.
        assertEquals(expected - 45000, DateParser.parse("Wed, 16 Dec 2026 13:07 GMT").getTime());
        // A date-only string and null both yield null rather than an exception.
        assertNull(DateParser.parse("2026-12-16"));
        assertNull(DateParser.parse(null));
    }

    private static Class<? extends IntentService> managerClass(String screen) {
        // Any name that is not one of the first two falls through to the Podcast31518 manager.
        return "Audio299883".equals(screen) ? Audio299883_PlaylistManager.class
                : "Podcast31517".equals(screen) ? Podcast31517_PlaylistManager.class : Podcast31518_PlaylistManager.class;
    }

    private static void setCurrent(String screen, Playlist playlist) {
        // The Podcast31517 manager names its accessors "loaded" instead of "current"; setCurrent
        // and current hide that difference.
        if ("Audio299883".equals(screen))
            Audio299883_PlaylistManager.setCurrentPlaylist(playlist);
        else if ("Podcast31517".equals(screen))
            Podcast31517_PlaylistManager.setLoadedPlaylist(playlist);
        else
            Podcast31518_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private static Playlist current(String screen) {
        return "Audio299883".equals(screen) ? Audio299883_PlaylistManager.getCurrentPlaylist()
                : "Podcast31517".equals(screen) ? Podcast31517_PlaylistManager.getLoadedPlaylist()
                : Podcast31518_PlaylistManager.getCurrentPlaylist();
    }

    private Intent intent(String screen, String action, String filename) {
        // The action is built as P + screen + ".PlaylistManager.action." + action, for example the
        // LOAD action of Audio299883. The component is the manager class. A null file name adds no
        // FILENAME extra, as CANCEL is sent.
        Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action, null, app, managerClass(screen));
        if (filename != null)
            intent.putExtra(X + "FILENAME", filename);
        return intent;
    }

    /** The EXPAND intent as the screen's expandPlaylist builds it. */
    private Intent expandIntent(String screen, String filename) throws Exception {
        // Reflection reads the R.array field named after the screen, for example
        // Audio299883_track_files, so one helper serves all three screens. A missing field throws
        // NoSuchFieldException.
        return intent(screen, "EXPAND", filename)
                .putExtra(X + "FILES_RES_ID", R.array.class.getField(screen + "_track_files").getInt(null))
                .putExtra(X + "TITLES_RES_ID", R.array.class.getField(screen + "_track_titles").getInt(null))
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.class.getField(screen + "_track_descriptions").getInt(null))
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.class.getField(screen + "_track_types").getInt(null))
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** A new manager instance handles the intent, as after each stopSelf; its broadcasts are then delivered. */
    private void handle(Class<? extends IntentService> cls, Intent intent) throws Exception {
        // create runs onCreate on a fresh instance. The method the manager class itself declares
        // is then invoked on the test thread, so the work finishes before invoke returns.
        IntentService manager = Robolectric.buildService(cls, intent).create().get();
        cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, intent);
        // Idling the main looper delivers the local broadcasts posted during the work, so events
        // is complete when handle returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Release dates are left out, so lists compare only on type, uri, title and description.
     */
    private static List<String> describe(Playlist playlist) {
        List<String> lines = new ArrayList<>();
        for (AudioItem item : playlist.items)
            lines.add(item.type + " " + item.uri + " " + item.title + " | " + item.description);
        return lines;
    }
}
