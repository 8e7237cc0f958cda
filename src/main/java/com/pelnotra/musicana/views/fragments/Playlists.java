/*
 * Shows the device's playlists in a vertical fast-scroll list, headed by three built-in entries,
 * and adds an options menu for the equalizer, song identification and settings. onCreateView sets
 * up the RecyclerView, then onActivityCreated starts a background task. That task fills the shared
 * playlists list on a worker thread and then, on the main thread, wraps it in a new
 * PlaylistsAdapter. updatePlaylist reruns that load, while SearchedPlaylists shows a
 * caller-supplied list without touching the loaded one.
 */
package com.pelnotra.musicana.views.fragments;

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
import com.pelnotra.musicana.models.PlaylistsModel;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.activity.MusicanaEqualizer;
import com.pelnotra.musicana.views.activity.SettingsActivity;
import com.pelnotra.musicana.views.activity.SongIdentificationActivity;
import com.pelnotra.musicana.views.adapters.PlaylistsAdapter;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

public class Playlists extends Fragment{

    private static final String TAG = "Playlists";

    /**
     * Filled by the background query and displayed once onPostExecute installs an adapter over it;
     * updatePlaylist swaps in a fresh instance before reloading.
     */
    public ArrayList<PlaylistsModel> playlists = new ArrayList<>();
    private PlaylistsAdapter playlistsAdapter;
    private FastScrollRecyclerView recyclerView_playlist;


    public Playlists() {
    }

    private void queryforPlaylistInBG() {
        // doInBackground hands off to queryPlaylists on a worker thread and onPostExecute to
        // updateAdapter on the main thread, so the list is built off the UI thread and only given
        // to the view afterwards.
        new AsyncTask<Void, Void, Void>() {

            protected Void queryPlaylists(Void... voids) {

                // The task can outlive the fragment, and getString needs it still attached; when
                // it is not, the list is left as it was and the adapter is still rebuilt over it.
                if (getActivity() != null && isAdded()) {
                    playlists.clear();  // a recreated view or an update loads again into this list

                    String Recently_added = getString(R.string.Recently_added);
                    String Recently_played = getString(R.string.Recently_played);
                    String Most_played = getString(R.string.Most_played);

                    PlaylistsModel playlistsModel;
                    // The built-in entries take fixed ids 0, 1 and 2 and come before the
                    // MediaStore playlists, which carry their own _ID.
                    playlistsModel = new PlaylistsModel(Recently_added, 0);
                    playlists.add(playlistsModel);

                    playlistsModel = new PlaylistsModel(Recently_played, 1);
                    playlists.add(playlistsModel);

                    playlistsModel = new PlaylistsModel(Most_played, 2);
                    playlists.add(playlistsModel);

                    Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                    // A null projection asks the provider for every column; only _ID and NAME are
                    // read below.
                    String[] projection = null;
                    Cursor playlistCursor = getActivity().getContentResolver().query(playlistUri, projection,
                            null, null, null);

                    if (playlistCursor != null) {
                        // moveToFirst is false for an empty result, so with no stored playlists
                        // only the three built-in rows are listed.
                        if (playlistCursor.moveToFirst()) {
                            do {
                                long id = playlistCursor.getLong(playlistCursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                                String title = playlistCursor.getString(playlistCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                                playlistsModel = new PlaylistsModel(title, id);
                                playlists.add(playlistsModel);
                            } while (playlistCursor.moveToNext());
                        }
                        playlistCursor.close();
                    }

                }

                return null;
            }

            protected void updateAdapter(Void aVoid) {
                super.onPostExecute(aVoid);
                // A new adapter is built each time instead of notifying the old one, so whatever
                // list playlists refers to at this moment is what is displayed.
                playlistsAdapter = new PlaylistsAdapter(getContext(), playlists);
                recyclerView_playlist.setAdapter(playlistsAdapter);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                return queryPlaylists(voids);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                updateAdapter(aVoid);
            }
        }.execute();
    }

    /**
     * Shows the given list, such as search results, in a fresh adapter; playlists is untouched, so
     * a later reload brings back the full set. Needs onCreateView to have assigned
     * recyclerView_playlist.
     */
    public void SearchedPlaylists(ArrayList<PlaylistsModel> searchedPlaylists) {

        playlistsAdapter = new PlaylistsAdapter(getContext(), searchedPlaylists);
        recyclerView_playlist.setAdapter(playlistsAdapter);
        playlistsAdapter.notifyDataSetChanged();

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated follows onCreateView, so recyclerView_playlist is assigned before
        // updateAdapter uses it.
        queryforPlaylistInBG();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_item_playlist_frag, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playlist_activity, container, false);
        setHasOptionsMenu(true);
        recyclerView_playlist = view.findViewById(R.id.recyclerView_playlist);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView_playlist.setLayoutManager(linearLayoutManager);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.equalizerOption) {
            // Any choice other than 1 opens the system audio effect panel with request code 12345,
            // and resolveActivity sends devices without one to the toast instead. Choice 1 opens
            // the app's own equalizer.
            if (new StorageUtil(getContext()).getEqualizerChoice() != 1) {
                Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(intent, 12345);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.No_built_in_equalizer), Toast.LENGTH_SHORT).show();
                }
            } else {
                Intent intent = new Intent(getActivity(), MusicanaEqualizer.class);
                startActivity(intent);
            }

        } else if (item.getItemId() == R.id.identifySongOption) {
            Intent intent = new Intent(getContext(), SongIdentificationActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.settingsOption) {
            Intent intent = new Intent(getContext(), SettingsActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    public void updatePlaylist() {
        if (getActivity() != null && isAdded()) {
            // A new list for the query to fill, so the one on screen is not changed under its
            // adapter from the background.
            playlists = new ArrayList<>();
            queryforPlaylistInBG();
            // This notifies the adapter already on screen, which still holds the previous list;
            // the reloaded list appears when onPostExecute installs a new adapter.
            playlistsAdapter.notifyDataSetChanged();
        }
    }
}
