/*
 * Fetches the status page of a stream's server in doInBackground and splits its comma-separated
 * body into a StreamMetadata for the inherited reportMetadata. Network, HTTP and number-format
 * failures reach reportError as text. Each of the three constructors fills one receiver slot of
 * MetadataTask: callback, listener or loader.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the Shoutcast v1 status page (/7.html) of the server of a live stream. */
public class ShoutcastMetadataTask extends MetadataTask<String> {

    /**
     * Used for both connecting and reading, so a silent server fails after about ten seconds in
     * either phase.
     */
    private static final int TIMEOUT_MS = 10000;

    public ShoutcastMetadataTask(MetadataTask.Callback callback) {
        super(callback, null, null, null);
    }

    public ShoutcastMetadataTask(MetadataTask.Listener listener) {
        super(null, listener, null, null);
    }

    public ShoutcastMetadataTask(TrackInfoLoader loader) {
        super(null, null, loader, null);
    }

    @Override
    protected Void doInBackground(String... uris) {
        try {
            reportMetadata(parse(readStatusPage(uris[0])));
        } catch (IOException | NumberFormatException e) {
            reportError(e.toString());
        }
        return null;
    }

    private static String readStatusPage(String streamUri) throws IOException {
        // Resolving an absolute path keeps the stream url's scheme, host and port but replaces its
        // path. For example, a stream at /live on port 8000 is asked for /7.html on port 8000.
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
        // Shoutcast answers a client that does not look like a browser with the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            // Any status other than 200, including a redirect, is an error, so only a real status
            // page is parsed.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + connection.getURL());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** Body text: current listeners,status,peak,max,unique,bitrate,song title. */
    @SuppressWarnings("deprecation")
    private static StreamMetadata parse(String page) throws IOException {
        // fromHtml strips the page's tags. The limit of 7 keeps commas inside the title, e.g.
        // "3,1,10,100,5,128,Title, Part 2" gives the title "Title, Part 2". A body with fewer
        // fields is rejected.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a Shoutcast status: " + page);
        }
        StreamMetadata metadata = new StreamMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.online = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.title = fields[6].trim();
        return metadata;
    }
}
