/*
 * An IntentService that handles one request at a time on its worker thread. read parses the named
 * JSON cache file into a fresh AudioCacheMap, and onHandleIntent hands the map to
 * AudioCacheService and broadcasts the outcome locally. AudioCacheUpdater reuses read for caches
 * that are not registered.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and registers it under that name,
 * answering with LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE travels with the answer, so
 * that AudioCacheService merges the loaded cache into its own and deletes the file.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_PREFIX = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheLoader.broadcast.";
    static final String EXTRA_MERGE_AND_DELETE = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // Stays ERROR unless registering succeeds or the file is missing; FileNotFoundException is
        // caught before IOException because it is a subclass of it.
        String result = "ERROR";
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // The action is the prefix plus the result, e.g. BROADCAST_PREFIX + "LOADED"; the merge
        // flag is echoed, and is false when the request lacked it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }

    /**
     * @throws FileNotFoundException when there is no such cache file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StreamUtils.copy(context.openFileInput(filename), bytes);
        // A new map with the default size and no delete callback; readJson then adds each stored
        // URI to it.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cache.readJson(new JSONObject(bytes.toString("UTF-8")));
        return cache;
    }
}
