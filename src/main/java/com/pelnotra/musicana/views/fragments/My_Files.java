/*
 * Builds a folder view of the device's music library in two stages. A background task reads the
 * music rows from MediaStore and groups them by the parent directory of each file path. Then, on
 * the main thread, it swaps the finished lists into myFolder and folderSongs and shows the
 * folders. The one RecyclerView serves both levels: showFolders and showSongs each replace its
 * adapter outright, and the tap handlers in the two adapters call them to move between the levels.
 * Both adapters build their rows through createRow and RowHolder.
 */
package com.pelnotra.musicana.views.fragments;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.FolderModel;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.views.activity.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The Folder tab: lists the folders that hold music, grouping MediaStore songs by the folder of
 * their file. A tap on a folder lists its songs here, under a Back row that returns to the
 * folders; a tap on a song plays the folder's songs from that one.
 */
public class My_Files extends Fragment {

    /**
     * Every folder that holds music, sorted by name. MainActivity searches it.
     */
    public ArrayList<FolderModel> myFolder = new ArrayList<>();
    /**
     * Songs of each folder, by folder path, sorted by title.
     */
    private HashMap<String, ArrayList<SongInfoModel>> folderSongs = new HashMap<>();
    /**
     * Set in onCreateView; showFolders and showSongs need it, so they may only run once the view
     * exists.
     */
    private RecyclerView recyclerView_folder;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_files, container, false);
        recyclerView_folder = (RecyclerView) view.findViewById(R.id.recyclerView_folder);
        // A vertical list that is not reversed, so row 0 (the Back row in the song view) sits at
        // the top.
        recyclerView_folder.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here rather than in onCreate because onPostExecute calls showFolders, which
        // needs recyclerView_folder from onCreateView.
        queryForFoldersInBG();
    }

    @SuppressLint("StaticFieldLeak")
    private void queryForFoldersInBG() {
        // Results are built in the task's own lists and only assigned to the fragment's fields in
        // onPostExecute, so the fields are never seen half filled while rows bind.
        new AsyncTask<Void, Void, Void>() {
            private final ArrayList<FolderModel> folders = new ArrayList<>();
            private final HashMap<String, ArrayList<SongInfoModel>> songsByFolder = new HashMap<>();

            @Override
            protected Void doInBackground(Void... voids) {
                // When the fragment is not attached, no query runs; the lists stay empty and
                // onPostExecute still shows an empty folder list.
                if (getActivity() != null && isAdded()) {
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
                    // Only rows whose IS_MUSIC flag is non-zero are read, ordered by TITLE. Songs
                    // are appended in cursor order, so each folder's list comes out in title order
                    // with no further sort.
                    Cursor cursor = getActivity().getContentResolver().query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            MediaStore.Audio.Media.IS_MUSIC + " != 0",
                            null,
                            MediaStore.Audio.Media.TITLE);

                    if (cursor != null) {
                        // moveToFirst is false for an empty result, so the loop is skipped but the
                        // cursor is still closed below.
                        if (cursor.moveToFirst()) {
                            do {
                                String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                                // Rows with no path, or with a bare file name such as "song.mp3"
                                // whose getParentFile is null, have no folder to go in and are
                                // left out.
                                File folder = data == null ? null : new File(data).getParentFile();
                                if (folder == null) {
                                    // In a do-while, continue jumps to the while test, so
                                    // moveToNext still runs and the loop does not stall on this
                                    // row.
                                    continue;
                                }
                                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                                long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                                long albumID = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                                String date_added = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
                                int year = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR));
                                String img = String.valueOf(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumID));

                                // The key is the full path, so two folders both named Music in
                                // different places stay separate lists and separate FolderModels.
                                ArrayList<SongInfoModel> songs = songsByFolder.get(folder.getPath());
                                if (songs == null) {
                                    songs = new ArrayList<>();
                                    songsByFolder.put(folder.getPath(), songs);
                                    // A folder is added only when its path is first seen, so each
                                    // path appears once in folders.
                                    folders.add(new FolderModel(folder.getName(), folder.getPath()));
                                }
                                songs.add(new SongInfoModel(id, title, artist, date_added, album, year, duration, data, albumID, img));
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }

                    // Case-insensitive by name, so "music" sorts before "Podcasts".
                    // Collections.sort is stable, so same-named folders keep the order in which
                    // their first songs appeared.
                    Collections.sort(folders, new Comparator<FolderModel>() {
                        @Override
                        public int compare(FolderModel o1, FolderModel o2) {
                            return o1.getFolderName().compareToIgnoreCase(o2.getFolderName());
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The fields are given new objects here, not changed in place, so an adapter built
                // from an earlier list keeps showing that earlier list.
                myFolder = folders;
                folderSongs = songsByFolder;
                showFolders(myFolder);
            }
        }.execute();
    }

    /**
     * Shows the given folders in place of the full list, which is left as it was.
     */
    public void Searchedfolders(ArrayList<FolderModel> folderModelArrayList) {
        // myFolder is not touched, so the Back row of a folder opened from search results returns
        // to the full list.
        showFolders(folderModelArrayList);
    }

    private void showFolders(ArrayList<FolderModel> folders) {
        recyclerView_folder.setAdapter(new FolderAdapter(folders));
    }

    private void showSongs(FolderModel folder) {
        // Looked up by path; every folder from the load has an entry, because its FolderModel and
        // its song list are created together.
        recyclerView_folder.setAdapter(new FolderSongAdapter(folder, folderSongs.get(folder.getFolderPath())));
    }

    /**
     * Static, so a holder keeps no reference to the fragment; both adapters use it, each row
     * showing a title and a detail line.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView myFilesTitle;
        final TextView myFilesDetail;

        RowHolder(View itemView) {
            super(itemView);
            myFilesTitle = (TextView) itemView.findViewById(R.id.myFilesTitle);
            myFilesDetail = (TextView) itemView.findViewById(R.id.myFilesDetail);
        }
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; passing the parent still
     * gives the row the parent's layout params.
     */
    private static RowHolder createRow(ViewGroup parent) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_my_files, parent, false));
    }

    /**
     * One row per folder: its name and path.
     */
    private class FolderAdapter extends RecyclerView.Adapter<RowHolder> {
        private final ArrayList<FolderModel> folders;

        FolderAdapter(ArrayList<FolderModel> folders) {
            this.folders = folders;
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createRow(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            // Final so the click listener can capture this row's folder.
            final FolderModel folder = folders.get(position);
            holder.myFilesTitle.setText(folder.getFolderName());
            holder.myFilesDetail.setText(folder.getFolderPath());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSongs(folder);
                }
            });
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }
    }

    /**
     * Row 0 goes back to the folders; the other rows are the folder's songs, song i at row i + 1.
     */
    private class FolderSongAdapter extends RecyclerView.Adapter<RowHolder> {
        private final FolderModel folder;
        private final ArrayList<SongInfoModel> songs;

        FolderSongAdapter(FolderModel folder, ArrayList<SongInfoModel> songs) {
            this.folder = folder;
            this.songs = songs;
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createRow(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            // Position 0 is always the Back row, even when the folder has no songs.
            if (position == 0) {
                holder.myFilesTitle.setText(R.string.My_files_back);
                holder.myFilesDetail.setText(folder.getFolderName());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returns to the full myFolder, not to whatever list was last shown.
                        showFolders(myFolder);
                    }
                });
                return;
            }
            // Shifts past the Back row; for example, position 3 shows and plays songs.get(2).
            final int songIndex = position - 1;
            SongInfoModel song = songs.get(songIndex);
            holder.myFilesTitle.setText(song.getSongName());
            holder.myFilesDetail.setText(song.getArtistName());
            // The click passes the folder's whole list with the index. The cast means the host
            // activity must be a BaseActivity.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity) getActivity()).playAudio(songIndex, songs, songs.get(songIndex), true);
                }
            });
        }

        @Override
        public int getItemCount() {
            // One row per song plus the Back row; a folder with 4 songs gives 5 rows.
            return songs.size() + 1;
        }
    }
}
