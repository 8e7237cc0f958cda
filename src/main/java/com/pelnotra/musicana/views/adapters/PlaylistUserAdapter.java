/*
 * Displays the songs of one user playlist as swipeable, draggable cards and forwards every row
 * action to the host through callbacks. Each card has an action panel that opens and closes on
 * demand. Its open or closed state is kept per position in expandState, so a recycled row gets the
 * right state back when it is bound again. Pressing the drag handle starts a drag through
 * OnStartDragListener. A drag updates the shared SongList with onItemMove, which then passes the
 * new order to PlayListUser.trackMoved. Swipe and delete clicks go to the swipeToDelete callback,
 * and menu actions go to SongClickListener.
 */
package com.pelnotra.musicana.views.adapters;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.pelnotra.musicana.CardViewAnimation;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.presenters.ItemTouchHelperAdapter;
import com.pelnotra.musicana.presenters.ItemTouchHelperViewHolder;
import com.pelnotra.musicana.presenters.OnStartDragListener;
import com.pelnotra.musicana.presenters.SongClickListener;
import com.pelnotra.musicana.utils.Utility;
import com.pelnotra.musicana.views.activity.PlayListUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

public class PlaylistUserAdapter extends RecyclerView.Adapter<PlaylistUserAdapter.ViewHolder> implements ItemTouchHelperAdapter {


    private Context context;
    /**
     * This holds the caller's list itself, not a copy, because the constructor replaces the empty
     * default with that reference. Reordering or removing items here also changes the caller's
     * list.
     */
    private ArrayList<SongInfoModel> SongList = new ArrayList<>();
    /**
     * Maps an adapter position to whether its action panel is open. SparseBooleanArray.get returns
     * false for a key it does not hold, so every row starts collapsed.
     */
    private SparseBooleanArray expandState = new SparseBooleanArray();
    private SongClickListener listener;
    private final OnStartDragListener mDragStartListener;
    private  swipeToDelete deleteListener;

    public PlaylistUserAdapter(Context context, ArrayList<SongInfoModel> SongList, OnStartDragListener dragStartListener, SongClickListener clickListener,  swipeToDelete swipeListener) {
        this.context = context;
        this.SongList = SongList;
        this.listener = clickListener;
        mDragStartListener = dragStartListener;
        deleteListener = swipeListener;

    }


    /**
     * Opens or closes the action panel based on whether it is visible now. Closing flattens the
     * card to elevation 0, stores false for pos and collapses the panel. Opening raises the card
     * to elevation 10, stores true, expands the panel and adds 50 px of top padding. The stored
     * flag is read back in onBindViewHolder.
     */
    private void onClickButton(final RelativeLayout listLayout, int pos, CardView card_view) {
        if (listLayout.getVisibility() == View.VISIBLE) {
            card_view.setCardElevation(0);
            expandState.put(pos, false);
            CardViewAnimation anim = new CardViewAnimation(context);
            anim.collapse(listLayout);


        } else {
            card_view.setCardElevation(10);

            expandState.put(pos, true);
            final CardViewAnimation anim = new CardViewAnimation(context);
            anim.expand(listLayout);
            listLayout.setPadding(0, 50, 0, 0);

        }


    }

    @Override
    public int getItemCount() {
        return (SongList.size());
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final SongInfoModel songInfoModel = SongList.get(position);

        // This restores the panel state saved for this position, because a recycled holder may
        // still show another row's panel.
        boolean isExpanded = expandState.get(position);
        holder.expandableLayout.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        holder.songName.setText(songInfoModel.SongName);
        holder.artistName.setText(songInfoModel.ArtistName);


        holder.duration.setText(String.valueOf(songInfoModel.duration));
        // The formatted duration replaces the raw number set on the line above, so the formatted
        // text is what the user sees.
        String convertedDuration = Utility.convertDuration(songInfoModel.getDuration());
        holder.duration.setText(convertedDuration);
        // Shows the placeholder drawable until the album artwork loads, and keeps it if the load
        // fails.
        Picasso.get().load(songInfoModel.getAlbumIDArtwork()).placeholder(R.drawable.placeholder).into(holder.iv_artwork);
        Picasso.get().load(R.mipmap.drag).into(holder.expandArrow);
        // Sets the click and long-click listeners on the top layout. The actions below are wired
        // straight to their views.
        holder.bind(songInfoModel, listener);

        // A drag starts as soon as the finger goes down on the handle. Returning false leaves the
        // event unconsumed, so the view's normal touch handling still runs.
        holder.expandArrow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder,songInfoModel);
                }
                return false;
            }
        });

        // Swipe row revealing the delete button from the left edge
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        // Uses the bottom_wrapper view, which holds the delete button, as the content that the
        // swipe reveals.
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));

        // Only one swipe direction is enabled on this row.
        holder.swipeLayout.setRightSwipeEnabled(true);

        holder.swipeLayout.setLeftSwipeEnabled(false);
        holder.swipeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the position when the click happens, not at bind time, so the callback
                // gets the row's current index even after drags have moved it.
                deleteListener.swipeTodelete(holder.topLayout, holder.getLayoutPosition(), holder.swipeLayout);

            }


        });

        holder.deleteSongPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the song, the swipe layout and the current position, so the host can
                // delete the song and close the swipe.
                deleteListener.deleteSong(songInfoModel,holder.swipeLayout,holder.getLayoutPosition());

            }
        });


        //expand layout action
        holder.PlaySongLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts playback first and then toggles the panel. Each menu action below follows
                // the same pattern, so the panel closes after the user picks an action.
                listener.playNow(songInfoModel, holder.getLayoutPosition());
                // The panel state is stored under the current layout position, as the listener
                // receives it.
                onClickButton(holder.expandableLayout, holder.getLayoutPosition(), holder.card_view);
            }
        });

        holder.AddPlayListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.addToPlaylist(songInfoModel);
                onClickButton(holder.expandableLayout, holder.getLayoutPosition(), holder.card_view);

            }
        });
        holder.EditTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.editTags(songInfoModel);
                onClickButton(holder.expandableLayout, holder.getLayoutPosition(), holder.card_view);

            }
        });
        holder.RingtoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.setRingtone(songInfoModel);
                onClickButton(holder.expandableLayout, holder.getLayoutPosition(), holder.card_view);

            }
        });
        holder.ShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.shareSong(songInfoModel);
                onClickButton(holder.expandableLayout, holder.getLayoutPosition(), holder.card_view);

            }
        });
        holder.DeleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                listener.deleteSong(songInfoModel,holder.getLayoutPosition());
                // Flattens the card before the toggle. This matters on the opening branch, which
                // would otherwise raise the card to elevation 10.
                holder.card_view.setCardElevation(0);
                onClickButton(holder.expandableLayout, holder.getLayoutPosition(), holder.card_view);

            }
        });
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The view is inflated with attachToRoot set to false, because RecyclerView attaches item
        // views itself.
        View v = LayoutInflater.from(context).inflate(R.layout.row_song, viewGroup, false);
        return new ViewHolder(v);
    }


    /**
     * Holds the views of one row_song card. It also reacts to the drag highlight callbacks from
     * ItemTouchHelperViewHolder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder{


        private TextView songName, artistName, duration;
        private ImageView iv_artwork, expandArrow,deleteSongPlaylist;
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
            expandableLayout = itemView.findViewById(R.id.expandableLayout);
            card_view = itemView.findViewById(R.id.card_view);
            expandArrow = itemView.findViewById(R.id.expandArrow);
            PlaySongLayout = itemView.findViewById(R.id.PlaySongLayout);
            AddPlayListLayout = itemView.findViewById(R.id.AddPlayListLayout);
            EditTag = itemView.findViewById(R.id.EditTag);
            RingtoneLayout = itemView.findViewById(R.id.RingtoneLayout);
            ShareLayout = itemView.findViewById(R.id.ShareLayout);
            DeleteLayout = itemView.findViewById(R.id.DeleteLayout);
            swipeLayout = itemView.findViewById(R.id.swipeLayout);
            deleteSongPlaylist = itemView.findViewById(R.id.deleteSongPlaylist);
            topLayout = itemView.findViewById(R.id.topLayout);

        }

        /**
         * A tap on the top area reports the song, its current position and the tapped view to
         * clickListener. A long press toggles the action panel instead, and returning true
         * consumes it so no tap follows.
         */
        public void bind(final SongInfoModel songInfoModel, final SongClickListener clickListener) {

            this.topLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onClick(songInfoModel, getLayoutPosition(), topLayout);
                }
            });
            this.topLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onClickButton(expandableLayout, getLayoutPosition(), card_view);
                    return true;
                }
            });
        }

        @Override
        public void onItemSelected() {
            // Turns the row light gray while it is picked up for a drag.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Color value 0 is fully transparent, which clears the drag highlight.
            itemView.setBackgroundColor(0);
        }
    }
    /**
     * Moves one song by swapping it with each neighbour in turn, which shifts the songs in between
     * by one place. For example, moving from 1 to 3 in [A,B,C,D] swaps (1,2) and then (2,3),
     * giving [A,C,D,B]. Moving back from 3 to 1 swaps (3,2) and then (2,1). Returning true tells
     * the touch helper that the move was accepted.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swap the songs and persist the new order
        ContentResolver resolver = context.getContentResolver();
        // The list is reordered and RecyclerView is told about it only when both indices are below
        // the list size.
        if (fromPosition < SongList.size() && toPosition < SongList.size()) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(SongList, i, i + 1);

                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(SongList, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }
        // Receives the list after the swaps, together with the content resolver, so the new order
        // can be saved.
        PlayListUser.trackMoved(fromPosition, toPosition, resolver, SongList);
        return true;
    }



    @Override
    public void onDrop() {


    }

    /**
     * Removes the swiped song from the shared list. notifyItemRemoved lets RecyclerView animate
     * only that row instead of rebinding all of them.
     */
    @Override
    public void onItemDismiss(int position) {


            SongList.remove(position);
            notifyItemRemoved(position);

    }
    /**
     * Implemented by the host to handle a tap on a swipe row and a press on its revealed delete
     * button.
     */
    public interface swipeToDelete
    {
        void swipeTodelete(LinearLayout topLayout, int pos, SwipeLayout swipeLayout);
        void deleteSong(SongInfoModel songInfoModel, SwipeLayout swipeLayout,int pos);

    }

}
