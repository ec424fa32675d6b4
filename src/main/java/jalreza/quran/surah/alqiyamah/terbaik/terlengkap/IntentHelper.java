/*
 * Turns app links, web links, mail and SMS addresses and store links into intents and starts them,
 * falling back to a toast or a second URL when no app takes the first. Every start goes through
 * start, which adds a new-task flag for contexts that are not activities. The store helpers choose
 * a link form by the fixed STORE value and the package id read from a Play-style sublink.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Builds and starts the intents of the app's links and actions.
 */
final class IntentHelper {
    /**
     * The store this build is published in: "google", "amazon" or "samsung".
     */
    private static final String STORE = "google";

    private IntentHelper() {
    }

    static void sendEmail(Context context, String address, String subject, String text) {
        // ACTION_SENDTO with a mailto URI limits the choice to email apps; the address is also
        // given as EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            start(context, intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }

    static boolean isAmazonStore() {
        return "amazon".equals(STORE);
    }

    static boolean isOtherStore() {
        return "samsung".equals(STORE);
    }

    /**
     * @param googleSublink a Google Play link such as "details?id=PACKAGE"
     * @return the Amazon form, "android?p=PACKAGE", or "" when the link names no package
     */
    static String getAmazonSublink(String googleSublink) {
        String id = Uri.parse("market://" + googleSublink).getQueryParameter("id");
        return (id != null && id.length() > 0) ? "android?p=" + id : "";
    }

    /**
     * @return the other store's link for the package that the Google Play link names, or null
     */
    static String getOtherStoreLink(Context context, String googleSublink) {
        String id = Uri.parse("market://" + googleSublink).getQueryParameter("id");
        return (id != null && id.length() > 0) ? "samsungapps://ProductDetail/" + id : null;
    }

    /**
     * Opens appUrl, and webUrl when no app takes appUrl.
     */
    static void launchUrl(Context context, String appUrl, String webUrl) {
        try {
            // An ActivityNotFoundException for the app URL falls through to the web URL, and a
            // second one only shows a toast.
            openInBrowser(context, appUrl);
        } catch (ActivityNotFoundException e) {
            try {
                openInBrowser(context, webUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * @throws ActivityNotFoundException when no app can view the URL
     */
    static void openInBrowser(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Builds the intent that sends a message to an sms or smsto URI; a "body" query parameter
     * becomes the message text.
     */
    static Intent buildIntent(Uri uri, String defaultScheme) {
        // Splitting at the first '?' only, "sms:12345?body=Hi&x=1" gives the number "12345" and
        // the parameters "body=Hi" and "x=1"; only body is kept, as the sms_body extra "Hi", and a
        // later body replaces an earlier one.
        String[] parts = uri.getSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(defaultScheme, parts[0], null));
        for (String parameter : parts.length > 1 ? parts[1].split("&") : new String[0]) {
            if (parameter.startsWith("body=")) {
                intent.putExtra("sms_body", parameter.substring(5));
            }
        }
        return intent;
    }

    /**
     * Opens an app link, andromo://CLASS/PAGE: the screen CLASS of this app, showing PAGE of its
     * bundled pages when one is given.
     *
     * @return false when the link names no screen of this app
     */
    static boolean openAppLink(Context context, Uri uri) {
        try {
            Class<?> screen = Class.forName(context.getPackageName() + "." + uri.getHost());
            if (!Activity.class.isAssignableFrom(screen)) {
                return false;
            }
            Intent intent = new Intent(context, screen);
            String page = uri.getPath();
            // A path of just "/" names no page; "/intro" is passed whole, slash included.
            if (page != null && page.length() > 1) {
                intent.putExtra(context.getPackageName() + ".NAVIGATION_PAGE", page);
            }
            start(context, intent);
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, as there is no task to join.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
