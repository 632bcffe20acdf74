/*
 * Shows one web page inside an embedded WebView in a toolbar activity. onCreate sets up
 * JavaScript, storage, cookies, zoom and a download handler, then loads one of three things: a
 * bundled asset page named by the launching intent, the saved WebView state, or a default URL from
 * resources. AppWebViewClient tracks the page being loaded in currentUrl and isLoading and drives
 * the refresh menu spinner. It replaces a failed main-page load with a blank page and a retry
 * dialog, and sends tel, sms, mailto, geo, market and similar links to other apps, with lastUrl
 * remembering the last link handled. AppChromeClient answers location requests, parking the
 * WebView callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * delivers the user's answer.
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

public class Website_1603921883_096a2316da extends AndromoActivity {

	/**
	 * Both permissions are requested together, and onRequestPermissionsResult allows geolocation
	 * only if every result for this array comes back granted.
	 */
	private static final String [] LOCATION_PERMISSIONS = new String [] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Marks the location request so onRequestPermissionsResult can tell it apart; results with any
	 * other code go to the parent class.
	 */
	private static final int GEOLOCATION_REQUEST_CODE = 1;

	int defaultIndex = -1;
	/**
	 * URL of the last page that started loading, never about:blank. Refresh and the retry dialog
	 * reload it, and showConnectionError reports only errors whose failing URL equals it.
	 */
	private String currentUrl;
	WebView webView;
	/**
	 * True between onResume and onPause, and showConnectionError shows its dialog only while this
	 * holds.
	 */
	private boolean isResumed;
	private int lastIndex = -1;
	/**
	 * When false, sms and smsto links go through openExternalUri and other links fall through to
	 * the in-WebView branches. When true, any non-web link is converted and handed to another app.
	 */
	private boolean externalLinksEnabled = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built while a page is still
	 * loading can start the spinner at once.
	 */
	private boolean isLoading = false;
	MenuItem refreshMenuItem;
	/**
	 * Controls both the WebView geolocation setting in onCreate and the prompt handling in
	 * AppChromeClient; while false, every geolocation request is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * onCreate applies this one flag to built-in zoom, zoom support, overview mode and wide
	 * viewport, while the on-screen zoom buttons stay hidden either way.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Holds the WebView callback while a system permission request or rationale dialog is open. It
	 * must be set together with pendingGeoOrigin, because onRequestPermissionsResult needs both
	 * before it answers.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// The item is kept so the WebViewClient can swap its action view for a progress layout and
		// back again.
		refreshMenuItem = menu.findItem(R.id.refresh);
		// onPageStarted may fire before the menu exists, so the loading state is applied again
		// here.
		if (isLoading) {
			startRefreshAnimation();
		}

	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Loading currentUrl instead of calling reload() retries the page the user
					// asked for, even when the WebView now shows the about:blank that replaced a
					// failed load.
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website_1603921883_096a2316da_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	public String [] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	private static ActivityHelper helper = new ActivityHelper();

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Website_1603921883_096a2316da_activity_title);

    	// Must run before the lifecycle methods and onPageFinished call
    	// CookieSyncManager.getInstance(), which expects an instance to exist.
    	CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Storage lives in the app's private data folder, built from the package name: package p
		// gives /data/data/p/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and the third-party cookie setting are API 21 calls, so older devices
        // skip them.
        if (Build.VERSION.SDK_INT >= 21) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);        	
        }

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// The WebView does not save downloads itself; the URL and MIME type go to whichever app
		// handles ACTION_VIEW.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(viewIntent);
				} catch (ActivityNotFoundException anf) {
					// If no app accepts the URL with its MIME type, MarketLauncher.openUrl retries
					// with the URL alone.
					MarketLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		// getStringExtra may return null, so the check below treats null and empty the same way.
		String pageUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageUrl = intent.getStringExtra("com.soltazo.weapon.NAVIGATION_PAGE");
		}

		if (pageUrl != null && !pageUrl.equals("")) {
			pageUrl = "file:///android_asset/Website_1603921883_096a2316da" + pageUrl;
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website_1603921883_096a2316da_webview_content));
		}

		// The same content ad is requested again from onDelayedAdLoad.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back moves through the WebView history first, and only when no history remains does the
	    // activity handle it.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onPause() {
		super.onPause();

		// The method is called by name through reflection, and invokeWebViewMethod swallows lookup
		// and invocation failures, so pausing goes on regardless.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();

		isResumed = false;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		isResumed = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// webView is already null if onRenderProcessGone has destroyed it.
		if (webView != null) webView.destroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// This saved state is what onCreate restores when the intent names no page.
			webView.saveState(outState);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it on the current view. It
	 * does nothing when the view is null or the call fails.
	 */
	private void invokeWebViewMethod(String name) {
		try {
			if (webView != null) {
				WebView.class.getMethod(name).invoke(webView);
			}
		} catch (NoSuchMethodException nsme) {
			// Do nothing
		} catch (IllegalAccessException e) {
			// Do nothing
		} catch (InvocationTargetException e) {
			// Do nothing
		}
	}
	
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Replaces the refresh icon with a progress layout, and onPageFinished restores the
			// icon by setting the action view to null.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
	}
	
	final class AppWebViewClient extends WebViewClient {

		/**
		 * Last link this client handled or let through; when the WebView lands on about:blank,
		 * handleUrlLoading replays it.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			isLoading = false;

			// Stop and hide whatever progress indicator is currently being used
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
			}

			// Writes the cookies gathered during the page to storage once each page finishes.
			CookieSyncManager.getInstance().sync();

			// about:blank is what showConnectionError loads, so clearing history here keeps Back
			// from returning to the blank page or the page that failed.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The blank page is skipped so that currentUrl still names the failed page for retry
			// and refresh.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			isLoading = true;
	    	startRefreshAnimation();
	    }
	
		/**
		 * Both error overloads pass only the failing URL on to showConnectionError.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
	    }

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true keeps the app alive after the renderer is gone
			if (webView != null) {
				// Once webView is null, refresh, back, pause, resume, save and destroy all skip it
				// through their null checks.
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void showConnectionError(WebView view, String url) {
			// Do not report errors if URL does not match
			if (currentUrl == null || !currentUrl.equals(url)) {
				return;
			}

			view.loadUrl("about:blank");

			// The blank page is loaded either way, but the dialog appears only while the activity
			// is resumed and not finishing.
			if (isResumed && !isFinishing()) {
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1603921883_096a2316da.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null) {
							// currentUrl still holds the failed URL, because onPageStarted did not
							// overwrite it with about:blank.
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

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty link is blocked and recorded as lastUrl without being parsed.
			if (urlString == null || urlString.equals("")) {
				lastUrl = urlString;
				return true;
			}

			Uri uri = Uri.parse(urlString);
			return handleUrlLoading(view, uri);
		}

		/**
		 * Returns true when the link was handled here or blocked, and false to let the WebView
		 * load it. Market-launcher URIs are checked before any scheme, and sms or smsto are caught
		 * here only while external links are disabled; otherwise they take the external-link
		 * branch.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			if (UriUtils.isMarketLauncherUri(uri)) {
				if (!MarketLauncher.openMarketLink(Website_1603921883_096a2316da.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				// Recording the link lets a following about:blank replay it through this method.
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// The phone URI is taken out of the link before it is converted for the dialer.
				startActivityForUrl(Intent.ACTION_DIAL,
					UriConverter.convert(UriUtils.getPhoneUri(uri), 5432),
					R.string.dialer_not_available);
				return true;
			} else if (!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalUri(UriConverter.convert(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startActivityForUrl(Intent.ACTION_VIEW,
					UriConverter.convert(uri, 5418),
					R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startActivityForUrl(Intent.ACTION_VIEW,
					UriConverter.convert(uri, 5418),
					R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startActivityForUrl(Intent.ACTION_VIEW,
					UriConverter.convert(uri, 5432),
					R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startActivityForUrl(Intent.ACTION_VIEW,
						UriConverter.convert(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			} else {
				// With external links on, web URIs stay in the WebView and every other URI is
				// converted and opened in another app. An exception from the conversion or the
				// launch skips to the messages below.
				if (externalLinksEnabled) {
					Uri externalUri = null;
					try {
						if (UriUtils.isWebUri(uri)) {
							lastUrl = urlString;
							return false;
						}

						externalUri = UriConverter.toExternalUri(uri);
						urlString = externalUri.toString();
						try {
							// A missing handler only shows a message; the link still counts as
							// handled and is not loaded in the WebView.
							MarketLauncher.openUrl(view.getContext(), urlString);
						} catch (ActivityNotFoundException anfe) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = urlString;
						return true;
					} catch (Exception e) { /* Do nothing */ }

					// Reached only after an exception. A non-web URI that converted successfully
					// reports the converted form, and any other case reports the original URI.
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else {
						if (externalUri != null){
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
							lastUrl = urlString;
							return true;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
						}
					}

					lastUrl = uri.toString();
					return true;
				} else if ("file:///android_asset/webkit/".equals(urlString)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(urlString)) {
					Uri lastParsed = Uri.parse(lastUrl);
					boolean handleAsSpecialUrl = false;
					if (lastParsed != null) {
						String lastScheme = lastParsed.getScheme(); 
						handleAsSpecialUrl = "andromo".equals(lastScheme)
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme);
					}

					if (handleAsSpecialUrl) {
						handleUrlLoading(view, lastParsed);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				} else {
					// Allow WebView to open the link
					lastUrl = urlString;
					return false;
				}
			}
		}
	
		/**
		 * Records lastUrl before the launch so an about:blank replay can repeat it. On any
		 * exception it shows the message unless the ID is 0. Callers return true either way, so a
		 * failed launch still keeps the link out of the WebView.
		 */
		private boolean startActivityForUrl(String action, Uri uri, int notFoundMessageID) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (notFoundMessageID != 0) {
					Toast.makeText(getApplicationContext(), notFoundMessageID, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		/**
		 * Records lastUrl, then lets MarketLauncher.createIntent build the intent from the URI and
		 * scheme; any failure shows a generic message.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = MarketLauncher.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}
	
	final class AppChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time the quota is exceeded it is set to twice the estimated size, so an
			// estimate of 5 MB grants 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The final false in each invoke call asks the WebView not to retain the decision, so
			// each new request comes back here.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			if (android.support.v4.content.ContextCompat.checkSelfPermission(Website_1603921883_096a2316da.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
			 && android.support.v4.content.ContextCompat.checkSelfPermission(Website_1603921883_096a2316da.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before either path below, because the dialog buttons and
			// onRequestPermissionsResult both answer through these fields.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// If the system needs no rationale it is asked directly; otherwise the explanation
			// dialog comes first and asks only on OK.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Website_1603921883_096a2316da.this, Manifest.permission.ACCESS_FINE_LOCATION)
			 && !ActivityCompat.shouldShowRequestPermissionRationale(Website_1603921883_096a2316da.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				ActivityCompat.requestPermissions(Website_1603921883_096a2316da.this, LOCATION_PERMISSIONS, GEOLOCATION_REQUEST_CODE);
				return;
			}

			String messageStr = Website_1603921883_096a2316da.this.getString(R.string.location_permission_request);

			DialogInterface.OnClickListener permissionDialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Website_1603921883_096a2316da.this, LOCATION_PERMISSIONS, GEOLOCATION_REQUEST_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel and dismissal deny at once. OK defers the answer to
							// onRequestPermissionsResult.
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;
					}
				}
			};

			DialogInterface.OnCancelListener permissionDialogCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				}
			};

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1603921883_096a2316da.this);
			builder.setMessage(messageStr)
				.setPositiveButton(android.R.string.ok, permissionDialogClickListener)
				.setNegativeButton(android.R.string.cancel, permissionDialogClickListener)
				.setOnCancelListener(permissionDialogCancelListener)
				.create()
				.show();
		}

	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int [] grantResults) {
		// Only a pending geolocation request is answered here, and every other result is passed to
		// the parent class.
		if (requestCode == GEOLOCATION_REQUEST_CODE && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean permissionGranted = false;
			// An empty result array, as returned when the request is interrupted, counts as a
			// denial.
			if (grantResults.length > 0) {
				permissionGranted = true;
				for (int r : grantResults) {
					if (r != PackageManager.PERMISSION_GRANTED) {
						permissionGranted = false;
						break;
					}
				}
			}

			pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
			// Both fields are cleared so a later result cannot answer the same callback twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
}
