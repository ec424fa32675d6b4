/*
 * Robolectric tests that drive the audio screen end to end, with the real AudioService and
 * AudioCacheService bound in. They check the list, the controls, saved settings, sharing, track
 * info, setting sounds, playlist refresh and downloads. start makes every media file report 2000
 * ms, mounts external storage and opens the screen, and stop tears everything down. The helpers
 * lay out the list to reach rows and build menus the way the framework does. After each action
 * they call run, which passes queued intents to both services and settles the main looper before
 * anything is asserted.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The audio screen as the app joins it: the screen, the player, the playlist manager and the
 * offline cache.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Shared with Recorder, and used below to build the settings file name and the download extra
     * name.
     */
    private static final String PREFIX = Recorder.PREFIX;
    /**
     * Every fake media file reports this length, which the screen shows as 0:02 and uses as the
     * seek bar maximum.
     */
    private static final int TRACK_MS = 2000;

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio458024> controller;
    private Audio458024 screen;
    private HttpServer server;

    @Before
    public void start() throws Exception {
        // Every data source gets a duration of TRACK_MS and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // Mounted storage lets the ringtone copy reach its public folders; one test unmounts it
        // and mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        player = TestServices.bindable(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        cache = TestServices.bindable(AudioCacheService.class);
        open();
    }

    @After
    public void stop() {
        // Only the download test starts a server.
        if (server != null) {
            server.stop(0);
        }
        // The screen is taken down to destroyed before both services are ended.
        controller.pause().stop().destroy();
        player.onDestroy();
        cache.onDestroy();
    }

    private void open() throws Exception {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(Audio458024.class).setup();
        screen = controller.get();
        run();
    }

    private List<Intent> run() throws Exception {
        List<Intent> delivered = TestServices.run(player, cache);
        TestServices.settle();
        return delivered;
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView only creates holders during layout, so the list is measured and laid out
        // at 1080 by 1800 before each lookup, and rows outside that area give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
        return holder == null ? null : holder.itemView;
    }

    private String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
    }

    /** The row's context menu, as a long press builds it. */
    private Menu rowMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        return menu;
    }

    private MenuItem item(Menu menu, int titleId) {
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their visible title, so the first item with that text wins, and
            // null means the menu lacks it.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void selectFromRow(int index, int titleId) throws Exception {
        MenuItem item = item(rowMenu(index), titleId);
        // The title is used as the failure message, so a missing item names itself.
        assertNotNull(screen.getString(titleId), item);
        screen.onContextItemSelected(item);
        // Idling the main looper runs whatever the selection posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(screen);
        // Both callbacks run so that the check states reflect the current modes, as the shuffle
        // test reads them.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) {
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id).findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Hands the screen a playlist through the manager's broadcast, as a load would. */
    private void loadPlaylist(AudioItem... items) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        // Asset tracks in this playlist are opened under this folder, as the path in the
        // track-info test shows.
        builder.id = Audio458024.class.getName();
        builder.folder = "Audio458024/playlist_6";
        builder.timestamp = System.currentTimeMillis();
        builder.items = new ArrayList<AudioItem>();
        for (AudioItem item : items) {
            builder.items.add(item);
        }
        // The playlist is stored before the broadcast, so it is already in place when the screen
        // reacts.
        Audio458024_PlaylistManager.setLoadedPlaylist(builder.build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(Audio458024_PlaylistManager.BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
        run();
    }

    private static AudioItem track(String uri, AudioItem.Type type) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = uri;
        // The uri doubles as the title, so rows and shared text show it.
        item.title = uri;
        item.type = type;
        return item.build();
    }

    private String serveAudio() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Every path gets the same 1000 zero bytes, sent with their length and an MPEG content
            // type.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
    }

    @Test
    public void listsTheTracksAndATapPlaysOne() throws Exception {
        // The default playlist comes from the app's title array, with one row per title in order.
        String[] titles = app.getResources().getStringArray(R.array.Audio458024_track_titles);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        // Row 1 is tapped so the test shows that playback follows the tapped row, not the first
        // entry.
        row(1).performClick();
        run();
        assertTrue(player.isPlaying());
        assertEquals(titles[1], player.getCurrentItem().title);
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals(titles[1], text(R.id.track_title));
        // TRACK_MS of 2000 formats as 0:02.
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(row(1).findViewById(R.id.row_state).getVisibility() == View.VISIBLE);

        // Advancing the clock 1.1 s lets the screen's progress updates run at least once past 1000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(TRACK_MS, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        seekBar.setProgress(1500);
        // setProgress alone is not a user move, so the listener is called with fromUser true to
        // make the screen seek the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, player.getCurrentPosition());
    }

    @Test
    public void controlsMoveTheListAndThePlayer() throws Exception {
        // Without the player on this playlist, next and previous move the highlight.
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        click(R.id.next);
        click(R.id.play);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertTrue(player.isPlaying());

        // Once the player owns the playlist, next and previous move the player's current index.
        click(R.id.next);
        assertEquals(2, player.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(player.isPlaying());

        // Stop is a menu option; after it there is no current track, and the go-to option reports
        // that with a toast.
        option(R.id.stop);
        run();
        assertTrue(player.isStopped());
        option(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
        // Forty rows overflow the laid-out area, so row 35, the only one with a different file,
        // has no holder until it is scrolled to.
        AudioItem[] items = new AudioItem[40];
        for (int i = 0; i < items.length; i++) {
            items[i] = track(i == 35 ? "al_qiyamah_21-40.wav" : "al_qiyamah_1-20.wav", AudioItem.Type.ASSET);
        }
        loadPlaylist(items);
        option(R.id.goto_current_track);
        // With nothing playing, the option only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertNull(row(35));

        // Clearing toasts lets the final count prove that the option shows none while a track is
        // playing.
        ShadowToast.reset();
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(35);
        row(35).performClick();
        run();
        assertTrue(player.isPlaying());
        // Scrolling back to the top drops row 35 again, so the option's own scroll can be
        // observed.
        list.scrollToPosition(0);
        assertNull(row(35));
        option(R.id.goto_current_track);
        // The option scrolled the list, so the playing row has a holder again.
        assertNotNull(row(35));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void shuffleAndRepeatCycleAreSavedAndReachThePlayer() throws Exception {
        // The settings live in a private preferences file named from the prefix, and it is read
        // directly to prove the values were saved.
        SharedPreferences settings = app.getSharedPreferences(PREFIX + "AudioActivity", Activity.MODE_PRIVATE);
        String[] toasts = {screen.getString(R.string.repeating_current_song), screen.getString(R.string.repeating_all_songs),
                screen.getString(R.string.repeat_is_off)};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Three taps cycle through one track, all tracks and off, and at each step the toast, the
        // stored name and the player must agree.
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), settings.getString("REPEAT_MODE", null));
            assertEquals(modes[i], player.getRepeatMode());
        }
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

        // Menu options set a mode directly instead of cycling, and the rebuilt menu marks the
        // chosen modes as checked.
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        // Row 0 is played first so that the menu share names it.
        row(0).performClick();
        run();
        option(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.listening_to, rowTitle(0)), shared.getStringExtra(Intent.EXTRA_TEXT));

        // The shared text for row 2 is its title, a space and its uri, unlike the title-only text
        // above.
        selectFromRow(2, R.string.audio_context_menu_share);
        AudioItem web = player.getPlaylist().getItem(2);
        assertEquals(screen.getString(R.string.listening_to, web.title + " " + web.uri),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsWhatWasFoundAndCancelStopsIt() throws Exception {
        // The retriever has only an artist for the first asset, so the album line is hidden.
        ShadowMediaMetadataRetriever.addMetadata(TrackInfoTest.tagAsset("Audio458024/playlist_6/al_qiyamah_1-20.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mishary Rashid");
        selectFromRow(0, R.string.audio_context_menu_track_info);
        run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(rowTitle(0), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Mishary Rashid", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());

        // The screen comes back with the dialog and the status text.
        controller.recreate();
        screen = controller.get();
        run();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Mishary Rashid", ((TextView) restored.findViewById(R.id.artist_text)).getText().toString());
        // After recreation nothing is playing, so the status shows the no-track text.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        restored.dismiss();

        selectFromRow(1, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Row 1 has no metadata; cancelling its progress dialog stops the read, so no result
        // dialog appears after run.
        progress.cancel();
        run();
        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    /** The user's answer on the write-settings screen. */
    private void writeSettings(int mode) {
        // Sets the write-settings app op mode for this app's uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Activity.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void soundsAreSetThroughThePermissionSteps() throws Exception {
        // Collects every RINGTONE_SET answer from the service.
        Recorder answers = Recorder.register("SetRingtoneService.RINGTONE_SET");
        // With write-settings denied, the screen asks first, and its positive button opens the
        // system settings screen for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        selectFromRow(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The settings result and then the storage permission answer let the pending ringtone
        // request go ahead.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Each choice sets another sound type, and together with the earlier ringtone that makes
        // three answers.
        selectFromRow(1, R.string.audio_context_menu_notification_sound);
        selectFromRow(1, R.string.audio_context_menu_alarm_sound);
        run();
        assertEquals(3, answers.received.size());
        // The alarm's uri ends with row 1's file name, because the service keeps the track's file
        // name.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString().endsWith("al_qiyamah_21-40.wav"));
        answers.unregister();

        // With storage unmounted, the screen refuses and names the sound type in a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        selectFromRow(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A live stream item is refused with its own toast.
        loadPlaylist(track("http://127.0.0.1:9/stream", AudioItem.Type.SHOUTCAST));
        selectFromRow(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsAndTheSavedPlaylistLoadsNextTime() throws Exception {
        // Refresh sends the expand action first, and the expanded playlist ends saved.
        option(R.id.refresh);
        List<Intent> delivered = run();
        assertEquals(Audio458024_PlaylistManager.ACTION_EXPAND, delivered.get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio458024_PlaylistManager.readStatus(screen));

        // Pending intents are passed to the services after the screen is destroyed, before it is
        // opened again.
        controller.pause().stop().destroy();
        TestServices.run(player, cache);
        open();
        List<String> actions = new ArrayList<String>();
        for (Intent intent : run()) {
            actions.add(intent.getAction());
        }
        // The reopened screen shows the saved playlist's three tracks and sends no expand action.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertFalse(actions.contains(Audio458024_PlaylistManager.ACTION_EXPAND));
    }

    @Test
    public void downloadsAreManagedFromTheRows() throws Exception {
        // The local server supplies the file for a URL track.
        String uri = serveAudio();
        loadPlaylist(track(uri, AudioItem.Type.URL));
        selectFromRow(0, R.string.audio_context_menu_download_and_play);
        run();
        // Download-and-play caches the file and plays it from the cache, not as a stream.
        assertTrue(cache.isItemCached(uri));
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());

        // Reset seeks the current track back to 0.
        selectFromRow(0, R.string.audio_context_menu_reset);
        assertEquals(0, player.getCurrentPosition());

        // The sync marks a downloaded file available again.
        cache.setItemFlag(uri, false);
        // Stopping and then restarting the screen runs the sync, which marks the file cached
        // again.
        controller.pause().stop();
        controller.restart().resume();
        run();
        assertTrue(cache.isItemCached(uri));

        String path = cache.getItemPath(uri);
        selectFromRow(0, R.string.audio_context_menu_delete);
        run();
        // Delete removes both the file and its cache entry.
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemCached(uri));

        // Queued: it can be cancelled.
        assertNull(item(rowMenu(0), R.string.audio_context_menu_cancel_download));
        // Cancel follows download at once, before run, so the download is still queued.
        selectFromRow(0, R.string.audio_context_menu_download);
        selectFromRow(0, R.string.audio_context_menu_cancel_download);
        Intent started;
        Intent cancel = null;
        // Every started service intent is drained, the last cancel intent is kept, and it must
        // carry the track's uri.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            cancel = started.getAction() != null && started.getAction().endsWith("FileDownloader.action.CANCEL") ? started : cancel;
        }
        assertEquals(uri, cancel.getStringExtra(PREFIX + "extra.FROM_URI"));
    }
}
