package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen whose list preferences refresh their summary whenever their value changes.
 */
public class PodcastPreferencesFragment extends  PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    static final String DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen prefScreen = this.a.a(this.d_3, b());

        // Install the inflated screen and schedule binding when it changed
        PreferenceManager preferenceManager = this.a;
        boolean screenChanged;
        if (prefScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = prefScreen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && prefScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Looked up only after the new screen is installed. onResume dereferences the result, so
        // the inflated screen must contain the DEFAULT_PLAY_MODE key.
        playModePreference =
                (ListPreference) b().c(DEFAULT_PLAY_MODE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so no changes are delivered while paused.
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null)
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed here because changes made while paused reach no listener.
        String summary = playModePreference.f().toString();
        playModePreference.a((CharSequence) summary);

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null)
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

        Preference connectionPref = a(key);

        // instanceof is false for null, so keys without a matching ListPreference are ignored.
        if (connectionPref instanceof ListPreference)
            connectionPref.a(
                    ((ListPreference) connectionPref).f());
    }




}
