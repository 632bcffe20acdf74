package com.soltazo.weapon;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

// Opens store and web links in the app that handles them.
public class MarketLauncher {
    // The store this build is published in: "google", "amazon", or another store's link prefix.
    static String store = "google";

    /**
     * True only for the exact value "amazon"; any other value is Play or an alternate store
     * prefix.
     */
    public static boolean isAmazon() {
        return "amazon".equals(store);
    }

    public static boolean isAlternateStore() {
        return !isAmazon() && !"google".equals(store);
    }

    // Amazon's id for a Play sublink: an app's details page, or a developer's apps as a search.
    public static String amazonId(String sublink) {
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        if (id == null || id.length() == 0) {
            return "";
        }
        // "details?id=x" becomes "android?p=x", and "dev?id=x" becomes "android?s=x". Other
        // sublinks with an id still give "".
        if (sublink.startsWith("details?")) {
            return "android?p=" + id;
        }
        if (sublink.startsWith("developer?") || sublink.startsWith("dev?")) {
            return "android?s=" + id;
        }
        return "";
    }

    // The alternate store's link to the app a Play details sublink names, or "" when it names none.
    public static String resolveAlternateId(Context context, String sublink) {
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        // Only details sublinks name an app. Developer pages have no link in an alternate store.
        if (!sublink.startsWith("details?") || id == null || id.length() == 0) {
            return "";
        }
        // store here is a link prefix, so the result is that prefix followed directly by the app
        // id.
        return store + id;
    }

    // Opens the store app's link, or the web link when no store app takes it.
    public static void openLink(Context context, String marketUrl, String webUrl) {
        try {
            openUrl(context, marketUrl);
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, webUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Throws ActivityNotFoundException when no app takes the link.
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the context may not be an activity, and starting an activity from
        // elsewhere requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Opens the app's own store link, andromo://market/<sublink>, in Play or on its web page.
    public static boolean openMarketLink(Activity activity, Uri uri) {
        String link = uri.getEncodedSchemeSpecificPart();
        if (!link.startsWith("//market/")) {
            return false;
        }
        String sublink = link.substring("//market/".length());
        try {
            openUrl(activity, "market://" + sublink);
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(activity, playWebUrl(sublink));
            } catch (ActivityNotFoundException e2) {
                // Unlike openLink, no toast is shown here; the caller gets false.
                return false;
            }
        }
        return true;
    }

    // Play's web page for a sublink: details? and developer? under store/apps/, dev? under the
    // https store/apps/, and any other directly after /store/.
    public static String playWebUrl(String sublink) {
        // "details?id=x" lands under store/apps/. "dev?id=x" switches to https. Any other sublink,
        // such as "search?q=y", follows store/ directly.
        String webUrl = "http://play.google.com/store/";
        if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
            webUrl += "apps/";
        else if (sublink.startsWith("dev?"))
            webUrl = "https://play.google.com/store/apps/";
        return webUrl + sublink;
    }

    // The intent that sends a message to an sms: or smsto: link.
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
