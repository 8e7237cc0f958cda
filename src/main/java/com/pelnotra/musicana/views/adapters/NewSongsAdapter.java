/*
 * Shows a list of SongInfoModel songs in a RecyclerView, using one row layout for the whole list
 * chosen by the view type given to the constructor. onCreateViewHolder maps that type to a layout
 * and to one of three holder classes. onBindViewHolder fills the holder's views and wires its
 * clicks to the SongClickListenerOnline, each time passing the clicked song, a position and the
 * full song list. Rows built with ViewHolder or ViewHolder2 have a details panel that
 * onClickButton animates open or shut. onClickButton records the result in expandState by adapter
 * position, and binding reads it back so a recycled row shows the state of the song it now
 * displays.
 */
package com.pelnotra.musicana.views.adapters;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.pelnotra.musicana.CardViewAnimation;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.presenters.SongClickListenerOnline;
import com.pelnotra.musicana.utils.Utility;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class NewSongsAdapter extends RecyclerView.Adapter {
    private ArrayList<SongInfoModel> NewSongsList = new ArrayList<>();
    private Context context;
    private SongClickListenerOnline listener;
    /**
     * getItemViewType returns this for every position, so all rows share one layout; it is unboxed
     * to int there, so it must not be null.
     */
    private Integer viewType;
    /**
     * Open or closed state of each row's details panel, keyed by adapter position; a position that
     * was never toggled reads as false, so rows start collapsed.
     */
    private SparseBooleanArray expandState = new SparseBooleanArray();
    private SparseBooleanArray expandState2 = new SparseBooleanArray();


    /**
     * The list is stored by reference, not copied, so changes the caller later makes to it appear
     * once the adapter is notified.
     */
    public NewSongsAdapter(ArrayList<SongInfoModel> newSongsList, Context context, SongClickListenerOnline listener , Integer viewType,RecyclerView bookmarkRecyclerView) {
        NewSongsList = newSongsList;
        this.context = context;
        this.listener = listener;
        this.viewType = viewType;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing on
        // size().
        return NewSongsList == null ? 0 :  NewSongsList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The position is ignored, so onCreateViewHolder receives this same value for every row.
        return viewType;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,@SuppressLint("RecyclerView") int position) {

        // Branches on the holder class that onCreateViewHolder built for the view type, so for a
        // given adapter the same branch runs on every bind.
        if (holder instanceof ViewHolder) {
            final SongInfoModel songInfoModel = NewSongsList.get(position);
            // Read on every bind so a recycled row takes this position's panel state instead of
            // keeping the state of the song it showed before.
            final boolean isExpanded = expandState.get(position);
            ((ViewHolder) holder).songName.setText(songInfoModel.SongName);
            ((ViewHolder) holder).artistName.setText(songInfoModel.ArtistName);
            ((ViewHolder) holder).duration.setText(String.valueOf(songInfoModel.duration));
            // The converted text replaces the raw duration written on the line above. The TextView
            // named iv_artwork in this layout then gets the 1-based rank, so position 0 shows "1".
            String songDuration = Utility.convertDuration(songInfoModel.getDuration());
            ((ViewHolder) holder).duration.setText(songDuration);
            ((ViewHolder) holder).iv_artwork.setText(String.valueOf(position + 1));
            ((ViewHolder) holder).bind(songInfoModel, listener);
            ((ViewHolder) holder).expandableLayout.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
            ((ViewHolder) holder).expandArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the panel using the position captured when this row was bound, which
                    // is also the key written into expandState.
                    onClickButton(((ViewHolder) holder).expandableLayout, position,((ViewHolder) holder).card_view  ,((ViewHolder) holder).expandArrow);
                }
            });
            ((ViewHolder) holder).PlaySongLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener gets the layout position read at click time together with the
                    // whole list; the panel is then toggled to its other state.
                    listener.playNow(songInfoModel, holder.getLayoutPosition(), NewSongsList);
                    onClickButton(((ViewHolder) holder).expandableLayout, position,((ViewHolder) holder).card_view,((ViewHolder) holder).expandArrow);
                }
            });
            ((ViewHolder) holder).AddPlayListLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same pattern as play: report the song, its current layout position and the
                    // list, then toggle the panel.
                    listener.addToPlaylist(songInfoModel,holder.getLayoutPosition() , NewSongsList);
                    onClickButton(((ViewHolder) holder).expandableLayout, position,((ViewHolder) holder).card_view,((ViewHolder) holder).expandArrow);
                }
            });

        }

        else if (holder instanceof ViewHolder3) {
            final SongInfoModel onStreamMusicModel = NewSongsList.get(position);
            // A song without artwork shows the placeholder. With a null model, neither image nor
            // name is set. ViewHolder3 rows have no expand state.
            if (onStreamMusicModel != null) {
                // Glide loads the artwork as a bitmap into the round image and shows the
                // placeholder drawable until the load completes.
                Glide.with(context)
                        .asBitmap()
                        .load(onStreamMusicModel.getAlbumIDArtwork())
                        .apply(new RequestOptions().placeholder(R.drawable.placeholder))
                        .into(((ViewHolder3) holder).favSongIV);
                ((ViewHolder3) holder).favSongTV.setText(onStreamMusicModel.getSongName());
            }
            ((ViewHolder3) holder).bind(onStreamMusicModel, listener);
        }

        else if (holder instanceof ViewHolder2) {
            final SongInfoModel songInfoModel = NewSongsList.get(position);
            // Shares expandState with the ViewHolder branch, keyed the same way by adapter
            // position.
            final boolean isExpanded = expandState.get(position);
            // Any exception while setting the text or starting the image load is caught and
            // dropped, so the click handlers and panel visibility below are still set.
            try {
                ((ViewHolder2) holder).songName.setText(songInfoModel.SongName);
                ((ViewHolder2) holder).artistName.setText(songInfoModel.ArtistName);
                ((ViewHolder2) holder).duration.setText(String.valueOf(songInfoModel.duration));
                String songDuration = Utility.convertDuration(songInfoModel.getDuration());
                ((ViewHolder2) holder).duration.setText(songDuration);
                // Same artwork loading as the ViewHolder3 branch, into this layout's round image.
                Glide.with(context)
                        .asBitmap()
                        .load(songInfoModel.getAlbumIDArtwork())
                        .apply(new RequestOptions().placeholder(R.drawable.placeholder))
                        .into(((ViewHolder2) holder).iv_artwork);
            } catch (Exception e) {
            }
            ((ViewHolder2) holder).bind(songInfoModel, listener);
            ((ViewHolder2) holder).expandableLayout.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
            ((ViewHolder2) holder).expandArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickButton(((ViewHolder2) holder).expandableLayout, position,((ViewHolder2) holder).card_view,((ViewHolder2) holder).expandArrow);
                }
            });

            ((ViewHolder2) holder).PlaySongLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.playNow(songInfoModel, holder.getLayoutPosition(), NewSongsList);
                    onClickButton(((ViewHolder2) holder).expandableLayout, position,((ViewHolder2) holder).card_view,((ViewHolder2) holder).expandArrow);
                }
            });
            ((ViewHolder2) holder).AddPlayListLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.addToPlaylist(songInfoModel,holder.getLayoutPosition() , NewSongsList);
                    onClickButton(((ViewHolder2) holder).expandableLayout, position,((ViewHolder2) holder).card_view,((ViewHolder2) holder).expandArrow);
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 1 gives row_play_online with ViewHolder, 5 gives row_fav_song with
        // ViewHolder3, 2 gives activity_fav_songs with ViewHolder2, and any other value gives
        // row_online_search_result, also with ViewHolder2.
        if(viewType == 1){
            // Passing false for attachToRoot leaves attaching the view to the RecyclerView, while
            // still using parent for layout parameters.
            View itemView = LayoutInflater.from(context).inflate(R.layout.row_play_online, parent, false);
            return new ViewHolder(itemView);
        }
        else if (viewType == 5){
            View itemView = LayoutInflater.from(context).inflate(R.layout.row_fav_song, parent, false);
            return new ViewHolder3(itemView);
        }
        else if(viewType == 2){
            View itemView = LayoutInflater.from(context).inflate(R.layout.activity_fav_songs, parent, false);
            return new ViewHolder2(itemView);
        }
        else{
            View itemView = LayoutInflater.from(context).inflate(R.layout.row_online_search_result, parent, false);
            return new ViewHolder2(itemView);
        }

    }

    /**
     * Row with a round artwork image, song text and a collapsible panel holding play and
     * add-to-playlist areas; it is built from two different layouts and looks up the same ids in
     * either.
     */
    public class ViewHolder2 extends RecyclerView.ViewHolder {

        private TextView songName, artistName, duration;
        private ImageView expandArrow;
        private CircleImageView iv_artwork;
        private RelativeLayout expandableLayout;
        private CardView card_view;
        private LinearLayout PlaySongLayout,AddPlayListLayout;

        public ViewHolder2(View itemView) {
            super(itemView);
            songName = itemView.findViewById(R.id.SongName);
            artistName = itemView.findViewById(R.id.ArtistName);
            duration = itemView.findViewById(R.id.duration);
            iv_artwork = itemView.findViewById(R.id.iv_artwork);
            expandableLayout = itemView.findViewById(R.id.expandableLayout);
            card_view = itemView.findViewById(R.id.card_view);
            expandArrow = itemView.findViewById(R.id.expandArrow);
            PlaySongLayout = itemView.findViewById(R.id.PlaySongLayout);
            AddPlayListLayout = itemView.findViewById(R.id.AddPlayListLayout);
        }

        /**
         * A click anywhere on the row reports the song with getLayoutPosition() read at click
         * time, so the position follows the row if items have moved since binding.
         */
        public void bind(SongInfoModel onStreamMusicModel, SongClickListenerOnline onStreamMusicListener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStreamMusicListener.onClick(onStreamMusicModel,getLayoutPosition(), NewSongsList);
                }
            });
        }
    }

    /**
     * Same fields and ids as ViewHolder2, except iv_artwork is a TextView, which onBindViewHolder
     * fills with the row number instead of an image.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView songName, artistName, duration, iv_artwork;
        private ImageView expandArrow;
        private RelativeLayout expandableLayout;
        private CardView card_view;
        private LinearLayout PlaySongLayout,AddPlayListLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            songName = itemView.findViewById(R.id.SongName);
            artistName = itemView.findViewById(R.id.ArtistName);
            duration = itemView.findViewById(R.id.duration);
            iv_artwork = itemView.findViewById(R.id.iv_artwork);
            expandableLayout = itemView.findViewById(R.id.expandableLayout);
            card_view = itemView.findViewById(R.id.card_view);
            expandArrow = itemView.findViewById(R.id.expandArrow);
            PlaySongLayout = itemView.findViewById(R.id.PlaySongLayout);
            AddPlayListLayout = itemView.findViewById(R.id.AddPlayListLayout);
        }

        public void bind(SongInfoModel onStreamMusicModel, SongClickListenerOnline listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(onStreamMusicModel,getLayoutPosition(), NewSongsList);
                }
            });
        }
    }

    /**
     * Compact row with only an image and a title and no expandable panel, so onClickButton is
     * never used for it.
     */
    private class ViewHolder3 extends RecyclerView.ViewHolder {
        private CircleImageView favSongIV;
        private TextView favSongTV;

        public ViewHolder3(View itemView) {
            super(itemView);
            favSongIV = itemView.findViewById(R.id.favSongIV);
            favSongTV = itemView.findViewById(R.id.favSongTV);
        }

        /**
         * The click handler is set even when the model is null, and the listener then receives
         * null as the song.
         */
        public void bind(SongInfoModel onStreamMusicModel, SongClickListenerOnline listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(onStreamMusicModel,getLayoutPosition(),NewSongsList);
                }
            });
        }
    }
    /**
     * Chooses the direction from the panel's current visibility, not from expandState, so it flips
     * whatever the row shows. Collapsing rotates the arrow from 180 to 0 degrees and sets card
     * elevation to 0. Expanding rotates it from 0 to 180, sets elevation to 10 and gives the panel
     * 50 px of top padding. Each branch then stores the new state under position for later binds.
     */
    private void onClickButton(final RelativeLayout expandableLayout,int position,CardView card_view,ImageView expandArrow) {
        if (expandableLayout.getVisibility() == View.VISIBLE) {
            CardViewAnimation initialcard = new CardViewAnimation(context);
            initialcard.collapse(expandableLayout);
            ObjectAnimator animator = initialcard.createRotateAnimator(expandArrow, 180f, 0f);
            animator.start();
            card_view.setCardElevation(0);
            expandState.put(position, false);
        } else {
            CardViewAnimation initialcard = new CardViewAnimation(context);
            initialcard.expand(expandableLayout);
            ObjectAnimator animator = initialcard.createRotateAnimator(expandArrow, 0f, 180f);
            animator.start();
            card_view.setCardElevation(10);
            expandState.put(position, true);
            expandableLayout.setPadding(0,50,0,0);
        }
    }
}
