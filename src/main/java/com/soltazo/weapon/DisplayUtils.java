package com.soltazo.weapon;

import android.content.Context;
import android.content.res.Configuration;

// Facts about the screen the app is shown on.
public class DisplayUtils {
    /**
     * Square and undefined orientations count as not landscape.
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Width for the current orientation, so it changes on rotation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
