/*
 * Shows one WebView screen. It loads a page named by an intent extra, else restored saved state,
 * else the URL in a string resource. Pages load inside the view, while special link schemes are
 * sent to other apps as Intents. PageViewClient.handleUrl decides for each navigation whether the
 * WebView loads it, and the client's page callbacks keep the loading flag and currentUrl that the
 * refresh item and the connection-error dialog read. ChromeViewClient answers geolocation prompts,
 * parking the WebView callback in geoCallback and geoOrigin until onRequestPermissionsResult
 * delivers the runtime permission outcome. Lifecycle methods forward pause and resume to the
 * WebView and start or stop cookie syncing.
 */
package com.soltazo.weapon;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Website_1603921792_11bd3f1f65 extends AndromoActivity
{
    /**
     * Assigned in onCreate and set back to null by onRenderProcessGone after destroying it, which
     * is why the later lifecycle, key, menu and reflection helpers check it for null first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs. While a page loads, its action view is swapped for a
     * progress layout, and it is reset to null when the page finishes.
     */
    MenuItem refreshItem;
    /**
     * Last URL reported to onPageStarted other than about:blank. Refresh and the Retry button
     * reload it, and showConnectionError only reacts to failures of this URL.
     */
    private String currentUrl;
    int pendingIndex = -1;
    /**
     * True between onResume and onPause. showConnectionError only builds its dialog while this is
     * true.
     */
    private boolean resumed;
    private int savedIndex = -1;
    /**
     * When true, handleUrl skips its sms branch and hands every non-web link to an outside app
     * instead of applying the about:blank logic.
     */
    private boolean externalLinks = false;
    /**
     * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it so that
     * a menu built in the middle of a load starts with the spinner showing.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeViewClient. When it is false, every location prompt is refused at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the pending WebView geolocation answer while a runtime permission request is
     * outstanding. onRequestPermissionsResult invokes it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Request code matched in onRequestPermissionsResult to tell location results apart from
     * results handed to the superclass.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    /**
     * Fine and coarse location are always requested together, and the result counts as allowed
     * only when every entry is granted.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    private static ActivityHelper helper = new ActivityHelper();

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. A
     * missing method, access failure or exception thrown inside it is swallowed, so the call
     * silently does nothing in those cases.
     */
    private void invokeWebViewMethod(final String name)
    {
        if (webView == null)
            return;

        try
        {
            WebView.class.getMethod(name).invoke(webView);
        }
        catch (NoSuchMethodException e)
        {
        }
        catch (IllegalAccessException e)
        {
        }
        catch (InvocationTargetException e)
        {
        }
    }

    /**
     * Does nothing if the menu has not been created yet. onCreateOptionsMenu catches up later by
     * checking loading.
     */
    protected final void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website_1603921792_11bd3f1f65_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The same title string is returned to analytics by getActivityTitleForAnalytics.
        setToolbarTitle(R.string.Website_1603921792_11bd3f1f65_activity_title);
        // Creates the CookieSyncManager instance that onResume, onPause and onPageFinished later
        // fetch with getInstance, so this must run before any of them.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);

        // The chrome client is installed before any page loads, so geolocation prompts and storage
        // quota requests from the first page already reach ChromeViewClient.
        webView.setWebChromeClient(new ChromeViewClient());

        if (geolocationEnabled == true)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, for example
        // /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookie acceptance only exist from API 21, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= 21)
        {
            final CookieManager cookieManager = CookieManager.getInstance();
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // setPluginState is only called above SDK 7, the first level where it exists.
        if (Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden even when zoomEnabled is true, leaving pinch zoom
        // only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView itself. They are offered to any app that can view
        // the URL with the reported MIME type, and if none exists the raw URL goes to
        // MarketLauncher.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException anfe)
                {
                    MarketLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        // Source priority is the navigation extra, then saved state, then the default resource
        // URL. For example, the extra "/about.html" loads the prefix with "/about.html" appended.
        // An extra that is null or empty falls through to the next source.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            navigationPage = intent.getStringExtra("com.soltazo.weapon.NAVIGATION_PAGE");
        }

        final String navigationPrefix = "file:///android_asset/Website_1603921792_11bd3f1f65";
        if (navigationPage != null && !navigationPage.equals(""))
        {
            String navigationUrl = navigationPrefix + navigationPage;
            webView.loadUrl(navigationUrl);
        }
        else if (savedInstanceState != null)
        {
            // Saved history is only restored when no navigation extra was given, so an extra
            // overrides it on recreation.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Website_1603921792_11bd3f1f65_webview_content));
        }

        // onDelayedAdLoad repeats this same call into contentAdLayout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The refresh item is captured here. The loading check below covers a page that started
        // before the menu existed.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
        {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Destroyed after super and only when still non-null, because onRenderProcessGone may
        // already have destroyed it and cleared the field.
        if (webView != null) webView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key first steps back through WebView history and only reaches the default
        // handling once there is nothing left to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.refresh:
            if (webView != null)
            {
                // Loads currentUrl instead of calling reload. After a connection error the view
                // shows about:blank, and reload would reload the blank page while currentUrl still
                // names the failed one. reload is used only when no page has started yet.
                if (currentUrl != null)
                {
                    webView.loadUrl(currentUrl);
                }
                else
                {
                    webView.reload();
                }
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing. resumed turns false, so connection errors
        // while in the background produce no dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only location results with a pending WebView callback are handled here. Any other
        // result, or a stray one after the callback was cleared, goes to the superclass.
        if (requestCode == REQUEST_LOCATION_PERMISSION && geoCallback != null && geoOrigin != null)
        {
            boolean allowed = false;
            // Starts false, so an empty result array, as when the request is interrupted, denies
            // access. With [GRANTED, DENIED], the loop hits the denied entry and the answer
            // becomes false.
            if (grantResults.length > 0)
            {
                allowed = true;
                for (int result : grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        allowed = false;
                        break;
                    }
                }
            }
            // The final false asks the WebView not to retain the decision, so the page prompts
            // again next time.
            geoCallback.invoke(geoOrigin, allowed, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves WebView history after super, matching the restoreState call in onCreate.
        super.onSaveInstanceState(outState);
        if (webView != null)
        {
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // The layout must provide webView1 and contentAdLayout, both looked up in onCreate.
        setContentView(R.layout.webview_main);
    }

    final class ChromeViewClient extends WebChromeClient
    {
        private ChromeViewClient()
        {
            super();
        }

        /**
         * Grants double the size the page asked for. An estimated 5 MB database receives a 10 MB
         * quota.
         */
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // If both location permissions are already held, the origin is allowed immediately.
            // Otherwise the callback is parked, and the system dialog is shown directly unless a
            // rationale is due. In that case an explanatory dialog comes first, where OK requests
            // again and Cancel or back denies.
            if (geolocationEnabled == true)
            {
                if (ContextCompat.checkSelfPermission(Website_1603921792_11bd3f1f65.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Website_1603921792_11bd3f1f65.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Stored before any request is made so onRequestPermissionsResult can answer
                    // the page once the user decides.
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Website_1603921792_11bd3f1f65.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Website_1603921792_11bd3f1f65.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        android.support.v4.app.ActivityCompat.requestPermissions(Website_1603921792_11bd3f1f65.this, locationPermissions, REQUEST_LOCATION_PERMISSION);
                    }
                    else
                    {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case Dialog.BUTTON_POSITIVE: // Try Again
                                    android.support.v4.app.ActivityCompat.requestPermissions(Website_1603921792_11bd3f1f65.this, locationPermissions, REQUEST_LOCATION_PERMISSION);
                                    break;
                                case Dialog.BUTTON_NEGATIVE: // Cancel
                                    // Cancel answers the page with a denial through the stored
                                    // callback instead of waiting for a permission result.
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the dialog without a button also denies, so the page
                                // is not left waiting on an answer.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website_1603921792_11bd3f1f65.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener)
                            .setNegativeButton(android.R.string.cancel, dialogListener)
                            .setOnCancelListener(cancelListener)
                            .create().show();
                    }
                }
            }
            else
            {
                // Reject the location request
                callback.invoke(origin, false, false);
            }
        }
    }

    final class PageViewClient extends WebViewClient
    {
        /**
         * Last URL that handleUrl let the WebView load or sent to another app. When the WebView
         * later navigates to about:blank, this is used to redo that navigation.
         */
        String lastUrl = "";

        private PageViewClient()
        {
            super();
        }

        /**
         * Only a failure of the main page, whose URL equals currentUrl, is acted on, so failed
         * subresources are ignored. The page is replaced with about:blank, which onPageStarted
         * does not copy into currentUrl, so Retry still loads the failed address.
         */
        private void showConnectionError(final WebView view, String url)
        {
            if (currentUrl != null && currentUrl.equals(url))
            {
                view.loadUrl("about:blank");
                // The dialog is skipped while paused or finishing, so no dialog is raised for a
                // background or closing screen.
                if (resumed == true && !isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website_1603921792_11bd3f1f65.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (currentUrl != null)
                            {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();

                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI in lastUrl before trying. Any exception from building or starting the
         * Intent yields false, with a toast only when a non-zero message resource was passed.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageResource)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (errorMessageResource != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMessageResource, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern as launchIntent, but the Intent comes from MarketLauncher.createIntent
         * using the scheme, and failure always shows the same toast.
         */
        private boolean launchIntentForUri(Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = MarketLauncher.createIntent(uri, scheme);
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
         * Returns true when this code has consumed the navigation, so the WebView must not load
         * it, and false to let the WebView load it. Checks run in order: market launcher URIs,
         * tel, sms and smsto, mailto, geo, market, vnd.youtube, the externalLinks block, then
         * about:blank handling.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            final String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isMarketLauncherUri(uri))
            {
                if (!MarketLauncher.openMarketLink(Website_1603921792_11bd3f1f65.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme))
            {
                // The number is extracted and converted into a new URI before ACTION_DIAL, which
                // opens the dialer with the number filled in instead of placing a call.
                String phoneNumber = UriUtils.getPhoneUri(uri);
                Uri dialUri = UriConverter.convert(phoneNumber, 5432);
                launchIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            }

            // With externalLinks true, sms and smsto links skip this branch and are handled by the
            // externalLinks block below.
            if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                Uri smsUri = UriConverter.convert(uri, 5432);
                launchIntentForUri(smsUri, scheme);
                return true;
            }

            if ("mailto".equals(scheme))
            {
                uri = UriConverter.convert(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme))
            {
                uri = UriConverter.convert(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme))
            {
                Uri marketUri = UriConverter.convert(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme))
            {
                Uri youTubeUri = UriConverter.convert(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // With externalLinks set, every remaining URL is handed to an outside app instead of
            // the WebView, except web links, which the WebView loads.
            if (externalLinks)
            {
                // Declared outside the try so the catch can tell whether conversion had already
                // succeeded. A non-null newUri means the failure came after conversion, and the
                // toast then names the converted URI.
                Uri newUri = null;
                String newUrl = null;
                try
                {
                    if (UriUtils.isWebUri(uri))
                    {
                        lastUrl = url;
                        return false;
                    }

                    newUri = UriConverter.toExternalUri(uri);
                    newUrl = newUri.toString();
                    try
                    {
                        MarketLauncher.openUrl(view.getContext(), newUrl);
                    }
                    catch (ActivityNotFoundException anfe)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrl;
                    return true;
                }
                catch (Exception e)
                {
                    String displayUrl;
                    if (UriUtils.isWebUri(uri))
                    {
                        displayUrl = UriUtils.formatForDisplay(UriUtils.getDisplayString(uri));
                    }
                    else if (newUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(newUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                        return true;
                    }
                    else
                    {
                        displayUrl = UriUtils.getDisplayString(uri);
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            }

            // The WebView's own webkit asset URL is left to the WebView without updating lastUrl.
            if (!"file:///android_asset/webkit/".equals(url))
            {
                // A jump to about:blank replays the previous target instead of showing the blank
                // page. If lastUrl were "tel:555", handleUrl sends it to the dialer again; for an
                // http page, the WebView loads it.
                if ("about:blank".equalsIgnoreCase(url))
                {
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean lastUrlIsExternal = false;
                    if (lastUri != null)
                    {
                        String lastScheme = lastUri.getScheme();
                        if ("andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme))
                        {
                            lastUrlIsExternal = true;
                        }
                    }

                    if (lastUrlIsExternal)
                    {
                        handleUrl(view, lastUri);
                    }
                    else
                    {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                // Any other URL is remembered as the latest target and loaded by the WebView.
                lastUrl = url;
                return false;
            }

            return false;
        }

        @Override
        public final void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            loading = false;
            if (refreshItem != null)
            {
                MenuItemCompat.setActionView(refreshItem, null);
            }

            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing history after the blank page means that, after a connection error, the back
            // key leaves the screen instead of stepping back to the blank page.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is skipped so that refresh and Retry keep targeting the real page.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Both error callbacks feed showConnectionError, which ignores any URL other than
            // currentUrl.
            showConnectionError(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            showConnectionError(view, request.getUrl().toString());
        }

        /**
         * Destroys and drops the WebView after its renderer dies. Returning true tells the system
         * the app handled the loss, so the app process keeps running, and later handlers see a
         * null webView.
         */
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // Newer request-based variant. It passes the request URI straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is consumed by returning true, so the WebView loads nothing, and
            // lastUrl records that value.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }
    }
}
