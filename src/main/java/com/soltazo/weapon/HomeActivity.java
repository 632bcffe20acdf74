/*
 * Builds the home list from two parallel string arrays, titles for the row text and class names
 * for the target screens, shown in a one-column grid. A tap opens the class at the tapped row:
 * through the Googleplay class's runIntent when it matches that class's name, otherwise by an
 * explicit intent. The remaining overrides fix the base activity's settings for this screen: no
 * custom window colour, no parent, toolbar on.
 */
package com.soltazo.weapon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The launcher: one entry per screen of the app; a tap starts that screen.
public class HomeActivity extends AndromoActivity {

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two arrays are matched by position, and the row count comes from home_classes, so
        // home_titles must hold at least as many entries or binding throws.
        final String[] classes = getResources().getStringArray(R.array.home_classes);
        final String[] titles = getResources().getStringArray(R.array.home_titles);
        RecyclerView list = (RecyclerView) findViewById(R.id.home_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
                // An anonymous subclass, since RecyclerView.ViewHolder is abstract.
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(titles[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position at click time rather than the bound one, since the
                        // holder may have been rebound or moved since then.
                        open(classes[holder.getAdapterPosition()]);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return classes.length;
            }
        });
    }

    void open(String className) {
        // Compared by fully qualified name, because home_classes must hold full names for
        // setClassName to work.
        if (className.equals(Googleplay_1603920183_021a6ec663.class.getName())) {
            new Googleplay_1603920183_021a6ec663().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, className));
        }
    }
}
