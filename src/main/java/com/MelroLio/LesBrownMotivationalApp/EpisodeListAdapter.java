/*
 * Turns a Playlist into RecyclerView rows. Each bind reads the AudioItem at the row's position and
 * shows three things: its title (or its uri), its date parsed by DateParser and formatted for the
 * locale, and a status string chosen by getStatusTextId. The playlist and the cache controller are
 * fields that can be swapped; setPlaylist and setCacheService redraw every row, but
 * setCacheController does not. The click and long-press listeners are attached once per view
 * holder and read the position when the event happens, so a recycled row reports where it is now.
 */
package com.MelroLio.LesBrownMotivationalApp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast screen's episode list: title, date and a status taken from the player
 * (for the current track) or else from the download cache. A tap opens the episode, a long press
 * its context menu; both report the row's position to the screen.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.EpisodeViewHolder> {

    public interface OnEpisodeClickListener {
        void onEpisodeSelected(int position);
    }

    public interface OnEpisodeMenuListener {
        void onEpisodeMenuCreate(ContextMenu menu, int position);
    }

    static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView status;

        EpisodeViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.episode_title);
            date = (TextView) itemView.findViewById(R.id.episode_date);
            status = (TextView) itemView.findViewById(R.id.episode_status);
        }
    }

    /**
     * Used both to inflate rows and to load the status strings.
     */
    private final Context context;
    private final OnEpisodeClickListener clickListener;
    private final OnEpisodeMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null means an empty list: getItemCount gives 0 and getItem gives null.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;

    public EpisodeListAdapter(Context context, OnEpisodeClickListener clickListener, OnEpisodeMenuListener menuListener,
                              Playlist playlist, AudioCacheService cacheService, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        // The service is kept through its AudioCacheController type, in the same field that
        // setCacheController writes.
        this.cacheController = cacheService;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheService(AudioCacheService cacheService) {
        setCacheController(cacheService);
        notifyDataSetChanged();
    }

    /** Null detaches the cache: rows then show the player status only. */
    public void setCacheController(AudioCacheController cacheController) {
        // Rows are not redrawn here; the next bind picks up the change.
        this.cacheController = cacheController;
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        final EpisodeViewHolder holder = new EpisodeViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is read at click time, not captured at bind. It can be
                // RecyclerView.NO_POSITION (-1) while the row is being removed or laid out again.
                clickListener.onEpisodeSelected(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onEpisodeMenuCreate(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // Guards an index that Playlist.getItem rejects; the row then keeps whatever texts it
        // showed last.
        if (item == null) {
            return;
        }
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // year carries the episode's publication date text. Text that DateParser cannot read
        // becomes time 0, so the row shows the epoch's date rather than nothing.
        holder.date.setText(item.year != null && item.year.length() > 0 ?
                DateUtils.formatDateTime(context, DateParser.parse(item.year).getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : "");
        int statusTextId = getStatusTextId(item, position);
        // 0 is the no-status marker; it is shown as an empty string rather than passed to
        // getString.
        holder.status.setText(statusTextId != 0 ? context.getString(statusTextId) : "");
    }

    /** The player's state for the current track, otherwise the cache status; 0 when there is none. */
    private int getStatusTextId(AudioItem item, int position) {
        // The player state wins for the current row: a current row that is Paused shows paused
        // even when the cache says DOWNLOADED. Any other player state, such as Stopped, falls
        // through to the cache. playlist is not null here, because onBindViewHolder calls this
        // only after getItem found an item.
        if (playlist.isCurrentTrack(position)) {
            if (playlist.playerState == AudioService.PlayerState.Playing) {
                return R.string.episode_status_playing;
            } else if (playlist.playerState == AudioService.PlayerState.Preparing) {
                return R.string.episode_status_preparing;
            } else if (playlist.playerState == AudioService.PlayerState.Paused) {
                return R.string.episode_status_paused;
            }
        }
        if (cacheController == null) {
            return 0;
        }
        // A status with no case below gives 0 and a blank status. PLAYING and PAUSED from the
        // cache reuse the player's strings.
        switch (cacheController.getStatus(item.uri)) {
            case QUEUED:
                return R.string.episode_status_queued;
            case DOWNLOADING:
                return R.string.episode_status_downloading;
            case DOWNLOADED:
                return R.string.episode_status_downloaded;
            case PLAYING:
                return R.string.episode_status_playing;
            case STREAMING:
                return R.string.episode_status_streaming;
            case PAUSED:
                return R.string.episode_status_paused;
            case ERROR:
                return R.string.episode_status_error;
            default:
                return 0;
        }
    }
}
