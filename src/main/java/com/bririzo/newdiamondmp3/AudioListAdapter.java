/*
 * The adapter holds the playlist by reference and redraws all rows only in setPlaylist, so a new
 * current track inside the same playlist turns bold only after its owner notifies the adapter.
 * Each holder reports its own position at the moment of the tap or long press, not the one it was
 * bound with.
 */
package com.bririzo.newdiamondmp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, showing its title; the current track's title is bold. A tap plays
 * the row through OnTrackClickListener; a long press opens the row's context menu, which
 * OnTrackContextMenuListener fills and the activity's onContextItemSelected handles.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist there are no rows, so onBindViewHolder never reads a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout's root view must be a TextView, otherwise the cast fails.
        return new TrackHolder((TextView) inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null item shows an empty title instead of failing.
        holder.title.setText(item != null ? item.title : "");
        // Set on every bind because holders are recycled: without NORMAL, a reused row would stay
        // bold.
        holder.title.setTypeface(null,
                playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackHolder(TextView view) {
            super(view);
            title = view;
            view.setOnClickListener(this);
            // Also makes the row long-clickable: a long press shows this row's context menu.
            view.setOnCreateContextMenuListener(this);
        }

        public void onClick(View v) {
            // getAdapterPosition is -1 (RecyclerView.NO_POSITION) when the row was removed but not
            // yet laid out again, and the listener receives that value as is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
