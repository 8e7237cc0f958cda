package com.pelnotra.musicana.views.activity;

import android.database.Cursor;
import android.provider.MediaStore;

/**
 * Lists every song of one artist, opened from the "All Songs" tile of the artist screen. The
 * header shows the artist's name as the songs carry it.
 */
public class ArtistSongAllSong extends SongListActivity {

    @Override
    protected Cursor querySongs(String[] projection) {
        // The artist's MediaStore _ID, as a string.
        String artistId = getIntent().getStringExtra("ArtistIDs");
        return getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.ARTIST_ID + " = ?", new String[]{artistId}, null);
    }

    @Override
    protected void showHeader() {
        // Only the id comes with the intent, so the name is taken from the artist's songs.
        if (!SongList.isEmpty()) {
            headerText.setText(SongList.get(0).getArtistName());
        }
    }
}
