/*
 * Checks how the grid layout manager sets its column count from the width of the view it is
 * attached to. columnsFor builds a manager with a default count, lays out a fresh RecyclerView
 * that wide, attaches it and reads back the span count.
 */
package com.soltazo.weapon;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    Application app = RuntimeEnvironment.getApplication();

    int columnsFor(int viewWidth, int defaultColumns) {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(app, defaultColumns);
        RecyclerView view = new RecyclerView(app);
        view.layout(0, 0, viewWidth, 100);
        manager.onAttachedToWindow(view);
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeAddsColumnsWhenTheViewIsWiderThanTheScreen() {
        int screen = DisplayUtils.getScreenWidth(app);
        assertEquals(2, columnsFor(screen, 2));
        assertEquals(4, columnsFor(2 * screen, 2));
        // At twenty screen widths the test expects 10 columns rather than 40, so the count does
        // not grow in proportion to the width.
        assertEquals(10, columnsFor(20 * screen, 2));
    }

    @Test
    public void portraitKeepsTheGivenColumns() {
        assertEquals(2, columnsFor(2 * DisplayUtils.getScreenWidth(app), 2));
    }
}
