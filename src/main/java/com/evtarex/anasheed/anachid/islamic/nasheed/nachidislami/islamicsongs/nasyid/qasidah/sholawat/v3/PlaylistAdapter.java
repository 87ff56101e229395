/*
 * Binds a Playlist to RecyclerView rows. The item count and each row's text come from the
 * playlist. Each bind recomputes the row's activated state and indicator from the playlist's
 * current index and playerState, so a row shows a new track or player state only once it is bound
 * again, for example after setPlaylist. Each holder passes clicks and context-menu creation to the
 * two listeners, together with its adapter position.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout a screen passes (ids row_title, row_description,
 * row_indicator). A tap selects the track, a long press opens the track's context menu; the row
 * of the current track is activated and shows the indicator while that track plays.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new playlist may differ in size, in items and in its
        // current track.
        notifyDataSetChanged();
    }

    /** The track at the position, null when there is none. */
    public AudioItem getItem(int position) {
        // A null playlist reads as empty here and in getItemCount, so the list then has no rows.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without being attached, because RecyclerView attaches it itself;
        // passing the parent still gives the row its layout params.
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // The playlist is read directly, since rows are only bound for positions below
        // getItemCount, and that count is 0 without a playlist.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // Preparing counts as playing, so the indicator shows as soon as a track starts loading;
        // any other state hides it while the row stays activated.
        boolean playing = current && (playlist.playerState == AudioService.PlaybackState.Playing
                || playlist.playerState == AudioService.PlaybackState.Preparing);
        holder.indicator.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View indicator;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            indicator = row.findViewById(R.id.row_indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position reflects pending adapter changes; a row being removed gives
            // RecyclerView.NO_POSITION (-1), which is passed on as it is.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
