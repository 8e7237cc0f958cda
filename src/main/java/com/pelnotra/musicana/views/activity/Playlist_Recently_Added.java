/*
 * Lists the audio files added to the device's external media store in the last thirty days, newest
 * first. Each song can be played, shared, deleted, retagged, added to a playlist or set as
 * ringtone through a SongMenuOptions helper. onCreate inflates the layout into the container,
 * queries the media store once, builds one SongInfoModel per row and gives the list to a
 * SongAdapter that calls back into this activity. A long press starts a multi-select mode, tracked
 * by isSelectInit and three parallel lists of songs, row views and positions, in which a tap
 * toggles selection instead of playing; the floating menu buttons act on the selection and then
 * end it. A local broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * collapses the sliding panel unless the activity is paused.
 */
package com.pelnotra.musicana.views.activity;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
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

/**
 * Relies on the slidingUpPanelLayout field and the playAudio, clearHighlights and deSelectLayouts
 * methods inherited from BaseActivity.
 */
public class Playlist_Recently_Added  extends BaseActivity implements SongClickListener, SlidingUpPanelLayout.PanelSlideListener {
    private FastScrollRecyclerView recyclerView_recently_added;
    private ImageView backButton;
    private TextView playlist_text;

    private SongAdapter adapter;
    /**
     * Backing list of the adapter, filled once in onCreate; deleteFile receives it together with
     * the adapter so both can be updated when files are removed.
     */
    private ArrayList<SongInfoModel> SongList = new ArrayList<>();
    /**
     * Reloaded from songMenuOptions before every add-to-playlist call, so playlists created since
     * the last call are offered.
     */
    private ArrayList<PlaylistsModel> playlistfull = new ArrayList<>();

    // <-------------- SELECT ITEM VARIABLES ------------->
    private FloatingActionMenu arcMenu;
    private FloatingActionButton closeMultiSelImage, addSelectedToPlaylist, playSelected, deletedSelected;
    /**
     * These three lists run in parallel and stay null until the first long press creates them; the
     * menu buttons that read them are reachable only after that, since arcMenu starts hidden.
     */
    private ArrayList<LinearLayout> selectedLinearLayouts;
    private ArrayList<SongInfoModel> longClickSelectedList;
    /**
     * Adapter positions of the selected rows, handed to deleteFile so it knows which rows to drop.
     */
    private ArrayList<Integer> layoutPositions;
    /**
     * True from a long press until the close, play, add or delete button ends the selection; it
     * decides whether onClick plays or toggles.
     */
    private boolean isSelectInit = false;
    private Toolbar playlist_toolbar;
    private SongMenuOptions songMenuOptions;
    /**
     * Kept by onPause and onResume and read by the broadcast receiver.
     */
    private boolean isPaused = false;

    private StorageUtil storageUtil;

    // <--------------- SLIDING-PANEL-RECEIVER ------------->
    BroadcastReceiver slidingPanelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared against the two actions that registerPlaylistRAreceiver
            // filters for.
            if (intent.getAction().equals("com.pelnotra.musicana.ACTION_SLIDE_UP")) {
            } else if (intent.getAction().equals("com.pelnotra.musicana.ACTION_SLIDE_DOWN")) {
                // The slide-down broadcast collapses the panel only while this activity is not
                // paused.
                if (!isPaused)
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }
    };
    /**
     * LocalBroadcastManager delivers only broadcasts sent inside this process; the registration
     * must be matched by the unregister call in onDestroy.
     */
    private void registerPlaylistRAreceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnotra.musicana.ACTION_SLIDE_UP");
        filter.addAction("com.pelnotra.musicana.ACTION_SLIDE_DOWN");
        LocalBroadcastManager.getInstance(this).registerReceiver(slidingPanelReceiver, filter);
    }
    @Override
    public void playNow(SongInfoModel songInfoModel, int position) {
        // The whole SongList is passed with the position, so playback continues through the full
        // recently-added list.
        playAudio(position,SongList,  songInfoModel, true);
    }

    @Override
    public void OnLongClick(SongInfoModel currSong, int position, LinearLayout linearLayout) {
        // A long press always starts a fresh selection, replacing any earlier lists once their
        // rows are cleared.
        if (isSelectInit) {
            // Clears the tint of the previous selection's rows before the lists holding them are
            // replaced; afterwards those rows could no longer be reached.
            clearHighlights(selectedLinearLayouts, longClickSelectedList);
        }
        longClickSelectedList = new ArrayList<>();
        selectedLinearLayouts = new ArrayList<>();
        layoutPositions = new ArrayList<>();
        arcMenu.setVisibility(View.VISIBLE);

        isSelectInit = true;

        currSong.setSelected(!currSong.isSelected());
        // The row tint follows the song's selected flag: translucent_black2 when set, transparent
        // when not.
        linearLayout.setBackgroundColor(currSong.isSelected() ? getResources().getColor(R.color.translucent_black2) : Color.TRANSPARENT);
        longClickSelectedList.add(currSong);
        selectedLinearLayouts.add(linearLayout);
        layoutPositions.add(position);
    }
    @Override
    public void addToPlaylist(SongInfoModel songInfoModel) {
        // A data path starting with "http" marks an online song; each menu action here turns those
        // away with a toast.
        if (songInfoModel.getData().startsWith("http")) {
            Toast.makeText(Playlist_Recently_Added.this, getString(R.string.Cannot_add_online_songs_to_playlist), Toast.LENGTH_SHORT).show();
        } else {
            ArrayList<SongInfoModel> songList = new ArrayList<>();
            songList.add(songInfoModel);
            playlistfull = songMenuOptions.getPlaylist();
            songMenuOptions.addToPlaylist(songList, playlistfull, false);
        }
    }
    @Override
    public void deleteSong(SongInfoModel songInfoModel, int position) {
        if (songInfoModel.getData().startsWith("http")) {
            Toast.makeText(Playlist_Recently_Added.this, getString(R.string.Cannot_delete_online_songs), Toast.LENGTH_SHORT).show();
        } else {
            // This local list shadows the field; wrapping the single song and its position in
            // lists lets deleteFile use the same call shape as the multi-select delete.
            ArrayList<Integer> layoutPositions = new ArrayList<>();
            ArrayList<SongInfoModel> songList = new ArrayList<>();
            songList.add(songInfoModel);
            layoutPositions.add(position);
            songMenuOptions.deleteFile(Playlist_Recently_Added.this, songInfoModel, layoutPositions,
                    songList, SongList, adapter, null);
        }
    }
    @Override
    public void editTags(SongInfoModel songInfoModel) {
        if (songInfoModel.getData().startsWith("http")) {
            Toast.makeText(Playlist_Recently_Added.this, getString(R.string.Cannot_edit_tags_of_online_songs), Toast.LENGTH_SHORT).show();
        } else {
            songMenuOptions.editTags(Playlist_Recently_Added.this, songInfoModel);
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
    @Override
    public void setRingtone(SongInfoModel songInfoModel) {
        Toast toast;
        if (songInfoModel.getData().startsWith("http")) {
            toast = Toast.makeText(Playlist_Recently_Added.this, getString(R.string.Cannot_set_online_songs_ringtone), Toast.LENGTH_SHORT);
            
        } else {
            // From Android M, changing the ringtone needs the write-settings grant, which
            // Settings.System.canWrite reports.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (Settings.System.canWrite(this)) {
                    songMenuOptions.setRingtone(songInfoModel);
                    toast = Toast.makeText(getApplicationContext(), getString(R.string.Ringtone_set), Toast.LENGTH_SHORT);
                } else {
                    // Opens the system screen where the user can grant write-settings to this
                    // package; the outcome arrives in onActivityResult.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 2);
                    return; //else it is executing below lines
                }
            } else {
                // Below M the grant is not checked at runtime; the ringtone is set and the method
                // returns without a toast.
                songMenuOptions.setRingtone(songInfoModel);
                return;
            }
        }
        // Reached only from the online-song rejection or from a successful set on M and later, so
        // toast is always assigned here.
        toast.show();

    }


    @Override
    public void onClick(SongInfoModel currSong, int position, LinearLayout linearLayout) {


        // Outside selection mode a tap plays from the tapped position; inside it the tap adds or
        // removes the row from the three selection lists together.
        if (!isSelectInit) {
            playAudio(position, SongList, currSong, true);

        } else {
            currSong.setSelected(!currSong.isSelected()); // when we select the file changes the color of layout
            linearLayout.setBackgroundColor(currSong.isSelected() ? getResources().getColor(R.color.translucent_black2) : Color.TRANSPARENT);

            if (currSong.isSelected()) {
                longClickSelectedList.add(currSong);
                selectedLinearLayouts.add(linearLayout);
                layoutPositions.add(position);
            } else {
                longClickSelectedList.remove(currSong);
                selectedLinearLayouts.remove(linearLayout);
                // Integer.valueOf forces remove(Object), which removes the stored value;
                // remove(int) would remove by index, so for positions [2, 5] removing 5 would
                // throw instead of leaving [2].
                layoutPositions.remove(Integer.valueOf(position));
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity's own layout is added into the container view that the layout set by
        // super.onCreate provides.
        FrameLayout frameLayout = findViewById(R.id.container);
        View view = LayoutInflater.from(this).inflate(R.layout.activity_recently_added, null);
        frameLayout.addView(view);

        arcMenu = findViewById(R.id.arcMenu);
        // Hidden until OnLongClick shows it, which keeps the buttons from reading the selection
        // lists while they are still null.
        arcMenu.setVisibility(View.GONE);
        closeMultiSelImage = findViewById(R.id.closeMultiSelImage);
        addSelectedToPlaylist = findViewById(R.id.addSelectedToPlaylist);
        deletedSelected = findViewById(R.id.deletedSelected);
        playSelected = findViewById(R.id.playSelected);

        recyclerView_recently_added = findViewById(R.id.recyclerView_recently_added);
        playlist_toolbar = findViewById(R.id.playlist_toolbar);
        backButton = findViewById(R.id.backButton);
        playlist_text = findViewById(R.id.playlist_text);

        songMenuOptions = new SongMenuOptions(Playlist_Recently_Added.this);
        storageUtil = new StorageUtil(Playlist_Recently_Added.this);

        registerPlaylistRAreceiver();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displaymetrics);
        int deviceWidth = displaymetrics.widthPixels;
        int deviceHeight = displaymetrics.heightPixels;

        playlist_text.setText(getString(R.string.Recently_added));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView_recently_added.setLayoutManager(layoutManager);

        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_bottom);
        recyclerView_recently_added.setLayoutAnimation(controller);


        // retrieve date.
        long currentDate = (System.currentTimeMillis() / 1000);
        long thirtyDaysPriorDate = currentDate - 2592000; // 30 days in seconds


        String sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";
        // DATE_ADDED holds seconds since the epoch, which is why the current time is divided by
        // 1000; with now at 1,000,000,000 s the cutoff is 997,408,000, and only rows with a
        // strictly later value are kept.
        String selection = MediaStore.Audio.Media.DATE_ADDED + ">" + thirtyDaysPriorDate;

        // A null projection returns every column, so each getColumnIndex lookup below finds its
        // column.
        Cursor cursor = getApplicationContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, selection, null, sortOrder);

        // On a null or empty cursor SongList stays empty and the adapter is still attached,
        // showing an empty list.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    String songTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String songArtist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    Long songDuration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String songData = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    Long songAlbumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

                    String songDateAdded = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
                    Integer songYear = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR));


                    Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                    String albumArtUrl = ContentUris.withAppendedId(albumArtUri, songAlbumId).toString();

                    SongInfoModel song = new SongInfoModel(songId, songTitle, songArtist, songDateAdded, null, songYear, songDuration, songData, songAlbumId,
                            albumArtUrl);
                    SongList.add(song);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        adapter = new SongAdapter(Playlist_Recently_Added.this, SongList, this);
        recyclerView_recently_added.setAdapter(adapter);


        // <-------- FAB MANAGEMENT MENU BUTTONS ---------->
        closeMultiSelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving selection mode before resetting the rows means the next tap plays
                // instead of selecting.
                isSelectInit = false;
                deSelectLayouts(selectedLinearLayouts, longClickSelectedList, arcMenu);
            }
        });
        playSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!longClickSelectedList.isEmpty()) {
                    // The selected songs become their own play queue, starting at the first one in
                    // the order they were picked.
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
                    // Uses the multi-select playlist calls, which take the whole selection at
                    // once.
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
                    // No single song is passed here; the selected songs and their row positions
                    // tell the helper what to delete from SongList and the adapter.
                    songMenuOptions.deleteFile(Playlist_Recently_Added.this, null, layoutPositions,
                            longClickSelectedList, SongList, adapter, null);
                    isSelectInit = false;
                    deSelectLayouts(selectedLinearLayouts, longClickSelectedList, arcMenu);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.No_songs_to_delete), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 matches the one used in setRingtone.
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
        // Back first collapses an expanded panel; only a press with the panel not expanded leaves
        // the activity.
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
                super.onBackPressed();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the registration made in onCreate through registerPlaylistRAreceiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(slidingPanelReceiver);

    }
    @Override
    protected void onPause() {
        super.onPause();
        // While this is true, slide-down broadcasts no longer collapse the panel.
        isPaused = true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

}
