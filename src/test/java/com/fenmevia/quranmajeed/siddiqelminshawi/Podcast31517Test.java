package com.fenmevia.quranmajeed.siddiqelminshawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Podcast31517Test {

    /**
     * Expected URI of the episode in row 2, compared with the player's current item after that row
     * is streamed.
     */
    private static final String TRACK3 = "http://127.0.0.1:8099/audio/track3.wav";

    private Host host;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Host.decodeAll();
        // Each test gets a new Host, and its service lookups go through this instance.
        host = new Host();
    }

    @Test
    public void showsTheFeedThenTheSavedListAndRefreshExpandsTheFeedAgain() throws Exception {
        // setup() takes the activity through create, start and resume, and host.run(3000) then
        // gives the feed time to load before rows are read.
        ActivityController<Podcast31517> first = Robolectric.buildActivity(Podcast31517.class).setup();
        host.run(3000);
        assertEquals("track2", rowText(first.get(), 1, R.id.episode_title));
        // The expected date is the stub file's last-modified time in the default locale's MEDIUM
        // date format, so the row must show that date in that format.
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new File("stubs/media/track2.wav").lastModified());
        assertEquals(date, rowText(first.get(), 1, R.id.episode_date));
        assertEquals(3, recycler(first.get()).getAdapter().getItemCount());
        // After destroy and host.run(500), the next lines expect Podcast31517_playlist.json to
        // exist in the app's files directory.
        first.pause().stop().destroy();
        host.run(500);

        File saved = first.get().getFileStreamPath("Podcast31517_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Editing the saved title tells the two sources apart: row 1 of the second activity reads
        // "saved track2" only if the list came from this file and not from the feed.
        Files.write(saved.toPath(), json.replace("\"title\":\"track2\"", "\"title\":\"saved track2\"")
                .getBytes(StandardCharsets.UTF_8));
        Podcast31517 second = Robolectric.buildActivity(Podcast31517.class).setup().get();
        host.run(2000);
        assertEquals("saved track2", rowText(second, 1, R.id.episode_title));

        // Refresh should replace the edited saved list with the feed, so row 1 goes back to
        // "track2".
        second.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.run(3000);
        assertEquals("track2", rowText(second, 1, R.id.episode_title));
    }

    @Test
    public void rowMenuStreamsPausesRewindsAndStops() {
        Podcast31517 list = openList();
        AudioService player = host.service(AudioService.class);

        choose(row(list, 0), "Stream");
        host.run(1000);
        // Streaming row 2 after row 0 checks that the second choice switches the player to TRACK3.
        choose(row(list, 2), "Stream");
        host.run(1000);
        // Advancing the main looper's clock by two seconds lets playback move past the 1000 ms
        // that the pause check requires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(player.isPlaying());
        assertEquals(TRACK3, player.getCurrentItem().uri);

        choose(row(list, 2), "Pause");
        host.run(300);
        assertTrue(player.isPaused());
        assertTrue(player.getCurrentPosition() > 1000);

        choose(row(list, 2), "Rewind");
        host.run(100);
        assertEquals(0, player.getCurrentPosition());

        choose(row(list, 2), "Stop");
        host.run(300);
        assertTrue(player.isStopped());
        // the episode that playback left offers Stream again
        choose(row(list, 0), "Stream");
    }

    @Test
    public void optionsMenuSetsRepeatAndShuffleStopsAndOpensTheCurrentEpisodeAndPreferences() {
        Podcast31517 list = openList();
        AudioService player = host.service(AudioService.class);
        // Repeat mode is expected to be stored under REPEAT_MODE in this preferences file, as the
        // enum name.
        SharedPreferences prefs = list.getSharedPreferences("com.fenmevia.quranmajeed.siddiqelminshawi.SoundBoardActivity", 0);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());

        choose(row(list, 1), "Stream");
        host.run(1000);
        // Row 1 is streaming, so goto_current_track should start the episode screen with
        // TRACK_INDEX 1.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast31517_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run(300);
        assertTrue(player.isStopped());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    private Podcast31517 openList() {
        Podcast31517 list = Robolectric.buildActivity(Podcast31517.class).setup().get();
        host.run(3000);
        return list;
    }

    private static RecyclerView recycler(Podcast31517 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * Measuring and laying out at 1080x1920 binds view holders before the lookup; a position with
     * no bound holder returns null and throws a NullPointerException on itemView.
     */
    static View row(Podcast31517 activity, int position) {
        RecyclerView recycler = recycler(activity);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the view and picks the item with the given title from the context menu it opens. */
    static void choose(View view, String title) {
        // performLongClick returns true only if a listener handled the press, and idling the main
        // looper lets the context menu dialog appear.
        assertTrue(view.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            // Each dialog entry is a MenuItem, so titles are read from the items themselves and
            // their positions match the dialog rows.
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        // On failure, the message lists the titles that were offered.
        assertTrue(titles.toString(), titles.contains(title));
        shadowOf(dialog).clickOnItem(titles.indexOf(title));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowText(Podcast31517 activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }
}
