package com.pelnotra.musicana.views.activity;

import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelnotra.musicana.R;

/**
 * Lists the songs of one album in track order, under a header with the album's cover, name,
 * artist and song count. Opened from the albums grid (with the cover as shared element) and from
 * the "go to album" entry of the now-playing screens.
 */
public class AlbumsSong extends SongListActivity {

    @Override
    protected int getLayout() {
        return R.layout.activity_albums_song;
    }

    @Override
    protected Cursor querySongs(String[] projection) {
        long albumId = getIntent().getLongExtra("album_id", 0);
        return getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.ALBUM_ID + " = ?", new String[]{String.valueOf(albumId)},
                MediaStore.Audio.Media.TRACK);
    }

    @Override
    protected void showHeader() {
        ((TextView) findViewById(R.id.albumName)).setText(getIntent().getStringExtra("album_name"));
        ((TextView) findViewById(R.id.albumArtist)).setText(getIntent().getStringExtra("artist_name"));
        ((TextView) findViewById(R.id.albumSongCount)).setText(getString(R.string.screens_song_count, getIntent().getStringExtra("total_songs")));
        // A content URI or a file path; with null (no cover known) Glide shows the placeholder.
        Glide.with(this).load(getIntent().getStringExtra("album_art"))
                .apply(new RequestOptions().placeholder(R.drawable.placeholder))
                .into((ImageView) findViewById(R.id.albumArt));
    }
}
