/*
 * Shows the device's music genres in a fast-scroll list, loaded from the media store's genre table
 * by a background task once the hosting activity is created. onCreateView must run first to create
 * the storage helper, the recycler view and the click listener. The task refills the shared
 * Genrelist, sorts it once by the stored sort choice, and binds a new adapter on the main thread.
 * Tapping a genre opens its songs screen; the options menu re-sorts the list or opens an
 * equalizer, song identification or settings, and SearchedGenres puts a caller-supplied list on
 * screen instead.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.GenresModel;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.activity.GenresSong;
import com.pelnotra.musicana.views.activity.MusicanaEqualizer;
import com.pelnotra.musicana.views.activity.SettingsActivity;
import com.pelnotra.musicana.views.activity.SongIdentificationActivity;
import com.pelnotra.musicana.views.adapters.GenresAdapter;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Genres extends Fragment implements GenresAdapter.GenreItemClickListener {

    private FastScrollRecyclerView recyclerView_genre;
    private GenresAdapter genresAdapter;
    /**
     * Shared by the background task, the sort methods and the adapter built in onPostExecute, so
     * in-place sorts followed by a notify reorder the shown rows.
     */
    public ArrayList<GenresModel> Genrelist = new ArrayList<>();
    private GenresAdapter.GenreItemClickListener listener;
    /**
     * Used only while loading in doInBackground, which closes it after the last row.
     */
    private Cursor genrecursor;
    /**
     * Overwritten per row, so after loading it holds the last genre's id.
     */
    long currentGenreId;
    private StorageUtil storageUtil;
    private String[] sortItemList;

    private static final String TAG = "Genres";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.genres_activity, container, false);
        // Needed for the options menu callbacks below to be invoked.
        setHasOptionsMenu(true);
        listener = this;
        storageUtil = new StorageUtil(getContext());

        recyclerView_genre = (FastScrollRecyclerView) view.findViewById(R.id.recyclerView_genre);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView_genre.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

       // By now onCreateView has set up recyclerView_genre and storageUtil, which the task depends
       // on.
       queryforGenresInBG();
    }

    @SuppressLint("StaticFieldLeak")
    private void queryforGenresInBG(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected Void doInBackground(Void... voids) {

                // A detached fragment skips the query and the sort, leaving the list as it was;
                // onPostExecute still binds it.
                if (getActivity()!=null && isAdded()) {
                    Genrelist.clear();  // a recreated view loads again into this same list
                    Uri genreQueryUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;

                    // Null arguments request every column of every genre row in the provider's
                    // default order.
                    genrecursor = getActivity().getContentResolver().query(genreQueryUri,
                            null,
                            null,
                            null,
                            null);

                    if (genrecursor != null) {
                        // An empty result makes moveToFirst return false, so the list stays empty.
                        if (genrecursor.moveToFirst()) {
                            do {
                                int genreIdIndex = genrecursor.getColumnIndex(MediaStore.Audio.Genres._ID);
                                // The id is read as a long and stored in the model together with
                                // the name.
                                currentGenreId = genrecursor.getLong(genreIdIndex);

                                String genreName = genrecursor.getString(genrecursor.getColumnIndex(MediaStore.Audio.Genres.NAME));

                                GenresModel genresModel = new GenresModel(currentGenreId, genreName);
                                Genrelist.add(genresModel);

                            } while (genrecursor.moveToNext());
                        }
                        genrecursor.close();
                    }

                    // Sorted once after all rows are added; a stored value other than 0 or 1 keeps
                    // cursor order. sortAscending and sortDescending also write the same choice
                    // back.
                    if (storageUtil.getSortOptionGenreFrag()==0){
                        sortAscending(0);
                    }else if (storageUtil.getSortOptionGenreFrag()==1){
                        sortDescending(1);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the main thread, replacing any adapter on the list with one over
                // Genrelist.
                genresAdapter = new GenresAdapter(getContext(), Genrelist, listener);
                recyclerView_genre.setAdapter(genresAdapter);

            }
        }.execute();
    }

    @Override
    public void onClickListener(GenresModel genresModel, int position, LinearLayout smallPlayerButton) {
        Intent genreSong = new Intent(getContext(), GenresSong.class);
        // The genre id goes as a long extra, the name as a string, to the GenresSong screen.
        genreSong.putExtra("genre_ID", genresModel.getGenreId());
        genreSong.putExtra("genre_name", genresModel.getGenreName());
        startActivity(genreSong);
        // Applies a slide transition to the activity just started.
        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_item_genre_frag,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.sortOrderOption) {
            // Entry order must match indexes 0 and 1, which are the values mapped to ascending and
            // descending and saved by storageUtil.
            sortItemList = new String[]{getString(R.string.Ascending), getString(R.string.Descending)};
            AlertDialog.Builder sortByBuilder = new AlertDialog.Builder(getContext());
            // The stored sort choice marks which entry starts checked.
            sortByBuilder.setSingleChoiceItems(sortItemList, storageUtil.getSortOptionGenreFrag(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (which == 0) {
                        sortAscending(which);
                        // The adapter is null until loading finishes; the list is still sorted and
                        // the choice saved.
                        if (genresAdapter != null) genresAdapter.notifyDataSetChanged();
                    } else if (which == 1) {
                        sortDescending(which);
                        if (genresAdapter != null) genresAdapter.notifyDataSetChanged();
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
            // A stored equalizer choice of 1 opens the app's equalizer screen; any other value
            // opens the system panel if some app handles it, otherwise a toast.
            if(storageUtil.getEqualizerChoice()!=1) {
                Intent i = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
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

        // Returns the superclass result for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }
    /**
     * Case-insensitive ascending sort by genre name, then saves item as the sort choice; for
     * example "rock", "Jazz" and "blues" end up as blues, Jazz, rock.
     */
    private void sortAscending(int item) {
        Collections.sort(Genrelist, new Comparator<GenresModel>() {
            @Override
            public int compare(GenresModel o1, GenresModel o2) {
                // A null model or name compares equal to anything, so such entries are not moved
                // relative to the rest.
                if (o1 != null && o2 != null && o1.getGenreName() != null && o2.getGenreName() != null) {
                    return o1.getGenreName().toLowerCase().compareTo(o2.getGenreName().toLowerCase());
                } else {
                    return 0;
                }
            }
        });
        storageUtil.setSortOptionGenreFrag(item);
    }
    /**
     * Same comparison with the operands reversed, so the example becomes rock, Jazz, blues; item
     * is then saved as the sort choice.
     */
    private void sortDescending(int item) {
        Collections.sort(Genrelist, new Comparator<GenresModel>() {
            @Override
            public int compare(GenresModel o1, GenresModel o2) {
                if (o2 != null && o1 != null && o2.getGenreName() != null && o1.getGenreName() != null) {
                    return o2.getGenreName().toLowerCase().compareTo(o1.getGenreName().toLowerCase());
                } else {
                    return 0;
                }
            }
        });
        storageUtil.setSortOptionGenreFrag(item);
    }

    /**
     * Shows the given list through a new adapter; Genrelist is left unchanged, and genresAdapter
     * now refers to the adapter over the given list. recyclerView_genre must already exist, so
     * this needs onCreateView to have run.
     */
    public void SearchedGenres(ArrayList<GenresModel> genresModelArrayList){
        genresAdapter = new GenresAdapter(getContext(), genresModelArrayList, this);
        recyclerView_genre.setAdapter(genresAdapter);
        genresAdapter.notifyDataSetChanged();
    }
}
