/*
 * Lists the playback engines a player can use; STREAM is the only one.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

/**
 * The playback engine: STREAM plays files and URLs through android.media.MediaPlayer.
 */
public enum PlayerType {
    STREAM
}
