/*
 * Binds an artist's album list to tiles: each bind sets the album name, then position 0 is reset
 * to a bare placeholder with no count and no caption colour, while every other position gets its
 * song count and hands cover and caption to AdaptiveCaption.load. Taps pass the bound model, the
 * position read at click time and the cover view to the listener, which opens all songs or an
 * album.
 */
package com.pelnotra.musicana.views.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.ArtistSongModel;

import java.util.ArrayList;

/**
 * Album tiles of an artist's screen. Position 0 holds the "All Songs" tile, made from a title
 * alone: it shows only that title over the placeholder.
 */
public class ArtistSongAdapter extends RecyclerView.Adapter<ArtistSongAdapter.ArtistSongHolder> {

    /**
     * Held by reference, not copied, so changes the caller makes to this list show after a notify
     * call.
     */
    private ArrayList<ArtistSongModel> artistSongList;
    private Context context;
    private itemClickListener listener;

    public ArtistSongAdapter(ArrayList<ArtistSongModel> artistSongList, Context context, itemClickListener listener) {
        this.artistSongList = artistSongList;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return artistSongList.size();
    }

    @NonNull
    @Override
    public ArtistSongHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_artist_album, viewGroup, false);
        return new ArtistSongHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ArtistSongHolder holder, int position) {
        final ArtistSongModel artistSongModel = artistSongList.get(position);
        holder.albumName.setText(artistSongModel.getAlbumName());
        // A recycled album tile reaching position 0 must lose everything its album set: clearing
        // the Glide request cancels any load still pending for this view, so a late cover cannot
        // replace the placeholder, and the null background drops the old swatch colour.
        if (position == 0) {
            holder.songCount.setText("");
            Glide.with(context).clear(holder.albumArt);
            holder.albumArt.setImageResource(R.drawable.placeholder);
            holder.caption.setBackground(null);
        } else {
            // The count comes from the adapter_songs_count string with getTotSongs as its
            // argument, so a model with 12 songs formats 12 into that string.
            holder.songCount.setText(context.getString(R.string.adapter_songs_count, artistSongModel.getTotSongs()));
            AdaptiveCaption.load(context, artistSongModel.getAlbumArt(), holder.albumArt, holder.caption);
        }
        holder.tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind, so it still
                // indexes the current row after items shift; the cover view goes along for the
                // caller's transition.
                listener.onClick(artistSongModel, holder.getAdapterPosition(), holder.albumArt);
            }
        });
    }

    public class ArtistSongHolder extends RecyclerView.ViewHolder {
        ImageView albumArt;
        TextView albumName, songCount;
        LinearLayout tile, caption;

        public ArtistSongHolder(View itemView) {
            super(itemView);
            albumArt = itemView.findViewById(R.id.artistAlbumArt);
            albumName = itemView.findViewById(R.id.artistAlbumName);
            songCount = itemView.findViewById(R.id.artistAlbumSongs);
            tile = itemView.findViewById(R.id.artist_album_tile);
            caption = itemView.findViewById(R.id.artistAlbumCaption);
        }
    }

    /**
     * Implemented by the artist's screen: position 0 opens all songs, any other an album.
     */
    public interface itemClickListener {
        /**
         * Argument order differs from the other adapters' listeners: position comes before the
         * view.
         */
        void onClick(ArtistSongModel artistSongModel, int position, ImageView imageView);
    }
}
