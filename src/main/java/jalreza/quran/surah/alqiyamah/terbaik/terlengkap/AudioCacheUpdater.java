/*
 * Runs in the foreground like AudioCacheSaver, then finds the cache for the given file: the
 * registered map if there is one, else the file read from disk, else a new empty map. It records
 * the download on that map and writes the whole map back with AudioCacheSaver.write.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME
 * that is not the service's current one, and answers with SAVED or ERROR, carrying the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String BROADCAST_PREFIX = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showWorking(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.KEY");
        String path = intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.PATH");
        String result = "ERROR";
        try {
            // A registered map is changed in place, so the service's map sees the download as well
            // as the file.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the first recorded download creates it.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setPath(key, path);
            // Flag 1 marks the entry available; setPath stored only the file name of PATH.
            cache.updateItem(key, 1, CacheItem.CacheItemStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
            result = "SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // putExtras copies every extra of the request, so receivers get KEY, PATH and the file
        // name back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
