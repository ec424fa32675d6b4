/*
 * Reports a connection when any interface other than loopback is up, which shows a link exists but
 * not that a server can be reached; an error while listing interfaces counts as no connection.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network connection.
 */
final class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * @return whether a network interface other than loopback is up
     */
    static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
