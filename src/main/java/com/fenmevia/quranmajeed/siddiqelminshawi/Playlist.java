/*
 * Holds the playback model: a read-only list of AudioItems, a current index, repeat and shuffle
 * modes, and the playlist's descriptive fields. PlaylistBuilder fills a list from parallel string
 * arrays, fetching a podcast feed's RSS and adding its episodes in the feed's place. Its build
 * method then copies the list into a Playlist and draws a shuffle order. PlaylistFile saves a
 * playlist as JSON in the app's private storage and loads it back the same way. The builder and
 * the file each carry a State, and their setState never overwrites a CANCELLED value set from
 * another thread.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index and play modes. Screens, AudioService and
 * the playlist managers' worker threads share playlists, so the fields they read are volatile and
 * the item list is never changed after build: a changed list is a new Playlist.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL is a user request; AUTOMATIC follows the end of a track and honours ONE_TRACK. */
    public enum PlaylistAdvance { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC, MANUAL }

    public volatile String playlistId;
    /**
     * Starts as Stopped; nothing in Playlist itself changes it.
     */
    public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public volatile RepeatMode repeatMode;
    public volatile ShuffleMode shuffleMode;
    /**
     * A permutation of item indexes drawn by shuffle; it is used only while shuffleMode is SHUFFLE
     * and its size matches items.
     */
    public volatile List<Integer> shuffleOrder;
    public volatile List<AudioItem> items;
    public volatile String folder;
    public volatile String activityClassName;
    /**
     * The screen-name part of playlistId, set by build and restored by read.
     */
    public volatile String classNamePart;
    public volatile String title;
    public volatile String description;
    public volatile String subtitle;
    public volatile String category;
    public volatile String author;
    public volatile String copyright;
    public volatile String language;
    public volatile int sortOrder;
    public volatile PlaylistSource source;

    /**
     * -1 means there is no current track, and getCurrentItem then gives null.
     */
    private volatile int currentIndex = -1;

    private Playlist() {
    }

    /**
     * True when the track arrays hold a podcast feed, which the playlist manager's EXPAND turns
     * into episodes.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesArrayRes);
        String[] files = res.getStringArray(trackFilesArrayRes);
        // Types are read in step with files; an unknown type name makes valueOf throw
        // IllegalArgumentException.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing can be inconsistent: a playlist's items never change after build, so comparing and
     * copying playlists needs no preparation.
     */
    public static void checkConsistency() {
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two differently built lists with the same id count as the same
        // playlist, and two null ids match.
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    /** Same instance, or the same item objects in the same order. */
    public boolean matches(Object other) {
        // Uses List.equals, so both item lists need equal elements in the same order; ids and
        // modes are not compared.
        return this == other || (other instanceof Playlist && items.equals(((Playlist) other).items));
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        List<AudioItem> list = items;
        // Reads the volatile list once so that the bounds check and get see the same list; an
        // index out of range gives null.
        return (index >= 0 && index < list.size()) ? list.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** Moves back in play order; from the first track it goes to the last. */
    public synchronized void previous() {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return;
        }
        // From the first track, position becomes -1 and wraps to the last. With order [2,0,1] and
        // current 2, the new index is 1. A current index of -1 is absent from the order, gives -2,
        // and also lands on the last track.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
    }

    /**
     * Moves forward in play order. After the last track a MANUAL advance and ALL_TRACKS go back to
     * the first track; otherwise the index becomes -1 (nothing left to play).
     */
    public synchronized void advance(PlaylistAdvance advance) {
        List<Integer> order = playOrder();
        // An automatic advance in ONE_TRACK keeps the index, so the same track plays again; a
        // MANUAL advance still moves on.
        if (order.isEmpty() || (advance == PlaylistAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)) {
            return;
        }
        // With order [2,0,1] and current 0, position 2 gives index 1; a current index of -1 finds
        // position 0, the first track.
        int position = order.indexOf(currentIndex) + 1;
        if (position < order.size()) {
            currentIndex = order.get(position);
        } else if (advance == PlaylistAdvance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        } else {
            // Reached by an AUTOMATIC advance past the last track when repeat is neither ONE_TRACK
            // nor ALL_TRACKS.
            currentIndex = -1;
        }
    }

    public int indexOf(AudioItem item) {
        List<AudioItem> list = items;
        for (int i = 0; i < list.size(); i++) {
            // Compares by identity, so an equal but separate AudioItem is not found.
            if (list.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        List<AudioItem> list = items;
        for (int i = 0; i < list.size(); i++) {
            // The first item whose uri equals the given string wins.
            if (list.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public synchronized void shuffle() {
        // Draws a fresh permutation of 0..size-1 with Collections.shuffle's default random source;
        // the current index is unchanged, so play continues from the same track in the new order.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        List<Integer> order = shuffleOrder;
        // The size check rejects an order drawn for a different item count; in any other case a
        // 0..size-1 order is built anew on each call.
        if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.size() == items.size()) {
            return order;
        }
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Builds a Playlist from the track arrays of a screen. The screens use it on the main thread
     * (fromResources keeps feeds as items); the managers use addTracks on their worker thread,
     * which replaces each feed by its episodes, while the main thread may call cancel().
     */
    public static class PlaylistBuilder {
        /**
         * Used for both connecting and reading on feed requests.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String title;
        public String description;
        public String subtitle;
        public String category;
        public String author;
        public String copyright;
        public String language;
        public int sortOrder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityName;

        /**
         * Collected across fromResources and addTracks calls and copied by build, so a built
         * playlist does not see later additions.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Written by the worker thread and by cancel on the main thread, hence volatile.
         */
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

        /**
         * Ignores the context; id and title stay null until set.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String playlistId, String title) {
            this.id = playlistId;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // Indexes all four arrays by position up to files.length, so each must be at least
            // that long; feeds stay single items, and the state stays PENDING so build still
            // works.
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays; a podcast feed is fetched and its episodes are added in
         * its place. A feed that cannot be fetched or parsed fails the builder (build gives null).
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Does nothing once the builder is cancelled, so a cancel made before this call is
            // kept.
            setState(PlaylistFile.State.RUNNING);
            try {
                // Cancellation is checked between tracks, and inside a feed between parser events.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.PODCAST_FEED) {
                        addEpisodes(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException ex) {
                // Items added before the failure stay in the builder, but FAILED makes build
                // return null.
                ex.printStackTrace();
                setState(PlaylistFile.State.FAILED);
            }
            return this;
        }

        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        // Each item starts a new episode with an empty uri; tags outside an item,
                        // such as the channel title, are skipped because episode is null.
                        if ("item".equals(name)) {
                            episode = new AudioItem("", null, null, AudioItem.TrackType.REMOTE_FILE);
                        } else if (episode != null && "title".equals(name)) {
                            // nextText reads the text up to the matching end tag.
                            episode.title = parser.nextText();
                        } else if (episode != null && "description".equals(name)) {
                            episode.description = parser.nextText();
                        } else if (episode != null && "pubDate".equals(name)) {
                            episode.releaseDate = parser.nextText();
                        } else if (episode != null && "duration".equals(name)) {
                            // itunes:duration, as seconds, MM:SS or H:MM:SS
                            try {
                                // Each colon-separated part multiplies the running value by 60 and
                                // adds itself, so from 0 "1:02:03" gives ((1*60)+2)*60+3 = 3723
                                // seconds and "45" gives 45.
                                for (String part : parser.nextText().trim().split(":"))
                                    episode.duration = episode.duration * 60 + Integer.parseInt(part);
                            } catch (NumberFormatException e) {
                                // Any non-numeric part leaves the duration at 0.
                                episode.duration = 0;
                            }
                        } else if (episode != null && "enclosure".equals(name)) {
                            // Only the enclosure's url is kept; a missing attribute gives null,
                            // and the episode is then dropped at its end tag.
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // an item without an enclosure has nothing to play
                        if (!TextUtils.isEmpty(episode.uri)) {
                            items.add(episode);
                        }
                        // Cleared so that tags between items are not stored on the previous
                        // episode.
                        episode = null;
                    }
                }
            } finally {
                // Runs after try-with-resources has closed the stream.
                connection.disconnect();
            }
        }

        /**
         * @return the playlist, or null when adding tracks failed or the builder was cancelled
         */
        public Playlist build() {
            // A cancel or a failure at any point before build makes it return null.
            if (state == PlaylistFile.State.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = id;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.category = category;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.language = language;
            playlist.sortOrder = sortOrder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = detailActivityName;
            playlist.classNamePart = screenName(id);
            // asset tracks are stored at the root of the assets
            playlist.folder = "";
            // The list is copied and then wrapped as unmodifiable, which keeps the rule that a
            // playlist's items never change.
            playlist.items = Collections.unmodifiableList(new ArrayList<>(items));
            // Draws the shuffle order now, so switching to SHUFFLE later needs no extra step.
            playlist.shuffle();
            setState(PlaylistFile.State.DONE);
            return playlist;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }

        /**
         * Synchronized with setState, so a cancel cannot interleave with a state change; once set,
         * CANCELLED stays.
         */
        public synchronized void cancel() {
            state = PlaylistFile.State.CANCELLED;
        }

        private synchronized void setState(PlaylistFile.State newState) {
            if (state != PlaylistFile.State.CANCELLED) {
                state = newState;
            }
        }
    }

    /**
     * The part of the detail screen's class name that the episode screens look for. It is the
     * screen name that starts the playlist id ("Podcast31518/..." for Podcast31518_Episode), so it
     * also holds for lists that a manager expanded or loaded, which have no detailActivityName.
     */
    private static String screenName(String playlistId) {
        // An id without a slash is returned whole.
        return playlistId == null ? null : playlistId.split("/")[0];
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. The state is volatile and
     * may be set to CANCELLED from the main thread while the worker thread reads.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public, so another thread may set CANCELLED directly, and setState then never replaces
         * it.
         */
        public volatile State state = State.PENDING;
        /** Save time in ms. */
        public long timestamp;

        /**
         * The source for write; open and read do not use it.
         */
        private Playlist playlist;
        /**
         * Parsed by open and used by read, so read needs a successful open first.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens the saved file; a file that is not valid JSON leaves the reader failed.
         *
         * @throws java.io.FileNotFoundException when there is no saved file
         */
        public void open(Context context, String fileName) throws IOException {
            setState(State.RUNNING);
            String text;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory before parsing.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the encoding that write uses.
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                // A FileNotFoundException, when nothing was saved, also lands here and is rethrown
                // after the state is set to FAILED.
                setState(State.FAILED);
                throw ex;
            }
            try {
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
            } catch (JSONException ex) {
                // Bad JSON does not throw; the caller learns of it through isFailed. A missing
                // timestamp fails the same way even though json is already set.
                setState(State.FAILED);
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                // optString with a null fallback turns a missing key back into null, matching
                // write, whose put of a null value leaves the key out.
                result.playlistId = json.optString("playlistId", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.subtitle = json.optString("subtitle", null);
                result.category = json.optString("category", null);
                result.author = json.optString("author", null);
                result.copyright = json.optString("copyright", null);
                result.language = json.optString("language", null);
                // These fields are required: a missing one throws JSONException and an unknown
                // enum name throws IllegalArgumentException, and both become an IOException below.
                result.sortOrder = json.getInt("sortOrder");
                result.source = PlaylistSource.valueOf(json.getString("source"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.folder = json.optString("folder", null);
                result.activityClassName = json.optString("activityClassName", null);
                result.classNamePart = json.optString("classNamePart", null);
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    item.releaseDate = o.optString("releaseDate", null);
                    item.duration = o.getInt("duration");
                    list.add(item);
                }
                // A read-only list and a fresh shuffle order, as in build.
                result.items = Collections.unmodifiableList(list);
                result.shuffle();
                setState(State.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException ex) {
                setState(State.FAILED);
                throw new IOException("Corrupt playlist file", ex);
            }
        }

        public void write(Context context, String fileName) throws IOException {
            setState(State.RUNNING);
            // MODE_PRIVATE replaces any earlier file of that name; a file cut short is not valid
            // JSON, so open would mark it FAILED.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // The save time is also stored in the file, so open can report it without a full
                // read.
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject();
                o.put("timestamp", timestamp);
                o.put("playlistId", playlist.playlistId);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("subtitle", playlist.subtitle);
                o.put("category", playlist.category);
                o.put("author", playlist.author);
                o.put("copyright", playlist.copyright);
                o.put("language", playlist.language);
                o.put("sortOrder", playlist.sortOrder);
                // Enum names are stored so that read's valueOf can map them back.
                o.put("source", playlist.source.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("folder", playlist.folder);
                o.put("activityClassName", playlist.activityClassName);
                o.put("classNamePart", playlist.classNamePart);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("releaseDate", item.releaseDate);
                    itemJson.put("duration", item.duration);
                    itemJson.put("type", item.type.name());
                    array.put(itemJson);
                }
                o.put("items", array);
                // The JSON is written in one call, only after it is fully built.
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                setState(State.DONE);
            } catch (JSONException ex) {
                setState(State.FAILED);
                // JSON errors are wrapped so that callers handle a single IOException type.
                throw new IOException(ex);
            } catch (IOException ex) {
                setState(State.FAILED);
                throw ex;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        private synchronized void setState(State newState) {
            // CANCELLED is never replaced.
            if (state != State.CANCELLED) {
                state = newState;
            }
        }
    }
}
