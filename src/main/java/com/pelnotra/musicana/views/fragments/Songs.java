/*
 * Shows the device's audio files from MediaStore in a fast-scroll list, lets the user play, sort
 * and multi-select them, and passes each song's menu actions to SongMenuOptions and MainActivity.
 * Lifecycle order matters: onAttach keeps the host activity, onCreateView creates storage,
 * songMenuOptions and the views, and onActivityCreated then sets the layout manager and calls
 * querySongs. querySongs turns the stored folder and duration filters into a MediaStore selection
 * and hands it to a background task, which refills SongList, applies the stored sort order and
 * installs a new SongAdapter. SongList is the one list that the query, the sort methods, playback
 * and deletion all work on, while three parallel lists track the multi-selection that a long click
 * starts.
 */
package com.pelnotra.musicana.views.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.PlaylistsModel;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.presenters.SongClickListener;
import com.pelnotra.musicana.utils.SongMenuOptions;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.activity.MainActivity;
import com.pelnotra.musicana.views.activity.MusicanaEqualizer;
import com.pelnotra.musicana.views.activity.SettingsActivity;
import com.pelnotra.musicana.views.activity.SongIdentificationActivity;
import com.pelnotra.musicana.views.adapters.SongAdapter;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class Songs extends Fragment implements SongClickListener {

    public FastScrollRecyclerView recyclerView;
    /**
     * Filled by the background query, reordered in place by the sort methods, and swapped for a
     * fresh list by updateSongs.
     */
    public ArrayList<SongInfoModel> SongList = new ArrayList<>();
    public SongAdapter songAdapter;
    private static final String TAG = "Songs";
    private FloatingActionMenu arcMenu;
    private FloatingActionButton closeMultiSelImage, addSelectedToPlaylist, deletedSelected, playSelected;
    private SongClickListener listener;
    /**
     * Together with longClickSelectedList and layoutPositions, holds one entry per selected row;
     * onClick adds to and removes from all three together. All three stay null until the first
     * long click creates them.
     */
    private ArrayList<LinearLayout> selectedLinearLayouts;
    private AppCompatActivity activity;
    private ArrayList<Integer> layoutPositions;
    private Button shuffleSongAtOnce;
    private SongMenuOptions songMenuOptions;
    private ArrayList<PlaylistsModel> playlistfull = new ArrayList<>();
    private ArrayList<SongInfoModel> longClickSelectedList;
    /**
     * While true, onClick toggles a row's selection instead of playing it; OnLongClick sets it and
     * the action buttons clear it.
     */
    private boolean isSelectInit = false;
    private StorageUtil storage;
    private String[] sortItemList;
    /**
     * Rebuilt on each querySongs call from the stored folder list; null when no folders are
     * stored.
     */
    private String[] folderPaths;

    /**
     * Helper method to build the placeholder part of a selection that matches _data against
     * several selection arguments
     *
     * @param length the number of placeholders before the last one
     * @return a string with length + 1 "_data like ?" placeholders joined by OR
     */
    @NonNull
    private String makePlaceholders(int length) {
        // For example, length 2 appends the OR clause twice and then the final one, giving three
        // "_data like ?" tests, one for each of the three selection arguments the caller supplies.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(" _data  like ?  OR  ");
        }

        // The last placeholder is added outside the loop and has no trailing OR, so even length 0
        // gives one valid clause.
        sb.append(" _data  like ? ");
        return sb.toString();
    }

    /* function to query songs in the background and set a new adapter on the recyclerView */
    private void queryForSongsInTheBg(final Uri uri, final String selection, final String[] selectionArgs) {
        // onPreExecute shows the progress bar on the main thread, doInBackground fills and sorts
        // SongList off it, and onPostExecute hides the bar and builds the adapter back on the main
        // thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (getView() != null)
                    getView().findViewById(R.id.querySongsProgressBar).setVisibility(View.VISIBLE);
            }

            // Runs only from onPostExecute, so the view and the new adapter are touched on the
            // main thread. The adapter is built over whatever SongList holds at that moment.
            private void updateSongListView(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null)
                    getView().findViewById(R.id.querySongsProgressBar).setVisibility(View.GONE);
                songAdapter = new SongAdapter(activity, SongList, listener);
                recyclerView.setAdapter(songAdapter);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                updateSongListView(aVoid);
            }

            @Nullable
            @Override
            protected Void doInBackground(Void... voids) {
                // If the fragment is detached or has no activity, nothing is loaded, but
                // onPostExecute still builds an adapter over the list as it stands.
                if (activity != null && isAdded()) {
                    SongList.clear();  // a recreated view loads again into this same list
                    String[] projection = {
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media.DATA,
                            MediaStore.Audio.Media.ALBUM_ID,
                            MediaStore.Audio.Media.DATE_ADDED,
                            MediaStore.Audio.Media.YEAR
                    };
                    // No sort order is passed to the provider; ordering comes from the stored sort
                    // option applied below.
                    Cursor cursor = activity.getContentResolver().query(
                            uri,
                            // the columns to retrieve
                            projection,
                            // the criteria for selection
                            selection,
                            // the criteria selection arguments
                            selectionArgs,
                            null
                    );

                    // A null cursor leaves the list empty, and the empty list is still sorted and
                    // shown.
                    if (cursor != null) {
                        /*Its loops in the cursor to add songs to the List*/
                        if (cursor.moveToFirst())
                            do {

                                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                                Long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                                String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                                Long albumID = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                                String date_added = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
                                Integer year = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR));


                                // Save to SongList
                                String img = String.valueOf(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumID));
                                SongInfoModel singleSongInfo = new SongInfoModel(
                                        id, title, artist, date_added, album, year, duration, data, albumID, img);
                                // Rows are appended to SongList, which this query emptied first;
                                // updateSongs gives it a new list, not the one on screen.
                                SongList.add(singleSongInfo);

                            } while (cursor.moveToNext());
                        cursor.close();
                    }
                    // The stored option 0 to 5 picks the sort, in the same order as the sort
                    // dialog's items; each sort method writes the same value back. Any other
                    // stored value leaves the rows in query order.
                    if (storage.getSortOptionSongFrag() == 0)
                        sortAscending(0);
                    else if (storage.getSortOptionSongFrag() == 1)
                        sortDescending(1);
                    else if (storage.getSortOptionSongFrag() == 2)
                        sortArtist(2);
                    else if (storage.getSortOptionSongFrag() == 3)
                        sortAlbum(3);
                    else if (storage.getSortOptionSongFrag() == 4)
                        sortDateAdded(4);
                    else if (storage.getSortOptionSongFrag() == 5)
                        sortYear(5);

                }
                return null;
            }
        }.execute();
    }

    /* method to sort list in alphabetical order according to album*/
    private void sortAlbum(final int choice) {
        // Album names are lowercased before comparing, so case is ignored: "abbey" sorts before
        // "Beta". A song with a null album compares equal to any other song.
        Collections.sort(SongList, new Comparator<SongInfoModel>() {
            @Override
            public int compare(SongInfoModel song1, SongInfoModel song2) {
                if (song1 != null && song2 != null && song1.getAlbum() != null && song2.getAlbum() != null) {
                    String album1 = song1.getAlbum().toLowerCase();
                    String album2 = song2.getAlbum().toLowerCase();
                    return album1.compareTo(album2);
                }
                return 0;
            }
        });
        // Saving the choice lets the next query re-apply it and lets the dialog show it as
        // checked.
        storage.setSortOptionSongFrag(choice);
    }

    /* method to sort list in alphabetical order according to artist  */
    private void sortArtist(final int choice) {
        // Same case-insensitive comparison as sortAlbum, applied to the artist name.
        Collections.sort(SongList, new Comparator<SongInfoModel>() {
            @Override
            public int compare(SongInfoModel song1, SongInfoModel song2) {
                if (song1 != null && song2 != null && song1.getArtistName() != null && song2.getArtistName() != null) {
                    String artist1 = song1.getArtistName().toLowerCase();
                    String artist2 = song2.getArtistName().toLowerCase();
                    return artist1.compareTo(artist2);
                }
                return 0;
            }
        });
        storage.setSortOptionSongFrag(choice);
    }

    /* method to sort list in alphabetical order ascending*/
    private void sortAscending(final int choice) {
        // Case-insensitive A-to-Z comparison of song titles; a null title compares equal to
        // anything.
        Collections.sort(SongList, new Comparator<SongInfoModel>() {
            @Override
            public int compare(SongInfoModel song1, SongInfoModel song2) {
                if (song1 != null && song2 != null && song1.getSongName() != null && song2.getSongName() != null) {
                    String name1 = song1.getSongName().toLowerCase();
                    String name2 = song2.getSongName().toLowerCase();
                    return name1.compareTo(name2);
                }
                return 0;
            }
        });
        storage.setSortOptionSongFrag(choice);
    }

    /* method to sort list by date added, newest first*/
    private void sortDateAdded(final int choice) {
        // Dates are compared as the strings read from DATE_ADDED.
        Collections.sort(SongList, new Comparator<SongInfoModel>() {
            @Override
            public int compare(SongInfoModel song1, SongInfoModel song2) {
                if (song1 != null && song2 != null && song2.getDate_added() != null && song1.getDate_added() != null) {
                    // Operands are swapped (song2 first) so the newest date comes first. The
                    // values are compared as text, not as numbers.
                    String date2 = song2.getDate_added();
                    String date1 = song1.getDate_added();
                    return date2.compareTo(date1);
                }
                return 0;
            }
        });
        storage.setSortOptionSongFrag(choice);
    }

    /* method to sort list in alphabetical order Descending*/
    private void sortDescending(final int choice) {
        // Same lowercasing as sortAscending, so only the direction differs.
        Collections.sort(SongList, new Comparator<SongInfoModel>() {
            @Override
            public int compare(SongInfoModel song1, SongInfoModel song2) {
                if (song1 != null && song2 != null && song2.getSongName() != null && song1.getSongName() != null) {
                    // Operands are swapped (song2 first), giving Z-to-A order.
                    String name2 = song2.getSongName().toLowerCase();
                    String name1 = song1.getSongName().toLowerCase();
                    return name2.compareTo(name1);
                }
                return 0;
            }
        });
        storage.setSortOptionSongFrag(choice);
    }

    /* method to sort list by year, newest first*/
    private void sortYear(final int choice) {
        // Compares the Integer years.
        Collections.sort(SongList, new Comparator<SongInfoModel>() {
            @Override
            public int compare(SongInfoModel song1, SongInfoModel song2) {
                if (song1 != null && song2 != null && song2.getYear() != null && song1.getYear() != null) {
                    // song2 first puts the latest year at the top.
                    return song2.getYear().compareTo(song1.getYear());
                }
                return 0;
            }
        });
        storage.setSortOptionSongFrag(choice);
    }

    @Override
    public void OnLongClick(SongInfoModel model, int position, LinearLayout linearLayout) {
        // Each long click starts a fresh selection and seeds it with this row, after clearing the
        // rows of a selection already under way.
        if (isSelectInit) {
            ((MainActivity) activity).clearHighlights(selectedLinearLayouts, longClickSelectedList);
        }
        // Fresh lists for every long click; the previous selection's highlights were cleared just
        // above, before these lists are replaced.
        longClickSelectedList = new ArrayList<>();
        selectedLinearLayouts = new ArrayList<>();
        layoutPositions = new ArrayList<>();
        arcMenu.setVisibility(View.VISIBLE);
        isSelectInit = true;

        // The row's model flips its flag; color 0 below is fully transparent, removing the
        // highlight.
        model.setSelected(!model.isSelected());
        linearLayout.setBackgroundColor(model.isSelected() ? getResources().getColor(R.color.translucent_black2) : 0);
        longClickSelectedList.add(model);
        selectedLinearLayouts.add(linearLayout);
        layoutPositions.add(position);
    }

    @Override
    public void addToPlaylist(SongInfoModel model) {
        // Any exception from the playlist lookup or the add ends in the same toast.
        try {
            ArrayList<SongInfoModel> modelList = new ArrayList<>();
            modelList.add(model);
            // Fetches the playlists again on each call so the list passed on is current.
            playlistfull = songMenuOptions.getPlaylist();
            songMenuOptions.addToPlaylist(modelList, playlistfull, false);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.No_playing_queue_available, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void deleteSong(SongInfoModel model, int adapterPosition) {
        // A local list shadows the field, so a single-song delete leaves the multi-selection
        // positions untouched.
        ArrayList<Integer> layoutPositions = new ArrayList<>();
        ArrayList<SongInfoModel> list = new ArrayList<>();
        list.add(model);
        layoutPositions.add(adapterPosition);
        // Both the model and one-element lists are passed, alongside SongList and the adapter.
        songMenuOptions.deleteFile(activity, model, layoutPositions, list, SongList, songAdapter, null);
    }

    @Override
    public void editTags(SongInfoModel model) {
        songMenuOptions.editTags(activity, model);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The layout manager must be set before querySongs' task attaches its adapter.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        querySongs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the one setRingtone uses when it opens the write-settings screen.
        if (requestCode == 2) {
            // Check if the WRITE_SETTINGS permission was successfully obtained
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(activity, R.string.Done, Toast.LENGTH_SHORT).show();
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(activity, R.string.Set_ringtone_again, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With any other host type, activity stays null, and the casts to MainActivity elsewhere
        // rely on the host being that class.
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
        }
    }

    @Override
    public void onClick(SongInfoModel model, int position, LinearLayout linearLayout) {
        if (!isSelectInit) {
            if (model != null) {
                // While a search is shown, position indexes the adapter's own list, so that list
                // is played instead of SongList.
                if (!songAdapter.isSearch) ((MainActivity) activity).playAudio(position, SongList, model, true);
                else ((MainActivity) activity).playAudio(position, songAdapter.SongList, model, true);
            }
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
                // The cast picks remove(Object), so the position value is removed rather than the
                // element at that index.
                layoutPositions.remove((Integer) position);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_item_song_frag, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.songs_activity, container, false);

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        shuffleSongAtOnce = v.findViewById(R.id.shuffleAllButton);
        shuffleSongAtOnce.setText(R.string.Shuffle_all);
        arcMenu = v.findViewById(R.id.arcMenu);
        // The multi-select menu stays hidden until OnLongClick shows it, after the selection lists
        // exist.
        arcMenu.setVisibility(View.GONE);

        closeMultiSelImage = v.findViewById(R.id.closeMultiSelImage);
        addSelectedToPlaylist = v.findViewById(R.id.addSelectedToPlaylist);
        deletedSelected = v.findViewById(R.id.deletedSelected);
        playSelected = v.findViewById(R.id.playSelected);

        recyclerView = v.findViewById(R.id.recyclerView);

        // Passed to every SongAdapter built by the query task so row clicks reach this fragment.
        listener = this;

        // storage must exist here because onActivityCreated calls querySongs, which reads the
        // filters from it.
        storage = new StorageUtil(activity);

        songMenuOptions = new SongMenuOptions(activity);

        shuffleSongAtOnce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Toast.makeText(activity, R.string.Shuffled_Toast, Toast.LENGTH_SHORT).show();
                    Random rand = new Random();
                    // With 50 songs this picks an index from 0 to 49. An empty list makes nextInt
                    // throw, which the empty catch absorbs, so nothing plays.
                    int value = rand.nextInt(SongList.size());
                    ((MainActivity) activity).playAudio(value, SongList, SongList.get(value), false);
                    // 200 ms after playback starts, the shuffle action is broadcast locally and
                    // shuffle is stored as on, only if the fragment still has its activity.
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null) {
                                Intent intent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SHUFFLE_ALL");
                                intent.putExtra("ShuffleStatus", "on");
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                storage.setShuffleStatus(true);
                            }
                        }
                    }, 200L);
                } catch (Exception ignored) {
                }
            }
        });

        closeMultiSelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag returns onClick to play mode; deSelectLayouts is given the
                // highlighted rows, their models and the menu.
                isSelectInit = false;
                ((MainActivity) activity).deSelectLayouts(selectedLinearLayouts, longClickSelectedList, arcMenu);
            }
        });
        playSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is played in the order rows were picked, starting from the first
                // one.
                if (!longClickSelectedList.isEmpty()) {
                    ((MainActivity) activity).playAudio(0, longClickSelectedList, longClickSelectedList.get(0), true);
                    isSelectInit = false;
                    ((MainActivity) activity).deSelectLayouts(selectedLinearLayouts, longClickSelectedList, arcMenu);
                    // The sliding panel's pager adapter is refreshed 200 ms later; any exception
                    // there is ignored.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (((MainActivity) activity).slidingUpViewpager.getAdapter() != null)
                                    ((MainActivity) activity).slidingUpViewpager.getAdapter().notifyDataSetChanged();
                            } catch (Exception ignored) {
                            }
                        }
                    }, 200L);
                } else {
                    Toast.makeText(activity, R.string.No_songs_to_play, Toast.LENGTH_SHORT).show();
                }
            }
        });
        addSelectedToPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!longClickSelectedList.isEmpty()) {
                    // The multi-select variants of the playlist calls are used here, with true
                    // passed where addToPlaylist passes false.
                    playlistfull = songMenuOptions.getPlaylistForMultiSelect();
                    songMenuOptions.addToPlaylistForMultiSelect(longClickSelectedList, playlistfull, true);
                    isSelectInit = false;
                    ((MainActivity) activity).deSelectLayouts(selectedLinearLayouts, longClickSelectedList, arcMenu);
                } else {
                    Toast.makeText(activity, R.string.No_songs_to_add, Toast.LENGTH_SHORT).show();
                }
            }
        });
        deletedSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!longClickSelectedList.isEmpty()) {
                    // layoutPositions runs in step with longClickSelectedList; null stands where
                    // deleteSong passes its single model.
                    songMenuOptions.deleteFile(activity, null, layoutPositions, longClickSelectedList, SongList, songAdapter, null);
                    isSelectInit = false;
                    ((MainActivity) activity).deSelectLayouts(selectedLinearLayouts, longClickSelectedList, arcMenu);
                } else {
                    Toast.makeText(activity, R.string.No_songs_to_delete, Toast.LENGTH_SHORT).show();
                }
            }
        });


        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sortOrderOption) {
            // The label order fixes the indices 0 to 5 used by the click handler below and by the
            // stored sort option.
            sortItemList = new String[]{getString(R.string.Ascending), getString(R.string.Descending),
                    getString(R.string.Artists_heading), getString(R.string.Albums_heading), getString(R.string.Date_added), getString(R.string.Year)};

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The stored option is shown as the checked item when the dialog opens.
            builder.setSingleChoiceItems(sortItemList, storage.getSortOptionSongFrag(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Each branch sorts SongList in place and saves the index, then refreshes the
                    // rows if an adapter exists yet.
                    if (which == 0) {
                        sortAscending(which);
                        if (songAdapter != null) songAdapter.notifyDataSetChanged();
                    } else if (which == 1) {
                        sortDescending(which);
                        if (songAdapter != null) songAdapter.notifyDataSetChanged();
                    } else if (which == 2) {
                        sortArtist(which);
                        if (songAdapter != null) songAdapter.notifyDataSetChanged();
                    } else if (which == 3) {
                        sortAlbum(which);
                        if (songAdapter != null) songAdapter.notifyDataSetChanged();
                    } else if (which == 4) {
                        sortDateAdded(which);
                        if (songAdapter != null) songAdapter.notifyDataSetChanged();
                    } else if (which == 5) {
                        sortYear(which);
                        if (songAdapter != null) songAdapter.notifyDataSetChanged();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog sortDialog = builder.create();
            // The window exists once create() returns, so its background can be set before show().
            sortDialog.getWindow().setBackgroundDrawableResource(R.color.translucent_black);
            sortDialog.show();
        } else if (item.getItemId() == R.id.equalizerOption) {
            // Choice 1 opens the in-app equalizer; any other value asks for the system effects
            // panel, with a toast if no activity handles it.
            if (storage.getEqualizerChoice() != 1) {
                Intent eqI = new Intent(android.media.audiofx.AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                if (eqI.resolveActivity(activity.getPackageManager()) != null)
                    startActivityForResult(eqI, 12345);
                else
                    Toast.makeText(activity, getString(R.string.No_built_in_equalizer), Toast.LENGTH_SHORT).show();
            } else {
                Intent eqI = new Intent(activity, MusicanaEqualizer.class);
                startActivity(eqI);
            }
        } else if (item.getItemId() == R.id.identifySongOption) {
            Intent identifySongIntent = new Intent(activity, SongIdentificationActivity.class);
            startActivity(identifySongIntent);
        } else if (item.getItemId() == R.id.settingsOption) {
            Intent settingsIntent = new Intent(activity, SettingsActivity.class);
            startActivity(settingsIntent);
        }
        // Every branch falls through to the superclass result rather than returning true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void playNow(SongInfoModel model, int position) {
        // Same list choice as onClick: the search results when a search is active, otherwise
        // SongList.
        if (!songAdapter.isSearch) ((MainActivity) activity).playAudio(position, SongList, model, true);
        else ((MainActivity) activity).playAudio(position, songAdapter.SongList, model, true);
    }

    /*function to set criterias for the query of the media*/
    @SuppressLint("LongLogTag")
    public void querySongs() {
        // query external audio
        Uri allSongsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = null;
        String[] selectionArgs = null;

        // Stored paths become the folderPaths array, one selection argument each.
        if (storage.loadFolderPaths() != null && !storage.loadFolderPaths().isEmpty())
            folderPaths = storage.loadFolderPaths().toArray(new String[storage.loadFolderPaths().size()]);
        else folderPaths = null;  // all folders removed: no earlier paths may filter the songs

        // duration argument followed by one argument per folder path
        String[] durationAndFolderArgs = new String[folderPaths == null ? 0 : folderPaths.length + 1];

        // counter starts at 1 because slot 0 of durationAndFolderArgs holds the duration, e.g. two
        // paths give a three-slot array.
        int counter = 1;

        // With no stored folders and no duration filter, selection and arguments stay null and
        // every external audio row is returned.
        if ((storage.loadFolderPaths() != null && !storage.loadFolderPaths().isEmpty()) || storage.getDurationFilter() > 0) {
            int duration = storage.getDurationFilter();
            // The stored filter is in seconds and is scaled to milliseconds for the duration
            // column, e.g. 30 becomes 30000.
            duration = duration * 1000;
            // Both the folder switch and the duration filter are on: the duration test is ANDed
            // with one _data test per folder.
            if (storage.getfolderFilterSwitchStatus() && folderPaths != null && storage.getDurationFilter() > 0) {
                selection = "( duration >=  ?  ) AND ( " + makePlaceholders(folderPaths.length - 1) + " ) ";
                durationAndFolderArgs[0] = String.valueOf(duration);

                // With two paths the loop fills slots 1 and 2 from folderPaths[0] and [1], giving
                // {"30000", path0, path1} for a 30-second filter.
                while (counter <= folderPaths.length) {
                    durationAndFolderArgs[counter] = folderPaths[counter - 1];
                    counter++;
                }
                selectionArgs = durationAndFolderArgs;
            } else if (storage.getfolderFilterSwitchStatus() && folderPaths != null) {
                // Folder filter only: one placeholder per path, and the paths are the arguments.
                selection = makePlaceholders(folderPaths.length - 1);
                selectionArgs = folderPaths;
            } else if (storage.getDurationFilter() > 0) {
                // Duration only, also reached when folders are stored but the folder switch is
                // off.
                selection = "duration >=  ? ";
                selectionArgs = new String[]{String.valueOf(duration)};
            } else {
                // Reached when folder paths are stored but the folder switch is off and there is
                // no duration filter; LIKE "%" matches every row.
                selection = "_data like ? ";//fall back query
                selectionArgs = new String[]{"%"};
            }
        }

        // The task runs asynchronously, so the list fills after this method returns.
        queryForSongsInTheBg(allSongsUri, selection, selectionArgs);

    }

    @Override
    public void setRingtone(SongInfoModel model) {
        // From Android M, changing the ringtone needs the WRITE_SETTINGS grant, checked with
        // canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(activity)) {
                songMenuOptions.setRingtone(model);
                Toast.makeText(activity, R.string.Ringtone_set, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
                // On this path no ringtone is set; onActivityResult receives request 2 and tells
                // the user to try again if they cancelled.
                startActivityForResult(intent, 2);
            }
        } else {
            // Below M the ringtone is set directly, without the confirmation toast.
            songMenuOptions.setRingtone(model);
        }
    }

    @Override
    public void shareSong(SongInfoModel model) {
        songMenuOptions.shareSong(model);
    }

    public void updateSongs() {
        // Does nothing while detached, so the delayed query never runs without an activity.
        if (activity != null && isAdded()) {
            // A new list for the background query to fill, so the one on screen is not changed
            // under its adapter.
            SongList = new ArrayList<>();

            // The query starts 200 ms later and fills the new list in the background before a new
            // adapter is attached.
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            querySongs();
                        }
                    }, 200L);

        }
    }
}
