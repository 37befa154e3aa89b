package com.fenmevia.quranmajeed.siddiqelminshawi;

final class Podcast31518$17
    implements Runnable
{

    final AudioItem audioItem;
    final Podcast31518 this$0;

    Podcast31518$17(Podcast31518 podcast31518, AudioItem audioitem)
    {
        this$0 = podcast31518;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first. prepareTrackInfo runs here before the fields are filled in.
        this$0.removeDialog(3);
        Podcast31518.clearDialogState(this$0);
        Podcast31518.prepareTrackInfo(this$0);
        this$0.trackInfoTitle = audioItem.title;
        // Only the title and description come from the item. The rest are cleared so earlier
        // values do not show.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        Podcast31518.refreshTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
