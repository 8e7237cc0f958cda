package com.pelnotra.musicana.views.activity;

import android.database.Cursor;
import android.provider.MediaStore;

/**
 * Lists the songs of one genre, opened from the genres tab. The header shows the genre's name.
 */
public class GenresSong extends SongListActivity {

    @Override
    protected String getIdColumn() {
        // The members of a genre carry the audio columns; a member's song id is AUDIO_ID.
        return MediaStore.Audio.Genres.Members.AUDIO_ID;
    }

    @Override
    protected Cursor querySongs(String[] projection) {
        long genreId = getIntent().getLongExtra("genre_ID", 0);
        return getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                projection, null, null, null);
    }

    @Override
    protected void showHeader() {
        headerText.setText(getIntent().getStringExtra("genre_name"));
    }
}
