/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * step as a local broadcast that echoes the request's uri, path and autoplay extras. A request is
 * skipped when a CANCEL for its uri is at least as recent as its TIMESTAMP, or when the target
 * exists and OVERWRITE is false. Bytes stream into the temp file, and an earlier temp file is
 * resumed with an HTTP Range request. The temp file is renamed to the target only after a
 * complete, uncancelled read, and any IOException keeps the temp file for the next attempt.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per intent into TO_PATH + TEMP_SUFFIX, resuming a temp file left by an
 * earlier attempt, and renames it to TO_PATH when complete.
 */
public class FileDownloader extends IntentService {

    /**
     * Suffix of the partial file beside TO_PATH; its length on disk is the resume offset for the
     * next attempt.
     */
    static final String TEMP_SUFFIX = ".part";

    private static final String PREFIX = "com.fenmevia.quranmajeed.siddiqelminshawi.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Minimum gap between PROGRESS broadcasts, so a fast stream of 8 KB chunks does not flood
     * receivers.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Time of the latest CANCEL per uri. A download whose TIMESTAMP is not later is cancelled,
     * whether it is running or still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, before any intent is handled, and used by every broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A CANCEL is recorded here on the main thread, as it would otherwise wait behind the running
     * download; it is still queued so that the service stops only after it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // A CANCEL without TIMESTAMP takes the current time, so it covers every request
                // for that uri that is already queued or running.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The superclass queues the intent, CANCEL included, for onHandleIntent, which returns at
        // once for a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without TIMESTAMP gets 0, so any recorded CANCEL for its uri cancels it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        File toFile = new File(toPath);
        // An existing target is kept unless OVERWRITE is set, and the DOWNLOADED broadcast lets
        // receivers carry on as they would after a fresh download.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && toFile.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        File tempFile = new File(toPath + TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            toFile.getParentFile().mkdirs();
            // The request asks only for bytes not yet on disk; for example, 40000 bytes in the
            // temp file send Range bytes=40000-.
            long existing = tempFile.exists() ? tempFile.length() : 0;
            connection = open(fromUri, intent.getStringExtra(EXTRA_ACCEPT_HEADER), existing);
            int code = connection.getResponseCode();
            // A 416 means the server cannot serve that range, for example when the temp file is as
            // long as the resource, so the temp file is dropped and the whole file is requested
            // again.
            if (code == 416 && existing > 0) {
                connection.disconnect();
                tempFile.delete();
                existing = 0;
                connection = open(fromUri, intent.getStringExtra(EXTRA_ACCEPT_HEADER), 0);
                code = connection.getResponseCode();
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Keeps only the lowercased media type, so "Audio/MPEG; charset=x" is matched as
                // "audio/mpeg"; the check runs before any byte is written, so a rejected response
                // leaves the temp file as it was.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable content type " + mimeType);
                    return;
                }
            }
            // A 200 means the server sent the whole file despite the Range header, so the temp
            // file is overwritten instead of appended to.
            if (code == HttpURLConnection.HTTP_OK) {
                existing = 0;
            }
            long length = connection.getContentLength();
            // The total counts the bytes on disk plus those still coming: 40000 resumed bytes and
            // a Content-Length of 60000 give 100000; an unknown length gives 0.
            long total = length >= 0 ? existing + length : 0;
            long done = existing;
            // Starting at 0 makes the first chunk always report progress.
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile, existing > 0);
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked on every chunk so that a CANCEL stops a running download within one
                    // read; the chunk just read is not written.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            } finally {
                // Closing the output first flushes the file before the cancel check and the rename
                // use it.
                out.close();
                in.close();
            }
            // A cancelled download drops its partial bytes, so a later request starts from zero.
            if (isCancelled(fromUri, timestamp)) {
                tempFile.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            // A last PROGRESS with the final count, since the throttle may have skipped the latest
            // chunks.
            broadcastProgress(intent, done, total);
            // The target name appears only once all bytes are in, so the target never holds a
            // partial file; if the rename fails, the temp file stays in place.
            if (!tempFile.renameTo(toFile)) {
                broadcastError(intent, "Unable to write " + toFile.getName());
                return;
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // Network and file errors keep the temp file, so the next request resumes from its
            // length; the message falls back to the exception's own text when it has none.
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // This also disconnects after the early returns for a bad status or content type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        // A null uri is never cancelled.
        Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
        return cancelTime != null && cancelTime >= timestamp;
    }

    private static HttpURLConnection open(String fromUri, String acceptHeader, long offset) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // The connection waits up to 15 s to connect and up to 30 s for each read; a timeout
        // surfaces as an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (offset > 0) {
            // An open-ended range from the offset to the end of the resource.
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        return connection;
    }

    private Intent createBroadcast(String name, Intent request) {
        // Every broadcast carries the request's uri, path, cache filename and autoplay extras, so
        // a receiver can match it to its request.
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The cast selects the Parcelable overload of putExtra.
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        return intent;
    }

    private void broadcast(String name, Intent request) {
        broadcastManager.sendBroadcast(createBroadcast(name, request));
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = createBroadcast("PROGRESS", request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, done);
        // A TOTAL_BYTES of 0 means the length is unknown.
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = createBroadcast("ERROR", request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

}
