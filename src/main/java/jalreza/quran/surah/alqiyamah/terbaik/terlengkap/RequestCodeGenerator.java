/*
 * Hands out request codes from one counter that is shared by the whole process.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent a request code of its own.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    static int nextRequestCode() {
        // The atomic increment keeps codes distinct across threads, and the first call returns 1.
        return lastCode.incrementAndGet();
    }
}
