/*
 * AdConfig names the slots; CONTENT is the only one.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

/**
 * The places on a screen where an ad can be shown.
 */
final class AdSlots {
    private AdSlots() {
    }

    enum AdConfig {
        CONTENT
    }
}
