package com.mivorio.dev241078.app883936;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/** One track of a playlist: where it is, what it is called and what kind of source it is. */
public class AudioItem implements Parcelable {

    /** The kind of source a track is, named in a screen's track types array by a token. */
    public enum TrackType {
        /** A live stream: never cached, downloaded or set as a ringtone. */
        STREAM,
        /** A file under the playlist's asset folder; the uri is relative to that folder. */
        ASSET,
        /** A remote audio file. */
        FILE,
        /** A remote M3U playlist whose entries become the tracks. */
        PLAYLIST;

        /** @return the type that a token names: stream, asset, file or playlist, in any case */
        static TrackType parse(String token) {
            return valueOf(token.trim().toUpperCase(Locale.ROOT));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE, null, null, null);

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** An absolute URL, or for an asset a path relative to the playlist's folder. */
    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    /** Optional tag metadata; null or empty when unknown. */
    public final String artist;
    public final String album;
    public final String year;

    AudioItem(String uri, String title, String description, TrackType type,
              String artist, String album, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** @return the shared placeholder that stands for "no item of this list"; it matches no track */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** @return whether both are null, or both name the same track */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** @return whether the other item names the same track: same uri, title and type */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** @return whether the uri is a URL, worth showing or sharing */
    public boolean isRemote() {
        return !isAsset();
    }

    /** @return whether the item is a remote audio file that can be cached or downloaded */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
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
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }
}
