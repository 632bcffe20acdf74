/*
 * Hosts a WebView that shows a page from the app's bundled assets or a URL from a string resource,
 * with JavaScript, DOM and database storage, cookies and zoom turned on. Links are sorted in
 * PageWebViewClient.handleUrl: web URIs load in place, and other schemes go to other apps through
 * intents. Page start and finish swap the refresh menu item to a spinner and back. A failed main
 * page is replaced with about:blank and a retry dialog. Geolocation prompts from the page are
 * passed to runtime permissions, with the pending callback held in fields until
 * onRequestPermissionsResult answers it.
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

public class Custompage_1603894343_83c8fa5d67 extends AndromoActivity {

    /**
     * Last page URL reported by onPageStarted, never about:blank; refresh and retry reload it, and
     * showRetryDialog reacts only to errors for this URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the retry dialog is shown only while this holds.
     */
    private boolean isResumed;
    /**
     * Set when a page starts and cleared when it finishes, so a menu created mid-load can still
     * show the progress view.
     */
    private boolean isLoading = false;
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    int themeColor = -1;
    private int unusedId = -1;
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * When true, the catch-all external branch of handleUrl is taken, so sms/smsto go there
     * instead of openUriWithIntent, and the asset and about:blank branches after it are not
     * reached.
     */
    private boolean useExternalHandler = true;
    /**
     * While false, WebView geolocation is never switched on and every page prompt is denied at
     * once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;

    WebView webView;
    MenuItem refreshItem;

    // Calls the named no-argument WebView method by reflection, ignoring failures.
    private void invokeWebViewNoArgMethod(String methodName) {
        if (webView != null) {
            try {
                Method m;
                // getMethod finds only public methods, including inherited ones; if the name is
                // missing, the call is skipped silently.
                m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage_1603894343_83c8fa5d67_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @TargetApi(21)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme resource is looked up only while themeColor still holds its initial -1.
        if(themeColor == -1) themeColor = ThemeHelper.getThemeColor(this);

        setToolbarTitle(R.string.Custompage_1603894343_83c8fa5d67_activity_title);

        // createInstance must run before the CookieSyncManager.getInstance calls in onPause,
        // onResume and onPageFinished, which otherwise throw IllegalStateException.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        if(geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies exist only from API 21, so older devices skip
        // both.
        if(Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if(Build.VERSION.SDK_INT > 7) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available without the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view the URL with its MIME type; if none
        // exists, MarketLauncher.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    MarketLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String indexPath = "";

        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, which the check below covers along
        // with the empty string.
        if(intent != null) indexPath = intent.getStringExtra("com.soltazo.weapon.NAVIGATION_PAGE");

        if(indexPath != null && !indexPath.equals("")) {
            String pageUrl = "file:///android_asset/Custompage_1603894343_83c8fa5d67" + indexPath;
            webView.loadUrl(pageUrl);
        } else {
            // The saved WebView state is restored only when no page was named; otherwise the named
            // page wins over a saved state.
            if(savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Custompage_1603894343_83c8fa5d67_webview_content));
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout); AdLoader.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can swap this item's action view between the icon and the
        // progress layout.
        refreshItem = menu.findItem(R.id.refresh);
        // If a page began loading before the menu existed, the spinner is applied now to catch up.
        if (isLoading) refreshMenuState();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces the refresh icon with the progress layout; onPageFinished clears it again by
     * passing null.
     */
    protected final void refreshMenuState() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout); AdLoader.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check matters because onRenderProcessGone may already have destroyed the
        // WebView and cleared the field.
        if (webView != null) webView.destroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history, and only leaves the activity when there is
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is preferred over reload() because after an error the view holds
                    // about:blank, and reload would only reload that blank page.
                    if (currentUrl != null) webView.loadUrl(currentUrl); else webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
        // Pauses the WebView by reflection, then stops cookie syncing; onResume reverses both in
        // the same order.
        invokeWebViewNoArgMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    /**
     * The WebView's geolocation request is parked here while the system permission dialog is open;
     * it is set in onGeolocationPermissionsShowPrompt and consumed and cleared in
     * onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = true;
            // Every result must be granted; e.g. {GRANTED, DENIED} gives false, and an empty
            // result array counts as a denial.
            if (grantResults.length > 0) {
                for (int grant : grantResults) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }
            // The last argument false tells the WebView not to remember the decision, so the page
            // can ask again later.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Clearing both fields makes a later result with code 1 and nothing pending fall
            // through to super.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onResume() {
        super.onResume();
        invokeWebViewNoArgMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written into the same bundle that onCreate passes to restoreState when no page extra is
        // given.
        if (webView != null) webView.saveState(bundle);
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
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    final class PageWebViewClient extends WebViewClient {

        /**
         * URL most recently handled or loaded; the about:blank branch of handleUrl sends the user
         * back to it.
         */
        private String lastLoadedUrl = "";

        @TargetApi(Build.VERSION_CODES.O)
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if(webView!=null) {
                webView.destroy();
                webView=null;
            }

            return true; // The app continues executing.
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public void onLoadResource(WebView view, String url) {

        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and consumed by returning true, so nothing is
            // loaded.
            if ((url != null) && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            lastLoadedUrl = url;
            return true;
        }

        /**
         * Returns true when the URI was dealt with here and the WebView must not load it, false to
         * let the WebView load it; the branches are checked in order, so market-launcher URIs win
         * over any scheme test.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlToLoad = uri.toString();

            if (UriUtils.isMarketLauncherUri(uri)) {
                // Success and failure both record the URI; only failure shows a toast naming it.
                if (MarketLauncher.openMarketLink(Custompage_1603894343_83c8fa5d67.this, uri)) lastLoadedUrl = uri.toString(); else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = uri.toString();
                }
                return true;

            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing a
                // call.
                startIntentForUrl(Intent.ACTION_DIAL, UriConverter.convert(UriUtils.getPhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;

            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openUriWithIntent(UriConverter.convert(uri, 5432), scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                startIntentForUrl(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                startIntentForUrl(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                startIntentForUrl(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                startIntentForUrl(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;

            } else if (useExternalHandler) {
                Uri convertedUri = null;

                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastLoadedUrl = urlToLoad;
                        return false;
                    }

                    convertedUri = UriConverter.toExternalUri(uri);

                    urlToLoad = convertedUri.toString();
                    try {
                        MarketLauncher.openUrl(view.getContext(), urlToLoad);
                    } catch (android.content.ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastLoadedUrl = urlToLoad;

                } catch (Exception e) {
                    String msg;
                    if (UriUtils.isWebUri(uri)) {
                        msg = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(uri)));
                    } else {
                        // A non-null convertedUri means conversion worked and the later open
                        // failed, so the toast names the converted form instead.
                        if (convertedUri != null) {

                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(convertedUri)), Toast.LENGTH_SHORT).show();
                            lastLoadedUrl = urlToLoad;
                            return true;
                        }
                        msg = getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri));
                    }
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = urlToLoad;
                }
                return true;

            } else if ("file:///android_asset/webkit/".equals(urlToLoad)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlToLoad)) {
                Uri lastLoadedUri = Uri.parse(lastLoadedUrl);
                boolean lastUrlIsExternal = false;
                if (lastLoadedUri != null) {
                    String lastScheme = lastLoadedUri.getScheme();
                    lastUrlIsExternal = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (lastUrlIsExternal) {
                    handleUrl(view, lastLoadedUri);
                } else {
                    view.loadUrl(lastLoadedUrl);
                }
                return true;
            }
            // Any URL no branch claimed is recorded and loaded normally by the WebView.
            lastLoadedUrl = urlToLoad;
            return false;
        }

        private boolean openUriWithIntent(Uri uri, String scheme) {
            // The URI is recorded before the attempt, so it is kept even when no app can open it.
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = MarketLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A failMsgId of 0 suppresses the toast; any exception, such as no matching activity, is
         * caught and returns false.
         */
        private boolean startIntentForUrl(String action, Uri uri, int failMsgId) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failMsgId != 0) Toast.makeText(getApplicationContext(), failMsgId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        public void onPageFinished(WebView view, String url) {
            isLoading = false;
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            CookieSyncManager.getInstance().sync();
            // Clearing history after the blank error page keeps Back from returning to it or to
            // the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps the failing page's URL for Retry and
            // refresh.
            if (url.equals("about:blank") == false) currentUrl = url;
            isLoading = true;
            refreshMenuState();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callback forms reduce to the failing URL and share one handler.
            showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showRetryDialog(view, request.getUrl().toString());
        }

        private void showRetryDialog(final WebView view, String failingUrl) {
            if (currentUrl == null || currentUrl.equals(failingUrl) == false) return;
            // The view is blanked even when the dialog is skipped below, so the error page never
            // stays on screen.
            view.loadUrl("about:blank");
            // A dialog needs a running, non-finishing activity window, so it is skipped when
            // paused or finishing.
            if (!isResumed || isFinishing()) return;
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage_1603894343_83c8fa5d67.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Retry reloads currentUrl, which onPageStarted did not overwrite with the
                    // blank page.
                    if (currentUrl != null) view.loadUrl(currentUrl);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    final class PageChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 1 MB yields a 2 MB quota.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        /**
         * With both permissions held, the origin is allowed at once; otherwise the callback is
         * parked and permissions are requested, first through an explanation dialog if the system
         * says a rationale should be shown, where OK requests and Cancel or dismissal deny.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage_1603894343_83c8fa5d67.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage_1603894343_83c8fa5d67.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // Requests directly only when neither permission needs a rationale; otherwise
                    // the explanation dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1603894343_83c8fa5d67.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1603894343_83c8fa5d67.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Custompage_1603894343_83c8fa5d67.this, locationPermissions, 1);
                    } else {
                        String msg = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage_1603894343_83c8fa5d67.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Custompage_1603894343_83c8fa5d67.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, buttonListener)
                                .setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Dismissing the dialog by Back or touching outside
                                        // denies, the same as the Cancel button.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
}
