/*
 * Checks that the home screen shows one row per entry in the home_classes array, titled from the
 * string resource named after the class's simple name plus "_activity_title". Tapping each row
 * must start that class, except the store entry, which opens the market link.
 */
package com.soltazo.weapon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    static RecyclerView entries(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.home_list);
        // Measuring and laying out a 480 by 4000 area makes the RecyclerView create its rows, tall
        // enough that every entry becomes a child and not only the first few.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    @Test
    public void listsEveryScreenAndATapOpensIt() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = entries(home);
        String[] classes = home.getResources().getStringArray(R.array.home_classes);
        assertEquals(classes.length, list.getChildCount());
        for (int i = 0; i < classes.length; i++) {
            TextView row = (TextView) list.getChildAt(i);
            // For an entry ending ".Foo", looks up the string named "Foo_activity_title".
            String title = home.getString(home.getResources().getIdentifier(
                    classes[i].substring(classes[i].lastIndexOf('.') + 1) + "_activity_title", "string", home.getPackageName()));
            assertEquals(title, row.getText().toString());
            row.performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            // The store entry starts no screen of its own; it opens a VIEW intent with the market
            // link.
            if (classes[i].endsWith("Googleplay_1603920183_021a6ec663")) {
                assertEquals("market://details?id=com.soltazo.weapon", started.getDataString());
            } else {
                assertEquals(classes[i], started.getComponent().getClassName());
            }
        }
    }
}
