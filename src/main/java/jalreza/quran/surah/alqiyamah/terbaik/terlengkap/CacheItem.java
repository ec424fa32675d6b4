/*
 * Holds the state of one track in the offline audio cache: its file, whether it can be played from
 * disk, its download or playback status and how much of it has played.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

/**
 * One entry of the offline audio cache.
 */
public class CacheItem {
    /**
     * The download's state, and the player's on the track: PLAYING a downloaded file, STREAMING
     * from the web, PAUSED or STOPPED.
     */
    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * The name of the cached file in the cache folder, "" until a download is started.
     */
    public String fileName = "";
    /**
     * Set when the file has been downloaded and can be played from the cache.
     */
    public boolean available;
    public CacheItemStatus status = CacheItemStatus.READY;
    /**
     * The share of the track that has been played, 0 to 100.
     */
    public int progress;

    /**
     * The new item has no file name, is not available, is READY and has zero progress.
     */
    public static CacheItem createEmpty() {
        return new CacheItem();
    }
}
