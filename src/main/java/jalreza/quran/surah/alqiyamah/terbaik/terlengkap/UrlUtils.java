/*
 * Static helpers that classify a URI by its scheme and turn URIs and paths into text for messages.
 * Every test compares the scheme exactly, so the same scheme in another case does not match.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.net.Uri;

/**
 * Tells the kinds of URL that the web screens handle apart, and names them in messages.
 */
final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * @return whether the URI is a link into this app's own screens
     */
    static boolean isAppLink(Uri uri) {
        // Calling equals on the constant means a URI without a scheme simply does not match.
        return "andromo".equals(uri.getScheme());
    }

    /**
     * @return the dialable form of a tel link: "tel://555-0100" gives "tel:555-0100"
     */
    static Uri getTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        // Every leading slash is stripped, so any number of slashes after tel: gives the same
        // number.
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.fromParts("tel", number, null);
    }

    /**
     * @return whether the URL is shown inside the web view: a bundled page or a blank page
     */
    static boolean isLocalUrl(Uri uri) {
        return "file".equals(uri.getScheme()) || "about".equals(uri.getScheme());
    }

    static String displayName(Uri uri) {
        // Percent escapes are decoded so that the message shows readable text.
        return Uri.decode(uri.toString());
    }

    /**
     * @return the last part of a path or URL, "page.html" for "file:///android_asset/a/page.html"
     */
    static String formatDisplayName(String name) {
        // With no slash, lastIndexOf gives -1 and the whole name is returned, while a trailing
        // slash gives an empty string.
        return name.substring(name.lastIndexOf('/') + 1);
    }
}
