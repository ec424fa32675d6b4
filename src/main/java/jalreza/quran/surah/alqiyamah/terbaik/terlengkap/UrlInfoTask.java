/*
 * A TagsTask that points the retriever at a web URL, leaving the reading and reporting to the
 * inherited methods.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web.
 */
public class UrlInfoTask extends TrackInfoTask.TagsTask<String> {
    public UrlInfoTask(TrackTagsListener listener, Runnable noTags, Runnable failure) {
        super(listener, noTags, failure);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The empty header map sends the request with no extra headers, and the retriever fetches
        // the file itself.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
