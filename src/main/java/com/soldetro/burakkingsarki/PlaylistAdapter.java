/*
 * Shows the playlist as text rows and marks the row at the playlist's current index in bold on the
 * current-track colour. Taps and long presses on a row go to the two listeners along with that
 * row's adapter position.
 */
package com.soldetro.burakkingsarki;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row for each track of the playlist, with the current one marked. A tap plays the row's track;
 * a long press opens the row's context menu, whose items reach the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Package-visible, so it can be read directly. Replace it through setPlaylist so the rows are
     * redrawn.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, because the new playlist may differ in length and in current
        // index.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, so binding only happens while a playlist is set.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of the row layout must be a TextView for this cast to succeed.
        return new TrackHolder((TextView) LayoutInflater.from(this.context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = this.playlist.getItemAt(position);
        // The mark follows the playlist's index at the moment of binding. A new current track
        // shows only once the rows are bound again, for example through setPlaylist.
        boolean current = position == this.playlist.getCurrentIndex();
        // A null or empty title falls back to the track's path.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.path);
        // Typeface and background are set on both branches, because holders are reused for other
        // rows and would otherwise keep the old row's marking.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.title.setBackgroundColor(current ? ContextCompat.getColor(this.context, R.color.current_track) : Color.TRANSPARENT);
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
            title.setOnClickListener(this);
            title.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is pending.
            // That value is passed on unchanged.
            PlaylistAdapter.this.clickListener.onTrackClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Runs on a long press. The position lets the listener add items that act on this
            // row's track.
            PlaylistAdapter.this.menuListener.onCreateTrackMenu(menu, this.getAdapterPosition());
        }
    }
}
