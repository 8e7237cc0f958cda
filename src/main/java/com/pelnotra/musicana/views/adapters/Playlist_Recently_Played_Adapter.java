/*
 * Lists recently played songs in row_song rows, with each song's name, artist, formatted duration
 * and album artwork. It keeps the caller's list by reference and treats a null list as empty. The
 * rows do nothing when clicked. Artwork is loaded through Glide tied to the context given to the
 * constructor.
 */
package com.pelnotra.musicana.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.utils.Utility;

import java.util.ArrayList;

public class Playlist_Recently_Played_Adapter extends RecyclerView.Adapter<Playlist_Recently_Played_Adapter.ViewHolder> {
    ArrayList<SongInfoModel> songs = new ArrayList<>();
    Context context;

    public Playlist_Recently_Played_Adapter(ArrayList<SongInfoModel> songs, Context context) {
        this.songs = songs;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so binding is never attempted against it.
        return (songs==null)?0:songs.size();

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final  SongInfoModel songInfoModel = songs.get(position);
        holder.songName.setText(songInfoModel.SongName);
        holder.artistName.setText(songInfoModel.ArtistName);

        // This text is overwritten right away by the formatted duration below. Only the formatted
        // value stays on screen.
        holder.duration.setText(String.valueOf(songInfoModel.duration));
        String convertedDuration = Utility.convertDuration(songInfoModel.getDuration());
        holder.duration.setText(convertedDuration);
        Glide.with(context).load(songInfoModel.getAlbumIDArtwork()).into(holder.iv_artwork);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The view is inflated with attachToRoot set to false, because RecyclerView attaches each
        // row itself.
        View v = LayoutInflater.from(context).inflate(R.layout.row_song, viewGroup, false);
        return new ViewHolder(v);
    }

    /**
     * Holds the row's name, artist and duration views and its artwork image. These are the only
     * parts of row_song this adapter changes.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {


        TextView songName, artistName, duration;
        private ImageView iv_artwork;
        public ViewHolder(View itemView) {
            super(itemView);
            songName = itemView.findViewById(R.id.SongName);
            artistName = itemView.findViewById(R.id.ArtistName);
            duration = itemView.findViewById(R.id.duration);
            iv_artwork = itemView.findViewById(R.id.iv_artwork);
        }
    }
}
