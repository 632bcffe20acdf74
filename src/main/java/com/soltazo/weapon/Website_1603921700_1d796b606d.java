/*
 * Shows one WebView screen that opens a bundled asset page named in the launching intent, a saved
 * back/forward state, or a configured start URL, with JavaScript, DOM storage, databases and
 * cookies turned on. The nested PageClient checks each navigation: phone, SMS, mail, map, store
 * and video links go to other apps through intents, and ordinary web loads proceed in place.
 * PageClient also tracks currentUrl and loading, which drive the refresh menu item and the retry
 * dialog shown when the main page fails. The nested ChromeClient answers a page's location
 * requests, holding the pending callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult settles it. Lifecycle methods pause and resume the WebView and cookie
 * syncing and save its history.
 */
package com.soltazo.weapon;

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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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

public class Website_1603921700_1d796b606d extends AndromoActivity {
	/**
	 * Static, so one helper serves every instance; only isParentReachable uses it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	WebView webView;
	MenuItem refreshItem;
	int requestCode = -1;
	/**
	 * URL of the last page whose load started, except about:blank; refresh and the error dialog's
	 * Retry reload it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; handleLoadError shows its dialog only while this holds.
	 */
	private boolean resumed;

	private int pendingState = -1;
	/**
	 * When true, SMS links skip startSmsIntent, and routeUrl converts any non-web URL not caught
	 * by earlier checks and opens it outside the WebView.
	 */
	private boolean customSchemeHandling = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and whether ChromeClient can ever
	 * grant a location prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Lets onRequestPermissionsResult tell this request's result apart from others, which go to
	 * super.
	 */
	private static final int GEOLOCATION_PERMISSION_REQUEST_CODE = 1;
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * The WebView prompt waiting on the permission flow, kept while the rationale or system dialog
	 * is up; both fields are reset to null once the answer is sent.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	protected boolean getHandleCustomWindowColor() { return false;}

	@Override
	protected boolean isToolbarEnabled() {return true;}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Website_1603921700_1d796b606d_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Website"; }

	@Override
	protected void setContentView() { setContentView(R.layout.webview_main); }

	/**
	 * Calls a public no-argument WebView method by name through reflection, so the call is made
	 * only if the method is found at run time. Lookup and access failures are swallowed, as is an
	 * exception thrown by the method itself. Does nothing when webView is null, as after a
	 * renderer loss.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
				// ignore
			}
		}
	}

	/**
	 * Swaps the refresh icon for the refresh_progress layout as a spinner; onPageFinished restores
	 * it by clearing the action view. Does nothing until the menu has been inflated.
	 */
	protected final void animateRefreshItem() {
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setToolbarTitle(R.string.Website_1603921700_1d796b606d_activity_title);

		// The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
		// call getInstance on it.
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
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName()
				+ "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed-content mode and third-party cookie settings exist only from API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(Build.VERSION.SDK_INT > 7 ) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are passed to another app as ACTION_VIEW with the server's MIME type; if no
		// app accepts it, MarketLauncher.openUrl gets the URL instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,
										long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch(ActivityNotFoundException ex) {
					MarketLauncher.openUrl(webView.getContext(), url);
				}
			}
		});
		// Start page order: a non-empty NAVIGATION_PAGE extra wins and is appended as-is to the
		// asset folder path, so "/index.html" loads that file inside it; otherwise saved state is
		// restored; otherwise the configured content string loads. A missing extra yields null,
		// which the check covers.
		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.soltazo.weapon.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals("")) {
			webView.loadUrl("file:///android_asset/Website_1603921700_1d796b606d" + page);
		} else if (icicle != null) {
			webView.restoreState(icicle);
		} else {
			webView.loadUrl(getString(R.string.Website_1603921700_1d796b606d_webview_content));
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Keeps the refresh item so page callbacks can swap the spinner in and out; if a load is
		// already running, the spinner starts at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) animateRefreshItem();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	public void onBackPressed() { super.onBackPressed(); }

	@Override
	protected boolean isParentReachable() {return activityHelper.isParentReachable(this, "material");}

	@Override
	public String[] getParentClassNamesArray() {return getResources().getStringArray(R.array.activity_000_classes);}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// webView may already be null after onRenderProcessGone.
		if (webView != null) webView.destroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first; the default behaviour applies only when no
		// earlier page exists.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == R.id.refresh) {
			if (webView != null) {
				// Loads currentUrl instead of reload() so that, after an error replaced the page
				// with about:blank, refresh returns to the failed page rather than reloading the
				// blank one.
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
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Acts only when a location prompt is pending; every other result goes to super.
		if ((requestCode == GEOLOCATION_PERMISSION_REQUEST_CODE) && (geoCallback != null) && (geoOrigin != null)) {
			// Location is allowed only if every requested permission was granted
			boolean granted = grantResults.length > 0;
			// Example: grants of [granted, denied] give false, and an empty array, as from an
			// interrupted request, also gives false.
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
			// The third argument false means WebView does not remember the decision and asks again
			// on the next prompt.
			geoCallback.invoke(geoOrigin, granted, false);
			// Clearing both fields keeps a later or repeated result from reaching a prompt that
			// was already answered.
			geoCallback = null;
			geoOrigin = null;
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle toSave) {
		super.onSaveInstanceState(toSave);
		if (webView != null) {
			// Stores the back/forward list that onCreate restores when no page extra is given.
			webView.saveState(toSave);
		}
	}

	// Called when the activity is becoming visible to the user
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	final class ChromeClient extends WebChromeClient {
		/**
		 * Grants twice the estimated need; an estimate of 5 MB gives a 10 MB quota.
		 */
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(2 * estimatedSize);
		}
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {

				if ((ContextCompat.checkSelfPermission(Website_1603921700_1d796b606d.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(Website_1603921700_1d796b606d.this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before any dialog so the listeners below and the result handler can
					// reach it.
					geoCallback = callback;
					geoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1603921700_1d796b606d.this,
							Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Website_1603921700_1d796b606d.this,
									Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int buttonId) {
								switch (buttonId) {
									case  DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
									case  DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website_1603921700_1d796b606d.this,
												locationPermissions, GEOLOCATION_PERMISSION_REQUEST_CODE);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Website_1603921700_1d796b606d.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, buttonListener)
								.setNegativeButton(android.R.string.cancel, buttonListener)
								.setOnCancelListener(cancelListener);
						alertBuilder.create().show();
					} else {
						ActivityCompat.requestPermissions(Website_1603921700_1d796b606d.this,
								locationPermissions, GEOLOCATION_PERMISSION_REQUEST_CODE);
					}
				}
			} else {
				// Location is off for this screen, so every prompt is denied and not retained.
				callback.invoke(origin, false, false);
			}
		}
	}

	final class PageClient extends WebViewClient {
		/**
		 * Last URL routed, including ones handed to other apps; routeUrl replays it when a
		 * navigation to about:blank arrives.
		 */
		String lastUrl = "";

		public void onLoadResource(WebView view, String url) { }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error callback forms go to handleLoadError with the failing URL.
			handleLoadError(view, failingUrl);
		}

		@Override
		@TargetApi(24)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// This form also reports failed sub-resources; handleLoadError ignores any URL other
			// than currentUrl, so a failed image does not blank the page.
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// After the renderer dies the WebView cannot be used, so it is destroyed and nulled;
			// returning true reports the loss as handled so the app process is not killed. Later
			// code null-checks webView.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void handleLoadError(final WebView view, String failingUrl) {
			// Only a failure of the main page acts. Loading about:blank hides the error page;
			// onPageStarted leaves currentUrl unchanged for blank, so Retry reloads the failed
			// URL, and onPageFinished clears the history.
			if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// The dialog appears only while the activity is in the foreground and not
				// finishing.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder aBuilder = new AlertDialog.Builder(Website_1603921700_1d796b606d.this)
							.setTitle("No Internet connection")
							.setMessage("Please check your connection and try again.")
							.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (currentUrl != null) {
										view.loadUrl(currentUrl);
									}
								}
							})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					aBuilder.create().show();
				}
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(24)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both override forms go through routeUrl, whose return value decides whether the
			// WebView loads the URL.
			return routeUrl(view, request.getUrl());
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked and recorded in lastUrl as given.
			if ((url != null) && ! url.equals("")) {
				return routeUrl(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}

		/**
		 * Returns true when the navigation is consumed and false to let the WebView load it.
		 * Checks run in a fixed order: store-launcher URIs, tel, sms/smsto, mailto, geo, market,
		 * vnd.youtube, the custom-scheme branch, the asset webkit URL, the about:blank replay,
		 * then ordinary loads. Example: a "geo:" link starts an ACTION_VIEW intent, shows the map
		 * toast if no app handles it, and returns true either way.
		 */
		private boolean routeUrl(WebView view, Uri originalUri) {
			String scheme = originalUri.getScheme();
			String originalUrl = originalUri.toString();
			Uri uri = null;
			String url = null;

			if (UriUtils.isMarketLauncherUri(originalUri)) {
				if (!MarketLauncher.openMarketLink(Website_1603921700_1d796b606d.this, originalUri)) {
					Toast.makeText(Website_1603921700_1d796b606d.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(originalUri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = originalUri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				startActionWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriUtils.getPhoneUri(originalUri), 5432), R.string.dialer_not_available);
				return true;
			}
			if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startSmsIntent(UriConverter.convert(originalUri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				startActionWithFallback(Intent.ACTION_VIEW, UriConverter.convert(originalUri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				startActionWithFallback(Intent.ACTION_VIEW, UriConverter.convert(originalUri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				startActionWithFallback(Intent.ACTION_VIEW, UriConverter.convert(originalUri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				startActionWithFallback(Intent.ACTION_VIEW, UriConverter.convert(originalUri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Web URIs still load in the WebView; others are converted with toExternalUri and
			// opened outside. Any exception ends in a toast and a blocked navigation.
			if (customSchemeHandling) {
				try {
					if (UriUtils.isWebUri(originalUri)) {
						lastUrl = originalUrl;
						return false;
					}
					uri = UriConverter.toExternalUri(originalUri);
					url = uri.toString();
					try {
						MarketLauncher.openUrl(view.getContext(), url);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				} catch (Exception ex) {
					if (UriUtils.isWebUri(originalUri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(originalUri))), Toast.LENGTH_SHORT).show();
					} else if (uri != null) {
						Toast.makeText(Website_1603921700_1d796b606d.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(originalUri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = originalUrl;
					return true;
				}
			}
			// This asset URL always loads in place.
			if ("file:///android_asset/webkit/".equals(originalUrl)) {
				return false;
			}
			// A navigation to about:blank replays the previous target instead: if lastUrl has one
			// of the listed external schemes it is routed again, for example reopening the dialer,
			// otherwise it loads in the WebView. The blank page itself is never loaded through
			// this path.
			if ("about:blank".equalsIgnoreCase(originalUrl)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean lastUriIsExternal = false;
				if (lastUri != null) {
					String lastUriScheme = lastUri.getScheme();
					lastUriIsExternal = "andromo".equals(lastUriScheme) ||
							"tel".equals(lastUriScheme) ||
							"mailto".equals(lastUriScheme) ||
							"geo".equals(lastUriScheme) ||
							"market".equals(lastUriScheme) ||
							"vnd.youtube".equals(lastUriScheme) ||
							"sms".equals(lastUriScheme) ||
							"smsto".equals(lastUriScheme);
				}
				if (lastUriIsExternal) {
					routeUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Ordinary navigation: remembered for a later about:blank replay and loaded by the
			// WebView.
			lastUrl = originalUrl;
			return false;
		}

		/**
		 * lastUrl is set before the attempt, so a replay repeats it even if no app was found; any
		 * failure shows a toast and returns false.
		 */
		private boolean startSmsIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = MarketLauncher.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * lastUrl is set before the attempt, as in startSmsIntent; an errorStringId of 0 gives a
		 * silent failure.
		 */
		private boolean startActionWithFallback(String action, Uri uri, int errorStringId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorStringId != 0) {
					Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			// about:blank is skipped so currentUrl keeps the real page after handleLoadError
			// blanks the view.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			animateRefreshItem();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}

			// Flushes cookies to storage after every finished load.
			CookieSyncManager.getInstance().sync();

			// Clearing history when the blank page finishes keeps Back from stepping into it or
			// the error page; earlier entries are dropped too.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
	}

}
