/*
 * Binds Playlist items to rows of a layout the caller supplies, showing title, formatted release
 * date and cache status. Status text comes from an optional AudioCacheSnapshot: its state label
 * plus any saved position. Clicks and context-menu requests go to the listener interfaces with the
 * row's adapter position. Replacing the playlist or the cache redraws all rows.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/** Episode rows: title (bold for the current episode), release date and cache status. */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeHolder> {

    public interface EpisodeClickListener {
        void onItemClick(int position);
    }

    public interface EpisodeMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeMenuListener menuListener;
    /**
     * The layout must contain views with the ids episode_title, episode_date and episode_status,
     * because EpisodeHolder looks them up.
     */
    private final int rowLayoutRes;
    /**
     * Built once from the device's medium date setting and reused for every row.
     */
    private final DateFormat dateFormat;
    private Playlist playlist;
    /**
     * May be null, and then every status cell is empty.
     */
    private AudioCacheSnapshot cache;

    public EpisodeAdapter(Context context, EpisodeClickListener clickListener, EpisodeMenuListener menuListener,
                          Playlist playlist, AudioCacheSnapshot cache, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutRes = rowLayoutRes;
        this.dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Attaches the cache whose states and positions the rows show, or detaches it with null. */
    public void setCacheProvider(AudioCacheSnapshot cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist there are zero rows, so onBindViewHolder can use playlist without a
        // null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EpisodeHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(EpisodeHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Both branches set a typeface so a recycled holder never keeps bold from an earlier row.
        holder.title.setTypeface(playlist.isCurrentIndex(position) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // A release date that is null or can't be parsed shows as empty text, not as the raw feed
        // string.
        Date date = DateParser.parse(item.releaseDate);
        holder.date.setText(date != null ? dateFormat.format(date) : "");
        holder.status.setText(getStatusText(item.uri));
    }

    /** State label (none for NONE, STOPPED and READY) and the saved position, e.g. "Paused 1:05". */
    private String getStatusText(String uri) {
        if (cache == null) {
            return "";
        }
        String text = "";
        CacheItem.CacheState state = cache.getStatus(uri);
        if (state != CacheItem.CacheState.NONE && state != CacheItem.CacheState.STOPPED
                && state != CacheItem.CacheState.READY) {
            text = state.getLabel(context);
        }
        // trim removes the leading space when no label was chosen, so a NONE state with a saved
        // position shows only the time.
        int progress = cache.getProgress(uri);
        if (progress > 0) {
            text = (text + " " + TimeFormatter.formatMillis(progress)).trim();
        }
        return text;
    }

    class EpisodeHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView date;
        final TextView status;

        EpisodeHolder(View row) {
            super(row);
            title = row.findViewById(R.id.episode_title);
            date = row.findViewById(R.id.episode_date);
            status = row.findViewById(R.id.episode_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it stays correct after the list has shifted.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
