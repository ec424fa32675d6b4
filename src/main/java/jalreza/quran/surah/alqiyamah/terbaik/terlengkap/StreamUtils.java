/*
 * Copies one stream into another through an 8 KB buffer until read reports the end of the stream.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * Copies in to out and closes both.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closing runs even when a read or write throws, so callers pass freshly opened
            // streams and do not close them themselves.
            in.close();
            out.close();
        }
    }
}
