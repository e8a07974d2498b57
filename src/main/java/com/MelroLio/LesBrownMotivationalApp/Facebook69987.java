/*
 * Hosts a single WebView screen that loads a bundled asset page, a saved state or a configured
 * start URL, and keeps browsing inside the view. WebViewNavigationClient decides for each link
 * whether the WebView loads it or another app is started. It also records the current page for
 * refresh and retry, and drives the refresh item through the shared loading flag. ChromeClient
 * answers geolocation prompts, parking the WebView callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult settles it. Lifecycle methods pause and resume the WebView and cookie
 * syncing, and the resumed flag gates the retry dialog.
 */
package com.MelroLio.LesBrownMotivationalApp;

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
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Facebook69987 extends AndromoActivity {
    /**
     * Starts at -1 to mean "not fetched yet"; onCreate fills it from AppConfig, so a fresh
     * instance always fetches it once.
     */
    int configValue = -1;
    @SuppressWarnings("WeakerAccess")
    WebView webView;
    /**
     * Last URL that began loading other than about:blank; refresh and Retry reload it, and
     * showRetryDialog reacts only to errors for exactly this URL.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; showRetryDialog opens its dialog only while this is
     * true.
     */
    private boolean resumed;
	private int defaultFlag = -1;
	/**
	 * When true, sms/smsto links and any scheme not listed in handleUrlOverride go to the
	 * custom-resolution branch instead of the default handling.
	 */
	private boolean handleCustomSchemes = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can expand the
	 * refresh item if a load began before the menu existed.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives all four zoom-related settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a pending geolocation prompt between ChromeClient and onRequestPermissionsResult; both
	 * this and geoOrigin must be non-null for the result to be delivered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	MenuItem refreshItem;

	// Calls a no-argument WebView method by name, ignoring it if unavailable
	private void invokeWebViewMethod(String name) {
		// Looks the method up by reflection and ignores every reflection failure, including an
		// exception thrown by the method itself, so callers get no signal; it does nothing after
		// onRenderProcessGone has set webView to null.
		if(webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return reachability.isReachable(this, "material");
	}

    private static AndromoActivity.ReachabilityChecker reachability = new AndromoActivity.ReachabilityChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the global configuration value
		if(configValue == -1) {
			configValue = AppConfig.getConfigValue(this);
		}

		setToolbarTitle(R.string.Facebook69987_activity_title);

        // The getInstance calls in onPause, onResume and onPageFinished rely on this instance
        // having been created here first.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

		// Geolocation prompts only reach ChromeClient once this setting is on; ChromeClient checks
		// the same flag again and denies when it is off.
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

        webView.setWebViewClient(new WebViewNavigationClient());

		webView.getSettings().setJavaScriptEnabled(true);	
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);
		// for HTML 5 support
		webView.getSettings().setDatabaseEnabled( true );
		// for android database
		String databasePath = "/data/data/" + Facebook69987.this.getPackageName() + "/databases/";
		// Built from the package name, e.g. package "a.b" gives "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath(databasePath);
		// additional support to fix rendering issues on some HTML 5 pages.
		webView.getSettings().setDomStorageEnabled(true);

		//noinspection ConstantConditions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Lets an HTTPS page load some HTTP content, and lets third-party cookies through for
			// this WebView; both calls need API 21, hence the guard.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			// Do this only if the SDK supports the functions
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);	// controls
		// Built-in zoom stays active for gestures while the on-screen buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false); // display controls
		webView.getSettings().setSupportZoom(zoomEnabled);			// pinch zoom
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

	    webView.setDownloadListener(new DownloadListener() {
	        @Override
	        public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				// Hands the download URL and its MIME type to whatever app can view them.
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent); // try to launch the intent for downloading (as is)
				}
				catch(ActivityNotFoundException e) {
					// No app matched the typed intent, so the URL is opened without a MIME type
					// through IntentUtils.
					IntentUtils.openUrl(webView.getContext(), url);
				}
	        }});

		String file = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, which the check below covers.
			file = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.NAVIGATION_PAGE");
		}

		if (file != null && !file.equals("")) {
			// The extra is appended with no separator added, so an extra of "/page.html" gives the
			// asset prefix followed by "/page.html".
			String fullPath = "file:///android_asset/Facebook69987" + file;
			webView.loadUrl(fullPath);

		} else
		if (savedInstanceState != null) {
			// Restore to previous state
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(this.getString(R.string.Facebook69987_webview_content));
		}

		AdManager.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout),
			AdConfig.AdType.CONTENT);
    }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * The expanded action view serves as the loading indicator and onPageFinished collapses it;
	 * before the menu is created this is a no-op and onCreateOptionsMenu catches up.
	 */
	protected final void updateRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Kept so the navigation client can expand and collapse the item as pages load.
		refreshItem = menu.findItem(R.id.refresh);

		// If one of these events happened before an option menu was created, we now update it.
		if (loading)
		{
			updateRefreshItem();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook69987_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// After a failed load the view shows about:blank, which onPageStarted never
					// stores, so loading currentUrl brings back the failed page; reload() is used
					// only when no page has started yet.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
	   }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override 
    protected void onDestroy() { 
        super.onDestroy(); 
    } 

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView's own processing via reflection and stops cookie syncing while the
		// screen is hidden.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	protected void onStop(){
		super.onStop();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		  CookieSyncManager.getInstance().startSync();
		  resumed = true;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only with no history left does the activity's
        // default back handling run.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    // Save the state of the WebView
		if (webView != null) webView.saveState(outState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdType.CONTENT);
	}

	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions =
			{
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION
			};

	// Webview client is a class for monitoring and managing what is happening to the contents of a page
	private final class WebViewNavigationClient extends WebViewClient
	{
		/**
		 * Last URL this client handled or let through; the about:blank branch replays it.
		 */
		String lastUrl = "";

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked, and that value is still stored as lastUrl.
			if ((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrlOverride(view, Uri.parse(url));
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24+ overload; it shares the same decision logic through the request's URI.
			return handleUrlOverride(view, request.getUrl());
		}

		/**
		 * Returns true when this code handled the URL and the WebView must not load it, false to
		 * let the WebView load it; most branches also update lastUrl for the about:blank replay.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri)
		{
			final String scheme = uri.getScheme();
			final String originalUrl = uri.toString();

			// Check if the URL is a link to an internal resource
			if (UriUtils.isInternalLink(uri))
			{
				// Internal links open through IntentUtils; on failure a toast shows the link and
				// the WebView still skips it.
				boolean opened = IntentUtils.openInternalLink(Facebook69987.this, uri);
				if (!opened)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// handle tel:
			if("tel".equals(scheme)) {
				final Uri phoneUri = UriRewriter.rewrite(UriUtils.getTelUri(uri), 5432);
				startIntentSafely(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
				return true;
			} else
			if(!handleCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = UriRewriter.rewrite(uri, 5432);
				// The result of launchIntent is ignored, so the WebView skips the link even if no
				// app could take it.
				launchIntent(smsUri, scheme);
				return true;
			} else
			if("mailto".equals(scheme)) {
				Uri mailUri = UriRewriter.rewrite(uri, 5418);
				startIntentSafely(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
				return true;
			} else
			if("geo".equals(scheme)) {
				Uri geoUri = UriRewriter.rewrite(uri, 5418);
				startIntentSafely(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else
			if("market".equals(scheme)) {
				Uri marketUri = UriRewriter.rewrite(uri, 5432);
				startIntentSafely(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else
			if("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = UriRewriter.rewrite(uri, 5383);
				startIntentSafely(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			} else
			if(handleCustomSchemes) {
				// Look for a custom URL that overrides the protocol
				String newUrl = null;
				Uri resolvedUri = null;
				boolean resolved = false;

				try {
					// Web URLs go straight back to the WebView for normal loading.
					if (UriUtils.isWebUrl(uri)) {
						lastUrl = originalUrl;
						return false;
					}

					// Any exception from resolving leaves resolved false and skips straight to the
					// failure toasts below.
					resolvedUri = UriRewriter.resolveCustomUri(uri);
					newUrl = resolvedUri.toString();
					resolved = true;
				} catch (Exception ignored) {
				}

				if (resolved) {
					try {
						try
						{
							// A missing handler shows a toast but still counts as handled, so
							// lastUrl becomes the resolved URL.
							IntentUtils.openUrl(view.getContext(), newUrl);
						}
						catch (ActivityNotFoundException e)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = newUrl;
						return true;
					} catch (Exception ignored) {
					}
				}

				// The URL could not be opened; tell the user which one failed
				if (UriUtils.isWebUrl(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				} else if (resolvedUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(resolvedUri)), Toast.LENGTH_SHORT).show();
					lastUrl = newUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = originalUrl;
				return true;

			} else {
				// Ensure there is something listening for the URL we're getting
				if ("file:///android_asset/webkit/".equals(originalUrl)) {
					// Allow the resources to be loaded through a webview request
					return false;

				} else
				if("about:blank".equalsIgnoreCase(originalUrl)) {
					// This is happening when a past URL needs to be checked and used
					Uri testUri = Uri.parse(lastUrl);
					boolean isCustomProtocol = false;
					if(testUri != null) {
						// Check for known protocols
						String lastScheme = testUri.getScheme();
						// Schemes from the list handled elsewhere; for these the handler runs
						// again rather than the WebView loading them.
						if("andromo".equals(lastScheme) ||
								"tel".equals(lastScheme) ||
								"mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) ||
								"market".equals(lastScheme) ||
								"vnd.youtube".equals(lastScheme) ||
								"sms".equals(lastScheme) ||
								"smsto".equals(lastScheme)) {
							isCustomProtocol = true;
						}
					}
					if (isCustomProtocol) {
						// Re-enters this method with the earlier URI, which may start the matching
						// app again.
						handleUrlOverride(view, testUri);

						return true;
					} else {
						// Any other earlier URL is loaded into the WebView again.
						view.loadUrl(lastUrl);
					}

					return true;
				} else {
					// No other cases. Load as usual.
					lastUrl = originalUrl;
					return false;
				}
			}
		}

		/**
		 * Records the URI before trying, so lastUrl is set even when no app can open it; any
		 * failure while creating or starting the intent shows a generic toast.
		 */
		private boolean launchIntent(Uri uri, String scheme)
		{
			lastUrl = uri.toString();

			try
			{
				// Try to launch the given sms: URL with an intent
				Intent intent = IntentUtils.createSchemeIntent(uri, scheme);
				startActivity(intent);

				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

				return false;
			}
		}

		/**
		 * Sets lastUrl before starting, then shows errorMessageId on any failure; passing 0
		 * suppresses the toast.
		 */
		private boolean startIntentSafely(String intentAction, Uri targetUri, int errorMessageId)
		{
			lastUrl = targetUri.toString();

			try {
				// Try to launch the given URL with an intent
				Intent intent = new Intent(intentAction, targetUri);
				Facebook69987.this.startActivity(intent);
				return true;

			} catch (Exception e) {
				if(errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null)
			{
				// Ends the loading indicator started in onPageStarted.
				MenuItemCompat.collapseActionView(refreshItem);
			}

			// Pushes cookies from the finished page to storage.
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank"))
			{
				// The whole back history is cleared once the blank page finishes, so Back can no
				// longer return to the page that failed.
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank"))
			{
				// about:blank is skipped so that the blank page showRetryDialog loads does not
				// replace the URL to retry.
				currentUrl = url;
			}
			loading = true;
			updateRefreshItem();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Legacy callback for older API levels, sharing the same retry logic.
			showRetryDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// This API level also reports errors for subresources; showRetryDialog filters them by
			// comparing with currentUrl.
			showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		private void showRetryDialog(final WebView view, String failingUrl) {
			// Ensure it's our initial request that has failed
			if ((currentUrl == null) || !currentUrl.equals(failingUrl)) {
				return;
			}
			// load a blank page
			view.loadUrl("about:blank");

			// Pop up an alert dialog offering a retry
			if(resumed && !isFinishing()) {
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook69987.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

			        @Override
			        public void onClick(DialogInterface dialog, int id) {
						// Retry
			        	if(currentUrl != null) {
			        		// Reads currentUrl when the button is pressed, so it retries whatever
			        		// page started most recently.
			        		view.loadUrl(currentUrl);
			        	}
			        }
			    });

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int id) {
			            // User cancelled the dialog
			        	dialog.dismiss();
			        }
			    });

			    builder.create().show();
			}
		}

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the system the app handled the lost renderer instead of letting
			// the process be killed; nulling webView makes the null-checked methods skip the dead
			// view.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
	}

	// WebChromeClient is a class for handling Javascript dialogs, favicons, titles, and the progress.
	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// Any prompt gets an answer: granted, denied, or deferred through geoCallback until
			// the permission result arrives.
			if (geolocationEnabled)
			{
				// Geolocation is enabled
				boolean permissionHasBeenAllowed = android.support.v4.content.ContextCompat
						.checkSelfPermission(Facebook69987.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat
								.checkSelfPermission(Facebook69987.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				// Both permissions must already be granted; the last invoke argument is false, so
				// the WebView does not remember the answer and asks again on later requests.
				if (permissionHasBeenAllowed)
				{
					// Permission has already been allowed, so we can just say Yes to the request.
					callback.invoke(origin, true, false);
				}
				else
				{
					// We need the geolocation callback until we return a result to the permissions request.

					geoCallback = callback;
					geoOrigin = origin;

					// See if we need to display a rationale
					boolean showRationale = ActivityCompat
								.shouldShowRequestPermissionRationale(Facebook69987.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat
								.shouldShowRequestPermissionRationale(Facebook69987.this, Manifest.permission.ACCESS_COARSE_LOCATION);
					// The rationale dialog appears when either permission still calls for an
					// explanation.
					if (!showRationale)
					{
						// No rationale required. We can just request it.
						ActivityCompat.requestPermissions(Facebook69987.this,
								locationPermissions,
								1);
					}
					else
					{
						// A rationale is required. Show an alert and then go for the rationale.
						String alertMessage = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// OK continues to the system request and Cancel denies at once;
								// other button values do nothing.
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Facebook69987.this,
												locationPermissions,
												1);

										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}

								// If we can ask for the real permission, then we should get a callback later on.
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Facebook69987.this)
								.setMessage(alertMessage)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										// Dismissing the dialog without a button counts as a
										// denial.
										geoCallback.invoke(geoOrigin, false, false);
									}
								})
								.create()
								.show();
					}
				}
			}
			else
			{
				// No geolocation support. Return a No result.
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Doubles the estimate and ignores the current and total quotas, e.g. estimatedSize
			// 3000 gives a quota of 6000.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Geolocation callback
		boolean done = false;
		// Code 1 is the code both geolocation requestPermissions calls use.
		if (requestCode == 1)
		{
			if (geoCallback != null && geoOrigin != null)
			{
				// An empty result array, as when the request is interrupted, is treated as a
				// denial.
				if (grantResults.length > 0)
				{
					// Check for a permission that has not been granted
					boolean permissionsWereGranted = true;
					// Any single denial denies the origin, e.g. {GRANTED, DENIED} stops at the
					// second entry and passes false.
					for (int grantResult : grantResults)
					{
						if (grantResult != PackageManager.PERMISSION_GRANTED)
						{
							permissionsWereGranted = false;
							break;
						}
					}

					if (permissionsWereGranted)
					{
						geoCallback.invoke(geoOrigin, true, false);
					}
					else
					{
						geoCallback.invoke(geoOrigin, false, false);
					}
				}
				else
				{
					geoCallback.invoke(geoOrigin, false, false);
				}
				done = true;

				// Cleared after answering, so a later code-1 result with no prompt pending falls
				// through to the superclass.
				geoCallback = null;
				geoOrigin = null;
			}
		}

		// Only results not consumed by the geolocation prompt reach the superclass.
		if (!done)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
