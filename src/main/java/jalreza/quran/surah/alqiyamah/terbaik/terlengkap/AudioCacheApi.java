/*
 * Every call names a cache entry by the URI it is downloaded from; CacheStatusListener hears
 * status changes, which AudioCacheMap.setState sends with that URI as file.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.app.PendingIntent;

/**
 * The offline audio cache as its clients use it; AudioCacheService implements it.
 */
public interface AudioCacheApi {
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    interface CacheStatusListener {
        void onStatusChanged(String file, CacheItem.CacheItemStatus status);
    }
}
