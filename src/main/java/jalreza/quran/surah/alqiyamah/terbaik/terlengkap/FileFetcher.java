/*
 * Streams an HTTP response into a file while a listener follows it. download checks the status
 * code and content type, reports the announced length, then copies in 8 KB reads and reports the
 * running byte count once per chunk. The listener can stop the copy from any progress report, and
 * a stop or any exception deletes the partial file before the connection is closed.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP.
 */
final class FileFetcher {
    private FileFetcher() {
    }

    interface ProgressListener {
        /**
         * @return the number of bytes between two progress reports
         */
        int getChunkSize();

        /**
         * @return true to stop the download
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Downloads fromUri into file, reporting the total size and then the progress. A stopped or
     * failed download leaves no file behind.
     *
     * @throws IOException when the server fails, answers with an unacceptable content type or
     *         ends the stream before the length it announced
     */
    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
            ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Any 4xx or 5xx status fails before the output file is even opened, so nothing is
            // written.
            if (connection.getResponseCode() >= 400) {
                throw new IOException(fromUri + ": HTTP " + connection.getResponseCode());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the part before any parameters is matched, so "audio/mpeg; charset=x" is
                // checked as "audio/mpeg"; the match against the collection is exact.
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException(fromUri + ": unacceptable content type " + mimeType);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            int chunkSize = listener.getChunkSize();
            boolean stopped = false;
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                // Reports fire each time the count passes the next chunkSize multiple: with a
                // 65536-byte chunk and full 8192-byte reads, the first report comes after the
                // eighth read at 65536 bytes and the next at 131072; a chunk size of zero or less
                // reports after every read.
                long nextReport = chunkSize;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (done >= nextReport) {
                        nextReport += chunkSize;
                        stopped = listener.onProgress(done);
                    }
                }
                if (!stopped) {
                    // A final report gives the end count even if the loop just reported it; its
                    // answer is ignored because the copy is already over.
                    listener.onProgress(done);
                }
                // getContentLength is -1 when the server announced no length.
                if (!stopped && done < connection.getContentLength()) {
                    throw new IOException(fromUri + ": the stream ended after " + done + " of "
                            + connection.getContentLength() + " bytes");
                }
                // Only a full, unstopped copy keeps the file; the finally block deletes it
                // otherwise, including when the length check above throws.
                complete = !stopped;
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
