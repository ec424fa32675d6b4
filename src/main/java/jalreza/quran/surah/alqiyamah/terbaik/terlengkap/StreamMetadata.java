/*
 * A plain holder for the status page fields, filled in by ShoutcastInfoTask; the numbers start at
 * 0 and the title starts as an empty string.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

/**
 * What a live stream's server tells of it on its status page.
 */
public class StreamMetadata {
    /**
     * One instance is returned for every failure, so a change to its fields would show in every
     * later failure.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** 1 while the stream is on the air, 0 when it is off */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** in kbit/s */
    public int bitrate;
    String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
