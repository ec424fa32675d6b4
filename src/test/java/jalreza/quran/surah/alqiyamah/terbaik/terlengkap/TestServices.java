/*
 * Stands in for Android's service lifecycle under Robolectric, where startService only queues an
 * intent. bindable creates a service and registers its binder, so bindService on each given action
 * gets that binder. run drains the queue and routes each intent to a running service of the same
 * class or to a fresh IntentService, idling the main looper after each one. settle gives
 * background AsyncTasks time and then flushes what they posted back to the main thread.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the app's services as Android would: startService only records its intent here.
 */
final class TestServices {
    private TestServices() {
    }

    /** Answers binds to the service's class, with these actions, with the running service's binder. */
    static <T extends Service> T bindable(Class<T> type, String... actions) {
        T service = Robolectric.buildService(type).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // With no actions, a single null action is registered, so a plain explicit bind to the
        // class still finds the binder.
        for (String action : actions.length > 0 ? actions : new String[]{null}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), service.onBind(null));
        }
        return service;
    }

    /**
     * Delivers the intents that have been started: to the running service of their class, or to
     * a new intent service, as its worker thread would.
     */
    static List<Intent> run(Service... running) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> delivered = new ArrayList<Intent>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            delivered.add(started);
            // Started intents must be explicit, because the component's class name picks the
            // target.
            Class<?> type = Class.forName(started.getComponent().getClassName());
            Service target = null;
            for (Service service : running) {
                // If several running services share the class, the last one passed wins.
                target = (service.getClass() == type) ? service : target;
            }
            if (target != null) {
                // Robolectric records a bind as a start too; the app starts these services with an action.
                if (started.getAction() != null) {
                    target.onStartCommand(started, 0, 1);
                }
            } else if (IntentService.class.isAssignableFrom(type)) {
                // A new instance is built for each intent. getDeclaredMethod finds onHandleIntent
                // only when that exact class declares it, and the call runs on the test thread.
                // Intents for classes that are neither running nor IntentServices are still
                // returned as delivered but are otherwise dropped.
                IntentService worker = Robolectric.buildService(type.asSubclass(IntentService.class), started).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, started);
            }
            // Idling after each delivery lets main-thread posts, such as local broadcasts, run
            // before the next queued intent, which this one may have started.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Also flushes the looper when the queue was empty from the start.
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    /** Waits for the AsyncTasks and the main thread. */
    static void settle() throws InterruptedException {
        // Twenty rounds of 25 ms give background work about half a second, idling the main looper
        // after each round so results posted back are delivered.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
