/*
 * Downloads one file for each queued request intent on the IntentService worker thread and reports
 * each stage as a local broadcast. onHandleIntent reads the source URI, destination path and
 * options from the extras. downloadFile then resolves the target file, holds a Wi-Fi lock,
 * announces DOWNLOADING and hands the transfer to FileFetcher with a ProgressReporter; afterwards
 * onHandleIntent sends DOWNLOADED or CANCELLED, and failures go out as ERROR. Cancel intents are
 * acted on at once on the main thread in onStartCommand, which matches them against the current
 * sourceUri and timestamp and sets the cancelled flags it shares with the worker. Each broadcast
 * copies the request intent's extras, so receivers can tell requests apart.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService
{
    /**
     * These fields and the reporter's flag are volatile because onStartCommand reads or sets them
     * on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile String sourceUri;
    /**
     * Timestamp extra of the current job, 0 when the request has none; onStartCommand uses it to
     * ignore older cancels.
     */
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; checked after downloadFile returns, where it takes
     * precedence over reporting a finished file.
     */
    private volatile boolean cancelled;
    /**
     * Reporter of the current job, created in downloadFile; onStartCommand and onDestroy set its
     * flag so that its onProgress starts returning true.
     */
    volatile ProgressReporter listener;
    /**
     * Assigned in onCreate; every send method uses it.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // onStartCommand has already acted on a cancel, matched or not; it is queued all the same,
        // and is no job of its own.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // These are stored in fields so that a cancel arriving mid-download can be matched against
        // this job.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String destPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A request without this extra overwrites an existing file.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing URI or path ends the job with an ERROR broadcast, whose URI extra may itself
        // be null.
        if (sourceUri == null || destPath == null)
        {
            sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A null result means an IOException that downloadFile has already reported as ERROR; a
        // set cancelled flag sends CANCELLED even when a file came back.
        File destFile = downloadFile(sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        if (cancelled)
        {
            sendCancelled(sourceUri, intent);
        }
        else if (destFile != null)
        {
            sendDownloaded(sourceUri, destFile.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
    {
        // Returns null with no broadcast; onHandleIntent has already ruled this case out.
        if (fromUri == null || toPath == null) return null;
        File destFile = new File(toPath);
        // For a directory, the file name is guessed from the URI, e.g. a URI ending in
        // /audio/surah.mp3 is saved as surah.mp3 inside that directory.
        if (destFile.isDirectory())
        {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
            {
                // This is thrown before the try block, so it leaves onHandleIntent with no
                // broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, filename);
        }
        // With overwrite off, an existing file counts as done and is returned without downloading;
        // onHandleIntent then reports it as DOWNLOADED unless cancelled.
        if (!overwrite && destFile.exists()) return destFile;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A full-mode Wi-Fi lock keeps the radio up during the transfer; the finally block
        // releases it.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try
        {
            if (wifiLock != null)
            {
                // With reference counting off, a single release frees the lock.
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e)
                {
                    // If acquire fails, the failure is logged and the download goes ahead without
                    // the lock.
                    e.printStackTrace();
                }
            }

            String path = destFile.getAbsolutePath();

            // Notify that we're downloading
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcastIntent.putExtras(intent.getExtras());
            // These are put after the copied extras so they override the request's values; the
            // path may differ from the request's when a directory was given.
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(broadcastIntent);

            // The reporter keeps its own copy of the request intent to build its PROGRESS
            // broadcasts.
            listener = new ProgressReporter(fromUri, new Intent(intent));
            // A cancel that came before the reporter existed set only the service's flag.
            listener.cancelled = cancelled;

            // Progress and cancellation pass through listener during this call; an IOException it
            // throws is reported by the catch below.
            FileFetcher.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, listener);
            return destFile;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), intent);
        }
        finally
        {
            // isHeld guards against releasing a lock whose acquire failed.
            if (wifiLock != null && wifiLock.isHeld())
            {
                wifiLock.release();
            }
        }
        // Reached only after an IOException.
        return null;
    }

    private void sendDownloaded(String fromUri, String toPath, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike DOWNLOADED, this broadcast carries no path extra.
     */
    private void sendCancelled(String fromUri, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(String fromUri, String message, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // e.getMessage() can be null, in which case the extra is null.
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled, since every send method relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL))
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // recent is false only when both timestamps are nonzero and the cancel's is older:
                // with a job timestamp of 200, a cancel stamped 150 is ignored, while one stamped
                // 0 or 250 passes.
                boolean recent = !(intentTimestamp != 0 && timestamp != 0 && intentTimestamp < timestamp);
                // A cancel without a URI stops whatever is running; one with a URI must equal
                // sourceUri exactly, and an empty URI never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && recent))
                {
                    cancelled = true;
                    if (listener != null) listener.cancelled = true;

                    // CANCELLED goes out here immediately, and again from onHandleIntent when a
                    // running download returns.
                    sendCancelled(sourceUri, intent);
                    // Stopping the service leads to onDestroy, which sets the same cancel flags.
                    stopSelf();
                }
            }
        }
        // Every intent, including a cancel, is passed on so that IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Destroying the service mid-download marks the job as cancelled, so the reporter's next
        // onProgress returns true.
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    private static final String ACTION_CANCEL = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.FileDownloader.action.CANCEL";
    private static final String ACTION_DOWNLOADING = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_CANCELLED = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.FileDownloader.broadcast.ERROR";
    private static final String ACTION_PROGRESS = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA_FROM_URI = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.ACCEPT_HEADER";
    private static final String EXTRA_ERROR_MESSAGE = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TOTAL_BYTES";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.OVERWRITE";

    /**
     * Turns FileFetcher callbacks into PROGRESS broadcasts for one job and carries that job's own
     * cancel flag.
     */
    final class ProgressReporter implements FileFetcher.ProgressListener
    {
        /**
         * The total file size
         */
        private long totalBytes;
        private String fromUri;
        private Intent intent;
        /**
         * Written on the main thread by onStartCommand or onDestroy, read on the worker thread in
         * onProgress.
         */
        volatile boolean cancelled;

        @Override
        public final int getChunkSize()
        {
            // Report progress every 5% of the total, but at least every 2 MB
            return Math.max((int) ((totalBytes * 0.05)), 1 << 21);
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            // After a cancel, no more PROGRESS broadcasts go out, and the true return value tells
            // FileFetcher the job was cancelled.
            if (!cancelled)
            {
                FileDownloader.this.sendProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            // Until this is called, PROGRESS broadcasts report a total of 0.
            this.totalBytes = totalBytes;
        }

        ProgressReporter(String fromUri, Intent intent)
        {
            this.fromUri = fromUri;
            this.intent = intent;
        }
    }

    private void sendProgress(String sourceUri, long progressBytes, long totalBytes, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
