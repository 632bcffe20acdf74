/*
 * Finds the launcher activity by parsing the manifest from disk and builds it through its full
 * Robolectric lifecycle. It then prints the action bar title and the text of each row in its home
 * list. Nothing is asserted, so the test passes unless a step throws.
 */
package com.soltazo.weapon;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

// Starts the app in Robolectric: the manifest's LAUNCHER activity, then prints what its screen shows.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(launcher().asSubclass(Activity.class)).setup().get();
        System.out.println("== " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.home_list);
        // The zero specs are UNSPECIFIED; the layout call with a 480×4000 box is what makes the
        // RecyclerView bind rows, and without it getChildCount stays at zero.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's root view must be a TextView, else the cast throws.
            System.out.println("- " + ((TextView) list.getChildAt(i)).getText());
        }
    }

    static Class<?> launcher() throws Exception {
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            NodeList categories = activity.getElementsByTagName("category");
            for (int j = 0; j < categories.getLength(); j++) {
                if ("android.intent.category.LAUNCHER".equals(((Element) categories.item(j)).getAttribute("android:name"))) {
                    // The parser is not namespace-aware, so "android:name" matches as a literal
                    // attribute name. The name is appended to the package, so only a name starting
                    // with a dot resolves.
                    return Class.forName("com.soltazo.weapon" + activity.getAttribute("android:name"));
                }
            }
        }
        throw new IllegalStateException("no LAUNCHER activity");
    }
}
