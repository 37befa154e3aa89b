package com.fenmevia.quranmajeed.siddiqelminshawi;

final class Podcast31518$15 implements com.fenmevia.quranmajeed.siddiqelminshawi.MetadataTask.Listener
{
    final AudioItem audioItem;
    final Podcast31518 this$0;

    Podcast31518$15(Podcast31518 podcast31518, AudioItem audioitem)
    {
        this$0 = podcast31518;
        audioItem = audioitem;
    }

    @Override
    public final void onMetadataError(String s, int i)
    {
        // Only codes -3 and -1 keep the string as lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streammetadata)
    {
        Podcast31518.onTrackInfoLoaded(this$0, audioItem, streammetadata);
    }
}
