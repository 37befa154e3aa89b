/*
 * Settings screen for the podcast player. It hosts PodcastPreferencesFragment under a toolbar with
 * an up arrow that closes the screen. getDefaultPlayMode reads the play mode that fragment stores
 * in the default shared preferences and falls back to STREAM. Start and stop are reported to
 * ActivityTracker.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;


    public static PlayMode getDefaultPlayMode(Context context) {

        PlayMode playMode = PlayMode.STREAM;

        // Reads the same default preferences the fragment writes under DEFAULT_PLAY_MODE; a stored
        // value that is no PlayMode name makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null)
            playMode = PlayMode.valueOf(
                    prefs.getString(PodcastPreferencesFragment.DEFAULT_PLAY_MODE,
                            PlayMode.STREAM.name()
                    )
            );

        return playMode;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace, not add, so recreating the activity swaps in a fresh fragment rather than
        // stacking a second one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        this.toolbar = findViewById(R.id.toolbar);
        if (this.toolbar != null)
            setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayUseLogoEnabled(false);

            actionBar.setDisplayShowCustomEnabled(false);

            actionBar.setDisplayShowHomeEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setTitle(R.string.options_menu_preferences);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up closes the screen, and super still receives the item.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStart() {
        super.onStart();

        ActivityTracker.onActivityStarted(this);
    }


    @Override
    public void onStop() {
        super.onStop();

        ActivityTracker.onActivityStopped(this);
    }


}
