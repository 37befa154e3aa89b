/*
 * Runs in doInBackground on the single url passed to execute, giving the retriever to the
 * inherited reportTags. Each constructor fills only the loader slot or the tag-listener slot of
 * MetadataTask.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file. */
public class RemoteInfoTask extends MetadataTask<String> {

    public RemoteInfoTask(TrackInfoLoader loader) {
        super(null, null, loader, null);
    }

    public RemoteInfoTask(TrackInfoLoader.Listener tagListener) {
        super(null, null, null, tagListener);
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            reportTags(retriever);
        } catch (RuntimeException e) {
            // A bad or unreachable source throws at setDataSource; its text goes to reportError
            // instead of crashing the task.
            reportError(e.toString());
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
