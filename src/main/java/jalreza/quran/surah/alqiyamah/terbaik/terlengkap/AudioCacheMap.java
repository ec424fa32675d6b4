/*
 * Entries sit in an insertion-ordered LinkedHashMap that drops its first-inserted entry once its
 * size passes the capacity, and every setter creates a missing entry through entry(). A download
 * is placed by createTempPath, recorded by setPath, setFlag and setState, and found by isCached
 * and getPath. toJson and readJson carry the entries to and from the cache file.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of an offline audio cache, keyed by the URI they were downloaded from, and the
 * folder the files go to. It holds at most its capacity; past that the oldest entry is dropped.
 * Its methods may be called from the services' worker threads.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleteSuccessful);
    }

    /**
     * With capacity 0 every put is evicted at once, so this map stays empty and setters on it keep
     * nothing.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public AudioCacheApi.CacheStatusListener statusListener;
    public CacheDeleteListener deleteCallback;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteListener deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Replacing a key does not grow the map, so only new URIs evict: with capacity 2,
                // a third URI drops the first one added.
                return size() > capacity;
            }
        };
    }

    public final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
    }

    public final synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * @return whether the entry's file has been downloaded and has a path
     */
    public final synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // A flagged entry with an empty file name still counts as not cached.
        return item != null && item.available && item.fileName.length() > 0;
    }

    /**
     * @return the entry, or an empty item when there is none
     */
    public final synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.createEmpty();
    }

    /**
     * @return the path of the entry's file, or "" when it has none
     */
    public final synchronized String getPath(String uri) {
        String name = getItem(uri).fileName;
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * @return the name of the entry's file, without its folder
     */
    public final synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * @param path a file in the cache folder
     */
    public final synchronized void setPath(String uri, String path) {
        // Only the last path segment is kept: setPath(u, "/x/y/ab_song.mp3") stores "ab_song.mp3",
        // and getPath later rebuilds it under getDirectory().
        entry(uri).fileName = new File(path).getName();
    }

    /**
     * @return the path in the cache folder that a download of uri goes to; the hash keeps URIs
     * with the same file name apart
     */
    public final String createTempPath(String uri) {
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_"
                + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    public final synchronized void setFlag(String uri, boolean available) {
        entry(uri).available = available;
    }

    public final synchronized void setProgress(String uri, int percent) {
        entry(uri).progress = percent;
    }

    /**
     * Sets the entry's state and tells the status listener.
     */
    public final void setState(String uri, CacheItem.CacheItemStatus status) {
        // The listener runs after the lock is released, so other threads are not held up while it
        // works.
        synchronized (this) {
            entry(uri).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    /**
     * @param flags non-zero sets the entry's flag, zero clears it
     */
    public final void updateItem(String uri, int flags, CacheItem.CacheItemStatus status) {
        // updateItem(u, 1, DOWNLOADED) marks the entry available and then reports DOWNLOADED.
        setFlag(uri, flags != 0);
        setState(uri, status);
    }

    /**
     * Takes the other cache's entries that this one lacks, or holds without a downloaded file.
     */
    public final void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> taken;
        // The other map is copied under its own lock and merged under this one's, so the two locks
        // are never held together.
        synchronized (other) {
            taken = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : taken.entrySet()) {
                CacheItem own = items.get(entry.getKey());
                // An incoming entry replaces an own one only when the own file is not available
                // and the incoming one is; merged CacheItem objects are shared with the other map,
                // not copied.
                if (own == null || (!own.available && entry.getValue().available)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Callers must hold this map's lock; adding a new entry may push out the oldest one.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.createEmpty();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * @return the entries as the cache file holds them
     */
    final synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // readJson expects exactly these four keys for every URI.
            json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("available", item.available)
                    .put("status", item.status.name()).put("progress", item.progress));
        }
        return json;
    }

    final synchronized void readJson(JSONObject json) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject stored = json.getJSONObject(uri);
            // Stored entries are merged into existing ones by URI, and entries absent from the
            // JSON are kept. A missing key throws JSONException, and an unknown status name makes
            // valueOf throw IllegalArgumentException.
            CacheItem item = entry(uri);
            item.fileName = stored.getString("fileName");
            item.available = stored.getBoolean("available");
            item.status = CacheItem.CacheItemStatus.valueOf(stored.getString("status"));
            item.progress = stored.getInt("progress");
        }
    }
}
