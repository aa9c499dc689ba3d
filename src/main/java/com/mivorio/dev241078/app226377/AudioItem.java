package com.mivorio.dev241078.app226377;

import android.os.Parcel;
import android.os.Parcelable;

/** PLACEHOLDER, NOT TO MERGE: the core helper owns AudioItem; this holds only the contract's fields. */
public class AudioItem implements Parcelable {
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public static AudioItem empty() {
        return new AudioItem();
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
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
