package com.pelnotra.musicana.views.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.daimajia.swipe.SwipeLayout;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.presenters.SongClickListener;
import com.pelnotra.musicana.utils.Utility;

import java.util.ArrayList;

/**
 * Song rows of the Songs tab and the built-in playlist screens. A tap plays (or toggles the row in
 * selection mode), a long press starts multi-select, the arrow opens the action panel. While a
 * search is active the rows come from a filtered copy; otherwise they are the caller's own list,
 * so removals the caller makes show after a notify call.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ViewHolder> implements Filterable {

    private Activity activity;
    /** The caller's list, shown whenever no search is active. */
    private ArrayList<SongInfoModel> fullList;
    /** Rows shown: fullList itself, or the filtered list while searching. */
    public ArrayList<SongInfoModel> SongList;
    /** True while SongList holds search results, whose positions differ from the caller's list. */
    public boolean isSearch = false;
    private SongClickListener listener;
    /** Rows with their action panel open, keyed by adapter position. */
    private SparseBooleanArray expandState = new SparseBooleanArray();

    public SongAdapter(Activity activity, ArrayList<SongInfoModel> SongList, SongClickListener listener) {
        this.activity = activity;
        this.fullList = SongList;
        this.SongList = SongList;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return SongList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.row_song, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final SongInfoModel songInfoModel = SongList.get(position);

        holder.songName.setText(songInfoModel.SongName);
        holder.artistName.setText(songInfoModel.ArtistName);
        holder.duration.setText(Utility.convertDuration(songInfoModel.getDuration()));
        Glide.with(activity).load(songInfoModel.getAlbumIDArtwork())
                .apply(RequestOptions.placeholderOf(R.drawable.placeholder))
                .into(holder.iv_artwork);

        // Holders are recycled: panel state and the selection highlight are set on every bind.
        setExpanded(holder, expandState.get(position));
        holder.topLayout.setBackgroundColor(songInfoModel.isSelected()
                ? activity.getResources().getColor(R.color.translucent_black2) : 0);

        // Song rows are not swiped; the delete action sits in the panel.
        holder.swipeLayout.setSwipeEnabled(false);

        // Positions are read at click time, so they index the rows currently shown.
        holder.topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(songInfoModel, holder.getAdapterPosition(), holder.topLayout);
            }
        });
        holder.topLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.OnLongClick(songInfoModel, holder.getAdapterPosition(), holder.topLayout);
                return true;
            }
        });
        holder.expandArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(holder);
            }
        });

        holder.PlaySongLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(holder);
                listener.playNow(songInfoModel, holder.getAdapterPosition());
            }
        });
        holder.AddPlayListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(holder);
                listener.addToPlaylist(songInfoModel);
            }
        });
        holder.EditTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(holder);
                listener.editTags(songInfoModel);
            }
        });
        holder.RingtoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(holder);
                listener.setRingtone(songInfoModel);
            }
        });
        holder.ShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(holder);
                listener.shareSong(songInfoModel);
            }
        });
        holder.DeleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closed first: the delete may remove this row and shift the positions after it.
                togglePanel(holder);
                listener.deleteSong(songInfoModel, holder.getAdapterPosition());
            }
        });
    }

    /** Opens a closed panel or closes an open one, and records the state for rebinding. */
    private void togglePanel(ViewHolder holder) {
        boolean expand = holder.expandableLayout.getVisibility() != View.VISIBLE;
        expandState.put(holder.getAdapterPosition(), expand);
        setExpanded(holder, expand);
    }

    /** An open panel raises the card and turns the arrow up. */
    private void setExpanded(ViewHolder holder, boolean expanded) {
        holder.expandableLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
        holder.card_view.setCardElevation(expanded ? 10 : 0);
        holder.expandArrow.setRotation(expanded ? 180 : 0);
    }

    /**
     * Matches song and artist names against the query, which the caller lower-cases. An empty
     * query ends the search and shows the caller's list again.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint == null || constraint.length() == 0) {
                    results.values = fullList;
                    results.count = fullList.size();
                    return results;
                }
                String query = constraint.toString();
                ArrayList<SongInfoModel> filtered = new ArrayList<>();
                for (SongInfoModel model : fullList) {
                    if (model.SongName.toLowerCase().contains(query)
                            || model.ArtistName.toLowerCase().contains(query)) {
                        filtered.add(model);
                    }
                }
                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                SongList = (ArrayList<SongInfoModel>) results.values;
                isSearch = SongList != fullList;
                // Panel states are kept by position, which the new rows no longer match.
                expandState.clear();
                notifyDataSetChanged();
            }
        };
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView songName, artistName, duration;
        private ImageView iv_artwork, expandArrow;
        private CardView card_view;
        private RelativeLayout expandableLayout;
        private LinearLayout PlaySongLayout, AddPlayListLayout, EditTag, RingtoneLayout, ShareLayout, DeleteLayout, topLayout;
        private SwipeLayout swipeLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            songName = itemView.findViewById(R.id.SongName);
            artistName = itemView.findViewById(R.id.ArtistName);
            duration = itemView.findViewById(R.id.duration);
            iv_artwork = itemView.findViewById(R.id.iv_artwork);
            expandArrow = itemView.findViewById(R.id.expandArrow);
            card_view = itemView.findViewById(R.id.card_view);
            expandableLayout = itemView.findViewById(R.id.expandableLayout);
            PlaySongLayout = itemView.findViewById(R.id.PlaySongLayout);
            AddPlayListLayout = itemView.findViewById(R.id.AddPlayListLayout);
            EditTag = itemView.findViewById(R.id.EditTag);
            RingtoneLayout = itemView.findViewById(R.id.RingtoneLayout);
            ShareLayout = itemView.findViewById(R.id.ShareLayout);
            DeleteLayout = itemView.findViewById(R.id.DeleteLayout);
            topLayout = itemView.findViewById(R.id.topLayout);
            swipeLayout = itemView.findViewById(R.id.swipeLayout);
        }
    }
}
