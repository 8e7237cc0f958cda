package com.pelnotra.musicana.views.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.PlaylistsModel;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.presenters.ItemTouchHelperViewHolder;
import com.pelnotra.musicana.presenters.OnStartDragListener;
import com.pelnotra.musicana.presenters.SongClickListener;
import com.pelnotra.musicana.utils.SongMenuOptions;
import com.pelnotra.musicana.views.adapters.PlaylistUserAdapter;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

/**
 * Lists the songs of one user playlist in play order, opened from the playlists tab. A row is
 * reordered by dragging its handle, which moves the song in the MediaStore playlist too, and a
 * row swiped open shows a button that removes the song from the playlist (the file stays).
 */
public class PlayListUser extends BaseActivity implements OnStartDragListener, SongClickListener,
        PlaylistUserAdapter.swipeToDelete, SlidingUpPanelLayout.PanelSlideListener {
    /**
     * The playlist shown last. trackMoved is called by the adapter without a playlist id, so the
     * id is kept here; only one playlist screen is in front at a time.
     */
    private static int playListID;

    private FastScrollRecyclerView recyclerView_playlist_user;
    private TextView headerText;
    private String playlistName;

    private PlaylistUserAdapter adapter;
    private ItemTouchHelper mItemTouchHelper;
    private ArrayList<SongInfoModel> SongList = new ArrayList<>();
    private ArrayList<PlaylistsModel> playlistfull = new ArrayList<>();
    private SongMenuOptions songMenuOptions;
    private boolean isPaused = false;

    /**
     * Collapses the sliding panel on a slide-down broadcast while this screen is in front.
     */
    BroadcastReceiver slidePanelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.pelnotra.musicana.ACTION_SLIDE_UP")) {
                // Nothing to do when the panel slides up
            } else if (intent.getAction().equals("com.pelnotra.musicana.ACTION_SLIDE_DOWN")) {
                if (!isPaused)
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private void registerPlayListUserReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnotra.musicana.ACTION_SLIDE_UP");
        filter.addAction("com.pelnotra.musicana.ACTION_SLIDE_DOWN");
        LocalBroadcastManager.getInstance(this).registerReceiver(slidePanelReceiver, filter);
    }

    /**
     * Called by the adapter after each step of a drag, once it has moved the song in its list
     * (which is this screen's SongList). Moves the same song in the stored playlist, so the play
     * order matches the rows.
     */
    public static void trackMoved(int fromPosition, int toPosition, ContentResolver resolver, ArrayList<SongInfoModel> songList) {
        MediaStore.Audio.Playlists.Members.moveItem(resolver, playListID, fromPosition, toPosition);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen's layout goes into the container of the content view set by super.onCreate.
        FrameLayout container = findViewById(R.id.container);
        container.addView(LayoutInflater.from(this).inflate(R.layout.activity_playlist_user, null));

        headerText = findViewById(R.id.headerText);
        recyclerView_playlist_user = findViewById(R.id.recyclerView_playlist_user);

        songMenuOptions = new SongMenuOptions(PlayListUser.this);

        registerPlayListUserReceiver();

        // Sent as an int, the MediaStore id of the playlist.
        playListID = getIntent().getIntExtra("playListID", 0);
        playlistName = getIntent().getStringExtra("playlistName");

        headerText.setText(playlistName);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView_playlist_user.setLayoutManager(layoutManager);
        recyclerView_playlist_user.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_bottom));

        String[] projection = {
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.Playlists.Members.ARTIST,
                MediaStore.Audio.Playlists.Members.ALBUM,
                MediaStore.Audio.Playlists.Members.DURATION,
                MediaStore.Audio.Playlists.Members.DATA,
                MediaStore.Audio.Playlists.Members.ALBUM_ID,
                MediaStore.Audio.Playlists.Members.DATE_ADDED,
                MediaStore.Audio.Playlists.Members.YEAR
        };
        // A member row's _ID is its place in the playlist table; the song's id is AUDIO_ID.
        Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playListID);
        Cursor cursor = getApplicationContext().getContentResolver().query(membersUri,
                projection, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);

        // A null cursor leaves SongList empty; the adapter is still attached with no rows.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM));
                    Long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DURATION));
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));
                    Long albumID = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM_ID));
                    String date_added = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATE_ADDED));
                    Integer year = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.YEAR));

                    String img = String.valueOf(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumID));
                    SongInfoModel song = new SongInfoModel(id, title, artist, date_added, album, year, duration, data, albumID, img);
                    SongList.add(song);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // The adapter reorders and removes rows in this same list instance, so positions handed
        // to playAudio always index what is shown.
        adapter = new PlaylistUserAdapter(PlayListUser.this, SongList, this, this, this);

        // Drags start only from a row's handle (onStartDrag); swiping is done by the row's
        // SwipeLayout, not by the touch helper.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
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
                adapter.onDrop();
            }
        };
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView_playlist_user);
        recyclerView_playlist_user.setAdapter(adapter);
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
        adapter.onItemDismiss(pos);
    }

    @Override
    public void onClick(SongInfoModel model, int position, LinearLayout linearLayout) {
        playAudio(position, SongList, model, true);
    }

    @Override
    public void OnLongClick(SongInfoModel model, int position, LinearLayout linearLayout) {
        // Not called: a long press on a row opens its action panel in the adapter.
    }

    @Override
    public void playNow(SongInfoModel model, int position) {
        playAudio(position, SongList, model, true);
    }

    @Override
    public void addToPlaylist(SongInfoModel model) {
        // Data starting with "http" marks an online song; the song actions refuse those.
        if (model.getData().startsWith("http")) {
            Toast.makeText(this, R.string.Cannot_add_online_songs_to_playlist, Toast.LENGTH_SHORT).show();
        } else {
            ArrayList<SongInfoModel> list = new ArrayList<>();
            list.add(model);
            // Reloaded on every call so newly created playlists are offered.
            playlistfull = songMenuOptions.getPlaylist();
            songMenuOptions.addToPlaylist(list, playlistfull, false);
        }
    }

    /**
     * The delete entry of a row's action panel deletes the audio file itself. This screen has no
     * SongAdapter, so none is handed over.
     */
    @Override
    public void deleteSong(SongInfoModel model, int position) {
        if (model.getData().startsWith("http")) {
            Toast.makeText(this, R.string.Cannot_delete_online_songs, Toast.LENGTH_SHORT).show();
        } else {
            ArrayList<Integer> positions = new ArrayList<>();
            ArrayList<SongInfoModel> list = new ArrayList<>();
            list.add(model);
            positions.add(position);
            songMenuOptions.deleteFile(PlayListUser.this, model, positions, list, SongList, null, null);
        }
    }

    @Override
    public void editTags(SongInfoModel model) {
        if (model.getData().startsWith("http")) {
            Toast.makeText(this, R.string.Cannot_edit_tags_of_online_songs, Toast.LENGTH_SHORT).show();
        } else {
            songMenuOptions.editTags(PlayListUser.this, model);
        }
    }

    @Override
    public void setRingtone(SongInfoModel model) {
        if (model.getData().startsWith("http")) {
            Toast.makeText(this, R.string.Cannot_set_online_songs_ringtone, Toast.LENGTH_SHORT).show();
        } else {
            // From Android M on, writing the ringtone needs WRITE_SETTINGS; without it the user
            // is sent to this package's write-settings screen and the result comes back under
            // request code 2.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                songMenuOptions.setRingtone(model);
            } else if (!Settings.System.canWrite(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 2);
            } else {
                songMenuOptions.setRingtone(model);
                Toast.makeText(getApplicationContext(), getString(R.string.Ringtone_set), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void shareSong(SongInfoModel model) {
        if (model.getData().startsWith("http")) {
            Toast.makeText(this, R.string.Cannot_share_online_songs, Toast.LENGTH_SHORT).show();
        } else {
            songMenuOptions.shareSong(model);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the write-settings screen opened by setRingtone.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), getString(R.string.Done), Toast.LENGTH_SHORT).show();
            }
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), getString(R.string.Set_ringtone_again), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onBackButtonClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded player panel; only the next back leaves the screen.
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(slidePanelReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }
}
