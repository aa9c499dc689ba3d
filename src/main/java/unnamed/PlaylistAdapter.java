/*
 * The adapter only reads the Playlist it holds, and setPlaylist swaps it and redraws every row.
 * Rows are inflated from rowLayoutId once per holder and rebound as they scroll. Each holder sends
 * its own taps and context-menu requests to the two listeners, using the adapter position at the
 * time of the event.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev241078.app226377.AudioItem;
import com.mivorio.dev241078.app226377.Playlist;

/**
 * Shows a playlist's tracks in rows of the layout the screen passes: the title in
 * android.R.id.text1 and the description in android.R.id.text2. The current track's row is
 * activated. A tap and a long press go to the screen's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null, in which case the adapter reports no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * notifyDataSetChanged rebinds all rows, which also moves the activated highlight to the new
     * current index.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With a null playlist this is 0, so onBindViewHolder, which reads playlist without a
        // check, is not called.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the row itself, while parent still supplies
        // the layout params.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Views are null-checked because the row layout need not contain text1 or text2.
        if (holder.title != null) {
            // A null or empty title falls back to the uri: a title of "" shows the track's uri
            // instead.
            holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        }
        if (holder.description != null) {
            holder.description.setText(item.description);
        }
        // Only the row at getCurrentIndex is activated; every other row is set to false, since a
        // recycled view keeps its old state.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    /**
     * Inner rather than static, so it can reach the adapter's listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a data change is
                // pending, and that value is passed on unchanged.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
