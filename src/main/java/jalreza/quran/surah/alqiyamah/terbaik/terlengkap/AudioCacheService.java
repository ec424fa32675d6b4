/*
 * Keeps an in-memory map of cached audio entries, keyed by source URI, and drives the helper
 * services that download audio files and save, load or update named cache files. Work arrives as
 * start-command actions or as direct calls on the instance a bound client gets. Each helper
 * reports back through local broadcasts, which four inner receivers turn into changes to the
 * active map and into broadcasts for clients. A static name-to-map registry holds maps for
 * startSaver, switchCache and the loader receiver, and currentFilename names the map now active. A
 * counter of running downloads keeps the service in the foreground; when it reaches zero, the
 * active map is saved if it changed since the last confirmed save.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An Android Service that implements AudioCacheApi. One instance holds the active map and records
 * which file is being saved, which is being loaded and which waits to be loaded.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name the active map is registered under; empty until switchCache sets it. SAVE_CACHE and
     * LOAD_CACHE fall back to it, and download sends it with each request so the downloader
     * receiver can tell whether a result belongs to the active map.
     */
    String currentFilename;
    /**
     * Name handed to the running saver. While it is set, startSaver refuses a second save of the
     * same name; the saver receiver clears it on SAVED, CANCELLED or ERROR, and onCreate and
     * onDestroy reset it to empty.
     */
    private String savingFilename;
    /**
     * Name handed to the running loader, so startLoader drops a repeat request for the same file.
     * Only the loader receiver, onCreate and onDestroy clear it.
     */
    private String loadingFilename;
    /**
     * File to load once the current save has finished. Each saver outcome starts its loader and
     * then empties it, and startLoader empties it when that file's load begins.
     */
    private String pendingFilename;

    /**
     * Obtained in onCreate. All broadcasts and receivers in this class go through it, so their
     * messages stay inside this app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Compares the two timestamps: with the last activity at 5000 ms and the last confirmed save
     * at 4000 ms the result is true. Both start at 0, so a new instance reports no changes until a
     * status change or a load is recorded.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityMillis > lastSavedMillis;
    }

    /**
     * Value passed as the size argument to each AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Active map. The constructor creates one so it is non-null before onCreate; switchCache and a
     * merge-and-delete load replace it, and onDestroy detaches its listeners and sets it to null.
     */
    AudioCacheMap cache;
    /**
     * Number of download calls that have shown the foreground notification and not yet called
     * finishDownload.
     */
    private int activeDownloads;
    /**
     * URIs handed to FileDownloader whose result has not yet been handled. It is created on first
     * use and set back to null once empty, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional listener; statusListener passes each status change on to it after broadcasting,
     * when it is non-null.
     */
    private AudioCacheApi.CacheStatusListener externalListener;
    /**
     * Set only when the saver reports SAVED for the name being saved; a cancelled or failed save
     * leaves it unchanged, so the map still counts as changed.
     */
    private long lastSavedMillis;
    /**
     * Updated by every status change and by each completed load, which marks the active map as
     * needing a save.
     */
    private long lastActivityMillis;

    /**
     * Saves the active map under currentFilename only if it changed since the last save. It runs
     * when the last download finishes and in onDestroy; startSaver still drops an empty name or a
     * name that is already being saved.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * One receiver for each helper service. onCreate creates and registers them once, and
     * onDestroy unregisters them and sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Kept across calls so that progress updates and each new foreground start change the same
     * notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The set drops duplicates, so the second add for a URI, once from download and once when
     * DOWNLOADING arrives, changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Each call adds one to the counter, but startForeground always gets the same id, so repeated
     * downloads replace one notification rather than stacking new ones.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once on the "audio_cache" channel that onCreate registers on Android O and later. It
     * is ongoing, alerts only once and shows no time, so progress updates stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(),
                                                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Counterpart of showForegroundNotification. With two downloads running, the first call leaves
     * 1 and the service stays in the foreground; the second reaches 0, saves a changed map and
     * calls stopForeground(true), which also removes the notification.
     */
    private void finishDownload() {
        activeDownloads--;
        if(activeDownloads <= 0) {
            activeDownloads = 0; // could have gone negative
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Unlike saveCurrentCache, this does not check hasUnsavedChanges; it asks startSaver to save
     * the active map under any name given.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The intent carries only the file name, so the map is first put in the static registry under
     * that name, where getCache can return it. savingFilename is set before the service starts, so
     * another request for the same name is dropped until the saver receiver clears it.
     * ContextCompat.startForegroundService uses the foreground start on Android O and later, and
     * the plain start before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Given to each map this class creates or adopts. It turns the map's deletion report into a
     * DELETED broadcast, or into an ERROR broadcast whose message names the path that could not be
     * removed.
     */
    private AudioCacheMap.CacheDeleteListener cacheDeleteCallback =
        new AudioCacheMap.CacheDeleteListener() {
            @Override
            public final void onDeleted(String fromUri, String toPath, boolean deleteSuccessful) {
                if (deleteSuccessful) {
                    broadcastDeleted(fromUri, toPath);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                }
            }
        };

    /**
     * Reports a cancelled save or load for the named cache file; both the saver and loader
     * receivers use it.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast that has no message extra; broadcastErrorMessage is the variant
     * that also carries text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a "notfound_" + filename flag set to true in the private "AudioCacheService"
     * preferences, which isNotFound reads back. apply writes in the background, and null or empty
     * names are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(
                        "notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the loader with a plain startService rather than a foreground start. A request for
     * the file already loading is ignored until the loader receiver clears loadingFilename. If
     * this is the pending file, it is cleared so the saver receiver does not start the load a
     * second time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the source URI and the local path, like DOWNLOADED, DOWNLOADING and
     * ALREADY_IN_CACHE below, so clients can match an entry by either.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FROM_URI", fromUri);
        intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.ERROR_MESSAGE", message);
        intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FROM_URI", fromUri);
        intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FROM_URI", fromUri);
        intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null URI or when nothing is pending, so callers need no null checks of
     * their own.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Sets the emptied set back to null, so a null set still means nothing is pending.
     */
    private void removePendingDownload(String fromUri) {
        if(pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FROM_URI", fromUri);
        intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Looks up the static registry; returns null for a null or empty name, before anything has
     * been registered, or for a name that was never registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() == 0) {
            return null;
        } else {
            return (cachesByName != null) ? cachesByName.get(filename) : null;
        }
    }

    /**
     * Associates an offline cache with a filename for storage or lookup
     * @param filename - the filename of the offline cache
     * @param cache - an AudioCacheMap object, or null to unhook an existing cache
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // The map is created on the first registration. ConcurrentHashMap rejects null keys and
        // values, so the checks on filename and cache keep put and remove from throwing.
        if (filename != null && filename.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cachesByName != null) {
                if (cache != null) {
                    cachesByName.put(filename, cache);
                } else {
                    cachesByName.remove(filename);
                }
            }
        }
    }

    /**
     * Static, so every instance in the process shares it and it outlives a single service
     * instance. startSaver, switchCache and the merge-and-delete load add to it or remove from it.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Starts from false and returns false for an empty name without reading preferences; otherwise
     * it returns the stored flag, with false as the default.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean value = false;
        if (filename.length() > 0) {
            SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
            if (prefs != null) {
                value =
                    prefs.getBoolean(
                        "notfound_" + filename, value);
            }
        }
        return value;
    }

    /**
     * Receivers are unregistered first, so no helper result reaches the instance while it is being
     * torn down. The save runs next, while cache still points at the map. Then the listeners are
     * detached, because the map can still be reached through the static registry and would
     * otherwise call back into this destroyed instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clears the saving name so the saveCurrentCache call below is not rejected as a
            // duplicate of an earlier save.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Chooses the work by the intent's action; actions not listed here are ignored.
     * START_NOT_STICKY tells the system not to recreate the service after it is killed just to
     * redeliver nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START and SET_ITEM need no handling here
        if (action.equals("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILENAME");
            boolean onlyWhenChanged =
                intent.getBooleanExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.ONLY_IF_CHANGED", false);
            // A missing or empty name falls back to currentFilename. If both are empty, saveCache
            // gets an empty name and startSaver does nothing.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true; without
            // it, the save always goes ahead.
            if (!onlyWhenChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FROM_URI");
            // Missing extras default to false, and a missing AUTOPLAY_INTENT arrives as null,
            // which download accepts.
            boolean overwrite = intent.getBooleanExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.AUTOPLAY_INTENT");
            download( fromUri, overwrite, autoplay, autoplayIntent );
        } else if (action.equals("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FROM_URI");
            deleteItem( fromUri );
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Field initializers run before this body, so cacheDeleteCallback already exists when it is
     * passed to the new map. That map gets no status listener until onCreate sets one.
     */
    public AudioCacheService() {
        currentFilename = "";
        pendingFilename = "";
        cache =
            new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),
                cacheDeleteCallback);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager =
            LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O (API 26). This one has low importance, is
        // hidden on the lock screen and shows no badge, light or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                new NotificationChannel("audio_cache",
                                        getString(R.string.audio_manager_notification_channel),
                                        NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map, or the shared EMPTY_CACHE object, so changes never land in that
        // shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),
                cacheDeleteCallback);
        }
        // Connects the map's status changes to the broadcasts sent by statusListener; this needs
        // localBroadcastManager, which is set just above.
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if every category it carries is listed in the
            // filter, so CATEGORY_DEFAULT is added for senders that tag their broadcasts with it,
            // as this class does.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    downloaderReceiver,
                    filter
                );
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter =
                new IntentFilter("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                    saverReceiver,
                    filter
                );
                // Starts with no save in progress, so a stale name cannot block the first save.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    loaderReceiver,
                    filter
                );
                // Same reset for loads, so the first startLoader call is not treated as a repeat.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter =
                new IntentFilter("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                    updaterReceiver,
                    filter
                );
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // NOP
    }

    /**
     * Each bind gets a new binder that wraps this instance, so bound clients call the public
     * methods directly instead of sending intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // after client unbinds, allow for rebinding
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // records the change, broadcasts it and forwards it to the external listener
    private AudioCacheApi.CacheStatusListener statusListener =
        new AudioCacheApi.CacheStatusListener() {
            @Override
            public final void onStatusChanged(String file, CacheItem.CacheItemStatus status) {
                // This timestamp makes hasUnsavedChanges true until the next confirmed save.
                lastActivityMillis = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status goes out as its enum constant name, together with the file key it
                // belongs to.
                intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.STATUS",
                        status.name());
                intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILE", file);
                localBroadcastManager.sendBroadcast(intent);
                if (externalListener != null) {
                    externalListener.onStatusChanged(file, status);
                }
            }
        };

    /**
     * Switches to the offline cache registered under the given filename.
     * If none is registered yet, a new cache is created and loading of the
     * file is started.
     * @param filename - unique filename of the cache to switch to
     * @param autoDelete - whether entries of the current cache are merged
     * into the registered cache
     */
    final void switchCache(String filename, boolean autoDelete) {
        // Looks up an already registered map first; a new one is built only when the name has
        // none.
        AudioCacheMap target = getCache(filename);
        // if we don't have the cache yet, time to create a new one
        if (target == null) {
            // The previous active map is dropped here without merging, whatever autoDelete is. The
            // new, empty map is registered under the name, so when the loader's LOADED for this
            // name arrives, switchCache runs again and finds it in the registry.
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),
                cacheDeleteCallback);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            target.deleteCallback = cacheDeleteCallback;
            target.statusListener = statusListener;
            // Merges only when asked, when there is a current map and when it is a different
            // object, so a map is never merged into itself; switching back to the already active
            // map changes nothing.
            if (autoDelete && cache != null && target != cache) {
                target.mergeFrom(cache);
            }
            cache = target;
        }
        // Set on both branches, so a LOADED broadcast for this name counts as the current cache.
        currentFilename = filename;
    }

    /**
     * Returns true straight away for a URI already pending, without touching the counter.
     * Otherwise the download is counted first, and each path that starts no download calls
     * finishDownload before returning.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if(isPendingDownload(fromUri)) {
            return true;
        }
        // Every other call raises activeDownloads here, before the checks below; a call that
        // starts no download lowers it again.
        showForegroundNotification(getNotificationBuilder()
                                   .setContentText("")
                                   .build());
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // check for existing cache file
            if (!overwrite && cache.isCached(fromUri)) {
                final String path = cache.getPath(fromUri);
                File audioFile = new File(path);
                if (audioFile.exists()) {
                    cache.setState(fromUri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    finishDownload();
                    return true;
                }
            }
            // With no network, QUEUED is never set and the code falls through to finishDownload,
            // so the call returns false.
            if (NetworkUtil.isNetworkAvailable()) {
                cache.setState(fromUri, CacheItem.CacheItemStatus.QUEUED);
                File directory = new File(cache.getDirectory());
                directory.mkdirs();
                // The temporary path is stored as the item's path before the downloader starts,
                // and that stored path is what goes out as TO_PATH.
                String tmpName = cache.createTempPath(fromUri);
                cache.setPath(fromUri, tmpName);
                Intent intent =
                    new Intent(this, FileDownloader.class)
                        .putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FROM_URI", fromUri)
                        .putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TO_PATH",
                                cache.getPath(fromUri))
                        .putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.ACCEPT_HEADER",
                                "audio/*")
                        .putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.AUTOPLAY", autoplay)
                        .putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME", currentFilename)
                        .putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TIMESTAMP", System.currentTimeMillis())
                        .putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.OVERWRITE", false);
                if (autoplayIntent != null) {
                    intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // do not allow redirect to text/html
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(
                    "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptable
                );
                startService(intent);
                // Marked pending only after the service has been asked to start, and it stays
                // pending until a DOWNLOADED, CANCELLED or ERROR result, or an updater result,
                // removes it.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // Reached when there is no map, the URI is null or empty, or there is no network. With one
        // download counted, this brings the counter from 1 to 0, saves a changed map and leaves
        // the foreground.
        finishDownload();
        return false;
    }

    /**
     * Downloads a file into the offline cache
     * @param fromUri - the URI to download the file from
     * @return true - operation in progress or successful; false - failure
     */
    public final boolean queueDownload(String fromUri) {
        // Plain download: no overwrite, no autoplay and no intent to fire.
        return download(fromUri, false, false, null);
    }

    public final String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    /**
     * Deletes file from the cache
     * @param filename - the URI of the file to delete
     * @return true = item is cached and deletion is in progress or done;
     * false = otherwise
     */
    public final boolean deleteItem(final String filename) {
        // Returns true for any cached URI, even when its path is empty and nothing is done. An
        // existing file is deleted asynchronously, and the outcome is reported from the callback;
        // a missing file only has its flag cleared and its state set back to READY, with no
        // broadcast.
        if (cache != null && filename != null && filename.length() > 0) {
            if (cache.isCached(filename)) {
                final String path = cache.getPath(filename);
                if (path != null && path.length() > 0) {
                    File audioFile = new File(path);
                    if (audioFile.exists()) {
                        new FileDeleteTask(
                            new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public final void onDeleteResult(
                                    boolean result
                                ) {
                                    if (result) {
                                        // Reads the cache field when the delete finishes, which is
                                        // after this method has already returned true.
                                        cache.setFlag(filename, false);
                                        cache.setState(filename,
                                            CacheItem.CacheItemStatus.READY);
                                        broadcastDeleted(filename, path);
                                    } else {
                                        broadcastErrorMessage(filename,
                                            getString(
                                                R.string
                                                    .unable_to_delete_file,
                                                path
                                            )
                                        );
                                    }
                                }
                            }
                        ).execute(path);
                    } else {
                        cache.setFlag(filename, false);
                        cache.setState(filename, CacheItem.CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves specified file's cache entry
     * @param fromUri - the URI to download the file from
     * @return CacheItem object, see class for details
     */
    public final CacheItem getItem(String fromUri) {
        // Without a map this returns an empty item rather than null, so callers can read its
        // fields directly.
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.createEmpty();
    }

    /**
     * Sets or clears the item's flag
     * @param fromUri - the URI of the file
     * @param value - the new flag value
     */
    public final void setItemFlag(String fromUri, boolean value) {
        if (cache != null) {
            cache.setFlag(fromUri, value);
        }
    }

    /**
     * Passes flags and status in a single call to the map instead of two separate updates.
     */
    public final void updateItem(
        String fromUri,
        int flags,
        CacheItem.CacheItemStatus status
    ) {
        if (cache != null) {
            cache.updateItem(fromUri, flags, status);
        }
    }

    /**
     * Sets the item's playback progress percentage
     * @param fromUri - the URI of the file
     * @param percent - the percentage (0-100) of the track that has been
     *     played
     */
    public final void setItemProgress(String fromUri, int percent) {
        if (cache != null) {
            cache.setProgress(fromUri, percent);
        }
    }

    /**
     * Sets the state of the item
     * @param fromUri - the URI of the file
     * @param status - the status (see CacheItem.CacheItemStatus)
     */
    public final void setItemState(String fromUri, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setState(fromUri, status);
        }
    }

    /**
     * This and the getters below return false or an empty string when there is no active map.
     */
    public final boolean isItemCached(String fromUri) {
        boolean bResult = false;
        if (cache != null) {
            bResult = cache.isCached(fromUri);
        }
        return bResult;
    }

    public final boolean hasItem(String fromUri) {
        boolean bResult = false;
        if (cache != null) {
            bResult = cache.hasItem(fromUri);
        }
        return bResult;
    }

    public final String getItemPath(String fromUri) {
        return (cache != null) ? cache.getPath(fromUri) : "";
    }

    public final String getItemFileName(String fromUri) {
        return (cache != null) ? cache.getFileName(fromUri) : "";
    }

    /**
     * Handles the five downloader broadcasts. A result is applied to the active map when its cache
     * name equals currentFilename, or when the active map already holds that URI; a null cache
     * name never counts as current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = false;
            if(filename != null && filename.equals(currentFilename)) {
                isCurrent = true;
            }
            // This check stands apart from the else-if chain below, but the actions differ, so at
            // most one branch runs for a given intent.
            if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri =
                    intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(
                                            "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TO_PATH"
                                        );
                        cache.setState(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Adds the URI again in case the download was not started by this
                        // instance's download call; adding a URI already present changes nothing.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri =
                    intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cache.hasItem(fromUri)) {
                        String toPath =
                            intent.getStringExtra(
                                "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TO_PATH"
                            );
                        // Sets the item's flag, which deleteItem clears again, and then moves it
                        // to DOWNLOADED; the status listener records and broadcasts that change.
                        cache.setFlag(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoplay =
                            intent.getBooleanExtra(
                                "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.AUTOPLAY",
                                false
                            );
                        // The autoplay PendingIntent came from the DOWNLOAD request through the
                        // downloader's extras; if it has been cancelled, the send fails and is
                        // ignored.
                        if (autoplay) {
                            PendingIntent pintent =
                                intent
                                .getParcelableExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.AUTOPLAY_INTENT");
                            if (pintent != null) {
                                try {
                                    pintent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nop
                                }
                            }
                        }
                        // Read before removePendingDownload, because afterwards isPendingDownload
                        // would be false. A current-cache result also releases the counter, since
                        // download tags each request with the name active at the time.
                        boolean dequeue =
                            isCurrent || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (dequeue) {
                            finishDownload();
                        }
                    }
                    // For a cache that is not active, the result is passed to AudioCacheUpdater so
                    // the named cache file also records the download. This can run after the
                    // branch above: a download started under "a" that finishes after a switch to
                    // "b", which also holds the URI, updates the active map "b" and also starts
                    // the updater for "a".
                    if(!isCurrent) {
                        final String toPath = intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TO_PATH");
                        if(filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                        Intent updaterIntent =
                            new Intent(
                                "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                            );
                            if(intent != null) {
                                // Copies all original extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT; the updater receiver reads those keys from its
                                // SAVED broadcast.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.KEY", fromUri);
                            updaterIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri =
                    intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cache.hasItem(fromUri)) {
                        // Byte counts are cast to int for setProgress, so 1,250,000 of 5,000,000
                        // bytes shows a bar filled to a quarter.
                        long progress =
                            intent.getLongExtra(
                                "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.PROGRESS_BYTES",
                                0
                            );
                        long total =
                            intent.getLongExtra(
                                "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TOTAL_BYTES",
                                0
                            );
                        String toPath = intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TO_PATH");
                        // Shows the last path part after '/', or after '\\' if there is no '/'.
                        // For example "/data/cache/abc.mp3" gives "abc.mp3", a path with no
                        // separator is shown whole, and a null path gives an empty text.
                        String name = "";
                        if(toPath !=  null) {
                            int index = toPath.lastIndexOf('/');
                            if(index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            if(index >= 0) {
                                name = toPath.substring(index + 1);
                            } else {
                                name = toPath;
                            }
                        }
                        Notification notification =
                            getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                        // Uses the id passed to startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                    intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cache.hasItem(fromUri)) {
                        // The state is always set, but the pending entry is removed and the
                        // counter released only when this download was counted here or belongs to
                        // the current cache.
                        cache.setState(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        boolean dequeue =
                            isCurrent || isPendingDownload(fromUri);
                        if (dequeue) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            } else if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri =
                    intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cache.hasItem(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheItemStatus.ERROR);
                        String notificationMessage =
                            intent.getStringExtra(
                                "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.ERROR_MESSAGE"
                            );
                        // A non-empty message from the downloader is passed on with the URI;
                        // otherwise the generic ERROR, which has no message, is sent.
                        if (notificationMessage != null
                                && notificationMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, notificationMessage);
                        } else {
                            broadcastError();
                        }
                        boolean dequeue = isCurrent || isPendingDownload(fromUri);
                        if (dequeue) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the name in savingFilename, so a late result from an earlier save is ignored.
     * All three outcomes clear that name and start any pending load, but only SAVED updates
     * lastSavedMillis; after a failure the map still counts as changed, and the next
     * saveCurrentCache tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file =
                    intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    lastSavedMillis = System.currentTimeMillis();
                    broadcastSaved(file);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        // startLoader already clears the name when it matches; this clears it even
                        // if startLoader skipped the file because it was already loading.
                        pendingFilename = "";
                    }
                }
            } else if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file =
                    intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    broadcastCancelled(file);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file =
                    intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED is handled in one of three ways: merge-and-delete of another cache file, a load of
     * the current cache, or a finished load of some other file that only clears loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file =
                    intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete =
                        intent.getBooleanExtra(
                            "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.MERGE_AND_DELETE",
                            false
                        );
                    // For example, with "main" active and "old" loaded: the entries of "main" are
                    // merged into the map for "old", that map becomes active and is registered as
                    // "main", the "old" file is deleted, marked not found and removed from the
                    // registry, and LOADED is broadcast. Nothing happens if "old" has no
                    // registered map or is itself the current name.
                    if (mergeAndDelete) {
                        if (file != null && file.length() > 0) {
                            if (!file.equals(currentFilename)) {
                                final AudioCacheMap cache = getCache(file);
                                if (cache != null) {
                                    cache.deleteCallback =
                                        cacheDeleteCallback;
                                    cache.statusListener = statusListener;
                                    if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        cache.mergeFrom(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = cache;
                                    registerCache(
                                        currentFilename,
                                        AudioCacheService.this.cache
                                    );
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, where the cache file lives.
                                    final File cacheFile = getFileStreamPath(file);
                                    final String path = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        FileDeleteTask deletor =
                                            new FileDeleteTask(
                                                new FileDeleteTask
                                                    .FileDeleteListener() {
                                                    // The deletion result is ignored; the not-found mark
                                                    // below is set either way.
                                                    @Override
                                                    public final void onDeleteResult(
                                                        boolean result
                                                    ) { }
                                                }
                                            );
                                        deletor.execute(path);
                                    }
                                    markNotFound(AudioCacheService.this, file);
                                    // remove the cache from the shared dictionary
                                    if (file != null && file.length() > 0
                                            && cachesByName != null) {
                                        cachesByName.remove(file);
                                    }
                                    // Marks the merged map as changed, so the next
                                    // saveCurrentCache writes it under currentFilename.
                                    lastActivityMillis = System.currentTimeMillis();
                                    broadcastLoaded(file);
                                }
                            }
                        }
                    } else if (file.equals(currentFilename)) {
                        // switchCache finds the map registered under this name, merges in the
                        // entries of the previous active map when it is a different object, and
                        // makes it active.
                        switchCache(file, true);
                        if (file.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastActivityMillis = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFilename = "";
                    } else if (file.equals(loadingFilename)) {
                        // The loader registered the map under its name; switchCache adopts it.
                        loadingFilename = "";
                    }
                }
            } else if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Reports the cancel only for the file being loaded and clears that name so the
                // file can be requested again.
                String file =
                    intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILENAME");
                if (file != null && file.equals(loadingFilename)) {
                    broadcastCancelled(file);
                    loadingFilename = "";
                }
            } else if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file =
                    intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra(
                        "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.MERGE_AND_DELETE",
                        false
                    );
                // With merge-and-delete, a missing file is only marked as not found, with no error
                // broadcast; otherwise an error is reported only for the file being loaded.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file =
                    intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra(
                        "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.MERGE_AND_DELETE",
                        false
                    );
                // Errors from a merge-and-delete load send nothing; other errors are reported only
                // for the file being loaded.
                if (!mergeAndDelete && file != null && file.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads that finished while another cache was active.
     * The URI arrives as KEY, and the counter is released only for URIs still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key =
                    intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path =
                        intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.PATH");
                    boolean autoplay =
                        intent.getBooleanExtra(
                            "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.AUTOPLAY",
                            false
                        );
                    if (autoplay) {
                        PendingIntent pintent =
                            intent.getParcelableExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.AUTOPLAY_INTENT");
                        if (pintent != null) {
                            try {
                                pintent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nop
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a pending URI is removed and
                    // its counted download released.
                    boolean dequeue = isPendingDownload(key);
                    if (dequeue) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key =
                    intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update sends no broadcast and only releases the
                    // counter for a pending URI.
                    boolean dequeue = isPendingDownload(key);
                    if (dequeue) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            } else if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key =
                    intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean dequeue = isPendingDownload(key);
                    if (dequeue) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }
}
