/*
 * The base type for the track-information AsyncTasks. Listener serves the stream-status task.
 * TagsTask is a template: a subclass only points a MediaMetadataRetriever at its source, and the
 * shared doInBackground reads artist, album and year and always releases the retriever.
 * onPostExecute turns the result into one of three main-thread outcomes, chosen by null, all-empty
 * or filled tags.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Finds out about a track off the main thread: a live stream's status (ShoutcastInfoTask), or the
 * tags of a file (AssetInfoTask, UrlInfoTask).
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    /**
     * Hears what a live stream's status page told.
     */
    public interface Listener {
        void onStreamInfo(StreamMetadata info);

        /**
         * @param code ShoutcastInfoTask.ERROR_CONNECTION, ERROR_FORMAT or ERROR_HTTP
         */
        void onError(String message, int code);
    }

    /**
     * The tags of a file, reported to a TrackTagsListener; a file without tags runs noTags, and
     * one that can't be read runs failure, both on the main thread.
     */
    abstract static class TagsTask<P> extends TrackInfoTask<P, TrackTags> {
        private final TrackTagsListener listener;
        private final Runnable noTags;
        private final Runnable failure;

        TagsTask(TrackTagsListener listener, Runnable noTags, Runnable failure) {
            this.listener = listener;
            this.noTags = noTags;
            this.failure = failure;
        }

        /**
         * Called on the background thread, and any exception it throws becomes the failure
         * outcome.
         */
        abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws Exception;

        @Override
        @SafeVarargs
        protected final TrackTags doInBackground(P... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first source is read, and any further arguments are ignored.
                setDataSource(retriever, sources[0]);
                TrackTags tags = new TrackTags();
                tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                tags.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                tags.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
                return tags;
            } catch (Exception e) {
                e.printStackTrace();
                // null is the failure signal to onPostExecute, kept apart from empty tags, which
                // mean none were found.
                return null;
            } finally {
                // release may throw as well, and catching it here keeps the tags that were already
                // read.
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private static String tag(MediaMetadataRetriever retriever, int key) {
            String value = retriever.extractMetadata(key);
            // Missing tags become empty strings so that TrackTags.isEmpty can test them without
            // null checks.
            return (value != null) ? value.trim() : "";
        }

        @Override
        protected final void onPostExecute(TrackTags tags) {
            if (tags == null) {
                failure.run();
            } else if (tags.isEmpty()) {
                noTags.run();
            } else {
                listener.onTagsRead(tags);
            }
        }
    }
}
