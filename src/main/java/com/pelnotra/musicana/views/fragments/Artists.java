/*
 * Shows the device's music artists in a fast-scroll list, loaded from the media store's artist
 * table by a background task once the hosting activity is created. onCreateView must run first,
 * because it creates the storage helper, the recycler view and the click listener that the task
 * and adapter use. The task refills the shared ArtistList, keeps it sorted by the stored sort
 * choice and binds a new adapter on the main thread. Tapping an artist opens that artist's songs
 * screen, and the options menu re-sorts the same list in place or opens an equalizer, song
 * identification or settings.
 */
package com.pelnotra.musicana.views.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.ArtistsModel;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.activity.ArtistSong;
import com.pelnotra.musicana.views.activity.MusicanaEqualizer;
import com.pelnotra.musicana.views.activity.SettingsActivity;
import com.pelnotra.musicana.views.activity.SongIdentificationActivity;
import com.pelnotra.musicana.views.adapters.ArtistsAdapter;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Artists extends Fragment implements ArtistsAdapter.RecyclerItemClickListener {
    /**
     * Set to this fragment in onCreateView and handed to the adapter, so row taps arrive at
     * onClickListener below.
     */
    private ArtistsAdapter.RecyclerItemClickListener listener;
    private static final String TAG = "Artists";

    private FastScrollRecyclerView recyclerView_artist;
    public ArtistsAdapter artistsAdapter;
    /**
     * Shared by the background task, both sort methods and the adapter; because the adapter is
     * built over this same list, sorting it in place and notifying the adapter reorders the rows.
     */
    public ArrayList<ArtistsModel> ArtistList = new ArrayList<>();
    /**
     * Overwritten for every cursor row, so after loading it holds only the last row's album count.
     */
    private String NAlbums;
    /**
     * Created in onCreateView; it holds the persisted sort choice (0 ascending, 1 descending) and
     * the equalizer choice read by the menu.
     */
    private StorageUtil storageUtil;
    private String[] sortItemList;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.artist_activity,container,false);

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
        listener = this;
        storageUtil = new StorageUtil(getContext());

        recyclerView_artist = (FastScrollRecyclerView) view.findViewById(R.id.recyclerView_artist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView_artist.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has already run by now, so recyclerView_artist and storageUtil exist when
        // the task and its onPostExecute use them.
        queryforArtistsInBG();
    }

    @SuppressLint("StaticFieldLeak")
    private void queryforArtistsInBG() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The view can be gone if the fragment was torn down before the task starts, so
                // the loading bar is only touched when it exists.
                if(getView() != null){
                    getView().findViewById(R.id.artistLoadingBar).setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {

                // When the fragment is detached nothing is queried and the list keeps its old
                // contents, but onPostExecute still binds an adapter over it.
                if (getActivity() != null && isAdded()) {
                    ArtistList.clear();  // a recreated view loads again into this same list

                    Uri artistsQueryUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
                    // Null projection, selection and sort order ask for every column of every
                    // artist row in the provider's default order.
                    Cursor artistCursor = getActivity().getContentResolver().query(artistsQueryUri,
                            null,
                            null,
                            null,
                            null);

                    if (artistCursor != null) {

                        // moveToFirst returns false on an empty result, so no rows are added and
                        // the adapter later shows an empty list.
                        if (artistCursor.moveToFirst()) {

                            do {
                                int artistNameIndex = artistCursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
                                String artistsName = artistCursor.getString(artistNameIndex);

                                int artistIdIndex = artistCursor.getColumnIndex(MediaStore.Audio.Artists._ID);
                                String artistid = artistCursor.getString(artistIdIndex);

                                int albumCountIndex = artistCursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
                                // Counts are read as text and passed to the model as strings.
                                NAlbums = artistCursor.getString(albumCountIndex);

                                int trackCountIndex = artistCursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
                                String NTracks = artistCursor.getString(trackCountIndex);

                                ArtistsModel artistsModel = new ArtistsModel(artistsName, artistid, NAlbums, NTracks);
                                ArtistList.add(artistsModel);

                                // The list is re-sorted after each added row by the stored choice;
                                // a stored value other than 0 or 1 leaves rows in cursor order,
                                // and any exception is swallowed so the remaining rows still load.
                                try {
                                    if (storageUtil.getSortOptionArtistFrag() == 0) {
                                        sortAscending(0);
                                    } else if (storageUtil.getSortOptionArtistFrag() == 1) {
                                        sortDescending(1);
                                    }
                                } catch (Exception ignored) {
                                }

                            } while (artistCursor.moveToNext());
                        }
                        // Closed only after the last row has been read, since every model is built
                        // from the cursor's current row.
                        artistCursor.close();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Runs on the main thread and always builds a fresh adapter over ArtistList, even
                // when doInBackground skipped loading.
                artistsAdapter = new ArtistsAdapter(getContext(), ArtistList, listener);
                recyclerView_artist.setAdapter(artistsAdapter);

                if(getView()!=null){
                    getView().findViewById(R.id.artistLoadingBar).setVisibility(View.GONE);
                }
            }
        }.execute();
    }


    @Override
    public void onClickListener(ArtistsModel artistsModel, int position) {
        Intent artistsSong = new Intent(getContext(), ArtistSong.class);
        // The id, name, album count and track count travel to the ArtistSong screen as extras
        // under these keys.
        artistsSong.putExtra("artist_id", artistsModel.getArtistID());
        artistsSong.putExtra("artist_name", artistsModel.getArtistsName());
        artistsSong.putExtra("artist_albums", artistsModel.getArtistAlbums());
        artistsSong.putExtra("artist_tracks", artistsModel.getArtistTracks());
        getActivity().startActivity(artistsSong);
        // Replaces the default transition with a slide for the activity just started.
        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_item_artist_frag, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.sortOrderOption) {
            // The entry order must match the indexes 0 and 1 that the click handler maps to
            // ascending and descending and that storageUtil stores.
            sortItemList = new String[]{getString(R.string.Ascending), getString(R.string.Descending)};
            AlertDialog.Builder sortByBuilder = new AlertDialog.Builder(getContext());
            // The stored sort choice marks which entry starts checked.
            sortByBuilder.setSingleChoiceItems(sortItemList, storageUtil.getSortOptionArtistFrag(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (which == 0) {
                        sortAscending(which);
                        // The adapter is null until loading finishes; the list is still sorted and
                        // the choice saved, and the new order shows once the adapter is built.
                        if (artistsAdapter != null) artistsAdapter.notifyDataSetChanged();
                    } else if (which == 1) {
                        sortDescending(which);
                        if (artistsAdapter != null) artistsAdapter.notifyDataSetChanged();
                    }
                    dialogInterface.dismiss();
                }
            });
            sortByBuilder.setNeutralButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            AlertDialog alertDialog = sortByBuilder.create();
            alertDialog.getWindow().setBackgroundDrawableResource(R.color.translucent_black);
            alertDialog.show();
        }
        else if (id==R.id.equalizerOption){
            // Any stored choice other than 1 opens the system audio-effects panel; 1 opens the
            // app's own equalizer screen.
            if(storageUtil.getEqualizerChoice()!=1) {
                Intent i = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                // resolveActivity returns null when no installed app handles the panel action, and
                // a toast is shown instead.
                if ((i.resolveActivity(getActivity().getPackageManager()) != null)) {
                    startActivityForResult(i, 12345);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.No_built_in_equalizer), Toast.LENGTH_SHORT).show();
                }
            }else {
                Intent equalizer = new Intent(getActivity(), MusicanaEqualizer.class);
                startActivity(equalizer);
            }
        }
        else if (id==R.id.identifySongOption){
            Intent identifySong = new Intent(getContext(), SongIdentificationActivity.class);
            startActivity(identifySong);
        }
        else if (id==R.id.settingsOption){
            Intent settings = new Intent(getContext(), SettingsActivity.class);
            startActivity(settings);
        }

        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }
    /**
     * Sorts case-insensitively by artist name and then stores item as the sort choice; for example
     * "beatles", "ABBA" and "Coldplay" compare as "beatles", "abba" and "coldplay", giving ABBA,
     * beatles, Coldplay.
     */
    private void sortAscending(final int item) {
        try {
            Collections.sort(ArtistList, new Comparator<ArtistsModel>() {
                @Override
                public int compare(ArtistsModel o1, ArtistsModel o2) {
                    // A null model or name compares equal to anything, so such entries are not
                    // moved relative to the others.
                    if (o1 != null && o2 != null && o1.getArtistsName() != null && o2.getArtistsName() != null) {
                        return o1.getArtistsName().toLowerCase().compareTo(o2.getArtistsName().toLowerCase());
                    } else {
                        return 0;
                    }
                }
            });

            // Saving here means every sort, whether from the dialog or during loading, persists
            // the choice for the next load.
            storageUtil.setSortOptionArtistFrag(item);
        } catch (Exception ignored) {
        }
    }
    /**
     * Same comparison with the operands swapped, so the example order becomes Coldplay, beatles,
     * ABBA.
     */
    private void sortDescending(final int item) {
        try {
            Collections.sort(ArtistList, new Comparator<ArtistsModel>() {
                @Override
                public int compare(ArtistsModel o1, ArtistsModel o2) {
                    if (o1 != null && o2 != null && o2.getArtistsName() != null && o1.getArtistsName() != null) {
                        return o2.getArtistsName().toLowerCase().compareTo(o1.getArtistsName().toLowerCase());
                    } else {
                        return 0;
                    }
                }
            });
            storageUtil.setSortOptionArtistFrag(item);
        } catch (Exception ignored) {
        }
    }

}
