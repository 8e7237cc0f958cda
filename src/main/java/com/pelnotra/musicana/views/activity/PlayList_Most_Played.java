/*
 * Shows the most-played songs, read once from the database handler in onCreate, in a fast-scroll
 * list, and handles taps, long presses and per-song menu actions for it. A plain tap plays from
 * that list unless multi-select is active. A long press starts multi-select, which keeps three
 * parallel lists of selected models, row layouts and adapter positions and shows a floating action
 * menu whose buttons play, add or delete the selection and then end multi-select. Menu actions
 * refuse songs whose data starts with "http" and pass the rest to SongMenuOptions. A local
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, collapses the sliding
 * panel on a slide-down action unless the activity is paused.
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

public class PlayList_Most_Played extends BaseActivity implements SongClickListener, SlidingUpPanelLayout.PanelSlideListener {
    private FastScrollRecyclerView recyclerView_most_played;
    private MyDBHandler dbHandler;
    /**
     * Replaced in onCreate by the database result; that same list object is then handed to the
     * adapter, to playAudio and to deleteFile, so all of them work on one shared list.
     */
    private ArrayList<SongInfoModel> MostPlayedList = new ArrayList<>();
    /**
     * Fetched again from SongMenuOptions before every add-to-playlist call rather than kept from
     * an earlier one.
     */
    private ArrayList<PlaylistsModel> playlistfull = new ArrayList<>();
    private SongAdapter adapter;
    private TextView playlist_text;
    private Toolbar playlist_toolbar;
    private ImageView backButton;
    private SongMenuOptions songMenuOptions;
    private StorageUtil storageUtil;
    private FloatingActionButton deletedSelected;
    private FloatingActionButton playSelected;
    private FloatingActionButton addSelectedToPlaylist;
    private FloatingActionButton closeMultiSelImage;
    private FloatingActionMenu arcMenu;
    /**
     * True from a long press until the close button or one of the action buttons ends
     * multi-select; while true, onClick toggles selection instead of playing.
     */
    private boolean isSelectInit = false;
    /**
     * Null until the first long press creates it; each long press replaces it and its two
     * companion lists with fresh ones.
     */
    private ArrayList<SongInfoModel> longClickSelectedList;
    private ArrayList<LinearLayout> selectedLinearLayouts;
    private ArrayList<Integer> layoutPositions;
    /**
     * Set in onPause and cleared in onResume; the receiver reads it so the panel is not collapsed
     * while the activity is paused.
     */
    private boolean isPaused = false;

    /**
     * Collapses the sliding panel on a slide-down broadcast, but not while the screen is paused.
     */
    BroadcastReceiver slideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter only admits the two slide actions, so action is always one of them here.
            if (action.equals("com.pelnotra.musicana.ACTION_SLIDE_UP")) {
                // no action on slide up
            } else if (action.equals("com.pelnotra.musicana.ACTION_SLIDE_DOWN")) {
                if (!isPaused)
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }

        }
    };

    private void registerplaylistMPReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnotra.musicana.ACTION_SLIDE_UP");
        intentFilter.addAction("com.pelnotra.musicana.ACTION_SLIDE_DOWN");
        // Registered once from onCreate; the matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(slideReceiver, intentFilter);
    }

    @Override
    public void OnLongClick(SongInfoModel model, int pos, LinearLayout layout) {
        // Each long click starts fresh selection lists holding only this row, after clearing the
        // rows of a selection already under way. The three lists stay parallel: model, row layout
        // and adapter position are added and removed together.
        if (isSelectInit) {
            // Rows highlighted by the earlier selection are reset here, before the lists that
            // refer to them are replaced below.
            clearHighlights(selectedLinearLayouts, longClickSelectedList);
        }
        longClickSelectedList = new ArrayList<>();
        selectedLinearLayouts = new ArrayList<>();
        layoutPositions = new ArrayList<>();
        arcMenu.setVisibility(View.VISIBLE);

        boolean isSelected;

        isSelectInit = true;

        // The new state is the inverse of the model's current flag, and the row background follows
        // it: translucent black when selected, 0 (transparent) when not.
        isSelected = !model.isSelected();

        model.setSelected(isSelected);

        layout.setBackgroundColor(isSelected ? getResources().getColor(R.color.translucent_black2) : 0);

        longClickSelectedList.add(model);
        selectedLinearLayouts.add(layout);
        layoutPositions.add(pos);
    }

    @Override
    public void addToPlaylist(SongInfoModel model) {
        if (model.getData().startsWith("http")) {
            Toast.makeText(this, R.string.Cannot_add_online_songs_to_playlist, Toast.LENGTH_SHORT).show();
        } else {
            ArrayList<SongInfoModel> list = new ArrayList<>();
            list.add(model);
            // Playlists are read again on each call rather than reused from an earlier call.
            playlistfull = songMenuOptions.getPlaylist();
            songMenuOptions.addToPlaylist(list, playlistfull, false);
        }
    }

    @Override
    public void deleteSong(SongInfoModel model, int pos) {
        if (model.getData().startsWith("http")) {
            Toast.makeText(this, R.string.Cannot_delete_online_songs, Toast.LENGTH_SHORT).show();
        } else {
            // The single song is wrapped in one-element lists so it goes through the same
            // deleteFile call as multi-select delete; here the model itself is passed too, while
            // the multi-select button passes null for it.
            ArrayList<Integer> layoutPositionList = new ArrayList<>();
            ArrayList<SongInfoModel> modelList = new ArrayList<>();
            modelList.add(model);
            layoutPositionList.add(pos);
            songMenuOptions.deleteFile(PlayList_Most_Played.this, model, layoutPositionList, modelList, MostPlayedList, adapter, null);
        }
    }

    @Override
    public void editTags(SongInfoModel model) {
        if (model.getData().startsWith("http")) {
            Toast.makeText(this, R.string.Cannot_edit_tags_of_online_songs, Toast.LENGTH_SHORT).show();
        } else {
            songMenuOptions.editTags(PlayList_Most_Played.this, model);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is the request setRingtone uses when it opens the write-settings screen; this
        // only shows a toast and does not set the ringtone itself.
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
        // Back first collapses an expanded panel and only leaves the screen when the panel is not
        // expanded.
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(SongInfoModel model, int pos, LinearLayout layout) {

        // Example: long-press row 3, then tap row 5, and positions holds [3, 5]; tapping row 3
        // again flips its flag to false and removes it, leaving [5].
        if (!isSelectInit) {
            playAudio(pos, MostPlayedList, model, true);
        } else {
            boolean isSelected;
            isSelected = !model.isSelected();
            model.setSelected(isSelected);

            layout.setBackgroundColor(isSelected ? getResources().getColor(R.color.translucent_black2) : 0);

            if (isSelected) {
                longClickSelectedList.add(model);
                selectedLinearLayouts.add(layout);
                layoutPositions.add(pos);
            } else {
                longClickSelectedList.remove(model);
                selectedLinearLayouts.remove(layout);
                // Integer.valueOf picks remove(Object), which removes the value; with positions
                // [7, 2], remove(2) would instead be remove(int) by index and throw, while
                // remove(Integer 2) leaves [7].
                layoutPositions.remove(Integer.valueOf(pos));
            }
        }

    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = findViewById(R.id.container);
        // The views looked up below live in this inflated layout, so it is added to the container
        // first.
        frameLayout.addView(LayoutInflater.from(this).inflate(R.layout.activity_most_played, null));

        arcMenu = findViewById(R.id.arcMenu);
        // Stays hidden until a long press starts multi-select.
        arcMenu.setVisibility(View.GONE);

        closeMultiSelImage = findViewById(R.id.closeMultiSelImage);
        addSelectedToPlaylist = findViewById(R.id.addSelectedToPlaylist);
        deletedSelected = findViewById(R.id.deletedSelected);
        playSelected = findViewById(R.id.playSelected);

        playlist_toolbar = findViewById(R.id.playlist_toolbar);
        backButton = findViewById(R.id.backButton);
        playlist_text = findViewById(R.id.playlist_text);

        registerplaylistMPReceiver();

        playlist_text.setText(getString(R.string.Most_played));
        recyclerView_most_played = findViewById(R.id.recyclerView_most_played);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView_most_played.setLayoutManager(linearLayoutManager);
        recyclerView_most_played.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_bottom));

        dbHandler = new MyDBHandler(getApplicationContext());
        songMenuOptions = new SongMenuOptions(this);
        storageUtil = new StorageUtil(this);
        DisplayMetrics displayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // This list becomes both the adapter's data and the queue that single-song playback starts
        // from.
        MostPlayedList = dbHandler.getMostPlayed();
        adapter = new SongAdapter(PlayList_Most_Played.this, MostPlayedList, PlayList_Most_Played.this);

        recyclerView_most_played.setAdapter(adapter);

        closeMultiSelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the flag first means later taps play songs again instead of toggling
                // selection.
                isSelectInit = false;
                deSelectLayouts(selectedLinearLayouts, longClickSelectedList, arcMenu);
            }
        });

        playSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!longClickSelectedList.isEmpty()) {
                    // The selection is played as its own queue from its first entry, in the order
                    // the rows were selected.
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
            public void onClick(View view) {
                if (!longClickSelectedList.isEmpty()) {
                    // Uses the multi-select variants of the playlist lookup and add, with the
                    // whole selection at once.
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
            public void onClick(View view) {
                if (!longClickSelectedList.isEmpty()) {
                    // The positions collected during selection are passed with no single model,
                    // unlike deleteSong, which passes both.
                    songMenuOptions.deleteFile(PlayList_Most_Played.this, null, layoutPositions, longClickSelectedList, MostPlayedList, adapter, null);
                    isSelectInit = false;
                    deSelectLayouts(selectedLinearLayouts, longClickSelectedList, arcMenu);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.No_songs_to_delete), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(slideReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While this is set, slide-down broadcasts leave the panel as it is.
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    public void playNow(SongInfoModel model, int pos) {
        // Starts playback of the most-played list at the chosen position.
        playAudio(pos, MostPlayedList, model, true);
    }

    @Override
    public void setRingtone(SongInfoModel songInfoModel) {
        if (songInfoModel.getData().startsWith("http")) {
            Toast.makeText(this, R.string.Cannot_set_online_songs_ringtone, Toast.LENGTH_SHORT).show();
        } else {
            // Below Android 6.0 (API 23) no write-settings check is made, and this branch shows no
            // "Ringtone set" toast.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                songMenuOptions.setRingtone(songInfoModel);
            } else {
                // From API 23 on, writing system settings needs the user's grant, checked with
                // Settings.System.canWrite.
                if (!Settings.System.canWrite(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                    // Opens the system page for granting this package write-settings access; the
                    // ringtone is not set on this path, and the result arrives in onActivityResult
                    // under code 2.
                    startActivityForResult(intent, 2);
                } else {
                    songMenuOptions.setRingtone(songInfoModel);
                    Toast.makeText(getApplicationContext(), getString(R.string.Ringtone_set), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void shareSong(SongInfoModel model) {
        if (model.getData().startsWith("http")) {
            Toast.makeText(this, R.string.Cannot_share_online_songs, Toast.LENGTH_SHORT).show();
        } else {
            // Only local songs reach the share action; online ones were refused with a toast
            // above.
            songMenuOptions.shareSong(model);
        }
    }
}
