/*
 * Reads the user's choice of player from the default shared preferences, with one static method
 * and no state.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio settings that the user can change.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // A missing setting gives STREAM, and a stored string that names no PlayerType constant
        // makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
