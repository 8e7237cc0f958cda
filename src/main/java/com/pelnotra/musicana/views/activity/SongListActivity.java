package com.pelnotra.musicana.views.activity;

import android.content.BroadcastReceiver;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.PlaylistsModel;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.presenters.SongClickListener;
import com.pelnotra.musicana.utils.SongMenuOptions;
import com.pelnotra.musicana.views.adapters.SongAdapter;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

/**
 * A screen that lists a set of songs from the media store (an album, an artist's songs, a genre,
 * a playlist) and plays them. A subclass reads its extras, queries its songs and fills its header.
 * A long click starts multi-select, in which taps toggle songs and the floating menu acts on the
 * selected ones.
 */
public abstract class SongListActivity extends BaseActivity implements SongClickListener, SlidingUpPanelLayout.PanelSlideListener {
    private FastScrollRecyclerView recyclerView_songs;
    protected TextView headerText;

    private SongAdapter adapter;
    protected ArrayList<SongInfoModel> SongList = new ArrayList<>();
    private ArrayList<PlaylistsModel> playlistfull = new ArrayList<>();

    // <-------------- SELECT ITEM VARIABLES ------------->
    private FloatingActionMenu arcMenu;
    private FloatingActionButton closeMultiSelImage, addSelectedToPlaylist, playSelected, deletedSelected;
    private ArrayList<LinearLayout> selectedLinearLayouts;
    private ArrayList<SongInfoModel> longClickSelectedList;
    private ArrayList<Integer> layoutPositions;
    private boolean isSelectInit = false;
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
    private void registerSongListReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnotra.musicana.ACTION_SLIDE_UP");
        filter.addAction("com.pelnotra.musicana.ACTION_SLIDE_DOWN");
        LocalBroadcastManager.getInstance(this).registerReceiver(slidePanelReceiver, filter);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen's layout goes into the container of the content view set by super.onCreate.
        FrameLayout container = findViewById(R.id.container);
        container.addView(LayoutInflater.from(this).inflate(getLayout(), null));

        headerText = findViewById(R.id.headerText);
        recyclerView_songs = findViewById(R.id.recyclerView_songs);

        songMenuOptions = new SongMenuOptions(SongListActivity.this);

        registerSongListReceiver();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView_songs.setLayoutManager(layoutManager);
        recyclerView_songs.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_bottom));

        String[] projection = {
                getIdColumn(),
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.YEAR
        };
        Cursor cursor = querySongs(projection);

        // A null cursor leaves SongList empty; the adapter is still attached with no rows.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(getIdColumn()));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    Long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    Long albumID = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    String date_added = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
                    Integer year = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR));

                    String img = String.valueOf(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumID));
                    SongInfoModel song = new SongInfoModel(id, title, artist, date_added, album, year, duration, data, albumID, img);
                    SongList.add(song);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        showSongs(recyclerView_songs);
        showHeader();
    }

    /**
     * Shows SongList in a SongAdapter, whose long click starts multi-select with the floating
     * menu of the layout.
     */
    protected void showSongs(RecyclerView list) {
        // The adapter and the delete calls share this list instance, so rows removed by
        // deleteFile are removed from what the adapter shows.
        adapter = new SongAdapter(SongListActivity.this, SongList, this);
        list.setAdapter(adapter);

        arcMenu = findViewById(R.id.arcMenu);
        // Hidden until a long click starts multi-select.
        arcMenu.setVisibility(View.GONE);
        closeMultiSelImage = findViewById(R.id.closeMultiSelImage);
        addSelectedToPlaylist = findViewById(R.id.addSelectedToPlaylist);
        deletedSelected = findViewById(R.id.deletedSelected);
        playSelected = findViewById(R.id.playSelected);

        // <-------- FAB MANAGEMENT MENU BUTTONS ---------->
        closeMultiSelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSelectInit = false;
                deSelectLayouts(selectedLinearLayouts, longClickSelectedList, arcMenu);
            }
        });
        playSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!longClickSelectedList.isEmpty()) {
                    // The selected songs become the play queue, starting at their first entry.
                    playAudio(0, longClickSelectedList, longClickSelectedList.get(0), true);
                    isSelectInit = false;
                    deSelectLayouts(selectedLinearLayouts, longClickSelectedList, arcMenu);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.No_songs_to_play), Toast.LENGTH_SHORT).show();
                }
            }
        });
        addSelectedToPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!longClickSelectedList.isEmpty()) {
                    playlistfull = songMenuOptions.getPlaylistForMultiSelect();
                    songMenuOptions.addToPlaylistForMultiSelect(longClickSelectedList, playlistfull, false);
                    isSelectInit = false;
                    deSelectLayouts(selectedLinearLayouts, longClickSelectedList, arcMenu);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.No_songs_to_add), Toast.LENGTH_SHORT).show();
                }
            }
        });
        deletedSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!longClickSelectedList.isEmpty()) {
                    songMenuOptions.deleteFile(SongListActivity.this, null, layoutPositions,
                            longClickSelectedList, SongList, adapter, null);
                    isSelectInit = false;
                    deSelectLayouts(selectedLinearLayouts, longClickSelectedList, arcMenu);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.No_songs_to_delete), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The layout put into the container: it holds headerText or a header of its own,
     * recyclerView_songs, the back button and, for {@link #showSongs}, the multi-select menu.
     */
    protected int getLayout() {
        return R.layout.activity_song_list;
    }

    /**
     * The column of the song's id in the cursor of {@link #querySongs}.
     */
    protected String getIdColumn() {
        return MediaStore.Audio.Media._ID;
    }

    /**
     * Reads the screen's extras and queries its songs with the given projection.
     */
    protected abstract Cursor querySongs(String[] projection);

    /**
     * Fills the header once the songs are loaded.
     */
    protected abstract void showHeader();

    @Override
    public void onClick(SongInfoModel model, int position, LinearLayout linearLayout) {
        // Outside multi-select a tap plays the list from this song; inside it, the tap toggles
        // the row in or out of the selection.
        if (!isSelectInit) {
            playAudio(position, SongList, model, true);
        } else {
            model.setSelected(!model.isSelected());
            linearLayout.setBackgroundColor(model.isSelected() ? getResources().getColor(R.color.translucent_black2) : 0);
            if (model.isSelected()) {
                longClickSelectedList.add(model);
                selectedLinearLayouts.add(linearLayout);
                layoutPositions.add(position);
            } else {
                longClickSelectedList.remove(model);
                selectedLinearLayouts.remove(linearLayout);
                // Integer.valueOf makes this remove(Object), dropping the stored position value.
                layoutPositions.remove(Integer.valueOf(position));
            }
        }
    }

    @Override
    public void OnLongClick(SongInfoModel model, int position, LinearLayout linearLayout) {
        // Each long click starts a fresh selection holding only this row, after clearing the rows
        // of a selection already under way.
        if (isSelectInit) {
            clearHighlights(selectedLinearLayouts, longClickSelectedList);
        }
        longClickSelectedList = new ArrayList<>();
        selectedLinearLayouts = new ArrayList<>();
        layoutPositions = new ArrayList<>();
        arcMenu.setVisibility(View.VISIBLE);
        isSelectInit = true;

        model.setSelected(!model.isSelected());
        linearLayout.setBackgroundColor(model.isSelected() ? getResources().getColor(R.color.translucent_black2) : 0);
        longClickSelectedList.add(model);
        selectedLinearLayouts.add(linearLayout);
        layoutPositions.add(position);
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
     * The delete entry of a row's action panel deletes the audio file itself.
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
            songMenuOptions.deleteFile(SongListActivity.this, model, positions, list, SongList, adapter, null);
        }
    }

    @Override
    public void editTags(SongInfoModel model) {
        if (model.getData().startsWith("http")) {
            Toast.makeText(this, R.string.Cannot_edit_tags_of_online_songs, Toast.LENGTH_SHORT).show();
        } else {
            songMenuOptions.editTags(SongListActivity.this, model);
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
