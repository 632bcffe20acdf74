/*
 * Runs every test once per screen class listed in screens(), building that class in Robolectric
 * and driving its WebView and WebViewClient through shadows. start() sets the controller and
 * activity fields that webView(), client(), string() and routed() then read, so start() must run
 * first in each test. A test that calls start() twice leaves these fields pointing at the newer
 * screen.
 */
package com.soltazo.weapon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

// The five web screens are one screen written by several hands: every job is checked on each.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * The name pattern labels each run with its screen class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Website_1603921700_1d796b606d"}, {"Website_1603921792_11bd3f1f65"},
                {"Website_1603921883_096a2316da"}, {"Website_1603921922_faa813bca4"},
                {"Custompage_1603894343_83c8fa5d67"}});
    }

    final String name;
    final Class<? extends AppCompatActivity> screen;
    final boolean external;

    public WebScreensTest(String name) throws ClassNotFoundException {
        this.name = name;
        // A name with no matching class in the package makes the constructor throw, failing that
        // run.
        screen = Class.forName("com.soltazo.weapon." + name).asSubclass(AppCompatActivity.class);
        // Only the Custompage screen is flagged; it routes sms links differently.
        external = name.startsWith("Custompage");
    }

    ActivityController<? extends AppCompatActivity> controller;
    AppCompatActivity activity;

    AppCompatActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so the WebView has its
        // client and first URL before any check.
        controller = Robolectric.buildActivity(screen, intent).setup();
        return activity = controller.get();
    }

    WebView webView() {
        return activity.findViewById(R.id.webView1);
    }

    WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    String string(String suffix) {
        // Looks up a string by name, the screen name plus the suffix. A missing name gives
        // identifier 0, and getString then throws.
        return activity.getString(activity.getResources().getIdentifier(name + suffix, "string", activity.getPackageName()));
    }

    Intent routed(String url) {
        // The client must claim the URL. The started intent is taken off the shadow's queue, and
        // null comes back when none was started.
        assertTrue(url, client().shouldOverrideUrlLoading(webView(), url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensTheNavigationPageElseTheContentUrl() {
        start(new Intent().putExtra("com.soltazo.weapon.NAVIGATION_PAGE", "/help.html"));
        // A navigation extra is loaded from the screen's own asset folder.
        assertEquals("file:///android_asset/" + name + "/help.html", shadowOf(webView()).getLastLoadedUrl());

        // With no navigation extra, the screen falls back to its content URL string.
        start(null);
        assertEquals(string("_webview_content"), shadowOf(webView()).getLastLoadedUrl());
        assertEquals(string("_activity_title"), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void stateSurvivesRecreation() {
        start(null);
        // Adds a fake history entry that the saved state must carry.
        shadowOf(webView()).pushEntryToHistory("https://example.org/page2");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertTrue(state.containsKey("android:viewHierarchyState"));
        // A new controller restores from the bundle, so the history has to come back through saved
        // state.
        controller = Robolectric.buildActivity(screen).setup(state);
        activity = controller.get();
        assertEquals("https://example.org/page2", webView().copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void linksGoToTheAppThatHandlesThem() {
        start(null);
        Intent dial = routed("tel:555-0100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());
        // The encoded "%23" must reach the dialer unchanged.
        assertEquals("tel:*100%23", routed("tel:*100%23").getDataString());
        assertEquals(Intent.ACTION_VIEW, routed("mailto:me@example.org").getAction());
        assertEquals("geo:0,0?q=museum", routed("geo:0,0?q=museum").getDataString());
        assertEquals("market://details?id=org.example", routed("market://details?id=org.example").getDataString());
        assertEquals("vnd.youtube:abc", routed("vnd.youtube:abc").getDataString());
        assertEquals("market://details?id=org.example", routed("andromo://market/details?id=org.example").getDataString());
        if (external) {
            // The custom page hands every link that isn't a web page to another app.
            assertEquals("sms:555-0100", routed("sms:555-0100").getDataString());
        } else {
            Intent sms = routed("sms:555-0100");
            assertEquals(Intent.ACTION_SENDTO, sms.getAction());
            assertEquals("sms:555-0100", sms.getDataString());
        }
        // A web link is left to the WebView, and nothing is started.
        assertFalse(client().shouldOverrideUrlLoading(webView(), "https://example.org/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linksThatNoAppTakesToast() {
        start(null);
        // From here, starting an activity that nothing resolves throws, so each route below takes
        // the screen's failure path and shows a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        routed("mailto:me@example.org");
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        routed("tel:555-0100");
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        routed("andromo://market/details?id=org.example");
        // The failure message is formatted with the URL that could not be opened.
        assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://market/details?id=org.example"),
                ShadowToast.getTextOfLatestToast());

        // With a browser but no store app, a store link opens Play's web page.
        ComponentName browser = new ComponentName("org.example", "org.example.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        // The store search link now resolves only to the registered browser, as a web store URL.
        assertEquals("http://play.google.com/store/search?q=weapon", routed("andromo://market/search?q=weapon").getDataString());
    }

    @Test
    public void downloadsGoToAnotherApp() {
        start(null);
        // The arguments are URL, user agent, content disposition, MIME type and a length of 100.
        shadowOf(webView()).getDownloadListener().onDownloadStart(
                "https://example.org/a.mp3", "agent", "attachment", "audio/mpeg", 100);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/a.mp3", intent.getDataString());
        assertEquals("audio/mpeg", intent.getType());
    }

    @Test
    public void refreshReloadsThePageWithItsSpinner() {
        start(null);
        Menu menu = new RoboMenu(activity);
        // The refresh item exists only after the menu is created.
        activity.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        client().onPageStarted(webView(), "https://example.org/start", null);
        // A started page gives the refresh item a spinner action view, and a finished page takes
        // it away.
        assertNotNull(refresh.getActionView());
        client().onPageFinished(webView(), "https://example.org/start");
        assertNull(refresh.getActionView());

        webView().loadUrl("https://example.org/other");
        assertTrue(activity.onOptionsItemSelected(refresh));
        // Refresh reloads the URL from the last page event, not the URL loaded after it.
        assertEquals("https://example.org/start", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void aLoadErrorOffersRetry() {
        start(null);
        client().onPageStarted(webView(), "https://example.org/start", null);
        // The error clears the view to a blank page and opens a dialog.
        client().onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.org/start");
        assertEquals("about:blank", shadowOf(webView()).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the retry button posted to the main thread, so the reload has happened
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org/start", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryAndSurvivesARendererCrash() {
        start(null);
        shadowOf(webView()).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Back is consumed and steps the history once.
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());

        // After the renderer is reported gone, back must not throw; that is the whole check.
        client().onRenderProcessGone(webView(), null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void upGoesHome() {
        start(null);
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // Up starts the home screen.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
