/*
 * Keeps one CacheItem per track uri in insertion order, with an entry limit. It evicts the oldest
 * entries that are not kept and deletes their files, notifying a MapListener, and tells a
 * CacheStatusListener when a status changes. Setters create missing entries through itemFor,
 * change them under the map lock, and then call changed outside the lock, which evicts and
 * notifies. write and read store the map as a versioned binary record, and mergeFrom folds one map
 * into another.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.os.Environment;

import com.fenmevia.quranmajeed.siddiqelminshawi.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache records keyed by track uri. The methods are synchronized because the saver and the
 * updater read the map on their worker threads.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String fileUri, String filePath, boolean result);
    }

    /**
     * Its limit is 0, so any later eviction would remove every entry that is neither kept nor the
     * uri being changed.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * write puts this value first, and read rejects a stream with any other value by throwing an
     * IOException.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Both listeners are package-visible and assigned directly. They are read into a local before
     * use, so a reset to null between the check and the call cannot cause a null call.
     */
    CacheStatusListener statusListener;
    MapListener mapListener;

    /**
     * Number of entries above which evict drops unkept entries. Kept entries are never dropped, so
     * the map can stay above this size.
     */
    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxEntries, MapListener mapListener) {
        this.maxEntries = maxEntries;
        this.mapListener = mapListener;
    }

    /**
     * Copies the entries of other into this map; an entry of other replaces one with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The copy of other is taken under other's lock, and only then is this map's lock taken.
        // The two locks are never held together, so two maps merging into each other from two
        // threads do not wait on each other forever.
        LinkedHashMap<String, CacheItem> otherItems = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                // Removing first moves the merged entry to the newest end of the insertion order.
                // A plain put on an existing key would leave it in its old position, which sets
                // its eviction turn.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
        // Runs after the lock is released and spares no uri, because no single entry is being
        // changed.
        evict(null);
    }

    private synchronized LinkedHashMap<String, CacheItem> copyItems() {
        LinkedHashMap<String, CacheItem> result = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            result.put(entry.getKey(), copy(entry.getValue()));
        }
        return result;
    }

    /**
     * A field-by-field copy, so callers and merged maps get a record that later setter calls on
     * this map do not change.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem(item.fileName);
        result.keep = item.keep;
        result.state = item.state;
        result.progress = item.progress;
        result.tempPath = item.tempPath;
        return result;
    }

    public synchronized boolean hasCacheEntry(String uri) {
        return items.containsKey(uri);
    }

    public void setStatus(String uri, CacheState status) {
        synchronized (this) {
            // itemFor adds an entry for an unknown uri, so setting a status also creates the
            // record.
            itemFor(uri).state = status;
        }
        // Eviction, file deletion and the listener call happen outside the map lock, so a listener
        // that reads the map back does not block on it.
        changed(uri, status);
    }

    /**
     * Not reported to the status listener, as the status stays the same.
     */
    public void setKeep(String uri, boolean keep) {
        synchronized (this) {
            itemFor(uri).keep = keep;
        }
        // A null status makes changed evict only, without calling the status listener.
        changed(uri, null);
    }

    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.progress : 0;
    }

    public void setProgress(String uri, int progress) {
        CacheState status = null;
        synchronized (this) {
            CacheItem item = itemFor(uri);
            // Only a different value passes the current status on. Repeating the same progress
            // still evicts but does not notify.
            if (item.progress != progress) {
                item.progress = progress;
                status = item.state;
            }
        }
        changed(uri, status);
    }

    public void setProgressStatus(String uri, int progress, CacheState status) {
        synchronized (this) {
            CacheItem item = itemFor(uri);
            item.progress = progress;
            item.state = status;
        }
        changed(uri, status);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // Cached means kept, not any particular state; AudioCacheUpdater marks a finished download
        // with setKeep(true).
        return item != null && item.keep;
    }

    /**
     * A key that is not in the map is taken as a file name in the cache directory.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // Example: a known uri gives "<cache dir>/<hex hash>_a.mp3", and an unknown key "a.mp3"
        // gives "<cache dir>/a.mp3".
        return getCacheDirectory() + "/" + (item != null ? item.fileName : uri);
    }

    public String getCacheDirectory() {
        // Absolute path of Android/data/<package>/cache/audio under external storage. It is only
        // built here, never created.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    public String getTempPath(String uri) {
        return getFilePath(uri) + FileDownloader.TEMP_SUFFIX;
    }

    public synchronized void setTempPath(String uri, String path) {
        itemFor(uri).tempPath = path;
    }

    public synchronized CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheState.NONE;
    }

    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        // Callers get a copy or CacheItem.empty(), never the live record, so changing the result
        // does not change the map.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /**
     * The lock is held for the whole write, so the file shows one consistent state. The layout is
     * the version, the count, and then for each entry the key, file name, state name, keep,
     * progress and temp path, with "" standing for a null temp path.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.keep);
            out.writeInt(item.progress);
            out.writeUTF(item.tempPath != null ? item.tempPath : "");
        }
    }

    /**
     * Fields are read in the order write uses. Entries go into items directly without eviction, so
     * a file with more entries than maxEntries keeps them all until the next change.
     */
    static AudioCacheMap read(DataInputStream in, int maxEntries) throws IOException {
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache file format");
        }
        AudioCacheMap map = new AudioCacheMap(maxEntries, null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem(in.readUTF());
            try {
                // An unknown state name becomes an IOException, so callers treat the file as
                // unreadable like any other format error.
                item.state = CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            item.keep = in.readBoolean();
            item.progress = in.readInt();
            // A temp path saved as null comes back as "", which evict treats as no temp file.
            item.tempPath = in.readUTF();
            map.items.put(uri, item);
        }
        return map;
    }

    /**
     * Callers must hold the map lock. A new entry is appended at the newest end, so it is evicted
     * last.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(fileNameFor(uri));
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The name is the last path segment of the uri, prefixed with a hash of the whole uri so that
     * equal names from different addresses do not meet.
     */
    private static String fileNameFor(String uri) {
        String name = uri;
        int end = name.indexOf('?');
        if (end >= 0) name = name.substring(0, end);
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    private void changed(String uri, CacheState status) {
        // The uri being changed is spared, so a new entry is not evicted as soon as it is created.
        evict(uri);
        CacheStatusListener listener = statusListener;
        if (status != null && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * Drops the oldest entries that are not kept, except keepUri, while the map is over its
     * size, and deletes their files. The listener gets the uri key first and the path second.
     */
    private void evict(String keepUri) {
        LinkedHashMap<String, CacheItem> removed = new LinkedHashMap<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            // The loop stops once the size fits or every entry has been seen. Example: limit 2
            // with A kept, then B, C and D, where D is being changed: A is skipped, B goes (size
            // 3), C goes (size 2), and the loop stops.
            while (items.size() > maxEntries && iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                if (!entry.getValue().keep && !entry.getKey().equals(keepUri)) {
                    removed.put(entry.getKey(), entry.getValue());
                    // Removing through the iterator is the only way to delete entries while
                    // walking the map.
                    iterator.remove();
                }
            }
        }
        for (Map.Entry<String, CacheItem> entry : removed.entrySet()) {
            CacheItem item = entry.getValue();
            if (item.tempPath != null && item.tempPath.length() > 0) {
                // The partial download file is removed along with the record.
                new File(item.tempPath).delete();
            }
            File file = new File(getCacheDirectory(), item.fileName);
            if (file.exists()) {
                // The listener hears only about files that existed. result is false when the
                // deletion failed.
                boolean result = file.delete();
                MapListener listener = mapListener;
                if (listener != null) {
                    listener.onFileDeleted(entry.getKey(), file.getAbsolutePath(), result);
                }
            }
        }
    }

}
