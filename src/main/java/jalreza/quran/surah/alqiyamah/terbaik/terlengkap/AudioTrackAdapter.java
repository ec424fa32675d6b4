/*
 * Shows a Playlist as RecyclerView rows and hands taps and long presses back to the owner as row
 * positions. The row count and titles come from the playlist given at construction or by
 * setPlaylist. Each row's icon is worked out at bind time from the playlist's current index and
 * playerState, so rows only redraw after the owner calls setPlaylist or a notify method once
 * either has changed.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title, with a playing or paused mark on the current track.
 * A tap plays the track; a long press opens its context menu.
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackHolder> {
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int childNdx);
    }

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    private final LayoutInflater inflater;
    private final ContextMenuListener contextMenuListener;
    private final TrackClickListener clickListener;
    private Playlist playlist;

    public AudioTrackAdapter(Context context, ContextMenuListener contextMenuListener, TrackClickListener clickListener,
            Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.contextMenuListener = contextMenuListener;
        this.clickListener = clickListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Any row may differ once the playlist is replaced, so the whole list is redrawn rather
        // than single rows.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // With no playlist there are no rows and no items; a position outside the playlist also
        // gives null through Playlist.getItem.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is passed so
        // the row's layout parameters are read.
        return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        holder.title.setText(playlist.getItem(position).title);
        // Rows other than the current one count as Stopped, so their icon is hidden; the current
        // row shows the pause icon when Paused and the play icon in any other non-Stopped state.
        AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.State.Stopped;
        holder.mark.setVisibility(state == AudioService.State.Stopped ? View.INVISIBLE : View.VISIBLE);
        holder.mark.setImageResource(state == AudioService.State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView mark;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            mark = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed,
            // so both listeners can receive -1.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
