/*
 * loadAd only empties the given layout, skipping a null one, whatever the slot; reload does
 * nothing.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. This app sets no ad network ("none"), so no ad is requested and
 * the ad layout is left empty.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout, AdSlots.AdConfig slot) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    static void reload() {
    }
}
