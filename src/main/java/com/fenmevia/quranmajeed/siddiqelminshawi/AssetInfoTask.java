/*
 * Reads the metadata tags of one asset track on a background thread with MediaMetadataRetriever.
 * It hands the tags, or an error text, to the reporting methods inherited from MetadataTask.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track. */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoLoader loader) {
        super(null, null, loader, null);
    }

    public AssetInfoTask(TrackInfoLoader.Listener tagListener) {
        super(null, null, null, tagListener);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read. An asset descriptor covers a slice of the packed
        // asset file, so its start offset and length pick out the track.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            reportTags(retriever);
        } catch (RuntimeException e) {
            reportError(e.toString());
        } finally {
            // Runs whether or not reading succeeded, so the retriever and the descriptor are
            // released on both paths.
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
