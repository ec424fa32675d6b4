/*
 * Tests Audio458024_PlaylistManager by building the service with an intent, calling onHandleIntent
 * on the test thread, then idling the main looper so its broadcasts reach a Recorder.
 * expandAndSave, which AudioServiceTest uses too, sets a pending playlist with an id and folder as
 * the loaded one. It then expands that playlist from four string-array resources and saves it to
 * FILE. The load, stale, missing and cancel cases read the outcome from the PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED and ERROR broadcasts and from readStatus. The loaded playlist is static
 * state that outlives a single call, so tests clear it before a load to show that the result came
 * from the file.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String FILE = "Audio458024_playlist.json";
    private static final String MANAGER = "Audio458024.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Recorder broadcasts;

    @Before
    public void start() {
        broadcasts = Recorder.register(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
                MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED", MANAGER + "ERROR");
    }

    @After
    public void stop() {
        broadcasts.unregister();
    }

    /** The app's own playlist, as the audio screen hands it to the manager, expanded and saved. */
    static Playlist expandAndSave() {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.Builder pending = new Playlist.Builder(app);
        pending.id = Recorder.PREFIX + "Audio458024";
        pending.folder = "Audio458024/playlist_6";
        // The expanded playlist keeps this id and folder; the expand test checks the folder.
        Audio458024_PlaylistManager.setLoadedPlaylist(pending.build());
        handle(new Intent(Audio458024_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio458024_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio458024_track_files)
                .putExtra(Audio458024_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio458024_track_titles)
                .putExtra(Audio458024_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio458024_track_descriptions)
                .putExtra(Audio458024_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio458024_track_types)
                .putExtra(Audio458024_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audio458024_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        return Audio458024_PlaylistManager.getLoadedPlaylist();
    }

    /**
     * Runs the intent on the calling thread, then idles the main looper, so broadcasts posted
     * during handling are recorded before the caller asserts.
     */
    static Audio458024_PlaylistManager handle(Intent intent) {
        Audio458024_PlaylistManager manager = Robolectric.buildService(Audio458024_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void expandBuildsThePlaylistFromTheResourcesAndSavesIt() {
        Playlist playlist = expandAndSave();
        assertNotNull(broadcasts.last(MANAGER + "PLAYLIST_EXPANDED"));
        assertNotNull(broadcasts.last(MANAGER + "PLAYLIST_SAVED"));
        // After an expand-and-save the stored status reads SAVED; after a later load it reads
        // FRESH.
        assertEquals(PlaylistStatus.SAVED, Audio458024_PlaylistManager.readStatus(app));
        String[] titles = app.getResources().getStringArray(R.array.Audio458024_track_titles);
        assertEquals(titles.length, playlist.size());
        assertEquals(titles[2], playlist.getItem(2).title);
        // Item 2 is a URL track, which AudioServiceTest relies on for its streaming check.
        assertEquals(AudioItem.Type.URL, playlist.getItem(2).type);
        assertEquals("Audio458024/playlist_6", playlist.folder);
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadBringsBackTheSavedPlaylist() {
        Playlist saved = expandAndSave();
        // Cleared so that the playlist read after the load can only have come from the saved file.
        Audio458024_PlaylistManager.setLoadedPlaylist(null);
        handle(Audio458024_PlaylistManager.createLoadIntent(app, FILE));

        Intent loaded = broadcasts.last(MANAGER + "PLAYLIST_LOADED");
        assertEquals(saved.id, loaded.getStringExtra(Audio458024_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = Audio458024_PlaylistManager.getLoadedPlaylist();
        assertEquals(saved.items, playlist.items);
        assertEquals(saved.folder, playlist.folder);
        assertEquals(PlaylistStatus.FRESH, Audio458024_PlaylistManager.readStatus(app));
    }

    @Test
    public void staleOrMissingPlaylistIsNotLoaded() throws Exception {
        expandAndSave();
        // Sleeps 5 ms so the file is older than the 1 ms maximum age below, and the load reports
        // STALE instead of loading.
        Thread.sleep(5);
        handle(Audio458024_PlaylistManager.createLoadIntent(app, FILE).putExtra(Audio458024_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals(PlaylistStatus.STALE.name(),
                broadcasts.last(MANAGER + "PLAYLIST_NOT_LOADED").getStringExtra(Audio458024_PlaylistManager.EXTRA_STATUS));

        // none.json was never written, so the load reports NOT_FOUND. No PLAYLIST_LOADED is
        // broadcast in the whole test.
        handle(Audio458024_PlaylistManager.createLoadIntent(app, "none.json"));
        assertEquals(PlaylistStatus.NOT_FOUND.name(),
                broadcasts.last(MANAGER + "PLAYLIST_NOT_LOADED").getStringExtra(Audio458024_PlaylistManager.EXTRA_STATUS));
        assertNull(broadcasts.last(MANAGER + "PLAYLIST_LOADED"));
    }

    @Test
    public void cancelStopsALoad() {
        expandAndSave();
        Audio458024_PlaylistManager.setLoadedPlaylist(null);
        Intent load = Audio458024_PlaylistManager.createLoadIntent(app, FILE);
        Audio458024_PlaylistManager manager = Robolectric.buildService(Audio458024_PlaylistManager.class, load).create().get();
        // The cancel arrives through onStartCommand before the load is handled. The load then ends
        // with an ERROR broadcast whose status is CANCELLED_LOADING, and no playlist is loaded.
        manager.onStartCommand(new Intent(Audio458024_PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(load);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertNull(broadcasts.last(MANAGER + "PLAYLIST_LOADED"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(),
                broadcasts.last(MANAGER + "ERROR").getStringExtra(Audio458024_PlaylistManager.EXTRA_STATUS));
    }
}
