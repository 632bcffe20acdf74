package com.soltazo.weapon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

// The base of every screen: it sets the screen's layout and runs its toolbar and Up navigation.
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    // Sets the screen's layout; called by onCreate, so views can be looked up right after it.
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        // With no support action bar in the theme, both toolbar settings are skipped.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    // Called once ads may be loaded; there is no ad service here, so the base does nothing.
    public void onDelayedAdLoad() {
    }

    // Called with the toolbar's colours; the base keeps none.
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    // The screens inflate their own items, then hand the menu on here.
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The names are tried in order and the first one that loads as an Activity is the
            // parent. When none does, Up falls through to the default handling.
            Class<?> parent = ActivityHelper.findParent(getParentClassNamesArray());
            if (parent != null) {
                // CLEAR_TOP brings an existing parent back to the top and drops the screens above
                // it, instead of stacking a new copy. Finishing this screen takes it off the stack
                // either way.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ActivityHelper {
        // The parent is reachable when the screen names one among the app's activities.
        public boolean isParentReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity
                    && findParent(((AndromoActivity) activity).getParentClassNamesArray()) != null;
        }

        /**
         * A name that is not found or is not an Activity is skipped. An empty array, or one with
         * no match, gives null.
         */
        static Class<?> findParent(String[] classNames) {
            for (String name : classNames) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not part of this app
                }
            }
            return null;
        }
    }
}
