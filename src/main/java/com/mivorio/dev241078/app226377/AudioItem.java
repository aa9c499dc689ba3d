/*
 * A value type for one playable track: its address, its display texts and a TrackType that marks
 * it as a stream, a remote file or a bundled asset. Tracks are compared by address and title, and
 * they travel between components as Parcelables whose field order is fixed by writeToParcel and
 * CREATOR together.
 */
package com.mivorio.dev241078.app226377;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a stream or file URL, an asset name or a file path, with the texts
 * shown for it. The type comes from the station's track types array ("stream", "file", "asset").
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from, as named in a station's track types array. */
    public enum TrackType {
        STREAM, FILE, ASSET;

        /** A live stream: it has no end, so it is neither cached nor set as a ringtone. */
        public boolean isStream() {
            return this == STREAM;
        }

        /** Reads one entry of a track types array; an unknown entry counts as a remote file. */
        static TrackType parse(String name) {
            for (TrackType type : values()) {
                // Matching ignores case and surrounding spaces, so " Stream " gives STREAM; null
                // is compared as an empty name and matches no constant.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            // Anything unmatched, including null, falls back to FILE.
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one item that stands for "no track"; it matches no playlist row. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Shown with its URL when shared: a stream's address is what a listener can tune to. */
    public boolean isStream() {
        return type.isStream();
    }

    /** Only tracks on a web server can be downloaded into the offline cache. */
    public boolean isDownloadable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same track: same address and same title. Two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Identity covers both-null and the same object; description, artist, album, year and type
        // are not compared.
        if (a == b) {
            return true;
        }
        return a != null && b != null && equal(a.uri, b.uri) && equal(a.title, b.title);
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR exactly: uri, title, description,
        // artist, album, year, type.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the three reads left to right, so they line up with the first three
            // writes; type is filled in below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // Turns the enum name written by writeToParcel back into the constant.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
