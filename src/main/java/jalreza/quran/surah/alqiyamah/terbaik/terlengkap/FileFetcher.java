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
     * Downloads fromUri into file, reporting the total size and then the progress. A stopped
     * download leaves no file behind.
     *
     * @throws IOException when the server fails or answers with an unacceptable content type
     */
    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
            ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection.getResponseCode() >= 400) {
                throw new IOException(fromUri + ": HTTP " + connection.getResponseCode());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException(fromUri + ": unacceptable content type " + mimeType);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            int chunkSize = listener.getChunkSize();
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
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
                    listener.onProgress(done);
                }
            } finally {
                in.close();
                out.close();
            }
            if (stopped) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
