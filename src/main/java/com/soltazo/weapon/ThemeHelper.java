package com.soltazo.weapon;

import android.content.Context;
import android.util.TypedValue;

// Values of the app's theme.
public class ThemeHelper {
    // The theme's primary colour.
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        // true resolves references so that data holds the colour itself. An attribute that doesn't
        // resolve leaves data at 0.
        context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }

    // The app's name; the theme doesn't change it.
    public static String getAppName(Context context, int theme) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
