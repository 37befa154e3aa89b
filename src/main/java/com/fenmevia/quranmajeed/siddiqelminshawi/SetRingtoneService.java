/*
 * An IntentService whose start intents carry an AudioItem, an optional asset folder and a
 * RingtoneManager type as extras named with PREFIX. onHandleIntent copies the track through
 * copyToSharedStorage and openSource, registers the copy with addToMediaStore, and makes the
 * returned content uri the default for that type. The steps must run in this order because the
 * MediaStore row records the copy's path and size. One local broadcast follows each intent.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the shared Ringtones, Notifications or Alarms folder, registers it in the
 * MediaStore and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of both the extra keys and the broadcast actions, so receivers listen for PREFIX +
     * "RINGTONE_SET" and PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE, which getDirectoryName also sends to the
        // Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless both the copy and the default setting succeed. Either way a broadcast
        // is sent.
        String result = PREFIX + "ERROR";
        try {
            File file = copyToSharedStorage(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item.title, type));
            result = PREFIX + "RINGTONE_SET";
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        // Every category of an intent must appear in a receiver's filter, so receivers of this
        // broadcast must list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        // mkdirs is tried only when the folder is absent, and a failed creation ends the job as
        // ERROR.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // The copy keeps the last path segment of the item's uri, e.g. a uri ending in
        // /audio/track3.wav gives track3.wav. A later copy of the same name overwrites it.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        InputStream in = openSource(item, folder);
        // The nested finally blocks close the output before the input. They still close the input
        // when the output file cannot be opened.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    private InputStream openSource(AudioItem item, String folder) throws IOException {
        // Assets are looked up under the folder extra when it is non-empty, e.g. folder "audio"
        // and uri "track1.wav" open "audio/track1.wav". Local files open by path and anything else
        // as a URL.
        if (item.isAsset()) {
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        }
        return new URL(item.uri).openStream();
    }

    /** Replaces any earlier entry for the same file and returns the new content uri. */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting rows with the same DATA path first keeps a single entry per copied file when
        // the same track is set again.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Guessed from the file name's extension; an unknown extension yields null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Only the flag matching the requested type is true, so the sound is listed under that one
        // kind of sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(contentUri, values);
        // A refused insert becomes an IOException, so onHandleIntent broadcasts ERROR instead of
        // setting a null default.
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }

    private static String getDirectoryName(int type) {
        // Any type other than notification and alarm, including unknown values, maps to the
        // Ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
