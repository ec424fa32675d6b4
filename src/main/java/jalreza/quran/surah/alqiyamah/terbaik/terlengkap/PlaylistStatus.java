/*
 * Names each phase of a playlist load, save or expand with its outcome, and UNKNOWN before any.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

/**
 * The state of the playlist manager's most recent operation.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
