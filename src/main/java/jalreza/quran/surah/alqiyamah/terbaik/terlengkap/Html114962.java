/*
 * An activity that shows one web page in a WebView above an ad slot, picking the start page from
 * an intent extra naming a bundled asset, then from saved state, then from a string resource.
 * PageClient routes each navigation: app links and the tel, mailto, geo, market and vnd.youtube
 * schemes go to other apps through intents; other links open in an external browser or load in
 * place, depending on externalLinksEnabled. A failed main-page load blanks the view and offers a
 * retry dialog. ChromeClient answers geolocation prompts, parking the callback until
 * onRequestPermissionsResult delivers the permission outcome. currentUrl, pageLoading and
 * refreshItem are shared by the page callbacks and the menu's refresh action.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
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
import java.lang.reflect.Method;

public class Html114962 extends AndromoActivity {
	
	// Member vars
	WebView webView;
	/**
	 * Last URL whose load started, other than about:blank; refresh and the retry dialog reload it,
	 * and the error handler compares failing URLs with it.
	 */
	private String currentUrl;
	int lastProgress = -1;
	private int lastErrorCode = -1;
	MenuItem refreshItem;
	/**
	 * True between onResume and onPause; the no-connection dialog is shown only while this is set.
	 */
	private boolean resumed;

	/**
	 * When true, non-local links that fall through the scheme checks open in a browser; when false
	 * they load inside the WebView and sms links are sent to another app.
	 */
	private boolean externalLinksEnabled = true;
	
	
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
	 * start the refresh animation.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, WebView geolocation is not switched on in onCreate and every geolocation prompt
	 * is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
	/**
	 * Held while a location permission request is outstanding, and consumed by
	 * onRequestPermissionsResult for request code 1.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	
	/**
	 * Both permissions are requested together under request code 1.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	
	// Overrides from AndromoActivity
	@Override
	protected final boolean isAdEnabled() {
		// The result comes entirely from settingsHelper's check of the key passed here.
		return settingsHelper.isEnabled(this, "none");
	}

	// Calls a no-argument WebView method by name, ignoring it if unavailable
	private void callWebViewMethod(String name) {
		// webView is null after onDestroy or after the render process is gone, so the call is
		// skipped then.
		if (webView != null) {
			try {
				// Looks up a public no-argument method; a missing method or any failure inside the
				// call is swallowed so the lifecycle callback still completes.
				Method m = WebView.class.getMethod(name);
		        m.invoke(webView);
			} catch (NoSuchMethodException e) {
				
			} catch (IllegalAccessException e) {
				
			} catch (InvocationTargetException e) {
				
			}
		}
	}
	
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			// The refresh item is expanded while a page loads and collapsed again in
			// onPageFinished.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private static AdChecker settingsHelper = new AdChecker();
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html114962_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Reloads the ad into the same content layout that onCreate fills.
		AdLoader.loadAd(this, adLayout, AdSlots.AdConfig.CONTENT);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Html114962_activity_title);
		
		// The sync manager must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance(), which throws if it was never created.
		CookieSyncManager.createInstance(this);
				
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
				
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, so a package "a.b" gives "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// Mixed-content mode and third-party cookie acceptance exist only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives all five zoom and viewport settings together, while the on-screen
		// zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads are handed to another app by URL and MIME type; if none can view them,
				// the URL goes to a browser instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					
					startActivity(intent);
				} catch (ActivityNotFoundException e) { 
					
					IntentHelper.openInBrowser(webView.getContext(), url);
				}
			}
		});
		
		String navigationPage = "";
		Intent i = getIntent();
		if (i != null) {
			// getStringExtra returns null when the extra is absent, which the check below handles.
			navigationPage = i.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.NAVIGATION_PAGE");
		}
		
		// Start page priority is the asset page from the intent, then restored WebView state, then
		// the default URL from resources.
		if (navigationPage != null && !navigationPage.equals("")) {
			
			String line = "file:///android_asset/Html114962" + navigationPage;
			webView.loadUrl(line);
		} else if (savedInstanceState != null) {
			
			webView.restoreState(savedInstanceState);
		} else {

			webView.loadUrl(getString(R.string.Html114962_webview_content));
		}
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdSlots.AdConfig.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept for the refresh animation; onPageStarted may fire before the menu exists, so an
		// ongoing load is reflected here.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Destroyed and nulled so that later callbacks and lifecycle calls see null and skip the
		// view.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back walks the WebView history first, and falls through to the activity only when there
		// is nothing to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId(); 
		if (id == R.id.refresh) {
			if (webView != null) {
				// currentUrl is preferred over reload() because after an error the view shows
				// about:blank, which currentUrl never records.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		callWebViewMethod("onPause");
		// Paired with startSync in onResume so cookie syncing runs only while the activity is in
		// the foreground.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 matches the requests made by ChromeClient; results are applied only while
		// a callback is waiting.
		if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
			boolean granted = true;
			
			// An empty result array counts as denied, and any single denial denies all; for
			// example [GRANTED, DENIED] yields false. The last argument false means the decision
			// is not retained.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}
			
			pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
			// Cleared so a later result cannot be delivered to an already answered callback.
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		if (webView != null) {
			// The restoreState call in onCreate reads this state only when no navigation extra is
			// present.
			webView.saveState(outstate);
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
	
	final class PageClient extends WebViewClient {
		/**
		 * Last URL routed by handleUrlLoading; when an about:blank navigation is intercepted, this
		 * URL is replayed. Starts empty.
		 */
		String lastOverrideUrl = "";

		private void showNoConnectionDialog(final WebView view, String brokenUrl) {
			// Only a failure of the current page acts here, not of its sub-resources; the page is
			// then replaced by about:blank, which currentUrl ignores, so Retry reloads the failed
			// URL.
			if (currentUrl != null && currentUrl.equals(brokenUrl)) {
				
				view.loadUrl("about:blank");
				// When the activity is paused or finishing, the page is still blanked but no
				// dialog is built.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html114962.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		private boolean openIntentForUrl(Uri uri, String schemeAndHier) {
			// Recorded before the attempt so that the about:blank branch can replay it.
			lastOverrideUrl = uri.toString();
			
			try {
				
				// Any exception from building or starting the intent ends in a toast and a false
				// result, which the callers here ignore.
				final Intent intent = IntentHelper.buildIntent(uri, schemeAndHier);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}	
			
			return false;
		}
		
		/**
		 * A stringToast of 0 suppresses the failure toast.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int stringToast) {
			lastOverrideUrl = uri.toString();
			
			try {
				
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (stringToast != 0) {
					Toast.makeText(getApplicationContext(), stringToast, Toast.LENGTH_SHORT).show();
				}
			}	
			
			return false;
		}

		/**
		 * Returns true when the navigation is consumed and the WebView must not load it, false to
		 * let the WebView load it. Checks run in order: app links, then fixed schemes, then the
		 * general case.
		 */
		private boolean handleUrlLoading(WebView view, Uri originalUri) {
			String scheme = originalUri.getScheme();
			String url = originalUri.toString();
			
			if (UrlUtils.isAppLink(originalUri)) {
				boolean result = IntentHelper.openAppLink(Html114962.this, originalUri);
				if (!result) {
					Toast.makeText(
						getApplicationContext(), 
						getString(R.string.failed_to_open_url, UrlUtils.displayName(originalUri)), Toast.LENGTH_SHORT).show();
				}
				lastOverrideUrl = originalUri.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				Uri telUri = UriConverter.convert(UrlUtils.getTelUri(originalUri), 5432);
				startIntentWithFallback(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
				return true;
			} else if (!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = UriConverter.convert(originalUri, 5432);
				openIntentForUrl(smsUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri emailUri = UriConverter.convert(originalUri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri geoUri = UriConverter.convert(originalUri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri marketUri = UriConverter.convert(originalUri, 5432);
				startIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = UriConverter.convert(originalUri, 5383);
				startIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			} else {				
				if (externalLinksEnabled) {
					
					Uri externalUri = null;
					String externalUrl = null;
					try {
						
						// Local URLs load in place and are recorded; any other URL is converted
						// and sent to a browser, and the WebView stays put.
						if (UrlUtils.isLocalUrl(originalUri)) {
							
							lastOverrideUrl = url;
							return false;
						} else {
							
							externalUri = UriConverter.toExternal(originalUri);
							externalUrl = externalUri.toString();
							try {
								IntentHelper.openInBrowser(view.getContext(), externalUrl);
							} catch (ActivityNotFoundException exc) {
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}
							lastOverrideUrl = externalUrl;
							return true;
						}
					} catch (Exception e) {
						if (UrlUtils.isLocalUrl(originalUri)) {
							Toast.makeText(
									getApplicationContext(), 
									getString(R.string.failed_to_open_url, UrlUtils.formatDisplayName(UrlUtils.displayName(originalUri))), Toast.LENGTH_SHORT).show();
						} else {
							if (externalUri != null) {
								Toast.makeText(
										getApplicationContext(), 
										getString(R.string.failed_to_open_url, UrlUtils.displayName(externalUri)), Toast.LENGTH_SHORT).show();
								lastOverrideUrl = externalUrl;
								return true;
							}
							Toast.makeText(
									getApplicationContext(), 
									getString(R.string.failed_to_open_url, UrlUtils.displayName(originalUri)), Toast.LENGTH_SHORT).show();
						}
						lastOverrideUrl = url;
						return true;
					}
				} else {
					// This exact asset URL always loads in the WebView.
					if ("file:///android_asset/webkit/".equals(url)) {
						
						return false;
					} else if ("about:blank".equalsIgnoreCase(url)) { 
						String targetUrl = lastOverrideUrl;
						Uri targetUri = Uri.parse(targetUrl);
						boolean secondTimeHack = false;
						if (targetUri != null) {
							String targetScheme = targetUri.getScheme();
							secondTimeHack = "andromo".equals(targetScheme) || "tel".equals(targetScheme) || "mailto".equals(targetScheme) ||
									"geo".equals(targetScheme) || "market".equals(targetScheme) || "vnd.youtube".equals(targetScheme)
									|| "sms".equals(targetScheme) || "smsto".equals(targetScheme);
						}
						if (secondTimeHack) {
							handleUrlLoading(view, targetUri);
						} else {
							view.loadUrl(targetUrl);
						}
						
						return true;
					}
					// Any other URL is recorded and loaded in the WebView.
					lastOverrideUrl = url;
					return false;
				}
			}
		}
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
			
		}
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that blanking the page after an error keeps the URL that
			// refresh and retry need.
			if (!url.equals("about:blank")) {
				
				currentUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
			    android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Cookies are flushed after each finished page.
			CookieSyncManager.getInstance().sync(); 

			// Clearing history once the blank page finishes means back does not return to the
			// blank or failed page.
			if (url.equals("about:blank")) {
				view.clearHistory(); 
			}
		}
		
		@SuppressWarnings("deprecation")
		@Override
	    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so nothing loads, and is recorded as the last
			// override.
			if (url != null && !url.equals("")) {
				return handleUrlLoading(view, Uri.parse(url));
			}
			
			lastOverrideUrl = url;
			return true;
	    }
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
	    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// From API 24 this variant is called, and it routes through the same handler.
			return handleUrlLoading(view, request.getUrl());
	    }
		
		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error callbacks funnel into the dialog, which ignores failures other than the
			// current page.
			showNoConnectionDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showNoConnectionDialog(view, request.getUrl().toString());
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The WebView cannot be used once its renderer is gone, so it is destroyed and nulled;
			// returning true keeps the app process alive.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
		
	}
	
	final class ChromeClient extends WebChromeClient {
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Location is granted at once only when both fine and coarse permissions are already
			// held.
			if (geolocationEnabled) {

				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html114962.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Html114962.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;	

					// If a rationale is due, a dialog explains first: OK requests the permissions,
					// while Cancel or dismissing denies through the parked callback.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html114962.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html114962.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {							
						
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which)	{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html114962.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
										break;

								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html114962.this);
						builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
						builder.create().show();
					} else {	
						
						// Without a rationale the request goes straight out, and the answer
						// arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Html114962.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
		
		@SuppressWarnings("deprecation")
		@Override
	    public final void onExceededDatabaseQuota(
                String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
			
			// The new quota is twice the estimated size; for example, a 5 MB estimate allows 10
			// MB.
			quotaUpdater.updateQuota(estimatedSize * 2); 
		}
		
	}
	
}
