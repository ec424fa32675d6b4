/*
 * Commands arrive as intents in onStartCommand. play builds a fresh MediaPlayer per track, picks
 * its source and prepares it asynchronously, and onPrepared, onCompletion and onError then drive
 * the Preparing, Playing, Paused and Stopped states. Every state change is mirrored into the
 * playlist and broadcast locally, along with track, now-playing text, position and error events.
 * Bound clients reach the same instance to query state, seek, and set the playlist and repeat
 * mode. A PLAY for a playlist not yet loaded waits for the manager's PLAYLIST_LOADED broadcast and
 * takes the playlist from managerPlaylist.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * A started and bound service that plays a playlist's tracks with MediaPlayer: assets under the
 * playlist's folder, files in the offline cache and http URLs. It reports its state through local
 * broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /** the cache that the audio screen keeps its downloads in */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** the playlist that the playlist manager made last */
    private static volatile Playlist managerPlaylist;

    /** the position to start the next prepared track at, in ms */
    public int pendingSeek;
    /**
     * The playlist being played; it stays null until setPlaylist or an awaited PLAY sets it, and
     * every track command needs it.
     */
    private Playlist playlist;
    /**
     * Used only while there is no playlist; with one, the playlist's own repeatMode counts.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Null whenever the state is Stopped; a new one is made for each track.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * True when the current track's source is its URI rather than an asset or a cached file.
     */
    private boolean streaming;
    /** set while a PLAY waits for its playlist to be loaded */
    private boolean autoStart;
    private String awaitedPlaylistId;
    private int awaitedTrack;
    private BroadcastReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    public static void onPlaylistLoaded(Playlist playlist) {
        managerPlaylist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        managerPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing; START_NOT_STICKY asks the system not to
        // restart the service after it is killed.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored unless playing, so a track that is still preparing keeps going.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The manual trigger lets the playlist decide whether there is a next track; nothing
            // plays when it returns false.
            if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX, or resumes when it is the paused track. A PLAY for another playlist
     * sends PLAYLIST_LOAD_INTENT and plays once the manager has loaded that playlist.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Waiting happens only when the request names a playlist, carries a load intent, and that
        // playlist is not the current one by id.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitPlaylist(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), playlistId, index);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent clears autoStart, so a later load of that playlist does
                // not start playback.
                autoStart = false;
            }
        } else if (state == State.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(State.Playing);
        } else if (playlist != null) {
            // With no index the current track plays; a current index of -1 becomes 0, so a fresh
            // playlist starts at its first track.
            play(index == -1 ? Math.max(playlist.getCurrentIndex(), 0) : index);
        }
    }

    private void awaitPlaylist(String managerPrefix, String playlistId, int index) {
        autoStart = true;
        awaitedPlaylistId = playlistId;
        awaitedTrack = index;
        // The receiver is made and registered once, on the first wait; later waits only update the
        // awaited id and track that it checks.
        if (playlistReceiver == null) {
            playlistReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Playlist loaded = managerPlaylist;
                    // The playlist is read from managerPlaylist, not from the broadcast, and plays
                    // only on a matching id while autoStart is set; clearing autoStart first makes
                    // each wait fire once.
                    if (autoStart && loaded != null && loaded.id.equals(awaitedPlaylistId)) {
                        autoStart = false;
                        setPlaylist(loaded);
                        play(awaitedTrack);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    private void play(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        // When no item comes back, nothing changes, including the current player.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The previous player is released before the new one is made, so only one MediaPlayer
        // exists at a time.
        releasePlayer();
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            // Source order: an asset under playlist.folder, then a cached copy whose file still
            // exists, else the URI itself, which marks the track as streaming.
            if (item.isAsset()) {
                AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
                player.setDataSource(cache.getPath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // A failed source stops playback and sends ERROR; the state never reaches Preparing.
            error(e.getMessage());
            return;
        }
        setState(State.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        // Playback starts in onPrepared, not here, so the state stays Preparing until the player
        // is ready.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A position stored by seekTo while there was no track is applied once, then cleared.
        if (pendingSeek > 0) {
            mediaPlayer.seekTo(pendingSeek);
            pendingSeek = 0;
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * Moves on by the repeat and shuffle modes, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.Trigger.END_OF_TRACK)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        error(getString(R.string.error_playing_track, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void error(String message) {
        // Stopping first means listeners see Stopped before the error message arrives.
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the player state for code that reads it from there.
            playlist.playerState = newState;
        }
        // PLAYER_TYPE is always 0 from this service.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onDestroy() {
        // The receiver exists only after a PLAY had to wait for a playlist.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
        }
        stop();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * @return whether the current track plays from the network
     */
    public boolean isStreaming() {
        return streaming && state != State.Stopped;
    }

    /**
     * @return whether a track is loaded: playing or paused
     */
    public boolean hasTrack() {
        return state == State.Playing || state == State.Paused;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the position in the track in ms, or -1 without a track
     */
    public int getCurrentPosition() {
        // Guarded because player is null when stopped; while preparing this also gives -1.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the track's length in ms, or -1 without a track
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * Seeks in the current track; without one, the next track starts there.
     */
    public void seekTo(int ms) {
        // Preparing counts as no track: seekTo(30000) in that state is kept and applied in
        // onPrepared.
        if (hasTrack()) {
            player.seekTo(ms);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        } else {
            pendingSeek = ms;
        }
    }

    /**
     * Clearing it drops a PLAY that waits for its playlist.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * @return the current track's title, or its URI when it has none; "" without a track
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes the service's current state, not the other way round.
            playlist.playerState = state;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Kept in the service as well, for reads while there is no playlist.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the mode reads as SEQUENTIAL.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
