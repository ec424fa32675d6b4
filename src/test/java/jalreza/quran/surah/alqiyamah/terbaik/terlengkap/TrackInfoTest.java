/*
 * Tests the tag readers, the live-stream status reader and the ringtone service. Tags for an asset
 * are registered with Robolectric's metadata retriever shadow under a data source keyed by the
 * opened file's path and offset, so AssetInfoTask can find them; tags for a URL are keyed by the
 * URL string. Stream info comes from a local HttpServer whose /7.html page returns a fixed status
 * and body, and that server is stopped after each test. Listeners append results, messages or
 * markers to heard, and the assertions check entries by position.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;

import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String FOLDER = "Audio458024/playlist_6";
    private static final String ASSET = "al_qiyamah_1-20.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receives everything the listeners and callbacks report, in call order, so each test reads
     * its results by index.
     */
    private final List<Object> heard = new ArrayList<Object>();
    private HttpServer server;

    @After
    public void stop() {
        // Only the stream tests start a server.
        if (server != null) {
            server.stop(0);
        }
    }

    /** A status page server on 127.0.0.1 that answers with the given status and body. */
    private String serveStatusPage(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served while the returned URL ends in /stream, so the parse test passes
        // only if the task reaches /7.html on the same host and port.
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * The device's codecs read tags from an open file: here a descriptor stands for the file and
     * place it is open on, and a run registers the tags of that place.
     */
    static String openedAt(FileDescriptor fd, long offset) {
        // Reads the private int fd field and resolves /proc/self/fd/<n>, so any descriptor open on
        // the same file yields the same path. The key is path@offset; a file at offset 1024, for
        // example, gives its path followed by @1024.
        try {
            Field number = FileDescriptor.class.getDeclaredField("fd");
            number.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))) + "@" + offset;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The data source that the asset's descriptor stands for. */
    static DataSource tagAsset(String path) throws Exception {
        // With this transform, every descriptor data source built later resolves to the same
        // path@offset key, which is how the task's own openFd lands on the tags registered here.
        DataSource.setFileDescriptorTransform(TrackInfoTest::openedAt);
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        String place = openedAt(asset.getFileDescriptor(), asset.getStartOffset());
        // The path is read before closing, because the /proc link exists only while the descriptor
        // is open.
        asset.close();
        return DataSource.toDataSource(place);
    }

    private TrackInfoTask.Listener streamListener() {
        return new TrackInfoTask.Listener() {
            @Override
            public void onStreamInfo(StreamMetadata info) {
                heard.add(info);
            }

            @Override
            public void onError(String message, int code) {
                // Message and code are joined by a space, the form the failure assertions compare
                // against.
                heard.add(message + " " + code);
            }
        };
    }

    private <P> void readTags(TrackInfoTask.TagsTask<P> task, P source) throws Exception {
        task.execute(source);
        // execute hands the work to an AsyncTask, so results arrive only after settle.
        TestServices.settle();
    }

    private TrackTagsListener tagsListener() {
        return tags -> heard.add(tags);
    }

    @Test
    public void tagsOfAnAssetAndOfAUrlAreRead() throws Exception {
        DataSource asset = tagAsset(FOLDER + "/" + ASSET);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mishary Rashid");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2005");
        // Artist and year are registered but album is not, so the album must come back as an empty
        // string rather than null.
        readTags(new AssetInfoTask(tagsListener(), () -> heard.add("no tags"), () -> heard.add("failed")),
                app.getAssets().openFd(FOLDER + "/" + ASSET));
        TrackTags tags = (TrackTags) heard.get(0);
        assertEquals("Mishary Rashid", tags.artist);
        assertEquals("", tags.album);
        assertEquals("2005", tags.year);

        String url = "https://example.com/075.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz Amma");
        readTags(new UrlInfoTask(tagsListener(), () -> heard.add("no tags"), () -> heard.add("failed")), url);
        // Index 1, because the asset's tags occupy index 0.
        assertEquals("Juz Amma", ((TrackTags) heard.get(1)).album);
    }

    @Test
    public void untaggedAndUnreadableTracksTakeTheirOwnPaths() throws Exception {
        // A URL with neither metadata nor an exception registered takes the no-tags callback. The
        // one with a registered exception takes the failed callback, so heard ends with exactly
        // those two markers, in that order.
        readTags(new UrlInfoTask(tagsListener(), () -> heard.add("no tags"), () -> heard.add("failed")), "https://example.com/plain.mp3");
        String broken = "https://example.com/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("unreadable"));
        readTags(new UrlInfoTask(tagsListener(), () -> heard.add("no tags"), () -> heard.add("failed")), broken);
        assertEquals(java.util.Arrays.asList("no tags", "failed"), heard);
    }

    @Test
    public void liveStreamStatusPageIsParsed() throws Exception {
        // Comma-separated fields map in order to current listeners, status, peak, max, unique and
        // bitrate; everything after the sixth comma is the title, which keeps its own comma.
        String stream = serveStatusPage(200, "<html><body>5,1,9,100,4,128,Reciter - Al-Qiyamah, 75</body></html>");
        new ShoutcastInfoTask(streamListener()).execute(stream);
        TestServices.settle();
        StreamMetadata info = (StreamMetadata) heard.get(0);
        assertEquals(5, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Reciter - Al-Qiyamah, 75", info.getSongTitle());
    }

    @Test
    public void failingStatusPageIsReportedThenEmpty() throws Exception {
        String stream = serveStatusPage(500, "down");
        new ShoutcastInfoTask(streamListener()).execute(stream);
        TestServices.settle();
        // A 500 reply is reported as the URL plus ERROR_HTTP, after which the shared empty
        // metadata is also delivered; assertSame checks that it is the very same object.
        assertEquals(stream + " " + ShoutcastInfoTask.ERROR_HTTP, heard.get(0));
        assertSame(StreamMetadata.empty(), heard.get(1));

        // With the server stopped, the same URL fails to connect, giving ERROR_CONNECTION as the
        // third entry.
        server.stop(0);
        new ShoutcastInfoTask(streamListener()).execute(stream);
        TestServices.settle();
        assertEquals(stream + " " + ShoutcastInfoTask.ERROR_CONNECTION, heard.get(2));
    }

    @Test
    public void trackBecomesTheDefaultSoundOfEachType() throws Exception {
        Recorder answers = Recorder.register("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");
        AudioItem.Builder asset = new AudioItem.Builder();
        asset.uri = ASSET;
        asset.type = AudioItem.Type.ASSET;
        // Each pass starts the service for one sound type and runs it. After three passes exactly
        // three broadcasts have arrived, all RINGTONE_SET, so no ERROR was sent.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            app.startService(ringtoneIntent(asset.build(), type));
            TestServices.run();
            assertNotNull(answers.last("SetRingtoneService.RINGTONE_SET"));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
        assertEquals(3, answers.received.size());

        AudioItem.Builder web = new AudioItem.Builder();
        // This item keeps the builder's default type and has a web URI, and per the assertion it
        // is answered with ERROR.
        web.uri = "https://example.com/not-downloaded.mp3";
        app.startService(ringtoneIntent(web.build(), RingtoneManager.TYPE_ALARM));
        TestServices.run();
        assertNotNull(answers.last("SetRingtoneService.ERROR"));
        // The broadcast manager outlives the test, so the receiver is removed here.
        answers.unregister();
    }

    private Intent ringtoneIntent(AudioItem item, int type) {
        // Extra keys are PREFIX, then "SetRingtoneService.", then the extra's name.
        String prefix = Recorder.PREFIX + "SetRingtoneService.";
        return new Intent(app, SetRingtoneService.class).putExtra(prefix + "AUDIO_ITEM", item)
                .putExtra(prefix + "AUDIO_FOLDER", FOLDER).putExtra(prefix + "RINGTONE_TYPE", type);
    }
}
