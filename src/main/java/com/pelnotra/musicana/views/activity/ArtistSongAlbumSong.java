package com.pelnotra.musicana.views.activity;

import android.database.Cursor;
import android.provider.MediaStore;

/**
 * Lists the songs of one album of an artist in track order, opened from an album tile of the
 * artist screen. The header shows the album's name.
 */
public class ArtistSongAlbumSong extends SongListActivity {

    @Override
    protected Cursor querySongs(String[] projection) {
        // Sent as a boxed Long; getLongExtra reads it all the same.
        long albumId = getIntent().getLongExtra("album_id", 0);
        return getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.ALBUM_ID + " = ?", new String[]{String.valueOf(albumId)},
                MediaStore.Audio.Media.TRACK);
    }

    @Override
    protected void showHeader() {
        headerText.setText(getIntent().getStringExtra("album_name"));
    }
}
