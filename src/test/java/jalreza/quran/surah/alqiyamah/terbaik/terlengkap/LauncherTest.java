/*
 * Starts the app through its launcher entry as Android resolves it, prints the visible text of the
 * first screen, and checks the navigation menu and two outgoing actions. launch first makes
 * AudioService and AudioCacheService bindable through TestServices. It then resolves the
 * MAIN/LAUNCHER intent in the package, runs the full activity lifecycle with setup, and runs any
 * pending service work. The navigation test fills a fresh options menu for every entry from
 * getActivityClasses and selects the item whose id equals that entry's index. The email and store
 * tests call the action classes directly on a plain Activity.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private static final String PACKAGE = "jalreza.quran.surah.alqiyamah.terbaik.terlengkap";

    /**
     * Starts the app as Android does, through its MAIN/LAUNCHER activity, and prints what the
     * first screen shows.
     */
    static AndromoActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registered before the activity is set up, so the screen finds these services if it binds
        // to them while starting.
        TestServices.bindable(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        TestServices.bindable(AudioCacheService.class);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        // Takes the class name from the resolved entry. asSubclass throws if it is not an
        // Activity, and the cast below fails if it is not an AndromoActivity.
        Class<? extends Activity> screen = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        AndromoActivity activity = (AndromoActivity) Robolectric.buildActivity(screen, main).setup().get();
        TestServices.run();
        StringBuilder shown = new StringBuilder("Screen: " + activity.getTitle() + "\n");
        describe(activity.getWindow().getDecorView(), shown);
        System.out.print(shown);
        return activity;
    }

    /**
     * Walks the view tree depth first, in child order. A view that is not VISIBLE is skipped
     * together with all of its children. A non-empty TextView adds its text, and a WebView adds
     * the last URL it loaded.
     */
    private static void describe(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView) {
            shown.append("  page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }

    /**
     * Fills a new menu on every call. findItem looks items up by id, so this relies on the
     * navigation items having ids 0 to n-1 in entry order.
     */
    private static MenuItem navigationItem(AndromoActivity activity, int index) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(index);
    }

    @Test
    public void launcherIsTheFirstEntryAndNavigationReachesEveryEntry() throws Exception {
        AndromoActivity activity = launch();
        String[] entries = activity.getActivityClasses();
        assertEquals(entries[0], activity.getClass().getName());
        assertEquals(activity.getString(R.string.Audio458024_activity_title), activity.getTitle().toString());

        for (int i = 0; i < entries.length; i++) {
            MenuItem item = navigationItem(activity, i);
            assertEquals(ActivityTitles.get(activity, i), item.getTitle().toString());
            assertTrue(activity.onOptionsItemSelected(item));
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Entries that are Activity classes must start that activity; any other entry must
            // start a SENDTO or VIEW intent instead. Class.forName throws if an entry names no
            // class.
            if (Activity.class.isAssignableFrom(Class.forName(entries[i]))) {
                assertEquals(entries[i], started.getComponent().getClassName());
            } else {
                assertTrue(entries[i], started.getAction().equals(Intent.ACTION_SENDTO) || started.getAction().equals(Intent.ACTION_VIEW));
            }
        }
    }

    @Test
    public void emailActionSendsAddressSubjectAndText() {
        // A plain Activity is enough here, since the action only needs something to start an
        // intent from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Email_1581176384_d551576eef().runIntent(activity);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals(activity.getString(R.string.Email_1581176384_d551576eef_address), sent.getData().getSchemeSpecificPart());
        assertEquals(activity.getString(R.string.Email_1581176384_d551576eef_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.Email_1581176384_d551576eef_text), sent.getStringExtra(Intent.EXTRA_TEXT));

        // With activity checking on, starting an intent that nothing resolves fails. No email
        // client is registered, so the action shows the no_email_clients_configured toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        new Email_1581176384_d551576eef().runIntent(activity);
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeActionOpensMarketLinkWithWebFallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Googleplay_1581176260_3f0aab3f79().runIntent(activity);
        // With no checking, the market link for this package is started as it is.
        assertEquals("market://details?id=" + PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());

        // No store app: the same page opens on the web.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=" + PACKAGE;
        // Only the web URL gets a resolver, so the market intent fails to resolve and the action
        // falls back to the web page. An empty ResolveInfo is enough for that.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        new Googleplay_1581176260_3f0aab3f79().runIntent(activity);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
