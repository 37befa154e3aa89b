/*
 * Robolectric tests of the PodcastPreferences screen. The first test builds the activity through
 * its lifecycle and checks the action bar title and that the play-mode list preference shows the
 * stream summary. It then sends the home menu item and expects the activity to finish. The second
 * test switches that preference to DOWNLOAD and checks both the shown summary and the stored
 * default that getDefaultPlayMode reads back. Both tests reach the preference through
 * playModePreference.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void showsPlayModeAndUpClosesTheScreen() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();

        assertEquals(activity.getString(R.string.options_menu_preferences), activity.getSupportActionBar().getTitle());
        ListPreference playMode = playModePreference(activity);
        assertEquals(activity.getString(R.string.play_mode_stream), playMode.getSummary().toString());

        MenuItem up = new RoboMenuItem(android.R.id.home);
        activity.onOptionsItemSelected(up);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void choosingAPlayModeUpdatesSummaryAndDefault() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        ListPreference playMode = playModePreference(activity);
        playMode.setValue(PlayMode.DOWNLOAD.name());
        // Idling the main looper runs whatever the value change posted to the main thread before
        // the assertions read the summary and the stored default.
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.play_mode_download), playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }

    /**
     * Finds the fragment held in podcast_pref_content and the preference under the
     * DEFAULT_PLAY_MODE key. A missing fragment gives a NullPointerException, and a different
     * fragment or preference type gives a ClassCastException.
     */
    private static ListPreference playModePreference(PodcastPreferences activity) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) fragment.findPreference(PodcastPreferencesFragment.DEFAULT_PLAY_MODE);
    }
}
