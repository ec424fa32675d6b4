/*
 * Exercises AudioCacheService, FileDownloader and AudioCacheLoader against a local HTTP server on
 * a free port of 127.0.0.1. The server counts every request in fetches and answers paths ending in
 * .html as HTML, everything else as audio. For paths starting with /slow it announces more bytes
 * than it writes, then holds the connection open until the release latch opens. Tests send the
 * services intents and let TestServices carry out the work. They then read the outcome from
 * broadcasts captured by a Recorder, from the cache service's queries and from the files on disk.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    static final String PREFIX = Recorder.PREFIX;
    /**
     * 3000 zero bytes; only the length is ever compared.
     */
    static final byte[] AUDIO = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    private Recorder broadcasts;
    private final AtomicInteger fetches = new AtomicInteger();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; the base URL is built from the real port once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean slow = path.startsWith("/slow");
            // A slow answer announces 10 << 20 = 10,485,760 bytes but writes only 3 << 20 =
            // 3,145,728. The client therefore keeps waiting for more, and the download stays
            // running until it is cancelled or the latch opens.
            exchange.sendResponseHeaders(200, slow ? 10 << 20 : AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(slow ? new byte[3 << 20] : AUDIO);
                out.flush();
                if (slow) {
                    // Waits at most 10 seconds, so a handler whose client never cancels cannot
                    // hold the server thread forever.
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        broadcasts = Recorder.register("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.ERROR", "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void stop() {
        broadcasts.unregister();
        service.onDestroy();
        // Opened after the service is destroyed, to free any handler still parked on a slow path
        // before the server stops with no grace delay.
        release.countDown();
        server.stop(0);
    }

    /**
     * For example, cacheIntent("DELETE", "FROM_URI", uri) gives the action PREFIX +
     * "AudioCache.action.DELETE" with the URI in PREFIX + "extra.FROM_URI".
     */
    static Intent cacheIntent(String action, String extra, String value) {
        return new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value);
    }

    private String download(String name, PendingIntent autoplay) throws Exception {
        String uri = base + name;
        // AUTOPLAY is true only when an autoplay intent is given; that intent, null when absent,
        // rides along in AUTOPLAY_INTENT.
        Intent intent = cacheIntent("DOWNLOAD", "FROM_URI", uri).putExtra(PREFIX + "extra.AUTOPLAY", autoplay != null);
        service.onStartCommand(intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        // Runs the queued service work, so the broadcasts and the cache state are in place when
        // this returns.
        TestServices.run();
        return uri;
    }

    @Test
    public void downloadFetchesIntoTheCacheAndMarksTheEntry() throws Exception {
        Intent play = new Intent(app, Html114961.class);
        // The autoplay intent targets Html114961, and the test expects that activity to be started
        // once the download completes.
        String uri = download("track.mp3", PendingIntent.getActivity(app, 0, play, PendingIntent.FLAG_IMMUTABLE));

        Intent downloaded = broadcasts.last("AudioCache.broadcast.DOWNLOADED");
        assertNotNull(downloaded);
        String path = downloaded.getStringExtra(PREFIX + "extra.TO_PATH");
        assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
        assertEquals(AUDIO.length, new File(path).length());
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(uri).status);
        assertEquals(Html114961.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A second request for the same URI is answered from the cache, with the same path and no
        // new request to the server: fetches stays at 1.
        download("track.mp3", null);
        assertEquals(path, broadcasts.last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(1, fetches.get());
        assertTrue("the download notification stays", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCutOffDownloadIsNotKeptAndTheNextTryFetchesItAll() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        // Announces 50000 bytes. The first request gets only 10000 and is closed, so its body ends
        // early and the server's write or close fails; later requests get all 50000.
        server.createContext("/cut.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 50000);
            try {
                exchange.getResponseBody().write(new byte[tries.incrementAndGet() == 1 ? 10000 : 50000]);
                exchange.close();
            } catch (IOException e) {
                // closed short of the announced length
            }
        });
        String uri = download("cut.mp3", null);
        // A cut-off body must give an ERROR entry, no cached item and no file left at the item's
        // path.
        assertNotNull(broadcasts.last("FileDownloader.broadcast.ERROR"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(uri).status);
        assertFalse(service.isItemCached(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());

        // The retry fetches the whole body, so the cached file is the full 50000 bytes.
        download("cut.mp3", null);
        assertTrue(service.isItemCached(uri));
        assertEquals(50000, new File(service.getItemPath(uri)).length());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "slow.mp3";
        File target = new File(app.getCacheDir(), "slow.mp3");
        // Calls FileDownloader directly, with the source URI and a target file under the app's
        // cache directory.
        Intent request = new Intent(app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", uri)
                .putExtra(PREFIX + "extra.TO_PATH", target.getPath());
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // The slow download blocks, so onHandleIntent runs on its own thread while this thread
        // sends the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Polls until the downloader's listener is set, which the test takes as the sign that the
        // download is under way.
        while (downloader.listener == null) {
            Thread.sleep(5);
        }
        // The cancel names the same URI as the running download.
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL").putExtra(PREFIX + "extra.FROM_URI", uri);
        downloader.onStartCommand(cancel, 0, 2);
        // Waits at most 5 seconds, well under the server's 10-second hold, so a live worker after
        // that means the cancel did not end it.
        worker.join(5000);
        assertFalse("the download went on after the cancel", worker.isAlive());
        // Delivers the broadcasts the worker posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(broadcasts.last("FileDownloader.broadcast.CANCELLED"));
        assertFalse(target.exists());

        // The worker is handed every start, a cancel that matched nothing too; it is no job.
        downloader.onHandleIntent(new Intent(cancel).putExtra(PREFIX + "extra.FROM_URI", base + "other.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        // Handling that cancel must not raise an error broadcast.
        assertNull(broadcasts.last("FileDownloader.broadcast.ERROR"));
    }

    @Test
    public void htmlAnswerAndMissingParametersEndInError() throws Exception {
        // The HTML content type is refused, and the error message names it; the entry is marked
        // ERROR and the cache service reports an error as well.
        String uri = download("page.html", null);
        assertTrue(broadcasts.last("FileDownloader.broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(uri).status);
        assertNotNull(broadcasts.last("AudioCache.broadcast.ERROR"));

        // No TO_PATH extra is given, so the downloader reports invalid parameters. fetches is
        // still 1 afterwards, so no request reached the server.
        Intent noTarget = new Intent(app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", base + "a.mp3");
        Robolectric.buildService(FileDownloader.class, noTarget).create().get().onHandleIntent(noTarget);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_invalid_parameters),
                broadcasts.last("FileDownloader.broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(1, fetches.get());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = download("gone.mp3", null);
        String path = service.getItemPath(uri);
        service.onStartCommand(cacheIntent("DELETE", "FROM_URI", uri), 0, 2);
        TestServices.settle();
        assertFalse(new File(path).exists());
        assertEquals(path, broadcasts.last("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void savedCacheLoadsBackAndMergeAndDeleteMergesTheOldFile() throws Exception {
        // Saves the cache state to saved.dat after one download, then checks that a fresh service
        // loading that file knows the same URI at the same path.
        String uri = download("kept.mp3", null);
        service.onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", "saved.dat"), 0, 2);
        TestServices.run();
        assertNotNull(broadcasts.last("AudioCache.broadcast.SAVED"));

        String path = service.getItemPath(uri);
        service.onDestroy();
        AudioCacheService.registerCache("saved.dat", null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.switchCache("saved.dat", false);
        TestServices.run();
        assertNotNull(broadcasts.last("AudioCache.broadcast.LOADED"));
        assertTrue(next.isItemCached(uri));
        assertEquals(path, next.getItemPath(uri));

        // Switching to a file that was never written gives FILE_NOT_FOUND with that file name.
        next.switchCache("missing.dat", false);
        TestServices.run();
        assertEquals("missing.dat", broadcasts.last("AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(PREFIX + "extra.FILENAME"));

        // The old file's entries join the current cache, and the old file goes.
        AudioCacheService.registerCache("saved.dat", null);
        // The loader is started with MERGE_AND_DELETE for saved.dat while the current file is
        // still missing.dat.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "saved.dat")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        TestServices.run();
        TestServices.settle();
        // Afterwards the URI is still cached, the current file name has not changed, saved.dat is
        // gone from the app's files, and the service reports it as not found.
        assertTrue(next.isItemCached(uri));
        assertEquals("missing.dat", next.currentFilename);
        assertFalse(app.getFileStreamPath("saved.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "saved.dat"));
        next.onDestroy();
    }
}
