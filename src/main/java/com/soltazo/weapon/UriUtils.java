package com.soltazo.weapon;

import android.net.Uri;

// Tests and display text for the links that the web screens route.
public class UriUtils {
    // The app's own links, such as andromo://market/details?id=..., opened by MarketLauncher.
    public static boolean isMarketLauncherUri(Uri uri) {
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    // Links that the web view shows itself: web pages and the app's own asset pages.
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        // Asset pages match on the exact text prefix, so their case must be as written.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || uri.toString().startsWith("file:///android_asset/");
    }

    public static String getPhoneUri(Uri uri) {
        String number = uri.getEncodedSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return "tel:" + number;
    }

    public static String getDisplayString(Uri uri) {
        // Percent escapes are decoded for reading, e.g. %20 becomes a space.
        return Uri.decode(uri.toString());
    }

    // A web address as a reader would write it: without its scheme and trailing slash.
    public static String formatForDisplay(String text) {
        String shown = text.replaceFirst("^(?i)https?://", "");
        return shown.endsWith("/") ? shown.substring(0, shown.length() - 1) : shown;
    }
}
