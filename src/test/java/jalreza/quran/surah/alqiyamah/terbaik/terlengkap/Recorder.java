/*
 * Collects the app's local broadcasts for tests. register builds a filter from action suffixes,
 * each joined to PREFIX, and attaches a new Recorder to the application's LocalBroadcastManager.
 * Each matching intent is appended to received in arrival order. last searches that list from the
 * newest entry, and a test must call unregister when it is done.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Records the app's local broadcasts of the given actions, each named after the package prefix.
 */
final class Recorder extends BroadcastReceiver {
    /**
     * Actions are matched as PREFIX plus a suffix such as "SetRingtoneService.ERROR", so callers
     * pass only the suffix.
     */
    static final String PREFIX = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.";

    final List<Intent> received = new ArrayList<Intent>();

    static Recorder register(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(PREFIX + action);
        }
        // Lets broadcasts that carry the default category match, as well as those that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Recorder recorder = new Recorder();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
        return recorder;
    }

    /** The broadcast manager outlives a test: its receivers go with the test. */
    void unregister() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The last broadcast of the action, or null. */
    Intent last(String action) {
        // Walks backwards so that when an action was broadcast more than once the newest wins; an
        // empty list or no match gives null.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(PREFIX + action)) {
                return received.get(i);
            }
        }
        return null;
    }
}
