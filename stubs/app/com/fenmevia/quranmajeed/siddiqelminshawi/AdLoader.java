// Stand-in for the ad service (banner and interstitial ads). It loads no ad, and launch() runs the
// launcher at once, as if no interstitial were due.
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    static void loadInto(Activity activity, LinearLayout container) {
    }

    static void resume() {
    }

    static void launch(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }
}
