/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * its asset folder and the sound type from extras prefixed with PREFIX, and maps the type to a
 * public folder. It then streams the bytes from open through StreamUtils.copy into that folder
 * before calling RingtoneManager. The answer goes out through LocalBroadcastManager, so only
 * receivers inside this process hear it, and it carries the type back in either case.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes a track the default sound of a RingtoneManager type: the track, an asset in AUDIO_FOLDER
 * or a file in the offline cache, is copied to that type's folder in external storage and set as
 * the default. It answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes every extra and answer action, so senders and receivers must build their names from
     * this same string.
     */
    private static final String PREFIX = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.SetRingtoneService.";
    /** the cache that the audio screen keeps its downloads in */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the error answer, and only a finished copy followed by a successful default
        // change replaces it.
        Intent answer = new Intent(PREFIX + "ERROR");
        try {
            // Any type other than alarm or notification, the default TYPE_RINGTONE included, goes
            // to the ringtones folder.
            String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The copy keeps only the last path part of the track's uri, so a uri of a/b.wav is
            // saved as b.wav, and an existing file of that name is overwritten.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), new File(item.uri).getName());
            // Creates the folder if it is absent; if that fails, the FileOutputStream below throws
            // and the error answer is sent.
            target.getParentFile().mkdirs();
            // Arguments are evaluated left to right, so open runs first, and a track that is
            // missing from the cache leaves no empty file behind.
            StreamUtils.copy(open(item, folder), new FileOutputStream(target));

            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(target));
            answer = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The type goes back on both answers so the receiver can tell which sound was or was not
        // set.
        answer.addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * @throws IOException when the track is neither an asset nor a downloaded file
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset is read from the folder given in the intent, joined to the item's uri with
            // a slash.
            return getAssets().open(folder + "/" + item.uri);
        }
        // Any other track is read only from the shared offline cache, and a cache that getCache
        // cannot supply counts as not cached.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache == null || !cache.isCached(item.uri)) {
            throw new IOException(item.uri + " is not in the offline cache");
        }
        return new FileInputStream(cache.getPath(item.uri));
    }
}
