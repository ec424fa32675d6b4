/*
 * Null-safe equality: equals is called only on a non-null a, and b may be null.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * @return whether both are null or a equals b
     */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
