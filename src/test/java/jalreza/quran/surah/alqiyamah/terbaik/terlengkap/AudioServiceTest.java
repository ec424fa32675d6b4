/*
 * Drives AudioService through its start-command intents under Robolectric and checks what it
 * reports, both through its getters and through the state and now-playing broadcasts that a
 * Recorder captures. Each test builds the app's playlist with PlaylistManagerTest.expandAndSave
 * and hands it to the service. It then sends commands and advances the main looper, so the
 * service's posted work and the shadow media player's playback run. Every track is two seconds
 * long, so idling just past that length ends a track and runs the service's end-of-track choice of
 * the next one.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = Recorder.PREFIX;
    /** Every track here is two seconds long, as the device's codecs would report. */
    private static final int TRACK_MS = 2000;

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Recorder broadcasts;

    @Before
    public void start() {
        // Set before the service is built, so every source the shadow player prepares reports a
        // length of TRACK_MS and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // Registered before the service is created, so broadcasts sent while it starts are
        // recorded as well.
        broadcasts = Recorder.register("broadcast.STATE_CHANGED", "broadcast.NOW_PLAYING_TEXT_CHANGED");
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @After
    public void stop() {
        broadcasts.unregister();
        service.onDestroy();
    }

    /**
     * Sends a command as the platform would, with the action and the track extra built on the
     * shared prefix; commands that take no track get -1. Idling the main looper afterwards lets
     * the service's posted work finish before the caller checks anything.
     */
    private void command(String action, int track) {
        service.onStartCommand(new Intent(PREFIX + "audio.action." + action).putExtra(PREFIX + "extra.TRACK_INDEX", track), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastState() {
        return broadcasts.last("broadcast.STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE");
    }

    /**
     * Moves the clock to 2100 ms, 100 ms past a track's length, so the playing track completes and
     * the completion handling runs.
     */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 100));
    }

    @Test
    public void playPauseResumeMoveAndStop() {
        Playlist playlist = PlaylistManagerTest.expandAndSave();
        service.setPlaylist(playlist);
        command("PLAY", 1);
        assertEquals("Playing", lastState());
        assertEquals(playlist.getItem(1).title,
                broadcasts.last("broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertEquals(TRACK_MS, service.getDuration());
        assertEquals(AudioService.State.Playing, playlist.playerState);

        // Half a second of playback first, so the paused position is above zero and the check
        // below can tell a resume from a restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        command("PAUSE", -1);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        command("PLAY", 1);
        assertTrue(service.isPlaying());
        // Resumed where it was paused, not started again.
        assertTrue(position > 0 && service.getCurrentPosition() >= position);

        // Item 2 is a URL track, as PlaylistManagerTest checks, so after moving from 1 to 2 the
        // service is expected to be streaming.
        command("NEXT", -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        command("PREVIOUS", -1);
        assertEquals(1, playlist.getCurrentIndex());
        command("STOP", -1);
        assertTrue(service.isStopped());
        // After STOP the service reports a position of -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void endOfTrackMovesByTheRepeatAndShuffleModes() {
        Playlist playlist = PlaylistManagerTest.expandAndSave();
        service.setPlaylist(playlist);

        // ONE_TRACK: when track 0 ends, track 0 plays again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command("PLAY", 0);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS from index 2, the last of the three tracks: when it ends, playback wraps
        // round to 0.
        command("PLAY", 2);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());

        // The modes are set straight on the playlist with no command, and the next track end
        // already follows them. With the order (2, 0, 1) and index 0 current, the track after 0 in
        // that order is 1.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());

        // With repeat OFF, index 1 is last in the shuffle order, so its end stops playback and a
        // Stopped state is broadcast.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals("Stopped", lastState());
    }

    @Test
    public void playForAnotherPlaylistPlaysOnceItIsLoaded() throws Exception {
        Playlist saved = PlaylistManagerTest.expandAndSave();
        Intent load = Audio458024_PlaylistManager.createLoadIntent(app, PlaylistManagerTest.FILE);
        // PLAY names a playlist by id and carries a pending intent that loads it. The service
        // stays stopped until TestServices.run carries out that load, and only then plays item 1
        // of the loaded playlist.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", saved.id)
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio458024_PlaylistManager.getActionPrefix())
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertTrue(service.isStopped());

        TestServices.run();
        assertTrue(service.isPlaying());
        assertTrue(saved.isSame(service.getPlaylist()));
        assertEquals(saved.getItem(1), service.getCurrentItem());
    }
}
