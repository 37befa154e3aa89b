/*
 * Holds one playlist track's uri, text fields, duration and TrackType, and moves it between
 * components as a Parcelable. The uri identifies the item: isSameItem compares uris, and the type
 * predicates decide whether it is opened as an asset, cached, or shown with its address.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or episode of a playlist. The uri is the key of the item, also in the audio cache.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared placeholder with an empty uri, so isSameItem is false for it even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", null, TrackType.LOCAL_FILE);

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The reads must follow writeToParcel's order exactly: uri, title, description and
            // type name, then artist, album, year, release date and duration.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.releaseDate = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String releaseDate;
    /** Duration in seconds, 0 when unknown. */
    public int duration;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * False when a is null, and false when both uris are empty.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    public boolean isSameItem(AudioItem other) {
        // An empty uri never matches, so placeholders are not taken as the same track.
        return other != null && !uri.isEmpty() && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE;
    }

    public boolean isResource() {
        return type == TrackType.ASSET;
    }

    /**
     * Only REMOTE_FILE items can be downloaded into the audio cache. AudioService uses this to
     * decide whether to play from the cache and whether to track cache state.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    /**
     * Remote files and live streams show their address. Assets, local files and podcast feeds do
     * not.
     */
    public boolean shouldShowUri() {
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The type is written by name and read back with valueOf, so the name must match a
        // constant; otherwise the read throws.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(releaseDate);
        dest.writeInt(duration);
    }
}
