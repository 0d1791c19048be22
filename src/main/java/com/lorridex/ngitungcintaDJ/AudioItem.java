/*
 * Describes one playlist track as a url, display texts and a Type, and moves it between components
 * as a Parcelable. Helpers sort tracks by url: a url with no colon is an asset, an http or https
 * url is remote, and only remote plain-audio tracks are downloadable. Equality compares every
 * field. The hash uses only the url, which stays consistent because equal items share a url.
 */
package com.lorridex.ngitungcintaDJ;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url of an asset track has no scheme and names a file under the
 * playlist's asset folder; any other url is fetched or streamed from the network.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, from the words of the track-types array.
     */
    public enum Type {
        AUDIO("audio"),
        STREAM("stream"),
        PLAYLIST("playlist");

        /**
         * The word that fromWord matches against, ignoring case.
         */
        final String word;

        Type(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        // An unknown or missing word counts as a plain audio file.
        static Type fromWord(String word) {
            for (Type type : values()) {
                // Input is trimmed and case is ignored, so " Stream " matches STREAM. A null word
                // becomes empty, matches nothing and falls through to AUDIO.
                if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    /**
     * empty() returns this same object on every call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String trackNumber;
    public String url;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. The type travels as its enum
     * name and comes back through valueOf.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        trackNumber = in.readString();
        url = in.readString();
        type = Type.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    private static boolean isRemote(String url) {
        String lower = url == null ? "" : url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        // Any colon, such as the one after a scheme, makes the url a non-asset. A null or empty
        // url is never an asset.
        return url != null && url.length() > 0 && !url.contains(":");
    }

    public boolean isDownloadable() {
        // A remote live stream or nested playlist cannot be downloaded.
        return isRemote(url) && type == Type.AUDIO;
    }

    public boolean hasShareableUrl() {
        return isRemote(url);
    }

    /**
     * Lower-cases the scheme and host and drops a trailing slash, so that two spellings of one
     * address compare equal.
     */
    public static String normalizeUrl(String url) {
        String result = url.trim();
        int start = result.indexOf("://");
        if (start > 0) {
            int end = result.indexOf('/', start + 3);
            if (end < 0) {
                end = result.length();
            }
            result = result.substring(0, end).toLowerCase() + result.substring(end);
        }
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Null-safe: two nulls are the same, and one null is never the same as an item.
        return a == null ? b == null : a.equals(b);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return same(url, other.url) && same(title, other.title) && same(description, other.description)
                && same(artist, other.artist) && same(album, other.album)
                && same(trackNumber, other.trackNumber) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Equal items have equal urls, so hashing only the url keeps the equals and hashCode
        // contract.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(trackNumber);
        dest.writeString(url);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
