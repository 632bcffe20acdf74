/*
 * Hosts one WebView screen that opens a bundled asset page named by an intent extra, else a saved
 * WebView state, else a configured start URL, and keeps a toolbar refresh spinner in step with
 * page loads. UrlWebViewClient picks, per navigation and by URI scheme, whether the WebView loads
 * the link or an outside app gets an intent, and it records lastUrl so a later about:blank
 * navigation can replay that link. currentUrl, set when a page starts, is shared by the refresh
 * item and the load-error dialog. ChromeClient answers geolocation prompts, parking the callback
 * in fields until onRequestPermissionsResult completes it.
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
import android.support.v4.view.MenuItemCompat;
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
import java.lang.reflect.Method;

public class Website_1603921922_faa813bca4 extends AndromoActivity {
    //region fields
    int unusedCounter = -1;
    /**
     * Static, so every instance of this activity shares it; here it only answers
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built during a load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * Read in onCreate and ChromeClient, and nothing in this class assigns them, so with
     * geolocation off every location prompt is denied at once.
     */
    private boolean geolocationEnabled= false, zoomEnabled = true;

    /**
     * A pending prompt lives here from the request until onRequestPermissionsResult; that method
     * handles a result only while both this and geoOrigin are non-null.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * May become null after onRenderProcessGone, which is why most uses check for null first.
     */
    WebView webView;
    /**
     * URL of the last page that started loading, never about:blank, so refresh and the error
     * dialog's Retry reload the real page rather than the blank placeholder.
     */
    private String currentUrl;

    /**
     * Null until onCreateOptionsMenu runs; spinner calls check it first.
     */
    MenuItem refreshItem;

    /**
     * Both location permissions are requested together under request code 1, the only code
     * onRequestPermissionsResult handles itself.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * True between onResume and onPause; the load-error dialog is shown only while it is true.
     */
    private boolean resumed;
    
    private int unusedIndex = -1;

    /**
     * Chooses between two routes in handleUrlOverride: sms links are sent to an app only while
     * false, and the send-non-web-links-to-the-OS block runs only while true.
     */
    private boolean openExternally = false;
    //endregion

    //region AndromoActivity implementation
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1603921922_faa813bca4_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    //endregion

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Website_1603921922_faa813bca4_activity_title);

        // The sync manager must exist before getInstance is called in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        if(geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Enables database storage
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, e.g. package com.soltazo.weapon gives
        // /data/data/com.soltazo.weapon/databases/.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // Enables cookies (including 3rd-party)
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and per-WebView third-party cookies exist only from Lollipop, so
        // older devices skip both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enables plug-ins
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Handle Zoom setting
        webView.getSettings().setBuiltInZoomControls(zoomEnabled) ;
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view the URL with its MIME type; if none
        // exists, MarketLauncher.openUrl is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    MarketLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        // Order of precedence: the navigation extra, then saved state, then the configured start
        // page.
        String navPage = "";
        Intent intent = getIntent();
        if(intent != null) {
            navPage = intent.getStringExtra("com.soltazo.weapon.NAVIGATION_PAGE");
        }

        if(navPage != null && !navPage.equals("")) {
            String url = "file:///android_asset/Website_1603921922_faa813bca4" + navPage;
            webView.loadUrl(url);
        } else if(savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website_1603921922_faa813bca4_webview_content));
        }
        // The content ad is requested here and again whenever onDelayedAdLoad fires.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page started loading before the menu existed, the spinner is started now so it
        // matches the load.
        refreshItem = menu.findItem(R.id.refresh);
        if(loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Refresh prefers currentUrl because after a load error the WebView shows about:blank,
            // and reload would only reload that blank page.
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null ) {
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
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroyed after super so nothing else touches the WebView afterwards; the null check
        // covers a WebView already dropped after a renderer crash.
        if (webView != null) webView.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Calls WebView.onPause by name through reflection; if the call fails, the error is
        // ignored.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        // Cookie syncing runs only between onResume and onPause.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    protected final void startRefreshAnimation() {
        if(refreshItem != null) {
            // Swaps the refresh icon for a progress layout; onPageFinished puts the icon back by
            // clearing the action view.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(webView != null) {
            // This saved state feeds restoreState in onCreate when no navigation extra is present.
            webView.saveState(outState);
        }
    }

    //endregion

    //region Events

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when there is none does the activity handle
        // it. History is cleared whenever about:blank finishes loading, so back on the error
        // placeholder leaves the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    //endregion


    //region Utility
    private void invokeWebViewMethod(String methodName) {
        if(webView != null) {
            try {
                // getMethod finds only a public method with no parameters; lookup and call
                // failures are all swallowed.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked prompt is handled here; any other result goes to
        // super.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean success = false;
        // Access is granted only if there is at least one result and every one is granted, e.g.
        // [GRANTED, DENIED] gives false and an empty array, as from a cancelled request, gives
        // false.
        if (grantResults.length > 0) {
            success = true;
            for (int granted : grantResults) {
                if (granted != PackageManager.PERMISSION_GRANTED) {
                    success = false;
                    break;
                }
            }
        }

        // The last argument false means WebView does not remember the decision, so the origin asks
        // again next time.
        geoCallback.invoke(geoOrigin, success, false);
        // Cleared so a later code-1 result with no prompt pending goes to super.
        geoCallback = null;
        geoOrigin = null;
    }
    //endregion

    //region WebViewClient
    final class UrlWebViewClient extends WebViewClient {

        //region fields
        String lastUrl = "";
        //endregion

        //region Utility
        private void handleLoadError(final WebView webView, String url) {
            // Only a failure of the page the user is on, matched against currentUrl, counts;
            // failed sub-resources of that page are ignored. Loading about:blank hides the
            // WebView's error page, and onPageStarted keeps currentUrl unchanged for blank, so
            // Retry still targets the failed page.
            if( currentUrl != null && currentUrl.equals(url) ) {
                webView.loadUrl("about:blank");

                // The dialog is skipped when the activity is not in the foreground or is
                // finishing.
                if(resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website_1603921922_faa813bca4.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                webView.loadUrl(currentUrl);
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

        private boolean launchUriForScheme(Uri uri, String scheme) {
            // Recorded before launching so an about:blank navigation can replay this URI.
            lastUrl = uri.toString();
            try {
                Intent intent = MarketLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // Any failure to build or start the intent, not only a missing app, shows the same
                // toast and returns false.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        private boolean launchIntentWithErrorToast(String intentAction, Uri intentUri, int errorStringResourceId) {
            // Recorded before launching, for the about:blank replay path.
            lastUrl = intentUri.toString();
            try {
                Intent intent = new Intent(intentAction, intentUri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // A resource id of 0 means fail without a toast.
                if(errorStringResourceId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringResourceId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        private boolean handleUrlOverride(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // Defer to marketLauncher fixer
            if(UriUtils.isMarketLauncherUri(uri)) {
                // Links matched here are always consumed, whatever openExternally says, and a
                // failed open only shows a toast.
                if (!MarketLauncher.openMarketLink(Website_1603921922_faa813bca4.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // handle dialer requests
            if ("tel".equals(scheme)) {
                // The phone number is pulled out and converted, then ACTION_DIAL opens the dialer
                // with it filled in without placing the call.
                String url = UriUtils.getPhoneUri(uri);
                uri = UriConverter.convert(url, 5432);
                launchIntentWithErrorToast(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;
            }

            // handle sms requests
            if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // With openExternally true, sms links skip this branch and reach the external-open
                // block below.
                uri = UriConverter.convert(uri, 5432);
                launchUriForScheme(uri, scheme);
                return true;
            }

            // handle mail requests
            if ("mailto".equals(scheme)) {
                // Each special scheme below is converted, handed to an app, and always consumed,
                // even if no app can take it.
                uri = UriConverter.convert(uri, 5418);
                launchIntentWithErrorToast(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            }

            // handle geo map requests
            if ("geo".equals(scheme)) {
                uri = UriConverter.convert(uri, 5418);
                launchIntentWithErrorToast(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            // handle market links
            if ("market".equals(scheme)) {
                uri = UriConverter.convert(uri, 5432);
                launchIntentWithErrorToast(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            // launch YouTube app, if needed
            if ("vnd.youtube".equals(scheme)) {
                uri = UriConverter.convert(uri, 5383);
                launchIntentWithErrorToast(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            }

            // If opening externally, web links stay in the web view and everything else goes to the OS
            if(openExternally) {
                // Kept outside the try so the error message can show the converted form if
                // conversion worked.
                Uri updatedUri = null;
                try {
                    // Web links return false, so the WebView loads them itself.
                    if(UriUtils.isWebUri(uri)) {
                        lastUrl = uriString;
                        return false;
                    }
                    // Everything else is converted and opened by the OS; a missing app only shows
                    // a toast and still consumes the link.
                    updatedUri = UriConverter.toExternalUri(uri);
                    uriString = updatedUri.toString();
                    try {
                        // open using the OS
                        MarketLauncher.openUrl(webView.getContext(), uriString);
                    } catch(ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriString;
                    return true;
                } catch (Exception e) {
                    // fall through to the error message below
                }

                // Build detailed error message
                if(UriUtils.isWebUri(uri)) {
                    // Message choice: a web link shows its formatted display string, a converted
                    // link shows the converted form, otherwise the raw URI.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if(updatedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(updatedUri)), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uriString;
                return true;
            }

            // open everything else in the web view
            if ("file:///android_asset/webkit/".equals(uriString)) {
                // do not modify the lastUrl
                return false;
            }
            // A blank navigation replays lastUrl: a special scheme goes back through this method,
            // e.g. lastUrl "tel:123" reopens the dialer, and any other URL is loaded into the
            // WebView. The blank page itself is never loaded here.
            if("about:blank".equalsIgnoreCase(uriString)) {
                // re-handle the last link if it used one of the special schemes
                Uri lastUri = Uri.parse(lastUrl);
                if(lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    boolean schemeIsSpecial =
                            "andromo".equals(lastScheme) ||
                                    "tel".equals(lastScheme) ||
                                    "mailto".equals(lastScheme) ||
                                    "geo".equals(lastScheme) ||
                                    "market".equals(lastScheme) ||
                                    "vnd.youtube".equals(lastScheme) ||
                                    "sms".equals(lastScheme) ||
                                    "smsto".equals(lastScheme);
                    if (schemeIsSpecial) {
                        handleUrlOverride(webView, lastUri);
                    } else {
                        webView.loadUrl(lastUrl);
                    }
                } else {
                    webView.loadUrl(lastUrl);
                }
                return true;
            }
            // Any other URL is recorded and left to the WebView to load.
            lastUrl = uriString;
            return false;
        }
        //endregion

        //region WebViewClient implementation
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // An empty or null URL is consumed, so the WebView does nothing.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlOverride(webView, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload; both overloads share handleUrlOverride, so scheme rules stay in one
            // place.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so error recovery keeps pointing at the real page.
            if(!url.equals("about:blank")) currentUrl = url;
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if(refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing history once the blank placeholder has loaded leaves no failed page behind
            // it for back to return to.
            if(url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads pass through handleLoadError, which ignores URLs other than
            // currentUrl.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // This is the outer activity's field, not the view parameter; nulling it makes the
            // later null checks skip the dead WebView.
            if(webView != null) {
                // Set WebView null to prevent further access to it
                webView.destroy();
                webView = null;
            }
            // Returning true tells the system the crash was handled, so the app process is not
            // killed with the renderer.
            return true;
        }
        //endregion
    }
    //endregion

    //region WebChromeClient
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation off, the prompt is denied straight away and nothing is parked.
            if(geolocationEnabled) {
                // Both permissions already held: allow at once without asking the user.
                if (ContextCompat.checkSelfPermission(Website_1603921922_faa813bca4.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website_1603921922_faa813bca4.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                    callback.invoke(origin, true, false);
                } else {
                    // Request permissions
                    geoCallback = callback;
                    // Parked so onRequestPermissionsResult or the dialog listeners can answer the
                    // prompt later.
                    geoOrigin = origin;
                    // When the system says a reason should be shown, a dialog explains first;
                    // otherwise the permission request goes out directly.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(Website_1603921922_faa813bca4.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website_1603921922_faa813bca4.this, Manifest.permission.ACCESS_COARSE_LOCATION) ) {

                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel denies the prompt; OK starts the permission request,
                                // whose answer comes back through onRequestPermissionsResult under
                                // code 1.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Website_1603921922_faa813bca4.this,
                                                locationPermissions,
                                                1);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                // Dismissing the dialog with back or an outside tap denies the
                                // prompt, the same as Cancel.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        AlertDialog dlg = new AlertDialog.Builder(Website_1603921922_faa813bca4.this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, clickListener)
                                        .setNegativeButton(android.R.string.cancel, clickListener)
                                        .setOnCancelListener(cancelListener)
                                        .create();
                        dlg.show();
                    } else {
                        ActivityCompat.requestPermissions(
                                Website_1603921922_faa813bca4.this,
                                locationPermissions,
                                1);
                    }
                }
            } else {
                // Denied without retaining, so the page is asked again on its next prompt.
                callback.invoke(origin, false, false);
            }
        }
    }
    //endregion

}
