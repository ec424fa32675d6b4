/*
 * Shows a web page in a WebView activity, loading a bundled asset page named by a navigation
 * extra, a saved WebView state, or a default URL from resources, in that order of preference.
 * ChromeClient grants database quota and answers geolocation prompts, parking the WebView callback
 * in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult delivers the user's
 * answer. PageClient sends link navigations through handleUrl, which hands special schemes and
 * external links to other apps and records lastUri so a later about:blank load can repeat it.
 * onPageStarted and onPageFinished keep currentUrl and pageLoading in step with the refresh menu
 * item, and the lifecycle methods pause, resume and destroy the WebView and cookie syncing.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html114961 extends AndromoActivity
{

	/**
	 * One checker is shared by every instance of this activity and is created once by the static
	 * initializer below; isAdEnabled asks it with this activity and the literal "none".
	 */
	private static AndromoActivity.AdChecker adHelper;

    static {
        adHelper = new AndromoActivity.AdChecker();
    }

    WebView webView;
	MenuItem refreshItem;
	int pendingIndex = -1;
	private int lastIndex = -1;
	/**
	 * URL of the last page whose load started, excluding about:blank. Refresh, the offline
	 * dialog's match test and its Retry button all use it.
	 */
	private String currentUrl;
	/**
	 * Not reassigned in this class, so handleUrl always takes its external-link branch, and the
	 * sms branch that needs this flag to be false is not reached.
	 */
	private boolean externalLinksEnabled = true;
	/**
	 * Set when a page starts loading and cleared when it finishes; onCreateOptionsMenu reads it so
	 * a menu built in the middle of a load still shows the loading state.
	 */
	private boolean pageLoading = false;
	/**
	 * Not reassigned in this class, so onCreate leaves WebView geolocation off and
	 * onGeolocationPermissionsShowPrompt denies every origin.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives the built-in zoom, zoom support, overview mode and wide viewport settings
	 * together in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * True only between onResume and onPause; showOfflineDialog will not open a dialog while it is
	 * false.
	 */
	private boolean resumed;

	/**
	 * Fine and coarse location are requested together under request code 1, the code
	 * onRequestPermissionsResult looks for.
	 */
	private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Holds the WebView's geolocation answer callback while a runtime permission request is
	 * pending. onRequestPermissionsResult invokes and clears it, while the rationale dialog's deny
	 * paths invoke it without clearing it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

    // Calls a public no-argument WebView method by name, ignoring any failure
    private void invokeWebViewMethod(String methodName) {
        if(this.webView != null) {
            try {
                // getMethod finds only public methods; if the method is absent or throws, the
                // exception is swallowed and the call does nothing.
                WebView.class.getMethod(methodName).invoke(this.webView);
            }
            catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    // Read activity_000_classes from the app resources
    @Override
    public final String [] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    // Read Html114961_activity_title from the app resources
    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Html114961_activity_title);
    }

    @Override
    protected final boolean isAdEnabled() {
        return Html114961.adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.webview_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // After the base refresh, the content ad is loaded again into the contentAdLayout
        // container.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdSlots.AdConfig.CONTENT);
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again. Before the menu exists refreshItem is null and nothing happens.
     */
    protected final void updateRefreshItem() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle ) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Html114961_activity_title);

		// CookieSyncManager must be created here, before onResume, onPause and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);
        this.webView = ((WebView)this.findViewById(R.id.webView1));
        this.webView.setWebChromeClient(new ChromeClient());
        if(this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);

        // Needed for local storage:
        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so a package "a.b" gives
        // "/data/data/a.b/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // Allow cross-domain cookies:
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content mode and third-party cookie acceptance exist only from API 21, hence
            // the version check.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // The WebView does not fetch downloads itself: the URL and reported MIME type go out in a
        // VIEW intent, and if no activity accepts it the URL is opened in a browser instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Html114961.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openInBrowser(Html114961.this.webView.getContext(), url);
                }

            }
        });
        String page = "";
        Intent intent = this.getIntent();
        if(intent != null) {
            page = intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.NAVIGATION_PAGE");
        }

        if(page != null && !page.equals("")) {
            String assetUrl = "file:///android_asset/Html114961" + page;
            this.webView.loadUrl(assetUrl);
        } else if(bundle != null) {
            this.webView.restoreState(bundle);
        } else {
            this.webView.loadUrl(this.getString(R.string.Html114961_webview_content));
        }

        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdSlots.AdConfig.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page is already loading when the menu is built, the refresh item is expanded at
        // once rather than waiting for the next onPageStarted.
        this.refreshItem = menu.findItem(R.id.refresh);
        if(this.pageLoading) {
            this.updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if(this.webView != null) {
            // Nulling the field after destroy makes onKeyDown, refresh and invokeWebViewMethod
            // skip the WebView instead of touching a destroyed one.
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through the WebView's history first and leaves the activity only
        // when there is none.
        if(keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads currentUrl when known, so after showOfflineDialog has swapped in
        // about:blank the failed page loads again rather than the blank one; with no recorded URL
        // it reloads whatever is showing.
        if(item.getItemId() == R.id.refresh) {
            if(this.webView != null) {
                if(this.currentUrl != null) {
                    this.webView.loadUrl(this.currentUrl);
                } else {
                    this.webView.reload();
                }
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused, cookie syncing stops, and resumed is cleared so no offline dialog
        // can open while the activity is not in front.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a parked callback and origin is handled here; any other result goes to
        // the base class. For example {GRANTED, DENIED} yields false, and an empty results array
        // also yields false.
        if(requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            // Granted only when there are results and every one of them is granted
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if(result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            // The last argument false means the WebView does not remember the answer, so the
            // origin is asked again next time; the pending pair is then cleared.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.webView != null) {
            // Saves the back/forward history into the bundle; onCreate restores it when no
            // navigation extra is present.
            this.webView.saveState(outState);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Supplies the WebView's browser-side callbacks for storage quota and geolocation, reading and
     * writing the enclosing activity's pending geolocation fields.
     */
    final class ChromeClient extends WebChromeClient {
        ChromeClient() {

        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Every quota request is granted at twice the estimated size, e.g. an estimate of 5 MB
            // grants 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(Html114961.this.geolocationEnabled) {
                // Both fine and coarse permissions must already be granted for the origin to be
                // allowed immediately.
                if(android.support.v4.content.ContextCompat.checkSelfPermission(Html114961.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html114961.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are stored first because the user's answer arrives
                    // later, in onRequestPermissionsResult.
                    Html114961.this.pendingGeoCallback = callback;
                    Html114961.this.pendingGeoOrigin = origin;
                    // When neither permission needs a rationale the system request goes out
                    // directly; otherwise the explanation dialog below is shown first.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(Html114961.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html114961.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html114961.this, Html114961.LOCATION_PERMISSIONS, 1);
                    } else {
                        String message = Html114961.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The negative button denies the prompt. The positive button asks
                                // for the permission again.
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html114961.this.pendingGeoCallback.invoke(Html114961.this.pendingGeoOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html114961.this, Html114961.LOCATION_PERMISSIONS, 1);
                                        return;
                                    default:
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside tap denies the
                                // origin, just as the negative button does.
                                Html114961.this.pendingGeoCallback.invoke(Html114961.this.pendingGeoOrigin, false, false);
                            }
                        };
                        (new android.support.v7.app.AlertDialog.Builder(Html114961.this)).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                // With geolocation off, every origin is refused and the refusal is not retained.
                callback.invoke(origin, false, false);
            }

        }
    }

    /**
     * Decides where navigations go and reacts to page start, finish, errors and renderer loss.
     * lastUri starts empty and records the last URI dealt with, so an about:blank load can repeat
     * it.
     */
    final class PageClient extends WebViewClient {
        private PageClient() {

            this.lastUri = "";
        }
        String lastUri;

        private void showOfflineDialog(final WebView view, String failingUrl) {
            // Acts only when the failing URL is the page recorded in currentUrl; errors for any
            // other URL are ignored. The error page is replaced by about:blank, which
            // onPageStarted does not record, so Retry and refresh still target the failed page.
            if(Html114961.this.currentUrl != null && Html114961.this.currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // A paused or finishing activity gets no dialog, but the blank page has already
                // replaced the error.
                if(!Html114961.this.resumed || Html114961.this.isFinishing()) {
                    return;
                }

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html114961.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if(Html114961.this.currentUrl != null) {
                            view.loadUrl(Html114961.this.currentUrl);
                        }

                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }

        }

        /**
         * Records the URI, builds an intent for it through IntentHelper with the given scheme and
         * starts it; any exception shows a toast and returns false.
         */
        private boolean launchUriIntent(Uri uri, String defaultScheme) {
            lastUri = uri.toString();

            try {
                Intent intent = IntentHelper.buildIntent(uri, defaultScheme);
                Html114961.this.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(Html114961.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * Returns true when the navigation was dealt with here and false to let the WebView load
         * it. Checks run in order: app links, then tel, sms, mailto, geo, market and vnd.youtube
         * schemes, then external links, then the webkit asset and about:blank cases.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String url = uri.toString();
            // An app link is always consumed; a failed open only adds a toast naming the link.
            if(UrlUtils.isAppLink(uri)) {
                if(!IntentHelper.openAppLink(Html114961.this, uri)) {
                    Toast.makeText(Html114961.this.getApplicationContext(), Html114961.this.getString(R.string.failed_to_open_url, UrlUtils.displayName(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUri = uri.toString();
                return true;
            }

            if("tel".equals(scheme)) {
                // The DIAL action opens the dialer with the number filled in instead of calling
                // it.
                this.launchIntentOrToast("android.intent.action.DIAL", UriConverter.convert(UrlUtils.getTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // With external links enabled, sms and smsto links skip this branch and reach the
            // external-link branch below.
            if(!Html114961.this.externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchUriIntent(UriConverter.convert(uri, 5432), scheme);
                return true;
            }

            if("mailto".equals(scheme)) {
                this.launchIntentOrToast("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if("geo".equals(scheme)) {
                this.launchIntentOrToast("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if("market".equals(scheme)) {
                this.launchIntentOrToast("android.intent.action.VIEW", UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if("vnd.youtube".equals(scheme)) {
                this.launchIntentOrToast("android.intent.action.VIEW", UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In this branch local URLs return false and load in the WebView; every other URL
            // returns true, so the WebView never loads a non-local URL itself.
            if(Html114961.this.externalLinksEnabled) {
                String externalUrl = null;
                Uri externalUri = null;
                // Any failure while opening the link externally falls through to the error toast below
                openExternally: {
                    try {
                        if(UrlUtils.isLocalUrl(uri)) {
                            this.lastUri = url;
                            // Returning from inside the labeled block leaves the method directly;
                            // the break below is taken only when checking or converting the URI
                            // throws.
                            return false;
                        }
                        externalUri = UriConverter.toExternal(uri);
                        externalUrl = externalUri.toString();
                    } catch (Exception e) {
                        break openExternally;
                    }

                    try {
                        try {
                            // A missing browser shows a toast, but the link still counts as
                            // handled.
                            IntentHelper.openInBrowser(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html114961.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUri = externalUrl;
                        return true;
                    } catch (Exception e) {
                    }
                }

                // Reached only after an exception. A local URL is named by its formatted display
                // name; a non-local one is named by its converted form when conversion succeeded,
                // or else by its original form.
                Context context;
                Object[] formatArgs;
                if(UrlUtils.isLocalUrl(uri)) {
                    context = Html114961.this.getApplicationContext();
                    formatArgs = new Object[]{UrlUtils.formatDisplayName(UrlUtils.displayName(uri))};
                } else {
                    if(externalUri != null) {
                        Toast.makeText(Html114961.this.getApplicationContext(), Html114961.this.getString(R.string.failed_to_open_url, UrlUtils.displayName(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUri = externalUrl;
                        return true;
                    }
                    context = Html114961.this.getApplicationContext();
                    formatArgs = new Object[]{UrlUtils.displayName(uri)};
                }
                Toast.makeText(context, Html114961.this.getString(R.string.failed_to_open_url, formatArgs), Toast.LENGTH_SHORT).show();
                lastUri = url;
                return true;
            }

            // The webkit asset folder URL is always left to the WebView.
            if("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            if ("about:blank".equalsIgnoreCase(url)) {
                // Re-dispatch the previous link if it used one of the handled schemes, otherwise reload it
                boolean reopenPrevious = false;
                Uri previousUri = Uri.parse(this.lastUri);
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                        reopenPrevious = true;
                    }
                }

                if (reopenPrevious) {
                    this.handleUrl(view, previousUri);
                } else {
                    view.loadUrl(this.lastUri);
                }

                return true;
            }

            // Only reached with external links disabled: any other URL is recorded and loaded by
            // the WebView.
            this.lastUri = url;
            return false;
        }

        /**
         * Records the URI first so an about:blank load can repeat it, then starts the action; an
         * error message of 0 suppresses the toast, and any failure returns false.
         */
        private boolean launchIntentOrToast(String action, Uri uri, int errorMessage) {
            this.lastUri = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Html114961.this.startActivity(intent);
            } catch (Exception e) {
                if(errorMessage != 0) {
                    Toast.makeText(Html114961.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }

                return false;
            }

            return true;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Finishing a page clears the loading state, collapses the refresh view and flushes
            // cookies to storage. Clearing history on about:blank drops the error page from the
            // back list.
            Html114961.this.pageLoading = false;
            if(Html114961.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html114961.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            if(url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not stored, so currentUrl keeps pointing at the real page that
            // failed.
            if(!url.equals("about:blank")) {
                Html114961.this.currentUrl = url;
            }

            Html114961.this.pageLoading = true;
            Html114961.this.updateRefreshItem();
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks, legacy and request-based, send the failing URL to the same
            // handler.
            this.showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            this.showOfflineDialog(view, request.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // A WebView whose renderer is gone cannot be used again, so it is destroyed and
            // nulled; returning true tells the system the app has handled the loss, so the app
            // process is not killed.
            if(Html114961.this.webView != null) {
                Html114961.this.webView.destroy();
                Html114961.this.webView = null;
            }

            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both shouldOverrideUrlLoading overloads route through handleUrl, so the two paths
            // make the same decisions.
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded as lastUri and consumed, so the WebView does not
            // load it.
            if(url != null && !url.equals("")) {
                    return this.handleUrl(view, Uri.parse(url));

            } else {
                this.lastUri = url;
                return true;
            }
        }
    }
}
