/*
 * Shows a Playlist as one-line RecyclerView rows that hold only the item title, with the current
 * track in bold. Taps and context-menu requests on a row go to the two listener interfaces, along
 * with the row's adapter position. The playlist may be null, which gives an empty list, and
 * setPlaylist swaps it and redraws every row.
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

/** Track rows of Audio299883: the title, in bold for the playlist's current track. */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackHolder> {

    /**
     * Receives the adapter position of the tapped row, which is RecyclerView.NO_POSITION (-1) if
     * the row is no longer bound to an item.
     */
    public interface TrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private Playlist playlist;

    public AudioTrackAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Calls notifyDataSetChanged because no finer change is known, so every visible row rebinds
     * against the new playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never reached and can
        // dereference playlist without a check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The platform layout simple_list_item_1 has a single TextView with the id text1, which
        // TrackHolder looks up.
        return new TrackHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Both typefaces are set because holders are recycled, so a reused row that was bold must
        // be reset.
        holder.title.setTypeface(playlist.isCurrentIndex(position) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the click happens, not stored at bind time, so it stays
            // right after items move.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
