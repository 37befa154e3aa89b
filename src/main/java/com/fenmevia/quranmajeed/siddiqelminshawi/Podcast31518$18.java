package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.widget.Toast;

final class Podcast31518$18
    implements Runnable
{

    final Podcast31518 this$0;

    Podcast31518$18(Podcast31518 podcast31518)
    {
        this$0 = podcast31518;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
