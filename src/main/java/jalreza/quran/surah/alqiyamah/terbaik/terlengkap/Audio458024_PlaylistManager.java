/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, expanding the in-memory playlist with string-array resources, and saving it back to a
 * file. Each step records a PlaylistStatus both in a field and in shared preferences, so the
 * static readers can report progress to other components, and each outcome goes out as a local
 * broadcast. A successful load or expand is kept in the static loadedPlaylist, which expand and
 * save read, so a load must come before either of them. A cancel is handled in onStartCommand on
 * the main thread by setting flags, and the worker checks them once the load or expansion returns.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio458024_PlaylistManager extends IntentService {
    public Audio458024_PlaylistManager() {
        super("Audio458024_PlaylistManager");

        /* Initialize the status to something known that
         * can be propagated in case of an error.
         */
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent for the load action
     *
     * @param context for creating the intent
     * @param filename
     *            of the asset
     *
     */
    static Intent createLoadIntent(final Context context,
            final String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context,
                Audio458024_PlaylistManager.class);

        result.putExtra(
                EXTRA_FILENAME,
                filename);

        // A max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
        // value above zero. Intents built here therefore never end as STALE; the one-day default
        // applies only when this extra is absent.
        result.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L);

        return result;
    }

    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillis) {
        Playlist result = null;

        // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled from the main thread while load runs on the worker.
        playlistLoader = new Playlist.Loader();
        if (playlistLoader != null) {
            try {
                final long startTime = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled()
                        && playlistLoader.state != Playlist.Loader.State.FAILED) {
                    // Age is the start of this load minus the loader's timestamp. Example: a start
                    // of 100,000,000 and a timestamp of 10,000,000 give 90,000,000 ms, which is
                    // over the 86,400,000 default, so the result is STALE. A negative age, meaning
                    // the timestamp is after the start, is treated as stale too.
                    final long ageMillis = startTime
                            - playlistLoader.timestamp;

                    if (maxAgeMillis > 0
                            && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // No playlist is built, so the method returns null and onHandleIntent
                        // sends the not-loaded broadcast carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = new Playlist(playlistLoader, this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here, inside the load, before
                        // onHandleIntent checks for a cancel and sends its own broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch(final FileNotFoundException e) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    /**
     * @return the status of the most recent operation or
     * <code>UNKNOWN</code> if not known
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                PREFS_FILE, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(PREF_STATUS)) {
            final String statusString = settings.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name());

            // The stored text is written by saveStatus with name(), so valueOf turns it back into
            // the same constant; text that names no constant would make valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(statusString);
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }

    // package
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name, or no playlist, fails at once with ERROR_SAVING, and
        // Playlist.Loader is never built.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The saving loader replaces any loading one in the shared field; onDestroy leaves it
        // alone while the status is SAVING.
        playlistLoader = new Playlist.Loader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * The field feeds broadcastError and the not-loaded broadcast, while the preference feeds
     * readStatus, so both are set together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @param pref the preference key
     * @param value the value to save to the preference
     */
    private void saveStatus(String pref, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(pref, value.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status comes from the field, so callers must call setStatus before broadcastError or
        // the broadcast carries the previous state.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The playlist most recently loaded or expanded by the PlaylistManager
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * @return whether the Expander is currently expanding the current
     * playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return whether the manager is busy: loading, saving or expanding
     */
    static boolean isActive(ContextWrapper context) {
        // EXPANDING counts as both loading and saving, so isActive is true during an expansion.
        return isLoading(context) || isSaving(context);
    }

    /**
     * @return whether the Loader is currently loading in a Playlist
     * or if it's expanding one
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return whether the PlaylistManager is currently saving a Playlist
     * or expanding one
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here so that it exists before any onHandleIntent call, because every broadcast
        // below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is cancelled unless the current job is a save;
        // the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.state == Playlist.Loader.State.PENDING
                        || playlistLoader.state == Playlist.Loader.State.RUNNING)
                    playlistLoader.state = Playlist.Loader.State.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.Expander.State.PENDING
                    || playlistExpander.state == Playlist.Expander.State.RUNNING)
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Set before the extras are checked, so isLoading reports true for the whole job,
            // including the validation.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent
            .getStringExtra(EXTRA_FILENAME);

            final long maxAgeMillis = intent
            .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);

            // A missing or empty filename fails at once, and Playlist.Loader is never built.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Even a playlist that loaded is discarded here if any cancel flag is set, so it is
            // neither stored nor announced.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast is sent, so receivers can call getLoadedPlaylist as
                // soon as they hear it.
                Audio458024_PlaylistManager.setLoadedPlaylist(playlist);

                newIntent.putExtra(EXTRA_FILENAME, filename);
                newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(newIntent);
            } else {
                Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The status carried is whatever loadPlaylist last set, for example STALE or
                // NOT_FOUND; if the loader failed without throwing, it is still LOADING.
                newIntent.putExtra(EXTRA_STATUS, status.name());
                newIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(newIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            /* The playlist that gets expanded is the one that is currently
             * in memory within the PlaylistManager.  It is only saved after
             * expanding when the SAVE_AFTER_EXPANDING flag is given.
             */
            Playlist playlist = loadedPlaylist;

            // Expansion works only on the playlist kept by an earlier load or expansion; without
            // one it fails with ERROR_EXPANDING.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;

            // Each resource id defaults to 0, and getStringArray throws
            // Resources.NotFoundException for an id that does not exist, so callers must supply
            // all four.
            final int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);

            final int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);

            final int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);

            final int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);

            final String saveFilename = intent
            .getStringExtra(EXTRA_FILENAME);

            // Only an empty name is ruled out here. A null filename passes, so with the flag set
            // savePlaylist is still called and rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding =
                (!"".equals(saveFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist output = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();

                if (res != null) {
                    playlistExpander = new Playlist.Expander(playlist.id, playlist.title);

                    if (playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // The source playlist's start track, start time, repeat, shuffle and
                        // folder settings are copied onto the expander, so the playlist it builds
                        // keeps them.
                        playlistExpander.startTrack = playlist.startTrack;
                        playlistExpander.startTime = playlist.startTime;
                        playlistExpander.repeatMode = playlist.repeatMode;
                        playlistExpander.shuffleMode = playlist.shuffleMode;
                        playlistExpander.folder = playlist.folder;

                        output = playlistExpander.expand(
                                files, titles, descriptions, trackTypes)
                        .build();
                    }
                }
            }

            // A cancel that arrives during expand is seen here, and any output is dropped instead
            // of being stored.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (output != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the source playlist, while loadedPlaylist below is
                // replaced by the expanded output.
                AudioService.onPlaylistExpanded(playlist);

                Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                Audio458024_PlaylistManager.setLoadedPlaylist(output);

                newIntent.putExtra(EXTRA_PLAYLIST_ID, output.id);

                broadcastManager.sendBroadcast(newIntent);

                // The EXPANDED broadcast goes out first; savePlaylist then moves the status
                // through SAVING to SAVED or ERROR_SAVING and sends its own broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(output, saveFilename);
                    /* setStatus and broadcast dealt with in the call */
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Always saves the in-memory playlist; a null one, meaning nothing was loaded, ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent
            .getStringExtra(EXTRA_FILENAME);

            Playlist playlist = loadedPlaylist;
            savePlaylist(playlist, filename);
            /* setStatus and broadcast dealt with in the call */
        } else if (ACTION_CANCEL.equals(action)) {
            /* Only used from within the onStartCommand method */
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here, on the main thread, because onHandleIntent only runs after the current
            // job ends; its branch for this action does nothing.
            if (ACTION_CANCEL.equals(action)) {
                /* Flags the cancel so that pending loading and
                 * expanding stop at their next check.
                 */
                cancelled = true;

                // Setting the state directly makes isCancelled true for the check in
                // onHandleIntent once the load returns.
                if (playlistLoader != null)
                    playlistLoader.state
                    = Playlist.Loader.State.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Stopping the service leads to onDestroy, which cancels again whatever is still
                // pending or running.
                stopSelf();
            }
        }

        // The intent is still passed on, so a cancel intent is also queued and reaches the empty
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Volatile because the main thread writes these fields in onStartCommand and onDestroy while
     * the worker thread reads them.
     */
    private volatile Playlist.Loader playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives each service instance and is shared by every intent, and it can be
     * read by the static getter without a running service.
     */
    private static Playlist loadedPlaylist;

    private static final String ACTIONS_PREFIX = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.Audio458024.PlaylistManager.";
    /**
     * Extras keys use a different prefix from actions, so senders and receivers must use these
     * constants rather than building the strings themselves.
     */
    private static final String EXTRAS_PREFIX = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.PlaylistManager.";

    public static final String ACTION_LOAD
        = ACTIONS_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND
        = ACTIONS_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE
        = ACTIONS_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL
        = ACTIONS_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED
        = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
        = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
        = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED
        = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR
        = ACTIONS_PREFIX + "broadcast.ERROR";



    public static final String PREF_STATUS = "STATUS";

    public static final String EXTRA_FILENAME
        = EXTRAS_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS
        = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID
        = EXTRAS_PREFIX + "extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID
        = EXTRAS_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
        = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
        = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
        = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /** a boolean if to save the playlist after expanding it */
    public static final String EXTRA_SAVE_AFTER_EXPANDING
        = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /** status sent with error and not-loaded broadcasts */
    public static final String EXTRA_STATUS
        = EXTRAS_PREFIX + "extra.STATUS";

    private static final String PREFS_FILE
        = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.Audio458024.PlaylistManager";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, which fits in int arithmetic before it is
     * widened to long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
}
