/*
 * Opens the store link whose path is read from a string resource. MarketLauncher checks pick the
 * Amazon, alternate-store or Google Play form, and both an app URL and a web URL go to
 * MarketLauncher.openLink.
 */
package com.soltazo.weapon;

import android.content.Context;
import android.widget.Toast;

// Class for running link to open Google Play Store url or market app.
public class Googleplay_1603920183_021a6ec663 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1603920183_021a6ec663_sublink);
        if (MarketLauncher.isAmazon()) {
            // Handle Amazon Market.
            String amazonId = MarketLauncher.amazonId(sublink);
            // If no Amazon id comes back, a toast is shown and no link is opened.
            if (amazonId.length() > 0) {
                String marketUrl = "amzn://apps/" + amazonId;
                String webUrl = "http://www.amazon.com/gp/mas/dl/" + amazonId;
                MarketLauncher.openLink(context, marketUrl, webUrl);
            }
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else {
            if (MarketLauncher.isAlternateStore()) {
                // Handle alternate store.
                String resolvedUrl = MarketLauncher.resolveAlternateId(context, sublink);
                // A null or empty resolved URL opens nothing and shows no toast.
                if (resolvedUrl != null && !resolvedUrl.equals(""))
                    MarketLauncher.openLink(context, resolvedUrl, resolvedUrl);
            }
            else {
                // Default Google Play Store.
                String marketUrl = "market://" + sublink;
                String webUrl = MarketLauncher.playWebUrl(sublink);
                MarketLauncher.openLink(context, marketUrl, webUrl);
            }
        }
    }
}
