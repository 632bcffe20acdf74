package com.soltazo.weapon;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

// Turns the links that a page holds into the form that other apps take.
public class UriConverter {
    // The flags name the kind of link (dial, view, video); every kind takes a lower-case scheme.
    public static Uri convert(Uri uri, int flags) {
        return uri.normalizeScheme();
    }

    public static Uri convert(String uri, int flags) {
        return convert(Uri.parse(uri), flags);
    }

    // The link another app opens for a link the web view keeps no page for; throws when there is none.
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        String scheme = uri.getScheme();
        if ("intent".equalsIgnoreCase(scheme)) {
            // Intent.parseUri throws URISyntaxException on a malformed intent: link, and that
            // passes to the caller.
            Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
            if (data == null) {
                throw new URISyntaxException(uri.toString(), "intent without data");
            }
            return data;
        }
        // Relative links, local files and about: pages have no outside app, so the caller gets an
        // exception instead of a link.
        if (scheme == null || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)) {
            throw new URISyntaxException(uri.toString(), "no app opens this link");
        }
        return uri.normalizeScheme();
    }
}
