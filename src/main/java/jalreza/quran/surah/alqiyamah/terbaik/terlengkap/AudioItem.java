/*
 * An immutable track description, built through Builder and passed between components as a
 * Parcelable. equals compares all seven fields, while isSameItem compares only normalized URIs, so
 * a track with edited tags still counts as the same track.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track; the entries of R.array.Audio458024_track_types name them.
     */
    public enum Type {
        /** a file under the playlist's folder in assets/ */
        ASSET,
        /** an audio file on the web */
        URL,
        /** a live stream with a status page */
        SHOUTCAST;

        public boolean isLiveStream() {
            return this == SHOUTCAST;
        }
    }

    /**
     * Built from Builder's defaults: every string empty and type URL.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Type type;

    private AudioItem(String uri, String title, String description, String artist, String album, String year, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * @return whether the track can be saved to the offline cache
     */
    public boolean isDownloadable() {
        // Only http and https tracks qualify, so assets and other schemes never count as
        // downloadable.
        return isWebLink();
    }

    /**
     * @return whether both are the same track, by their normalized URIs
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // One shared instance, or two nulls, is the same item; otherwise both URIs must be
        // non-null, since normalizeUri would throw on null, and are then compared ignoring case.
        return a == b || (a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    /**
     * @return the URI trimmed, with its scheme in lower case and without a trailing slash
     */
    public static String normalizeUri(String uri) {
        String normalized = Uri.parse(uri.trim()).normalizeScheme().toString();
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(description, item.description) && ObjectUtils.equal(artist, item.artist)
                && ObjectUtils.equal(album, item.album) && ObjectUtils.equal(year, item.year) && type == item.type;
    }

    @Override
    public int hashCode() {
        // Uses only uri, which stays consistent with equals because equal items have equal URIs.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Seven strings in a fixed order, with the type by name; createFromParcel reads them back
        // by the same positions, so both must change together.
        out.writeStringArray(new String[]{uri, title, description, artist, album, year, type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] fields = in.createStringArray();
            return new AudioItem(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], Type.valueOf(fields[6]));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        /**
         * Every field defaults to empty rather than null and type to URL, so a partly filled
         * builder yields no null strings.
         */
        public String uri = "";
        public String title = "";
        public String description = "";
        public String artist = "";
        public String album = "";
        public String year = "";
        public Type type = Type.URL;

        public AudioItem build() {
            return new AudioItem(uri, title, description, artist, album, year, type);
        }
    }
}
