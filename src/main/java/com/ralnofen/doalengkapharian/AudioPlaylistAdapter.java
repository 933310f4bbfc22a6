/*
 * Adapts a Playlist to a RecyclerView list of title rows. Each row holder forwards taps and
 * context-menu creation to the listeners given at construction, passing only the row's adapter
 * position, so callers look up the track in the playlist themselves. setPlaylist swaps the data
 * and redraws all rows.
 */
package com.ralnofen.doalengkapharian;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, showing its title. A tap reports the row's position to the
 * click listener, and a long press lets the context menu listener fill the row's context menu.
 */
public class AudioPlaylistAdapter extends RecyclerView.Adapter<AudioPlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onItemClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Package-visible and possibly null; a null playlist shows no rows.
     */
    Playlist playlist;

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public AudioPlaylistAdapter(Context context, OnTrackClickListener clickListener,
                                OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Called only for positions below getItemCount, so playlist is non-null here; a null item
        // shows an empty title.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or the data is changing, and that -1 reaches the listener.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The position follows the same rule as in onClick.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
