/*
 * A generic Binder that carries only a weak reference to the service it was made for.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's local services. It holds the service weakly, so a client that outlives
 * the service finds null in serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // The binder keeps no strong reference, so holding the binder does not keep the service
        // from being collected.
        serviceRef = new WeakReference<T>(service);
    }
}
