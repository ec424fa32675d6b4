/*
 * Holds three text tags, and isEmpty is true only when all three are empty, which TagsTask treats
 * as a file without tags.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

/**
 * The tags read from an audio file; a missing tag is "".
 */
public class TrackTags {
    public String artist = "";
    public String album = "";
    public String year = "";

    boolean isEmpty() {
        return artist.isEmpty() && album.isEmpty() && year.isEmpty();
    }
}
