/*
 * Runs both web screen activities, Html114961 and Html114962, through the same checks. The
 * constructor receives the screen class and its content string id, and start builds the activity
 * before each test and picks up its WebView, that view's shadow and its WebViewClient. Tests call
 * the client's callbacks directly for page starts, link overrides, load errors and renderer loss.
 * Results are read from the shadow's last loaded URL, the started activities, toasts and dialogs.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Both web screens, each through the same checks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * Naming each run after its first parameter shows the screen class in test reports.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Html114961.class, R.string.Html114961_webview_content},
                {Html114962.class, R.string.Html114962_webview_content}});
    }

    private final Class<? extends AndromoActivity> screen;
    private final int contentId;
    private AndromoActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    public WebScreenTest(Class<? extends AndromoActivity> screen, int contentId) {
        this.screen = screen;
        this.contentId = contentId;
    }

    @Before
    public void start() {
        activity = Robolectric.buildActivity(screen).setup().get();
        webView = activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        // Tests call this client's callbacks directly instead of having the WebView load pages.
        client = shadowWebView.getWebViewClient();
    }

    private void pageStarted(String url) {
        client.onPageStarted(webView, url, null);
    }

    @Test
    public void loadsItsPageAndRefreshReloadsTheCurrentPage() {
        // The content string holds the screen's start URL.
        String page = activity.getString(contentId);
        assertEquals(page, shadowWebView.getLastLoadedUrl());
        // The refresh check below shows that the page reported here is the one the screen treats
        // as current.
        pageStarted(page);

        String next = page.replace("index.html", "page2.html");
        // A same-site page is not overridden, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, next));
        pageStarted(next);
        // Moves the last loaded URL away from next, so the refresh assertion shows that refresh
        // uses the recorded page and not the last load.
        webView.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(next, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        shadowWebView.setCanGoBack(true);
        // With history, back is consumed: goBack is called once and the activity stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowWebView.setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Activity treats back as pressed only on a key up that is tracking, hence FLAG_TRACKING.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesOnceTheRendererIsGone() {
        shadowWebView.setCanGoBack(true);
        // After the renderer is gone, back finishes the activity even though history would allow
        // going back.
        client.onRenderProcessGone(webView, null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksStartTheMatchingIntents() {
        String[][] links = {
                {"tel://555-0100", Intent.ACTION_DIAL, "tel:555-0100"},
                {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com"},
                {"geo:-6.2,106.8", Intent.ACTION_VIEW, "geo:-6.2,106.8"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:watch?v=x", Intent.ACTION_VIEW, "vnd.youtube:watch?v=x"},
                {"HTTPS://example.com/a", Intent.ACTION_VIEW, "https://example.com/a"}};
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getDataString());
        }

        // An app link opens the other screen on the named page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Html114962/page2.html"));
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(Html114962.class.getName(), other.getComponent().getClassName());
        // The extra's key is the package name plus ".NAVIGATION_PAGE", and its value is the path
        // within the other screen.
        assertEquals("/page2.html", other.getStringExtra(activity.getPackageName() + ".NAVIGATION_PAGE"));
    }

    @Test
    public void linksWithoutAnAppShowTheirToast() {
        // Makes startActivity throw when no activity can handle the intent, so each link falls
        // back to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Object[][] links = {
                {"tel:555", R.string.dialer_not_available},
                {"mailto:a@example.com", R.string.no_email_clients_configured},
                {"geo:0,0", R.string.no_app_found_to_open_map_location},
                {"market://details?id=x", R.string.no_app_found_to_open_market_link},
                {"vnd.youtube:x", R.string.no_app_found_to_open_url},
                {"https://example.com/", R.string.no_app_found_to_open_url}};
        for (Object[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(webView, (String) link[0]));
            assertEquals((String) link[0], activity.getString((Integer) link[1]), ShadowToast.getTextOfLatestToast());
        }
        // An app link to an unknown screen is still consumed and shows failed_to_open_url
        // formatted with the link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://NoSuchScreen/"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen/"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedMainPageBlanksAndOffersRetry() {
        String page = activity.getString(contentId);
        pageStarted(page);
        // An error for some other resource leaves the page alone.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "file:///other.png");
        assertEquals(page, shadowWebView.getLastLoadedUrl());

        // An error for the main page loads about:blank and shows a dialog whose positive button
        // reloads the page.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button clicks are dispatched through a handler message, so the looper must run
        // before the reload shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void downloadIsHandedToAViewer() {
        // A download becomes a VIEW intent carrying the URL as data and the given MIME type.
        shadowWebView.getDownloadListener().onDownloadStart("https://example.com/a.pdf", "agent", "", "application/pdf", 10);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/pdf", started.getType());
        assertEquals("https://example.com/a.pdf", started.getDataString());
    }
}
