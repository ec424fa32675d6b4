/*
 * Callback that TagsTask calls on the main thread with tags that are not all empty.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

public interface TrackTagsListener {
    void onTagsRead(TrackTags tags);
}
