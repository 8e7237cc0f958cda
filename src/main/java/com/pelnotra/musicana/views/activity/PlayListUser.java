package com.pelnotra.musicana.views.activity;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.LinearLayout;

import com.daimajia.swipe.SwipeLayout;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.presenters.ItemTouchHelperViewHolder;
import com.pelnotra.musicana.presenters.OnStartDragListener;
import com.pelnotra.musicana.views.adapters.PlaylistUserAdapter;

import java.util.ArrayList;

/**
 * Lists the songs of one user playlist in play order, opened from the playlists tab. A row is
 * reordered by dragging its handle, which moves the song in the MediaStore playlist too, and a
 * row swiped open shows a button that removes the song from the playlist (the file stays).
 */
public class PlayListUser extends SongListActivity implements OnStartDragListener, PlaylistUserAdapter.swipeToDelete {
    /**
     * The playlist shown last. trackMoved is called by the adapter without a playlist id, so the
     * id is kept here; only one playlist screen is in front at a time.
     */
    private static int playListID;

    private PlaylistUserAdapter playlistUserAdapter;
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Called by the adapter after each step of a drag, once it has moved the song in its list
     * (which is this screen's SongList). Moves the same song in the stored playlist, so the play
     * order matches the rows.
     */
    public static void trackMoved(int fromPosition, int toPosition, ContentResolver resolver, ArrayList<SongInfoModel> songList) {
        MediaStore.Audio.Playlists.Members.moveItem(resolver, playListID, fromPosition, toPosition);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_playlist_user;
    }

    @Override
    protected String getIdColumn() {
        // A member row's _ID is its place in the playlist table; the song's id is AUDIO_ID.
        return MediaStore.Audio.Playlists.Members.AUDIO_ID;
    }

    @Override
    protected Cursor querySongs(String[] projection) {
        // Sent as an int, the MediaStore id of the playlist.
        playListID = getIntent().getIntExtra("playListID", 0);
        return getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playListID),
                projection, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
    }

    @Override
    protected void showHeader() {
        headerText.setText(getIntent().getStringExtra("playlistName"));
    }

    /**
     * The adapter reorders and removes rows in SongList itself, so positions handed to playAudio
     * always index what is shown.
     */
    @Override
    protected void showSongs(RecyclerView list) {
        playlistUserAdapter = new PlaylistUserAdapter(PlayListUser.this, SongList, this, this, this);

        // Drags start only from a row's handle (onStartDrag); swiping is done by the row's
        // SwipeLayout, not by the touch helper.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return playlistUserAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // No swipe directions are enabled.
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
                    ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                if (viewHolder instanceof ItemTouchHelperViewHolder) {
                    ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
                }
                playlistUserAdapter.onDrop();
            }
        };
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(list);
        list.setAdapter(playlistUserAdapter);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder, SongInfoModel songInfoModel) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * A tap on a swiped row closes it again.
     */
    @Override
    public void swipeTodelete(LinearLayout topLayout, int pos, SwipeLayout swipeLayout) {
        swipeLayout.close(true);
    }

    /**
     * The delete button of a swiped row: removes the song from this playlist in the MediaStore,
     * then from the rows. The audio file is kept.
     */
    @Override
    public void deleteSong(SongInfoModel songInfoModel, SwipeLayout swipeLayout, int pos) {
        Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playListID);
        getContentResolver().delete(membersUri, MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?",
                new String[]{String.valueOf(songInfoModel.getSongID())});
        swipeLayout.close(false);
        playlistUserAdapter.onItemDismiss(pos);
    }

    @Override
    public void OnLongClick(SongInfoModel model, int position, LinearLayout linearLayout) {
        // Not called: a long press on a row opens its action panel in the adapter.
    }
}
