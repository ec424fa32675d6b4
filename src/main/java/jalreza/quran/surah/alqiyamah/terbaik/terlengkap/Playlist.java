/*
 * Holds the tracks of one playlist, the index of the track playing, and the shuffle, repeat and
 * player state that the player and its list rows read. Every playlist is made through a Builder:
 * directly, from a saved JSON file read by Loader, or from the app's track resource arrays by
 * Expander. Loader also writes a playlist back by copying it into its own builder. next and
 * previous step through a play order that is either the track order or shuffleOrder, and
 * shuffleOrder is rebuilt whenever it is missing or sized for another track count.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with the track being played and the order they are played in.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC playlists are built again from their source when they are refreshed. */
    public enum UpdateMode { AUTOMATIC, MANUAL }

    /** What moves the playlist on: the user, or the end of a track. */
    public enum Trigger { MANUAL, END_OF_TRACK }

    /**
     * Shared by all playlists and created on first use by init, so shuffle calls init before using
     * it.
     */
    private static Random random;

    public String id;
    public String title;
    /** the folder in assets/ that the asset tracks are in */
    public String folder;
    public String source;
    public UpdateMode updateMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** when the playlist was built */
    public long timestamp;
    public List<AudioItem> items;
    /** the track indices in the order they are played while shuffled */
    public List<Integer> shuffleOrder;
    public int startTrack;
    public long startTime;
    /**
     * Kept here so list rows can show which track is playing or paused; Playlist itself only
     * stores it.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no track is current; setCurrentIndex does not check the range, and getCurrentItem
     * returns null for any index outside the list.
     */
    private int currentIndex;

    private Playlist(Builder builder) {
        id = builder.id;
        title = builder.title;
        folder = builder.folder;
        source = builder.source;
        updateMode = builder.updateMode;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        timestamp = builder.timestamp;
        // A builder without items, such as one from an Expander given arrays of unequal length,
        // still gives an empty list, so size and the index checks never meet null.
        items = (builder.items != null) ? builder.items : new ArrayList<AudioItem>();
        shuffleOrder = builder.shuffleOrder;
        startTrack = builder.startTrack;
        startTime = builder.startTime;
        // The playlist opens on its start track, -1 when the builder named none.
        currentIndex = builder.startTrack;
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(Loader loader, Context context) {
        // Uses the builder that load or Loader(Playlist) filled, so it gives a full playlist only
        // after a load that ended DONE.
        this(loader.builder);
    }

    /**
     * Sets up what all playlists share: the random order source.
     */
    public static synchronized void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * @return whether the app's playlist is built from its track resources, and so can be
     * expanded and refreshed by the playlist manager
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getStringArray(R.array.Audio458024_track_files).length > 0;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Checking -1 keeps a playlist with no current track from matching index -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return whether both are the same playlist, whatever their contents
     */
    public boolean isSame(Playlist other) {
        // Compares ids only, through ObjectUtils.equal, so two playlists with null ids count as
        // the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Makes a new random play order.
     */
    public void shuffle() {
        init();
        shuffleOrder = new ArrayList<Integer>();
        // Starts from the identity order, so for 3 tracks [0, 1, 2] becomes a permutation such as
        // [2, 0, 1], with every track exactly once.
        for (int n = 0; n < size(); n++) {
            shuffleOrder.add(n);
        }
        Collections.shuffle(shuffleOrder, random);
    }

    /**
     * Moves to the track that plays next, by the shuffle and repeat modes. At the end of a track,
     * ONE_TRACK stays on it; past the last track only ALL_TRACKS starts over.
     *
     * @return false when there is no next track
     */
    public boolean next(Trigger trigger) {
        if (size() == 0) {
            return false;
        }
        // Repeat-one holds the track only when it ended by itself; a manual next still moves on,
        // and with no valid current track it falls through to the normal step.
        if (trigger == Trigger.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track this gives position 0: sequentially -1 plus 1, and shuffled
        // indexOf(-1) is -1, plus 1; so next starts at the first track of the play order.
        int position = orderPosition() + 1;
        if (position >= size()) {
            // Example: with 5 tracks and the current one at position 4 the step gives 5; under OFF
            // or ONE_TRACK next returns false and the index stays put, under ALL_TRACKS it wraps
            // to position 0.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the track played before the current one; before the first, only ALL_TRACKS goes
     * round to the last.
     */
    public void previous() {
        if (size() == 0) {
            return;
        }
        int position = orderPosition() - 1;
        if (position < 0) {
            // Before the first position ALL_TRACKS wraps to the last and the other modes stay on
            // the first; with no current track the step gives -2, handled the same way.
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? size() - 1 : 0;
        }
        currentIndex = trackAt(position);
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Adding or removing tracks leaves the order the wrong size, so a fresh shuffle is made,
        // which can move the current track to a new position.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    private int orderPosition() {
        // Positions are in play order; while shuffled, the current track's position is found by a
        // linear indexOf search.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    public static class Builder {
        public enum State { LOADING, LOADED, CANCELLED }

        /**
         * Expander.expand sets LOADED when it finishes without a cancel.
         */
        public State state = State.LOADING;
        public String id = "";
        public String title;
        public String folder = "";
        public String source = "";
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public List<AudioItem> items;
        public List<Integer> shuffleOrder;
        /**
         * -1 means no start track, which becomes no current track in the built playlist.
         */
        public int startTrack = -1;
        public long startTime;

        /**
         * Used by Loader and Expander, whose title comes from the saved file or the Expander's
         * constructor rather than the app name.
         */
        Builder() {
        }

        /** The playlist is titled with the app's name. */
        public Builder(Context context) {
            title = context.getString(R.string.app_name);
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Loads and saves a playlist as a JSON file in the app's files folder.
     */
    public static class Loader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so a state written by another thread, such as CANCELLED, is seen by the cancel
         * checks inside load.
         */
        public volatile State state = State.PENDING;
        /** when the loaded playlist was built */
        public long timestamp;
        /**
         * Filled by load or the copy constructor and read by Playlist(Loader, Context); save
         * writes from it.
         */
        private Builder builder = new Builder();

        public Loader() {
        }

        /**
         * Copies the playlist's fields into the builder for save; items and shuffleOrder are the
         * same list objects, not copies, and the current index becomes the start track so a
         * reloaded playlist opens on the same track.
         */
        public Loader(Playlist playlist) {
            builder.id = playlist.id;
            builder.title = playlist.title;
            builder.folder = playlist.folder;
            builder.source = playlist.source;
            builder.updateMode = playlist.updateMode;
            builder.shuffleMode = playlist.shuffleMode;
            builder.repeatMode = playlist.repeatMode;
            builder.timestamp = playlist.timestamp;
            builder.items = playlist.items;
            builder.shuffleOrder = playlist.shuffleOrder;
            builder.startTrack = playlist.currentIndex;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the playlist; a file that is not a playlist leaves the state FAILED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file throws out of load here, so FAILED only marks a file that exists but
            // is not a playlist.
            StreamUtils.copy(context.openFileInput(filename), bytes);
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                builder.id = json.getString("id");
                // title may be absent, while every other top-level and item field is required; a
                // missing one throws JSONException and ends as FAILED.
                builder.title = json.optString("title");
                builder.folder = json.getString("folder");
                builder.source = json.getString("source");
                // A name that is not one of the enum's constants throws IllegalArgumentException,
                // which is caught below as FAILED.
                builder.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.timestamp = timestamp = json.getLong("timestamp");
                builder.startTrack = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                builder.items = new ArrayList<AudioItem>();
                // A cancel stops reading between items and leaves a partial list; the state then
                // stays CANCELLED rather than DONE.
                for (int n = 0; n < items.length() && !isCancelled(); n++) {
                    JSONObject stored = items.getJSONObject(n);
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.uri = stored.getString("uri");
                    item.title = stored.getString("title");
                    item.description = stored.getString("description");
                    item.artist = stored.getString("artist");
                    item.album = stored.getString("album");
                    item.year = stored.getString("year");
                    item.type = AudioItem.Type.valueOf(stored.getString("type"));
                    builder.items.add(item.build());
                }
                // shuffleOrder is optional, matching save, which writes it only when the playlist
                // has one.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    builder.shuffleOrder = new ArrayList<Integer>();
                    for (int n = 0; n < order.length(); n++) {
                        builder.shuffleOrder.add(order.getInt(n));
                    }
                }
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            try {
                JSONArray items = new JSONArray();
                // Each type is stored by its constant name so load can turn it back with valueOf.
                for (AudioItem item : builder.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("id", builder.id).put("title", builder.title)
                        .put("folder", builder.folder).put("source", builder.source)
                        .put("updateMode", builder.updateMode.name()).put("shuffleMode", builder.shuffleMode.name())
                        .put("repeatMode", builder.repeatMode.name()).put("timestamp", builder.timestamp)
                        .put("currentIndex", builder.startTrack).put("items", items);
                if (builder.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(builder.shuffleOrder));
                }
                // MODE_PRIVATE replaces any earlier file of this name in the app's private files
                // folder.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the four track resource arrays.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public volatile State state = State.PENDING;
        /**
         * These settings, set before expand is called, are copied into the builder it returns.
         */
        public int startTrack = -1;
        public long startTime;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String folder = "";
        private final String id;
        private final String title;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * @return the builder of the playlist; its items stay null when the arrays differ in
         * length
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            Builder builder = new Builder();
            builder.id = id;
            builder.title = title;
            builder.folder = folder;
            builder.updateMode = UpdateMode.AUTOMATIC;
            builder.repeatMode = repeatMode;
            builder.shuffleMode = shuffleMode;
            builder.startTrack = startTrack;
            builder.startTime = startTime;
            // The build time is stamped now, whereas Loader restores the saved time.
            builder.timestamp = System.currentTimeMillis();
            // The four arrays are read in step by index; if their lengths differ no items are made
            // and the built playlist is empty.
            if (files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
                builder.items = new ArrayList<AudioItem>(files.length);
                for (int n = 0; n < files.length && !isCancelled(); n++) {
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.uri = files[n];
                    item.title = titles[n];
                    item.description = descriptions[n];
                    // An unknown type name throws IllegalArgumentException out of expand.
                    item.type = AudioItem.Type.valueOf(trackTypes[n]);
                    builder.items.add(item.build());
                }
            }
            // A cancelled expand returns its partial builder with state still LOADING, so callers
            // can tell it from a finished one.
            if (!isCancelled()) {
                state = State.DONE;
                builder.state = Builder.State.LOADED;
            }
            return builder;
        }
    }
}
