/*
 * Static helpers that normalize URIs: both methods lower-case the scheme, and toExternal also adds
 * http to a URI that has none.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.net.Uri;

/**
 * Brings the URIs of web pages into the form that other apps are given.
 */
final class UriConverter {
    private UriConverter() {
    }

    /**
     * @param flags the caller's tag for the kind of link; every kind is normalized the same way
     * @return the URI with its scheme in lower case, as intent filters match it
     */
    static Uri convert(Uri uri, int flags) {
        return uri.normalizeScheme();
    }

    /**
     * @return the URI to hand to a browser: a URI without a scheme is taken as http
     */
    static Uri toExternal(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri);
        }
        return uri.normalizeScheme();
    }
}
