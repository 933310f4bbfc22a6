/*
 * Immutable track record read from a playlist, with helpers that classify its uri as remote or as
 * an asset. equals compares every field while hashCode uses only the uri, which stays consistent
 * because equal items share a uri. Items move between components as Parcelables, with the type
 * written by its enum name.
 */
package com.ralnofen.doalengkapharian;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is either a remote http(s) address or a path relative to the
 * playlist's folder in the app's assets.
 */
public class AudioItem implements Parcelable {
    /**
     * The names are the values of the playlist's track type array.
     */
    public enum Type {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared by none(); isRemote and isAsset are false for it because its uri is null.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, null, null, null, Type.AUDIO);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Type type;

    private AudioItem(String uri, String title, String description, String artist, String album,
                      String year, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /**
     * The empty item, used where no item applies. Its uri is null.
     */
    public static AudioItem none() {
        return NONE;
    }

    /**
     * Null-safe equals.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        // True when both are null; otherwise a's equals decides.
        return (a == b) || (a != null && a.equals(b));
    }

    /**
     * Trims the uri and drops a trailing slash, so that two spellings of one address compare equal.
     */
    public static String normalizeUri(String uri) {
        String normalized = uri.trim();
        if(normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) ||
                               uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * A path inside the app's assets has no scheme and is not absolute.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    /**
     * The asset path of this item under a playlist's folder; an empty folder means the assets' root.
     */
    public String getAssetPath(String folder) {
        // Example: folder songs and uri a.mp3 give songs/a.mp3, and a null or empty folder gives
        // a.mp3.
        return (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
    }

    public boolean isDownloadable() {
        // Remote items of type LIVE_STREAM are excluded.
        return isRemote() && !type.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title) &&
               TextUtils.equals(description, other.description) &&
               TextUtils.equals(artist, other.artist) && TextUtils.equals(album, other.album) &&
               TextUtils.equals(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Uses only the uri, which equals also compares, so equal items always hash alike.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Read back with Type.valueOf, so both sides must use the same enum constant names.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                                 in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        /**
         * AUDIO unless the caller sets another type.
         */
        public Type type = Type.AUDIO;

        public AudioItem build() {
            // Artist, album and year are always null in built items.
            return new AudioItem(uri, title, description, null, null, null, type);
        }
    }
}
