/*
 * Formats a time in milliseconds as minutes and seconds for display.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * @return the time as m:ss, 83000 ms giving "1:23"
     */
    static String format(int ms) {
        // Integer division drops the remainder, so 1999 ms shows as 0:01, and minutes never roll
        // over into hours.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
