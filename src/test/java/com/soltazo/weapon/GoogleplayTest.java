/*
 * Checks which store link the launcher opens and how it behaves when nothing can open one. handle
 * registers a fake activity that answers VIEW intents for one URI scheme, and run launches the
 * store entry and returns the activity it started. Turning on activity checks makes a start that
 * nothing resolves fail instead of being recorded. The static MarketLauncher.store is changed by
 * one test and put back to "google" after each test.
 */
package com.soltazo.weapon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoogleplayTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this, any intent would count as started whether or not an activity matches it.
        shadowOf(app).checkActivities(true);
    }

    @After
    public void tearDown() {
        // Static fields outlive a single test, so the store choice is reset here or it would leak
        // into the next test.
        MarketLauncher.store = "google";
    }

    void handle(String scheme) {
        ComponentName browser = new ComponentName("org.example", "org.example." + scheme);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    Intent run() {
        new Googleplay_1603920183_021a6ec663().runIntent(app);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void playOpensTheMarketLinkOrElseTheWebLink() {
        handle("market");
        assertEquals(Uri.parse("market://details?id=com.soltazo.weapon"), run().getData());

        // Once the market handler is removed only http remains, so the expected result is the web
        // fallback link.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("org.example", "org.example.market"));
        handle("http");
        assertEquals("http://play.google.com/store/apps/details?id=com.soltazo.weapon", run().getDataString());
    }

    @Test
    public void amazonAndAlternateStoresOpenTheirOwnLinks() {
        handle("amzn");
        MarketLauncher.store = "amazon";
        assertEquals("amzn://apps/android?p=com.soltazo.weapon", run().getDataString());

        handle("http");
        // A store value that is itself a URL prefix gets the package name appended to it.
        MarketLauncher.store = "http://store.example/app/";
        assertEquals("http://store.example/app/com.soltazo.weapon", run().getDataString());
    }

    @Test
    public void noAppForAnyLinkToasts() {
        // No scheme is registered in this test, so nothing is started and a toast is shown
        // instead.
        assertEquals(null, run());
        assertEquals(app.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }
}
