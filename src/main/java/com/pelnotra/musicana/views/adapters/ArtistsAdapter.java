/*
 * Binds artists to rows showing the name and one line of album and track counts. getFilter swaps
 * shownList between the caller's list and a filtered copy built from it, and notifyDataSetChanged
 * redraws after each swap. Clicks pass the bound model and the adapter position read at click
 * time, so during a search that position indexes the filtered rows, not the caller's list.
 */
package com.pelnotra.musicana.views.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.ArtistsModel;

import java.util.ArrayList;

/**
 * Artist rows of the Artists tab. Without a search the rows are the caller's list itself, so its
 * re-sorting shows after a notify call; a search shows a filtered copy.
 */
public class ArtistsAdapter extends RecyclerView.Adapter<ArtistsAdapter.ArtistsHolder> implements Filterable {

    private Context context;
    /**
     * The source for every filter run; it is never modified here.
     */
    private ArrayList<ArtistsModel> artistList;
    /**
     * Starts as the very same object as artistList and returns to it on an empty query.
     */
    private ArrayList<ArtistsModel> shownList;
    private RecyclerItemClickListener listener;

    public ArtistsAdapter(Context context, ArrayList<ArtistsModel> artistList, RecyclerItemClickListener listener) {
        this.context = context;
        this.artistList = artistList;
        this.shownList = artistList;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return shownList.size();
    }

    @NonNull
    @Override
    public ArtistsHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_artist, viewGroup, false);
        return new ArtistsHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ArtistsHolder holder, int position) {
        final ArtistsModel artistsModel = shownList.get(position);
        holder.artistName.setText(artistsModel.getArtistsName());
        // Two localized strings joined by a middle dot: an artist with 3 albums and 27 tracks
        // formats 3 into adapter_albums_count and 27 into adapter_tracks_count.
        holder.artistCounts.setText(context.getString(R.string.adapter_albums_count, artistsModel.getArtistAlbums())
                + " · " + context.getString(R.string.adapter_tracks_count, artistsModel.getArtistTracks()));
        holder.artistRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickListener(artistsModel, holder.getAdapterPosition());
            }
        });
    }

    /**
     * Matches artist names, ignoring case (the caller passes the query as typed). An empty query
     * shows the whole list again.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // The same list object is returned, not a copy, so after clearing the search
                // shownList is the caller's list again and its later re-sorting shows.
                if (constraint == null || constraint.length() == 0) {
                    results.values = artistList;
                    return results;
                }
                // Both the query and each name are lower-cased the same way, so "BEA" matches an
                // artist named "The Beatles".
                String query = constraint.toString().toLowerCase();
                // A fresh list on each run, so an earlier search result is never altered and
                // artistList keeps its order and contents.
                ArrayList<ArtistsModel> filtered = new ArrayList<>();
                for (ArtistsModel artistsModel : artistList) {
                    if (artistsModel.getArtistsName().toLowerCase().contains(query)) {
                        filtered.add(artistsModel);
                    }
                }
                results.values = filtered;
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Android's Filter runs performFiltering off the main thread but calls
                // publishResults on it, so shownList is only replaced where the RecyclerView reads
                // it.
                shownList = (ArrayList<ArtistsModel>) results.values;
                // The rows change arbitrarily between searches, so a full refresh is used instead
                // of per-item notifications.
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Caches the row's views once per inflated layout so binding does no lookups.
     */
    public class ArtistsHolder extends RecyclerView.ViewHolder {
        TextView artistName, artistCounts;
        LinearLayout artistRow;

        public ArtistsHolder(View itemView) {
            super(itemView);
            artistName = itemView.findViewById(R.id.artistName);
            artistCounts = itemView.findViewById(R.id.artistCounts);
            artistRow = itemView.findViewById(R.id.artist_row);
        }
    }

    /**
     * Implemented by the Artists tab: opens the tapped artist.
     */
    public interface RecyclerItemClickListener {
        void onClickListener(ArtistsModel artistsModel, int position);
    }
}
