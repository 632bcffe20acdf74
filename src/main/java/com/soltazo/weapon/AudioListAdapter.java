/*
 * Binds each playlist position to a row inflated from the layout given at construction. Clicks and
 * context-menu requests go to the two listeners as adapter positions. The playlist can be swapped
 * at any time, which redraws every row; with none set the list is empty. The status line shows
 * only when a cache service is set and tracks that track's URL.
 */
package com.soltazo.weapon;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The rows of a soundboard: each track's title and description, the current one marked, and what the audio
// cache holds for it.
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    // The bound audio cache, whose state for each track the rows show; the screen sets it.
    AudioCacheService cacheService;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder is abstract, so an empty anonymous subclass is used; views are looked up
        // again on each bind.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayout, parent, false)) { };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not captured at creation, so it stays right
                // after rows move. It can be RecyclerView.NO_POSITION (-1) while the adapter is
                // updating.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        ((TextView) holder.itemView.findViewById(R.id.row_title)).setText(item.title);
        ((TextView) holder.itemView.findViewById(R.id.row_description)).setText(item.description);
        // The playlist's current track is marked through the view's activated state.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        TextView status = holder.itemView.findViewById(R.id.row_status);
        // isTracked is checked first so that getItem is asked only about URLs the cache knows.
        CacheItem cached = cacheService != null && cacheService.isTracked(item.uri) ? cacheService.getItem(item.uri) : null;
        if (cached != null) {
            // The state's ordinal indexes the cache_states array. That array must hold one label
            // per CacheState constant in declaration order; the third constant takes the third
            // label.
            String state = status.getResources().getStringArray(R.array.cache_states)[cached.state.ordinal()];
            // A saved file wraps the state label in the cache_state_saved format string.
            status.setText(cached.cached ? status.getResources().getString(R.string.cache_state_saved, state) : state);
        }
        // Visibility is set on every bind because a recycled row keeps the previous track's
        // setting.
        status.setVisibility(cached != null ? View.VISIBLE : View.GONE);
    }
}
