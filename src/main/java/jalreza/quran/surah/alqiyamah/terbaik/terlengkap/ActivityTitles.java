/*
 * Maps an index of the navigation entries to its title, read from a string array resource; an
 * index outside the array falls back to the app's name.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.content.Context;

/**
 * The titles of the entries of activity_000_classes, in the same order.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * @return the title of the entry at index, or the app's name for an index outside the list
     */
    static String get(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Index -1, or 5 in a five-title array, gives app_name.
        return (index >= 0 && index < titles.length) ? titles[index] : context.getString(R.string.app_name);
    }
}
