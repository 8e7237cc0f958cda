/*
 * Shows one artist's page: a header with the artist's name and album and track counts, and a
 * two-column grid of that artist's albums loaded from MediaStore. The artist id and counts come
 * from the launch intent, or from the "MyPref" preferences when the intent has no extras. The
 * values are then written back to those preferences, so a later launch without extras reopens the
 * same artist. The grid's first cell is an "All Songs" entry that opens ArtistSongAllSong, and
 * each other cell opens ArtistSongAlbumSong. A local broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, collapses the inherited sliding panel on slide-down events while
 * the screen is in the foreground.
 */
package com.pelnotra.musicana.views.activity;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.ArtistSongModel;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.adapters.ArtistSongAdapter;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

public class ArtistSong extends BaseActivity implements SlidingUpPanelLayout.PanelSlideListener {
    private static final String TAG = "ArtistSong";
    private TextView NumOfAlbums;
    private TextView NumOfTracks;
    private FastScrollRecyclerView recyclerView_artistSong;
    /**
     * Overwritten for each album row in onCreate, so after the loop it holds the art URI of the
     * last album returned. That URI becomes the header image. It stays null when the query returns
     * no cursor or no rows.
     */
    private Uri albumArtUri;
    private String ArtistId;
    private String NumAlbums;
    private String NumTracks;
    private String ArtistName;
    private TextView parallaxText;
    private CollapsingToolbarLayout collapse_toolbar;
    private AppBarLayout app_bar;
    private Long AlbumID;
    private String AlbumArtistName;
    /**
     * Index 0 always holds the "All Songs" placeholder, so album entries start at position 1 in
     * the adapter.
     */
    private ArrayList<ArtistSongModel> ArtistSongList = new ArrayList<>();
    private ArtistSongAdapter artistSongAdapter;
    private ImageView backToArtist2;
    private ImageView backToArtist;
    private SharedPreferences sharedPreferences;
    private StorageUtil storageUtil;
    /**
     * Set in onPause and cleared in onResume, so the receiver leaves the panel alone while the
     * screen is in the background.
     */
    private boolean isPaused = false;

    /**
     * Only ACTION_SLIDE_DOWN has an effect: it collapses the panel when the activity is not
     * paused. ACTION_SLIDE_UP is accepted by the filter but ignored.
     */
    BroadcastReceiver slidePanelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.pelnotra.musicana.ACTION_SLIDE_UP")) {
                // Nothing to do when the panel slides up
            } else if (intent.getAction().equals("com.pelnotra.musicana.ACTION_SLIDE_DOWN")) {
                if (!isPaused) {
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        }
    };

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this app reach the receiver.
     * onDestroy pairs with this call to unregister it.
     */
    private void registerartistSongReceiver() {
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("com.pelnotra.musicana.ACTION_SLIDE_UP");
        theFilter.addAction("com.pelnotra.musicana.ACTION_SLIDE_DOWN");
        LocalBroadcastManager.getInstance(this).registerReceiver(slidePanelReceiver, theFilter);
    }

    /**
     * If the sliding panel is expanded, Back collapses it first, and only a second Back leaves the
     * screen. Both header back buttons route through here.
     */
    @Override
    public void onBackPressed() {
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The artist layout is inflated into the container view, which must already exist in the
        // layout set by super.onCreate.
        FrameLayout container = findViewById(R.id.container);
        container.addView(LayoutInflater.from(this).inflate(R.layout.activity_artistsong, null));
        registerartistSongReceiver();

        NumOfAlbums = findViewById(R.id.NumAlbums);
        NumOfTracks = findViewById(R.id.NumTracks);
        parallaxText = findViewById(R.id.parallaxText);
        ImageView parallaxImage = findViewById(R.id.parallaxImage);

        recyclerView_artistSong = findViewById(R.id.recyclerView_artistSong);
        app_bar = findViewById(R.id.app_bar);
        backToArtist2 = findViewById(R.id.backToArtist2);
        backToArtist = findViewById(R.id.backToArtist);
        collapse_toolbar = findViewById(R.id.collapse_toolbar);

        storageUtil = new StorageUtil(getApplicationContext());

        GridLayoutManager grid = new GridLayoutManager(getApplicationContext(), 2);
        recyclerView_artistSong.setLayoutManager(grid);
        recyclerView_artistSong.setHasFixedSize(true);
        recyclerView_artistSong.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(ArtistSong.this, R.anim.layout_animation_from_bottom));

        sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);

        // With no extras at all, the last values saved under "MyPref" are used. When extras exist,
        // an exception while reading them is swallowed, and the fields keep whatever was read
        // before it.
        if (getIntent().getExtras() == null) {
            ArtistId = sharedPreferences.getString("ArtistId", "");
            NumAlbums = sharedPreferences.getString("NumAlbums", "");
            NumTracks = sharedPreferences.getString("NumTracks", "");
            ArtistName = sharedPreferences.getString("ArtistName", "");
        } else {
            try {
                ArtistId = getIntent().getExtras().getString("artist_id");
                NumAlbums = getIntent().getExtras().getString("artist_albums");
                NumTracks = getIntent().getExtras().getString("artist_tracks");
                ArtistName = getIntent().getExtras().getString("artist_name");
            } catch (Exception e) {
                //Do nothing
            }
        }

        // The values are stored back synchronously with commit, even when they came from the
        // preferences, so the saved artist always matches the one shown.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("NumAlbums", NumAlbums);
        editor.putString("NumTracks", NumTracks);
        editor.putString("ArtistName", ArtistName);
        editor.putString("ArtistId", ArtistId);
        editor.commit();

        app_bar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The second back button shows only when the app bar is fully collapsed. For
                // example, with a scroll range of 400, an offset of -400 shows it and an offset of
                // -399 hides it.
                if (Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange()) {
                    backToArtist2.setVisibility(View.VISIBLE);
                } else {
                    backToArtist2.setVisibility(View.INVISIBLE);
                }
            }
        });

        backToArtist2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        backToArtist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The placeholder is inserted at position 0 before the albums are queried, which is what
        // the position-0 check in the click handler relies on.
        ArtistSongModel dummySongModel = new ArtistSongModel(getString(R.string.All_Songs));
        ArtistSongList.add(0, dummySongModel);
        // ArtistId is parsed as a long to build the artist's album URI. The projection asks for
        // the album name, album artist, album id and song count.
        Uri artistAlbumUri = MediaStore.Audio.Artists.Albums.getContentUri("external", Long.parseLong(ArtistId));
        String projection[] = new String[]{MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS,
        };
        Cursor a_cursor = getApplicationContext().getContentResolver().query(artistAlbumUri, projection, null, null, null);
        if (a_cursor != null) {
            if (a_cursor.moveToFirst()) {
                do {
                    String AlbumName = a_cursor.getString(a_cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                    AlbumArtistName = a_cursor.getString(a_cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
                    AlbumID = a_cursor.getLong(a_cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                    // The art URI is the fixed album art base with the album id appended. Each
                    // row's model receives its own URI, while the field keeps only the last one.
                    albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), AlbumID);
                    String songCounts = a_cursor.getString(a_cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));
                    ArtistSongModel artistSongModel = new ArtistSongModel(AlbumArtistName, AlbumName, AlbumID, albumArtUri, songCounts);
                    ArtistSongList.add(artistSongModel);
                } while (a_cursor.moveToNext());
            }
            a_cursor.close();
        }

        NumOfAlbums.setText(getResources().getString(R.string.albums, NumAlbums));
        NumOfTracks.setText(getResources().getString(R.string.tracks, NumTracks));
        parallaxText.setText(ArtistName);

        // The header image is loaded from the last album's art URI, with the placeholder drawable
        // shown while it loads.
        Glide.with(this).asBitmap().load(albumArtUri).apply(new RequestOptions().placeholder(R.drawable.placeholder)).into(parallaxImage);

        artistSongAdapter = new ArtistSongAdapter(ArtistSongList, this, new ArtistSongAdapter.itemClickListener() {
            @Override
            public void onClick(ArtistSongModel artistSongModel, int position, ImageView progressView) {
                // Position 0 passes only the artist id on to the all-songs screen. Any other
                // position sends the album's id, song count and name, plus an artist_song flag set
                // to true.
                if (position == 0) {
                    Intent intent = new Intent(ArtistSong.this, ArtistSongAllSong.class);
                    intent.putExtra("ArtistIDs", ArtistId);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ArtistSong.this, ArtistSongAlbumSong.class);
                    intent.putExtra("album_id", artistSongModel.getAlbumId());
                    intent.putExtra("total_songs", artistSongModel.getTotSongs());
                    intent.putExtra("album_name", artistSongModel.getAlbumName());
                    intent.putExtra("artist_song", true);
                    startActivity(intent);
                }
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        recyclerView_artistSong.setAdapter(artistSongAdapter);
    }

    /**
     * Unregisters the receiver that onCreate registered, so broadcasts stop reaching this activity
     * after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(slidePanelReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }
}
