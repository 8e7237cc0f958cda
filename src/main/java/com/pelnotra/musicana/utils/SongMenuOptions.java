package com.pelnotra.musicana.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.PlaylistsModel;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.views.adapters.SongAdapter;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

import java.io.File;
import java.util.ArrayList;

/**
 * The actions of a song's menu: add to a media store playlist (or a new one), delete, edit tags,
 * set as ringtone, share. Songs whose data starts with "http" are online songs: every action
 * refuses them with a toast. The context shows dialogs, so it must be an Activity.
 */
public class SongMenuOptions {

    private Context context;

    public SongMenuOptions(Context context) {
        this.context = context;
    }

    private static boolean isOnline(SongInfoModel model) {
        return model.getData() != null && model.getData().startsWith("http");
    }

    /**
     * The media store playlists, by name. The built-in playlists of the Playlists tab are not
     * among them: they cannot hold songs.
     */
    public ArrayList<PlaylistsModel> getPlaylist() {
        ArrayList<PlaylistsModel> playlists = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Audio.Playlists.NAME);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                    playlists.add(new PlaylistsModel(name, id));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return playlists;
    }

    /**
     * Same list as {@link #getPlaylist()}, for the songs selected with a long click.
     */
    public ArrayList<PlaylistsModel> getPlaylistForMultiSelect() {
        return getPlaylist();
    }

    /**
     * Same list as {@link #getPlaylist()}, for the song of a now-playing screen.
     */
    public ArrayList<PlaylistsModel> getPlaylistForNPS() {
        return getPlaylist();
    }

    /**
     * Shows the chooser: "New playlist" first, then the given playlists. A playlist adds the songs
     * to it; "New playlist" asks for a name first. The flag has no meaning its callers agree on
     * (the same multi-select action passes true from Songs and false from the playlist screens),
     * so nothing reads it.
     */
    public void addToPlaylist(ArrayList<SongInfoModel> songs, ArrayList<PlaylistsModel> playlists, boolean flag) {
        showPlaylistChooser(songs, playlists, flag);
    }

    public void addToPlaylistForMultiSelect(ArrayList<SongInfoModel> songs, ArrayList<PlaylistsModel> playlists, boolean flag) {
        showPlaylistChooser(songs, playlists, flag);
    }

    public void addToPlaylistForNPS(ArrayList<SongInfoModel> songs, ArrayList<PlaylistsModel> playlists, boolean flag) {
        showPlaylistChooser(songs, playlists, flag);
    }

    /**
     * A media store playlist holds only local files, so an online song is refused.
     */
    public void addToPlaylistForOnlineNPS(ArrayList<SongInfoModel> songs, StorageUtil storageUtil) {
        Toast.makeText(context, R.string.Cannot_add_online_songs_to_playlist, Toast.LENGTH_SHORT).show();
    }

    private void showPlaylistChooser(final ArrayList<SongInfoModel> songs, final ArrayList<PlaylistsModel> playlists,
                                     final boolean flag) {
        for (SongInfoModel model : songs) {
            if (isOnline(model)) {
                Toast.makeText(context, R.string.Cannot_add_online_songs_to_playlist, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Item 0 is "New playlist"; item i > 0 is playlists.get(i - 1).
        String[] items = new String[playlists.size() + 1];
        items[0] = context.getString(R.string.New_playlist);
        for (int i = 0; i < playlists.size(); i++) {
            items[i + 1] = playlists.get(i).getPlaylistTypes();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        builder.setTitle(R.string.Choose_playlist);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                if (which == 0) {
                    createPlaylistDialog(songs, flag);
                } else {
                    PlaylistsModel playlist = playlists.get(which - 1);
                    addSongsToPlaylist(playlist.getPlaylistID(), songs);
                    Toast.makeText(context, context.getString(R.string.Added_to_playlist, playlist.getPlaylistTypes()),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.color.translucent_black);
        dialog.show();
    }

    /**
     * Asks for a name, creates a media store playlist with it and adds the songs (e.g. the playing
     * queue). An empty name is refused and the dialog stays open.
     */
    public void createPlaylistDialog(final ArrayList<SongInfoModel> songs, boolean flag) {
        View promptView = LayoutInflater.from(context).inflate(R.layout.playlist_name_input_dialogbox, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(promptView);

        final EditText editText = promptView.findViewById(R.id.userInputDialog);
        ImageView ok = promptView.findViewById(R.id.okImageButton);
        ImageView cancel = promptView.findViewById(R.id.cancelImageButton);
        TextView message = promptView.findViewById(R.id.dialogTextView);
        message.setText(R.string.enter_playlist_name);

        final AlertDialog nameDialog = builder.create();
        nameDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        nameDialog.getWindow().setBackgroundDrawableResource(R.color.translucent_black);
        nameDialog.show();
        nameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editText.getText().toString();
                if (name.isEmpty()) {
                    Toast.makeText(context, R.string.Cannot_be_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                long playlistId = createPlaylist(name);
                if (playlistId >= 0 && songs != null) {
                    ArrayList<SongInfoModel> localSongs = new ArrayList<>();
                    for (SongInfoModel model : songs) {
                        if (!isOnline(model)) localSongs.add(model);
                    }
                    addSongsToPlaylist(playlistId, localSongs);
                }
                // The Playlists tab reloads on this action.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ConstantsForBroadCast.ACTION_UPDATE_PLAYLIST_NAME));
                Toast.makeText(context, context.getString(R.string.Added_to_playlist, name), Toast.LENGTH_SHORT).show();
                nameDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameDialog.dismiss();
            }
        });
    }

    /**
     * @return the new playlist's _ID, or -1 when the media store refused the row
     */
    private long createPlaylist(String name) {
        long now = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        values.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
        values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, now);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    /**
     * Appends the songs to playlists/#/members, numbering play_order after the highest one there.
     */
    private void addSongsToPlaylist(long playlistId, ArrayList<SongInfoModel> songs) {
        ContentResolver resolver = context.getContentResolver();
        Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        int playOrder = 0;
        Cursor cursor = resolver.query(membersUri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) playOrder = cursor.getInt(0) + 1;
            cursor.close();
        }

        ContentValues[] rows = new ContentValues[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            rows[i] = new ContentValues();
            rows[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songs.get(i).getSongID());
            rows[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder + i);
        }
        resolver.bulkInsert(membersUri, rows);
    }

    /**
     * After a confirmation, deletes the songs' files and media store rows and removes the models
     * from the shown list by object (the positions may index a filtered list, so they are not
     * used), then refreshes the adapter. Online songs are skipped with a toast.
     *
     * @param model    the song of a row's menu, null for a multi-select
     * @param toDelete the songs to delete (copied: the caller may reuse its list)
     */
    public void deleteFile(final Activity activity, SongInfoModel model, ArrayList<Integer> positions,
                           ArrayList<SongInfoModel> toDelete, final ArrayList<SongInfoModel> shownList,
                           final SongAdapter songAdapter, Object unused) {
        final ArrayList<SongInfoModel> songs = new ArrayList<>();
        boolean hadOnline = false;
        for (SongInfoModel song : toDelete) {
            if (isOnline(song)) hadOnline = true;
            else songs.add(song);
        }
        if (hadOnline)
            Toast.makeText(activity, R.string.Cannot_delete_online_songs, Toast.LENGTH_SHORT).show();
        if (songs.isEmpty()) return;

        View deleteView = LayoutInflater.from(activity).inflate(R.layout.deletedialog, null);
        ImageView deleteImage = deleteView.findViewById(R.id.delete);
        ImageView cancel = deleteView.findViewById(R.id.cancel);
        TextView deleteText = deleteView.findViewById(R.id.deleteQuestion);
        String what = songs.size() == 1 ? songs.get(0).getSongName()
                : activity.getString(R.string.number_of_songs, String.valueOf(songs.size()));
        deleteText.setText(activity.getString(R.string.Delete_song, what));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(deleteView);
        final AlertDialog deleteDialog = builder.create();
        deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        deleteDialog.show();

        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentResolver resolver = activity.getContentResolver();
                for (SongInfoModel song : songs) {
                    new File(song.getData()).delete();
                    resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.getSongID())});
                    shownList.remove(song);
                    // While searching the adapter shows its own filtered list.
                    if (songAdapter != null && songAdapter.SongList != null && songAdapter.SongList != shownList)
                        songAdapter.SongList.remove(song);
                }
                if (songAdapter != null) songAdapter.notifyDataSetChanged();
                // The library's song tab reloads on this while another screen is in front.
                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ConstantsForBroadCast.UPDATE_MAINACTIVITY_VIEWPAGER));
                deleteDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
    }

    /**
     * Dialog with title, artist, album, genre and year. Saving writes the file's tags, updates the
     * media store row and the model, and sends ACTION_UPDATE_SONG_TAGS.
     */
    public void editTags(final Activity activity, final SongInfoModel model) {
        if (isOnline(model)) {
            Toast.makeText(activity, R.string.Cannot_edit_tags_of_online_songs, Toast.LENGTH_SHORT).show();
            return;
        }
        TagOptionSingleton.getInstance().setAndroid(true);
        final File file = new File(model.getData());

        View tagView = LayoutInflater.from(activity).inflate(R.layout.dialog_edit_tags, null);
        final EditText titleET = tagView.findViewById(R.id.editTagTitle);
        final EditText artistET = tagView.findViewById(R.id.editTagArtist);
        final EditText albumET = tagView.findViewById(R.id.editTagAlbum);
        final EditText genreET = tagView.findViewById(R.id.editTagGenre);
        final EditText yearET = tagView.findViewById(R.id.editTagYear);

        titleET.setText(model.getSongName());
        artistET.setText(model.getArtistName());
        albumET.setText(model.getAlbum());
        if (model.getYear() != null && model.getYear() > 0) yearET.setText(String.valueOf(model.getYear()));
        // The genre is not a column of the song lists, so it is read from the file.
        try {
            Tag tag = AudioFileIO.read(file).getTag();
            if (tag != null) genreET.setText(tag.getFirst(FieldKey.GENRE));
        } catch (Exception e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        builder.setTitle(R.string.Edit_tags);
        builder.setView(tagView);
        builder.setPositiveButton(R.string.Save_tags, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String title = titleET.getText().toString();
                String artist = artistET.getText().toString();
                String album = albumET.getText().toString();
                String genre = genreET.getText().toString();
                String year = yearET.getText().toString();
                try {
                    AudioFile audioFile = AudioFileIO.read(file);
                    Tag tag = audioFile.getTagOrCreateAndSetDefault();
                    setOrDelete(tag, FieldKey.TITLE, title);
                    setOrDelete(tag, FieldKey.ARTIST, artist);
                    setOrDelete(tag, FieldKey.ALBUM, album);
                    setOrDelete(tag, FieldKey.GENRE, genre);
                    setOrDelete(tag, FieldKey.YEAR, year);
                    audioFile.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.Cannot_write_tags, Toast.LENGTH_SHORT).show();
                    return;
                }

                int yearValue = 0;
                try {
                    yearValue = Integer.parseInt(year.trim());
                } catch (NumberFormatException ignored) {
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.TITLE, title);
                values.put(MediaStore.Audio.Media.ARTIST, artist);
                values.put(MediaStore.Audio.Media.ALBUM, album);
                values.put(MediaStore.Audio.Media.YEAR, yearValue);
                activity.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                        MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(model.getSongID())});
                // The scan also carries the genre, which the row update cannot set on every version.
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                model.setSongName(title);
                model.setArtistName(artist);
                model.setAlbum(album);
                model.setGenre(genre);
                model.setYear(yearValue);

                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ConstantsForBroadCast.ACTION_UPDATE_SONG_TAGS));
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.color.translucent_black);
        dialog.show();
    }

    private static void setOrDelete(Tag tag, FieldKey key, String value) throws Exception {
        if (value.trim().isEmpty()) tag.deleteField(key);
        else tag.setField(key, value);
    }

    /**
     * Makes the song the default ringtone. Callers check WRITE_SETTINGS first and, from Android M
     * on, show Ringtone_set themselves; below M they show nothing, so the toast is shown here.
     */
    public void setRingtone(SongInfoModel model) {
        if (isOnline(model)) {
            Toast.makeText(context, R.string.Cannot_set_online_songs_ringtone, Toast.LENGTH_SHORT).show();
            return;
        }
        Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, model.getSongID());
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, songUri);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            Toast.makeText(context, R.string.Ringtone_set, Toast.LENGTH_SHORT).show();
    }

    /**
     * Offers the song's file through the app's FileProvider to a chooser.
     */
    public void shareSong(SongInfoModel model) {
        if (isOnline(model)) {
            Toast.makeText(context, R.string.Cannot_share_online_songs, Toast.LENGTH_SHORT).show();
            return;
        }
        Uri musicUri = FileProvider.getUriForFile(context, "com.pelnotra.musicana.provider", new File(model.getData()));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, musicUri);
        shareIntent.setDataAndType(musicUri, "audio/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.Share_song)));
    }
}
