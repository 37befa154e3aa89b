/*
 * Preference fragment for the podcast options, built from the podcast_preferences XML. Each list
 * preference shows its chosen entry as its summary. The play-mode summary is set on resume, and
 * any list preference is refreshed when its value changes. A listener on the default shared
 * preferences does this, registered in onResume and removed in onPause, so summaries update only
 * while the screen is visible.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends  PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    static final String DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePreference = (ListPreference) findPreference(DEFAULT_PLAY_MODE);
    }

    @Override
    public void onPause() {
        super.onPause();

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null)
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The summary is refreshed on each resume so it matches a value changed while the screen
        // was away.
        String summary = playModePreference.getEntry().toString();
        playModePreference.setSummary(summary);

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null)
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

        // A key outside this screen gives null, which fails the instanceof test; non-list
        // preferences keep their summary.
        Preference connectionPref = findPreference(key);

        if (connectionPref instanceof ListPreference)
            connectionPref.setSummary(
                    ((ListPreference) connectionPref).getEntry());
    }




}
