package com.MelroLio.LesBrownMotivationalApp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type is the track type of the resource arrays ("asset", "file",
 * "url" or "stream"); an episode of an expanded feed is a "url" track.
 */
public class AudioItem implements Parcelable {
    static final String TYPE_ASSET = "asset";
    static final String TYPE_FILE = "file";
    static final String TYPE_URL = "url";
    static final String TYPE_STREAM = "stream";

    /**
     * Empty strings rather than null, so its fields can be read without null checks. Its type
     * matches none of the track types.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", "", "", "", "");

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    final String type;
    public final StreamInfo streamInfo;

    /** What is known about the source: whether it is a live stream, which cannot be downloaded. */
    public static class StreamInfo {
        private final boolean live;

        StreamInfo(boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return live;
        }
    }

    AudioItem(String uri, String title, String description, String artist, String album, String year,
            String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
        // Worked out from type, so it is never parcelled; the constructor rebuilds it after
        // unparcelling.
        this.streamInfo = new StreamInfo(TYPE_STREAM.equals(type));
    }

    /** The empty item, which is the same track as no other item. */
    public static AudioItem none() {
        return NONE;
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        // NONE is compared by reference. A null uri matches nothing, not even the same item.
        return other != null && this != NONE && other != NONE && uri != null && uri.equals(other.uri);
    }

    /** A file on the network that may be downloaded to the cache. */
    public boolean isCacheable() {
        // Only url tracks; streams and local files never go to the cache.
        return TYPE_URL.equals(type);
    }

    public boolean isLocalFile() {
        return TYPE_FILE.equals(type);
    }

    /** A file packaged in the APK's assets, in the playlist's folder. */
    public boolean isAsset() {
        return TYPE_ASSET.equals(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The field order must match the CREATOR's reads.
        out.writeString(type);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
