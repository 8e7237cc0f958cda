/*
 * Shows the recently played songs read from the database as a list and lets the user play them,
 * open a per-song menu, or pick several at once. A tap plays from the tapped row. A long press
 * turns on selection mode and shows a floating menu to play, add to a playlist, delete or close
 * the selection. While that mode is on, taps add or remove rows from three parallel lists: songs,
 * row views and positions. Per-song menu actions refuse songs whose data starts with "http". A
 * local broadcast receiver collapses the sliding player panel, and the activity's pause state
 * decides when it may do so.
 */
package com.pelnotra.musicana.views.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.pelnotra.musicana.MyDBHandler;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.PlaylistsModel;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.presenters.SongClickListener;
import com.pelnotra.musicana.utils.SongMenuOptions;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.adapters.SongAdapter;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

public class Playlist_Recently_Played extends BaseActivity
        implements SongClickListener, SlidingUpPanelLayout.PanelSlideListener {

    private static final String TAG = "Playlist_Recently_Play";
    /**
     * Replaced in onCreate by the database result. The same list object is passed to the adapter
     * and to deleteFile, so deletions can act on what the adapter shows.
     */
    private ArrayList<SongInfoModel> RecentlyPlayedList = new ArrayList<>();
    private MyDBHandler dbHandler;
    private FastScrollRecyclerView recyclerView_recently_played;
    private SongAdapter adapter;
    private ImageView backButton;
    private Toolbar playlist_toolbar;
    private TextView playlist_text;
    private FloatingActionMenu arcMenu;
    private FloatingActionButton closeMultiSelImage;
    private FloatingActionButton addSelectedToPlaylist;
    private FloatingActionButton deletedSelected;
    private FloatingActionButton playSelected;
    private SongMenuOptions songMenuOptions;
    private ArrayList<PlaylistsModel> playlistfull = new ArrayList<>();
    /**
     * True from a long press until close, play, add or delete ends the selection; while true,
     * onClick toggles selection instead of playing.
     */
    private boolean isSelectInit = false;
    /**
     * These three lists stay null until the first long press creates them, and they are kept in
     * step by OnLongClick and onClick. The floating menu is hidden at start and only OnLongClick
     * shows it, after creating the lists, so its button handlers never see them null.
     */
    private ArrayList<SongInfoModel> longClickSelectedList;
    private ArrayList<Integer> layoutPositions;
    private ArrayList<LinearLayout> selectedLinearLayouts;
    /**
     * Set in onPause and cleared in onResume; the receiver only collapses the panel while this is
     * false.
     */
    private boolean isPaused = false;
    private StorageUtil storageUtil;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((FrameLayout) findViewById(R.id.container))
                .addView(LayoutInflater.from(this).inflate(R.layout.activity_recently_played, null));

        arcMenu = findViewById(R.id.arcMenu);
        // Stays hidden until OnLongClick shows it for a selection.
        arcMenu.setVisibility(View.GONE);
        closeMultiSelImage = findViewById(R.id.closeMultiSelImage);
        addSelectedToPlaylist = findViewById(R.id.addSelectedToPlaylist);
        deletedSelected = findViewById(R.id.deletedSelected);
        playSelected = findViewById(R.id.playSelected);

        playlist_toolbar = findViewById(R.id.playlist_toolbar);
        backButton = findViewById(R.id.backButton);
        playlist_text = findViewById(R.id.playlist_text);

        //For Song Menu Options
        songMenuOptions = new SongMenuOptions(this);

        storageUtil = new StorageUtil(this);


        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerplaylistRPReceiver();

        playlist_text.setText(getString(R.string.Recently_played));
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        recyclerView_recently_played = findViewById(R.id.recyclerView_recently_played);
        //linearlayout
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView_recently_played.setLayoutManager(linearLayoutManager);
        LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_bottom);
        recyclerView_recently_played.setLayoutAnimation(animationController);
        dbHandler = new MyDBHandler(this);
        // The adapter is built on this same list instance, so later changes made through it show
        // up in the rows.
        RecentlyPlayedList = dbHandler.getRecentlyPlayed();
        adapter = new SongAdapter(this, RecentlyPlayedList, this);
        recyclerView_recently_played.setAdapter(adapter);
        closeMultiSelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before deselecting, so the next tap plays again.
                isSelectInit = false;
                deSelectLayouts(selectedLinearLayouts, longClickSelectedList, arcMenu);
            }
        });
        playSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!longClickSelectedList.isEmpty()) {
                    // The selection itself becomes the play queue, starting from its first song.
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
                    // The playlists are fetched fresh on each press, so ones created since the
                    // last press are offered.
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
                    // No single song is passed; the selected positions and songs, plus the full
                    // list and adapter, let deleteFile remove every picked row.
                    songMenuOptions.deleteFile(Playlist_Recently_Played.this, null, layoutPositions, longClickSelectedList, RecentlyPlayedList, adapter, null);
                    isSelectInit = false;
                    deSelectLayouts(selectedLinearLayouts, longClickSelectedList, arcMenu);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.No_songs_to_delete), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void registerplaylistRPReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnotra.musicana.ACTION_SLIDE_UP");
        filter.addAction("com.pelnotra.musicana.ACTION_SLIDE_DOWN");
        LocalBroadcastManager.getInstance(this).registerReceiver(recentlyPlayedReceiver, filter);
    }

    /**
     * Only ACTION_SLIDE_DOWN acts: it collapses the sliding panel, and only when the activity is
     * not paused.
     */
    BroadcastReceiver recentlyPlayedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.pelnotra.musicana.ACTION_SLIDE_UP")) {

            } else if (intent.getAction().equals("com.pelnotra.musicana.ACTION_SLIDE_DOWN")) {
                if (!isPaused) {
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 2 matches the write-settings request started in setRingtone. Coming back
        // never sets the ringtone; it only shows a toast.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), getString(R.string.Done), Toast.LENGTH_SHORT).show();
            }
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), getString(R.string.Set_ringtone_again), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void playNow(SongInfoModel songInfoModel, int position) {
        // Plays the whole recently played list, starting at the tapped position.
        playAudio(position, RecentlyPlayedList, songInfoModel, true);
    }

    @Override
    public void addToPlaylist(SongInfoModel songInfoModel) {
        // A data path starting with "http" marks an online song; every per-song action here makes
        // the same check before doing anything.
        if (songInfoModel.getData().startsWith("http")) {
            Toast.makeText(this, getString(R.string.Cannot_add_online_songs_to_playlist), Toast.LENGTH_SHORT).show();
        } else {
            // The single song is wrapped in a list because addToPlaylist takes a list.
            ArrayList<SongInfoModel> arrayList = new ArrayList<>();
            arrayList.add(songInfoModel);
            playlistfull = songMenuOptions.getPlaylist();
            songMenuOptions.addToPlaylist(arrayList, playlistfull, false);
        }
    }

    @Override
    public void deleteSong(SongInfoModel songInfoModel, int position) {
        if (songInfoModel.getData().startsWith("http")) {
            Toast.makeText(this, getString(R.string.Cannot_delete_online_songs), Toast.LENGTH_SHORT).show();
        } else {
            // One-element lists let a single delete use the same deleteFile path as a multi-select
            // delete.
            ArrayList<Integer> layoutPositionList = new ArrayList<>();
            ArrayList<SongInfoModel> songList = new ArrayList<>();
            songList.add(songInfoModel);
            layoutPositionList.add(position);
            songMenuOptions.deleteFile(Playlist_Recently_Played.this, songInfoModel, layoutPositionList, songList, RecentlyPlayedList, adapter, null);
        }
    }

    @Override
    public void editTags(SongInfoModel songInfoModel) {
        if (songInfoModel.getData().startsWith("http")) {
            Toast.makeText(this, getString(R.string.Cannot_edit_tags_of_online_songs), Toast.LENGTH_SHORT).show();
        } else {
            songMenuOptions.editTags(this, songInfoModel);
        }
    }

    @Override
    public void setRingtone(SongInfoModel songInfoModel) {
        if (songInfoModel.getData().startsWith("http")) {
            Toast.makeText(this, getString(R.string.Cannot_set_online_songs_ringtone), Toast.LENGTH_SHORT).show();
        } else {
            //below API 23 no write-settings permission is needed
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                //ringtone manager
                songMenuOptions.setRingtone(songInfoModel);
                // Returning here keeps Settings.System.canWrite, which exists only from API 23,
                // from being called on older devices.
                return;
            }
            if (Settings.System.canWrite(this)) {
                //ringtone manager
                songMenuOptions.setRingtone(songInfoModel);
                Toast.makeText(getApplicationContext(), getString(R.string.Ringtone_set), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                // Opens the system screen that grants this package write-settings access; the
                // result comes back to onActivityResult under code 2.
                startActivityForResult(intent, 2);
            }
        }
    }

    @Override
    public void shareSong(SongInfoModel songInfoModel) {
        if (songInfoModel.getData().startsWith("http")) {
            Toast.makeText(this, getString(R.string.Cannot_share_online_songs), Toast.LENGTH_SHORT).show();
        } else {
            songMenuOptions.shareSong(songInfoModel);
        }
    }

    /**
     * Each long press starts a fresh selection: earlier picks are cleared and all three lists are
     * replaced.
     */
    @Override
    public void OnLongClick(SongInfoModel songInfoModel, int position, LinearLayout container) {
        if (isSelectInit) {
            // Highlights are cleared only when a selection is already active, since before the
            // first long press the lists are still null.
            clearHighlights(selectedLinearLayouts, longClickSelectedList);
        }
        longClickSelectedList = new ArrayList<>();
        selectedLinearLayouts = new ArrayList<>();
        layoutPositions = new ArrayList<>();
        arcMenu.setVisibility(View.VISIBLE);
        isSelectInit = true;
        songInfoModel.setSelected(!songInfoModel.isSelected());
        // A color of 0 is fully transparent, which removes the highlight.
        container.setBackgroundColor(songInfoModel.isSelected() ? getResources().getColor(R.color.translucent_black2) : 0);

        longClickSelectedList.add(songInfoModel);
        selectedLinearLayouts.add(container);
        layoutPositions.add(position);
    }

    @Override
    public void onClick(SongInfoModel songInfoModel, int position, LinearLayout container) {
        if (!isSelectInit) {
            // Without an active selection a tap plays the full list from this row.
            playAudio(position, RecentlyPlayedList, songInfoModel, true);
        } else {
            songInfoModel.setSelected(!songInfoModel.isSelected());
            container.setBackgroundColor(songInfoModel.isSelected() ? getResources().getColor(R.color.translucent_black2) : 0);
            if (songInfoModel.isSelected()) {
                longClickSelectedList.add(songInfoModel);
                selectedLinearLayouts.add(container);
                layoutPositions.add(position);
            } else {
                longClickSelectedList.remove(songInfoModel);
                selectedLinearLayouts.remove(container);
                // The cast makes this remove(Object), which removes the entry equal to the
                // position; for position 3 it drops the value 3, not the fourth element as
                // remove(int) would.
                layoutPositions.remove((Integer) position);
            }
        }
    }

    public void onBackButtonClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded player panel, and only leaves the activity when the
        // panel is not expanded.
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        else
            super.onBackPressed();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(recentlyPlayedReceiver);
    }
}
