// Stand-in for the ad service, which has none here: it loads no ad and leaves the ad space empty.
package com.soltazo.weapon;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdLoader {
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        loadAd(activity, adLayout, AdConfig.Placement.CONTENT);
    }

    // Asks for fresh ads when a screen comes back; there are none to ask for.
    public static void refresh() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }
}
