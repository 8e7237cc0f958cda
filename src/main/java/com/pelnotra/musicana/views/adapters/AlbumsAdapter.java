package com.pelnotra.musicana.views.adapters;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.AlbumsModel;

import java.util.ArrayList;

/**
 * Album tiles of the Albums grid. The tapped tile's cover is handed to the listener for the
 * shared-element transition (its transition name is set in row_album). Without a search the tiles
 * are the caller's list itself; a search shows a filtered copy.
 */
public class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.AlbumsHolder> implements Filterable {

    private AppCompatActivity activity;
    private ArrayList<AlbumsModel> albumsList;
    private ArrayList<AlbumsModel> shownList;
    private RecyclerItemClickListener listener;

    public AlbumsAdapter(ArrayList<AlbumsModel> albumsList, AppCompatActivity activity, RecyclerItemClickListener listener) {
        this.albumsList = albumsList;
        this.shownList = albumsList;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return shownList.size();
    }

    @NonNull
    @Override
    public AlbumsHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.row_album, viewGroup, false);
        return new AlbumsHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AlbumsHolder holder, int position) {
        final AlbumsModel albumsModel = shownList.get(position);
        holder.albumName.setText(albumsModel.getAlbumName());
        holder.albumArtist.setText(albumsModel.getArtistname());
        // The art is a content URI, a downloaded file's path, or null while a download runs; null
        // and unreadable art both show the placeholder.
        AdaptiveCaption.load(activity, albumsModel.getAlbumArt(), holder.albumArt, holder.albumCaption);
        holder.albumTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickListener(albumsModel, holder.albumArt, holder.getAdapterPosition());
            }
        });
    }

    /**
     * Matches album and artist names, ignoring case (the caller passes the query as typed). An
     * empty query shows the whole list again.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint == null || constraint.length() == 0) {
                    results.values = albumsList;
                    return results;
                }
                String query = constraint.toString().toLowerCase();
                ArrayList<AlbumsModel> filtered = new ArrayList<>();
                for (AlbumsModel albumsModel : albumsList) {
                    if (albumsModel.getAlbumName().toLowerCase().contains(query)
                            || albumsModel.getArtistname().toLowerCase().contains(query)) {
                        filtered.add(albumsModel);
                    }
                }
                results.values = filtered;
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shownList = (ArrayList<AlbumsModel>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public class AlbumsHolder extends RecyclerView.ViewHolder {
        ImageView albumArt;
        TextView albumName, albumArtist;
        LinearLayout albumTile, albumCaption;

        public AlbumsHolder(View itemView) {
            super(itemView);
            albumArt = itemView.findViewById(R.id.albumArt);
            albumName = itemView.findViewById(R.id.albumName);
            albumArtist = itemView.findViewById(R.id.albumArtist);
            albumTile = itemView.findViewById(R.id.album_tile);
            albumCaption = itemView.findViewById(R.id.albumCaption);
        }
    }

    /**
     * Implemented by the Albums tab: opens the tapped album, animating from its cover.
     */
    public interface RecyclerItemClickListener {
        void onClickListener(AlbumsModel albumsModel, ImageView imageView, int position);
    }
}
