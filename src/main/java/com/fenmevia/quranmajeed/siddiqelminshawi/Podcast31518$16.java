package com.fenmevia.quranmajeed.siddiqelminshawi;

final class Podcast31518$16 implements com.fenmevia.quranmajeed.siddiqelminshawi.TrackInfoCallback
{

    final AudioItem audioItem;
    final Podcast31518 this$0;

    Podcast31518$16(Podcast31518 podcast31518, AudioItem audioitem)
    {
        this$0 = podcast31518;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Podcast31518.clearDialogState(this$0);
        this$0.trackInfoTitle = audioItem.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // Without track info these are cleared, so values from an earlier track do not show.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        Podcast31518.refreshTrackInfo(this$0);
        // The flag is set before prepareTrackInfo and showDialog run.
        this$0.showingTrackInfo = true;
        Podcast31518.prepareTrackInfo(this$0);
        this$0.showDialog(2);
    }
}
