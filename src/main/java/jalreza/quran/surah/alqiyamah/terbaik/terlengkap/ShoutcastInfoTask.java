/*
 * Runs as an AsyncTask. doInBackground builds the status page address from the stream's scheme and
 * authority, fetches the page, strips its markup and parses the fields into a StreamMetadata.
 * Every failure path goes through fail, which records a code and returns the shared empty
 * metadata. The stream and the code live in fields between the background phase and onPostExecute
 * on the main thread, so one instance serves a single execution.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, /7.html, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * A failure is reported to onError, with the stream's address as the message, and then as empty
 * metadata.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, StreamMetadata> {
    /** the server can't be reached */
    static final int ERROR_CONNECTION = -1;
    /** the page is not a status page */
    static final int ERROR_FORMAT = -2;
    /** the server answered with an HTTP error */
    static final int ERROR_HTTP = -3;

    private final Listener listener;
    /**
     * Set on the background thread and read in onPostExecute as the message passed to onError.
     */
    private String stream;
    /**
     * 0 means success, and all the ERROR_ constants are negative, so they never collide with it.
     */
    private int errorCode;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... streams) {
        stream = streams[0];
        Uri streamUri = Uri.parse(stream);
        String page = streamUri.getScheme() + "://" + streamUri.getEncodedAuthority() + "/7.html";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
            try {
                // The servers answer a browser with the page and anything else with the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any 4xx or 5xx status ends the task here, before the body is read.
                if (connection.getResponseCode() >= 400) {
                    return fail(ERROR_HTTP);
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                StreamUtils.copy(connection.getInputStream(), body);
                // A split limit of 7 keeps commas inside the last field, the song title:
                // 3,1,5,100,2,128,A, B gives the title "A, B".
                String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
                if (fields.length < 7) {
                    return fail(ERROR_FORMAT);
                }
                StreamMetadata info = new StreamMetadata();
                info.currentListeners = Integer.parseInt(fields[0].trim());
                info.status = Integer.parseInt(fields[1].trim());
                info.peakListeners = Integer.parseInt(fields[2].trim());
                info.maxListeners = Integer.parseInt(fields[3].trim());
                info.uniqueListeners = Integer.parseInt(fields[4].trim());
                info.bitrate = Integer.parseInt(fields[5].trim());
                info.songTitle = fields[6].trim();
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            return fail(ERROR_FORMAT);
        } catch (IOException e) {
            return fail(ERROR_CONNECTION);
        }
    }

    private StreamMetadata fail(int code) {
        errorCode = code;
        return StreamMetadata.empty();
    }

    @Override
    protected void onPostExecute(StreamMetadata info) {
        // errorCode stays 0 after a successful parse, so this test alone tells the two paths
        // apart.
        if (errorCode != 0) {
            listener.onError(stream, errorCode);
        }
        listener.onStreamInfo(info);
    }
}
