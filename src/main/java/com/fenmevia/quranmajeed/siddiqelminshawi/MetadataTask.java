package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks. The result goes to the one receiver given to the constructor,
 * on the task's worker thread; nothing is reported once the task is cancelled.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {

    public interface Callback {
        void onMetadata(AudioItem item, StreamMetadata metadata);

        void onError(AudioItem item, String errorMessage, Error error);
    }

    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    private final Callback callback;
    private final Listener listener;
    private final TrackInfoLoader loader;
    private final TrackInfoLoader.Listener tagListener;

    MetadataTask(Callback callback, Listener listener, TrackInfoLoader loader, TrackInfoLoader.Listener tagListener) {
        this.callback = callback;
        this.listener = listener;
        this.loader = loader;
        this.tagListener = tagListener;
    }

    /** Reports stream metadata; the tasks do not know the item, so Callback gets null for it. */
    void reportMetadata(StreamMetadata metadata) {
        if (isCancelled()) {
            return;
        }
        if (callback != null) {
            callback.onMetadata(null, metadata);
        } else if (listener != null) {
            listener.onMetadataLoaded(metadata);
        } else {
            loader.onInfoLoaded(metadata);
        }
    }

    /** Reports the title, artist, album and year tags of the retriever's data source. */
    void reportTags(MediaMetadataRetriever retriever) {
        reportTags(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /** Tags go to a TrackInfoLoader.Listener; the other receivers get StreamMetadata.empty(). */
    void reportTags(String title, String artist, String album, String year) {
        if (tagListener == null) {
            reportMetadata(StreamMetadata.empty());
        } else if (!isCancelled()) {
            tagListener.onTrackInfoLoaded(title, artist, album, year);
        }
    }

    /** A Callback gets onError; the others get a result without data, so the dialog still opens. */
    void reportError(String errorMessage) {
        if (callback == null) {
            reportTags(null, null, null, null);
        } else if (!isCancelled()) {
            callback.onError(null, errorMessage, null);
        }
    }
}
