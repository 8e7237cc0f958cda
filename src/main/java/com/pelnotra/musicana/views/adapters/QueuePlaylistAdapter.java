/*
 * Binds the play queue to rows and applies ItemTouchHelper callbacks to that same list: onItemMove
 * rotates a song to its new index and onItemDismiss removes it, each then notifying the
 * RecyclerView and handing the changed list to QueuePlaylist.trackMoved. A drag begins from the
 * handle's touch listener through dragStartListener, and the holder's onItemSelected and
 * onItemClear highlight the dragged row and reset it. The list is shared with the caller, so edits
 * made here are the caller's edits.
 */
package com.pelnotra.musicana.views.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.presenters.ItemTouchHelperAdapter;
import com.pelnotra.musicana.presenters.ItemTouchHelperViewHolder;
import com.pelnotra.musicana.presenters.OnStartDragListener;
import com.pelnotra.musicana.presenters.SongClickListener;
import com.pelnotra.musicana.views.activity.QueuePlaylist;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Rows of the play queue. A tap plays the song, touching the handle starts a drag. Every move or
 * removal is saved at once through the queue screen's trackMoved.
 */
public class QueuePlaylistAdapter extends RecyclerView.Adapter<QueuePlaylistAdapter.ViewHolder> implements ItemTouchHelperAdapter {

    private Context context;
    /**
     * Edited in place by moves and removals; it is the same object the caller passed in.
     */
    private ArrayList<SongInfoModel> queueList;
    private OnStartDragListener dragStartListener;
    private SongClickListener listener;
    /**
     * Receives trackMoved after every move or removal.
     */
    private QueuePlaylist queuePlaylist;

    public QueuePlaylistAdapter(Context context, ArrayList<SongInfoModel> queueList, OnStartDragListener dragStartListener, SongClickListener listener, QueuePlaylist queuePlaylist) {
        this.context = context;
        this.queueList = queueList;
        this.dragStartListener = dragStartListener;
        this.listener = listener;
        this.queuePlaylist = queuePlaylist;
    }

    @Override
    public int getItemCount() {
        return queueList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.row_queue, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final SongInfoModel songInfoModel = queueList.get(position);
        holder.songName.setText(songInfoModel.SongName);
        holder.artistName.setText(songInfoModel.ArtistName);
        // Glide shows the placeholder while the artwork loads.
        Glide.with(context).load(songInfoModel.getAlbumIDArtwork())
                .apply(RequestOptions.placeholderOf(R.drawable.placeholder))
                .into(holder.art);

        holder.queueRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(songInfoModel, holder.getAdapterPosition(), holder.queueRow);
            }
        });

        // The drag starts as soon as the handle is touched down.
        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the first touch starts a drag; later move and up events are ignored here.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    dragStartListener.onStartDrag(holder, songInfoModel);
                }
                // The event is not consumed, so the handle's own touch handling still sees it.
                return false;
            }
        });
    }

    /**
     * Moves one song to its new place, shifting the songs in between by one, and saves the queue.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Adjacent swaps carry the song one step at a time: moving from 1 to 4 swaps (1,2), (2,3),
        // (3,4), ending with the song at 4 and the songs that were at 2 to 4 now at 1 to 3.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(queueList, i, i + 1);
            }
        } else {
            // The mirror case: moving from 4 to 1 swaps (4,3), (3,2), (2,1).
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(queueList, i, i - 1);
            }
        }
        // One notification for the single net move lets the view animate it rather than rebinding
        // all rows.
        notifyItemMoved(fromPosition, toPosition);
        queuePlaylist.trackMoved(queueList, fromPosition, toPosition);
        // Reports that the move was applied.
        return true;
    }

    /** Removes the song from the queue and saves it. */
    @Override
    public void onItemDismiss(int position) {
        queueList.remove(position);
        notifyItemRemoved(position);
        // The target passed is -1, an index no move produces, while moves always pass the new
        // position.
        queuePlaylist.trackMoved(queueList, position, -1);
    }

    /**
     * Nothing to do on drop: each move has already been saved as it happened.
     */
    @Override
    public void onDrop() {

    }

    /**
     * Holds the row's views; highlighted while dragged.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        private TextView songName, artistName;
        private ImageView art, dragHandle;
        private LinearLayout queueRow;

        public ViewHolder(View itemView) {
            super(itemView);
            songName = itemView.findViewById(R.id.queueSongName);
            artistName = itemView.findViewById(R.id.queueArtistName);
            art = itemView.findViewById(R.id.queueArt);
            dragHandle = itemView.findViewById(R.id.queueDragHandle);
            queueRow = itemView.findViewById(R.id.queue_row);
        }

        @Override
        public void onItemSelected() {
            // A fixed light grey replaces the row background while the drag lasts.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Colour 0 is fully transparent, clearing the drag highlight.
            itemView.setBackgroundColor(0);
        }
    }
}
