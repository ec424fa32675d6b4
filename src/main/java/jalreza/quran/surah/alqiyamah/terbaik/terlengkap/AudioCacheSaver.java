/*
 * An IntentService that goes to the foreground as soon as it is created, then writes the named
 * registered AudioCacheMap as JSON and broadcasts the outcome locally. AudioCacheUpdater shares
 * both write and showWorking.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to that file in the app's files folder, and answers
 * with SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_PREFIX = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheSaver.broadcast.";
    static final String EXTRA_FILENAME = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showWorking(this);
    }

    /**
     * AudioCacheService starts the cache file services in the foreground, and Android wants them
     * to show so at once.
     */
    static void showWorking(Service service) {
        // All the file services use one notification id and the "audio_cache" channel, so they
        // share one notification; setOnlyAlertOnce keeps a repost from alerting again.
        service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).setOnlyAlertOnce(true).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // When nothing is registered under the name, the file is left untouched and ERROR is sent.
        if (cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // The action is e.g. BROADCAST_PREFIX + "SAVED", and the file name rides along.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        // MODE_PRIVATE replaces any earlier content of the file; the stream is closed even when
        // toJson or the write throws.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(cache.toJson().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
