/*
 * Hosts a sliding-up panel whose content is one of four now-playing fragments, picked by a screen
 * index (0 to 3) kept in StorageUtil, and shows a banner ad beneath it. Local broadcasts from
 * playback are routed by actionReceiver to whichever fragment type matches that stored index. The
 * receiver is registered in onResume and unregistered in onPause. playAudio updates the visible
 * fragment, saves the queue and index through StorageUtil, and then either starts and binds
 * MediaPlayerService or, once bound, signals it with a local broadcast. Helpers for MediaStore
 * album and artist lookups, rewriting the current file's embedded artwork and clearing row
 * selections are shared with subclasses.
 */
package com.pelnotra.musicana.views.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.pelnotra.musicana.ContextWrapper;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.AlbumsModel;
import com.pelnotra.musicana.models.ArtistsModel;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.presenters.ScreenChangeInterface;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.MediaPlayerService;
import com.pelnotra.musicana.views.fragments.NowPlayingScreen2;
import com.pelnotra.musicana.views.fragments.NowPlayingScreen3;
import com.pelnotra.musicana.views.fragments.NowPlayingScreen4;
import com.pelnotra.musicana.views.fragments.SlidingUpPanelFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Abstract, so only subclasses are created. It registers itself as the listener of its own panel
 * in init and meets ScreenChangeInterface through updateNowPlayingScreen.
 */
public abstract class BaseActivity extends AppCompatActivity implements ScreenChangeInterface, SlidingUpPanelLayout.PanelSlideListener {
    private static final String TAG = "BaseActivity";

    /**
     * Public and static, so other code can reach the live activity without holding a reference. It
     * is null before the first onCreate and after the current instance is destroyed.
     */
    public static BaseActivity baseActivity;

    /**
     * Filled in by serviceConnection when the bind completes; until then it stays null.
     */
    public MediaPlayerService player;
    /**
     * Serves two roles: it is the action of the intent that starts the service, and the action of
     * the local broadcast sent once the service is bound.
     */
    public static final String Broadcast_PLAY_NEW_AUDIO = "com.pelnotra.musicana.PlayNewAudio";
    /**
     * Static, so the flag is shared by every instance of every subclass. It is set only by the
     * serviceConnection callbacks, and playAudio uses it to choose between starting the service
     * and broadcasting to it.
     */
    public static boolean serviceBound = false;

    /**
     * This field and the two below are looked up in init, so they are null until onCreate has
     * called init after setContentView.
     */
    public SlidingUpPanelLayout slidingUpPanelLayout;
    public ViewPager slidingUpViewpager;
    public FrameLayout nowPlayingScreensContainer;

    private SharedPreferences pref;
    /**
     * Source of the selected screen index, the slide and full-screen settings, and the stored
     * queue and index. It is created in init, so every method that reads it depends on onCreate
     * having run first.
     */
    private StorageUtil storageUtil;

    /**
     * Used as scratch space: each method reloads it from the fragment manager before use, so it
     * reflects whatever the container holds at that moment rather than a cached screen.
     */
    private Fragment nowPlayingScreenFragment;

    private AdView adView;

    /**
     * Each action is checked by its own if, so a single intent is matched against all five actions
     * in turn. The stored screen index decides which fragment type is expected. The instanceof
     * guards turn a mismatch between the index and the container into a silent no-op rather than a
     * ClassCastException.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without an action is ignored entirely.
            if (intent.getAction() != null) {
                if (intent.getAction().equals("com.pelnotra.musicana.Handler")) {
                    nowPlayingScreenFragment = getSupportFragmentManager().findFragmentById(R.id.nowPlayingScreensContainer);

                    // Indices outside 0 to 3 match no case, so nothing is updated.
                    switch (storageUtil.getSelectScreen()) {
                        case 0:
                            // The Handler case also requires MediaPlayerService.bs to be non-null
                            // before passing the service's static mediaPlayer to the fragment. The
                            // Played and Paused cases below have no such check.
                            if (nowPlayingScreenFragment instanceof SlidingUpPanelFragment && MediaPlayerService.bs != null) {
                                SlidingUpPanelFragment slidingUpPanelFragment = (SlidingUpPanelFragment) nowPlayingScreenFragment;
                                slidingUpPanelFragment.Handler(MediaPlayerService.mediaPlayer);
                            }
                            break;

                        case 1:
                            if (nowPlayingScreenFragment instanceof NowPlayingScreen2 && MediaPlayerService.bs != null) {
                                NowPlayingScreen2 nowPlayingScreen2 = (NowPlayingScreen2) nowPlayingScreenFragment;
                                nowPlayingScreen2.Handler(MediaPlayerService.mediaPlayer);
                            }
                            break;

                        case 2:
                            if (nowPlayingScreenFragment instanceof NowPlayingScreen3 && MediaPlayerService.bs != null) {
                                NowPlayingScreen3 nowPlayingScreen3 = (NowPlayingScreen3) nowPlayingScreenFragment;
                                nowPlayingScreen3.Handler(MediaPlayerService.mediaPlayer);
                            }
                            break;

                        case 3:
                            if (nowPlayingScreenFragment instanceof NowPlayingScreen4 && MediaPlayerService.bs != null) {
                                NowPlayingScreen4 nowPlayingScreen4 = (NowPlayingScreen4) nowPlayingScreenFragment;
                                nowPlayingScreen4.Handler(MediaPlayerService.mediaPlayer);
                            }
                            break;
                    }
                }

                // The mapping is crossed on purpose in the calls: Played invokes the fragment's
                // ButtonPause, and Paused invokes ButtonPlay.
                if (intent.getAction().equals("com.pelnotra.musicana.Played")) {
                    nowPlayingScreenFragment = getSupportFragmentManager().findFragmentById(R.id.nowPlayingScreensContainer);

                    switch (storageUtil.getSelectScreen()) {
                        case 0:
                            if (nowPlayingScreenFragment instanceof SlidingUpPanelFragment) {
                                SlidingUpPanelFragment slidingUpPanelFragment = (SlidingUpPanelFragment) nowPlayingScreenFragment;
                                slidingUpPanelFragment.ButtonPause();
                            }
                            break;

                        case 1:
                            if (nowPlayingScreenFragment instanceof NowPlayingScreen2) {
                                NowPlayingScreen2 nowPlayingScreen2 = (NowPlayingScreen2) nowPlayingScreenFragment;
                                nowPlayingScreen2.ButtonPause();
                            }
                            break;

                        case 2:
                            if (nowPlayingScreenFragment instanceof NowPlayingScreen3) {
                                NowPlayingScreen3 nowPlayingScreen3 = (NowPlayingScreen3) nowPlayingScreenFragment;
                                nowPlayingScreen3.ButtonPause();
                            }
                            break;

                        case 3:
                            if (nowPlayingScreenFragment instanceof NowPlayingScreen4) {
                                NowPlayingScreen4 nowPlayingScreen4 = (NowPlayingScreen4) nowPlayingScreenFragment;
                                nowPlayingScreen4.ButtonPause();
                            }
                            break;
                    }
                }

                if (intent.getAction().equals("com.pelnotra.musicana.Paused")) {
                    nowPlayingScreenFragment = getSupportFragmentManager().findFragmentById(R.id.nowPlayingScreensContainer);

                    switch (storageUtil.getSelectScreen()) {
                        case 0:
                            if (nowPlayingScreenFragment instanceof SlidingUpPanelFragment) {
                                SlidingUpPanelFragment slidingUpPanelFragment = (SlidingUpPanelFragment) nowPlayingScreenFragment;
                                slidingUpPanelFragment.ButtonPlay();
                            }
                            break;

                        case 1:
                            if (nowPlayingScreenFragment instanceof NowPlayingScreen2) {
                                NowPlayingScreen2 nowPlayingScreen2 = (NowPlayingScreen2) nowPlayingScreenFragment;
                                nowPlayingScreen2.ButtonPlay();
                            }
                            break;

                        case 2:
                            if (nowPlayingScreenFragment instanceof NowPlayingScreen3) {
                                NowPlayingScreen3 nowPlayingScreen3 = (NowPlayingScreen3) nowPlayingScreenFragment;
                                nowPlayingScreen3.ButtonPlay();
                            }
                            break;

                        case 3:
                            if (nowPlayingScreenFragment instanceof NowPlayingScreen4) {
                                NowPlayingScreen4 nowPlayingScreen4 = (NowPlayingScreen4) nowPlayingScreenFragment;
                                nowPlayingScreen4.ButtonPlay();
                            }
                            break;
                    }
                }

                // Expects a bundle extra "SongDetails" holding a serialized SongInfoModel under
                // "SongInfoModelObj". It routes that model to the same selectedNowPlayingScreen
                // method that playAudio calls first. Index 0 goes to ...0, and indices 1, 2 and 3
                // go to ...2, ...3 and ...4.
                if (intent.getAction().equals("com.pelnotra.musicana.SONG_DEPENDENCIES")) {
                    Bundle bundle = intent.getBundleExtra("SongDetails");
                    SongInfoModel songInfoModel = (SongInfoModel) bundle.getSerializable("SongInfoModelObj");

                    switch (storageUtil.getSelectScreen()) {
                        case 0:
                            selectedNowPlayingScreen0(songInfoModel);
                            break;

                        case 1:
                            selectedNowPlayingScreen2(songInfoModel);
                            break;

                        case 2:
                            selectedNowPlayingScreen3(songInfoModel);
                            break;

                        case 3:
                            selectedNowPlayingScreen4(songInfoModel);
                            break;
                    }
                }

                // Sets the panel to COLLAPSED from any state: a hidden panel becomes visible as a
                // collapsed bar, and an expanded one shrinks back.
                if(intent.getAction().equals("com.pelnotra.musicana.ACTION_SLIDE_UP")) {
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        }
    };

    /**
     * Must run after setContentView, because it finds views by id, and before anything that reads
     * storageUtil.
     */
    private void init() {
        nowPlayingScreensContainer = (FrameLayout) findViewById(R.id.nowPlayingScreensContainer);
        slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // Ties onPanelSlide and onPanelStateChanged in this class to the panel's movements.
        slidingUpPanelLayout.addPanelSlideListener(this);

        storageUtil = new StorageUtil(getApplicationContext());
        pref = getSharedPreferences(TAG, MODE_PRIVATE);

        adView = (AdView) findViewById(R.id.adView);
        final AdRequest adRequest = new AdRequest.Builder().build();
        // The Handler is created on the thread running onCreate, so the ad load is posted to the
        // UI thread and runs about 1000 ms later.
        Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                adView.loadAd(adRequest);
            }
        }, 1000);

        // Initialize the MoPub SDK
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(getString(R.string.mopub_banner_ad_id)).build();
        // A null listener means no callback is received when SDK initialization finishes.
        MoPub.initializeSdk(this, sdkConfiguration, null);
    }

    /**
     * register broadcast receivers
     */
    private void registerSelectScreenReceiver() {
        // These action strings must match, character for character, the ones tested in
        // actionReceiver. Any action left out here is never delivered to it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnotra.musicana.Handler");
        intentFilter.addAction("com.pelnotra.musicana.Played");
        intentFilter.addAction("com.pelnotra.musicana.Paused");
        intentFilter.addAction("com.pelnotra.musicana.SONG_DEPENDENCIES");
        intentFilter.addAction("com.pelnotra.musicana.ACTION_SLIDE_UP");

        // LocalBroadcastManager delivers only broadcasts sent inside this app process. Paired with
        // the unregister in onPause, the receiver is live only while the activity is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, intentFilter);
    }

    /**
     * Indices 1, 2 and 3 give NowPlayingScreen2, 3 and 4. Anything else, including 0 or an
     * unexpected stored value, falls to the default SlidingUpPanelFragment, so a screen is always
     * installed.
     */
    private void setNowPlayingScreen() {
        Fragment fragment = null;

        switch (storageUtil.getSelectScreen()) {
            case 1:
                fragment = NowPlayingScreen2.newInstance();
                break;

            case 2:
                fragment = NowPlayingScreen3.newInstance();
                break;

            case 3:
                fragment = NowPlayingScreen4.newInstance();
                break;

            default:
                fragment = SlidingUpPanelFragment.newInstance();
                break;
        }

        addCurrentNowPlayingScreen(fragment);
    }

    /**
     * A true flag calls setShuffle and a false flag calls setShuffleOn. If the container holds a
     * different fragment type, nothing happens. The next three methods follow the same pattern,
     * one per fragment type.
     */
    private void setShuffleStatus0(boolean shuffle) {
        nowPlayingScreenFragment = getSupportFragmentManager().findFragmentById(R.id.nowPlayingScreensContainer);

        if (nowPlayingScreenFragment instanceof SlidingUpPanelFragment) {
            SlidingUpPanelFragment slidingUpPanelFragment = (SlidingUpPanelFragment) nowPlayingScreenFragment;

            if (shuffle) {
                slidingUpPanelFragment.setShuffle();
            } else {
                slidingUpPanelFragment.setShuffleOn();
            }
        }
    }

    /**
     * Same as setShuffleStatus0, for NowPlayingScreen2, used when the stored index is 1.
     */
    private void setShuffleStatus1(boolean shuffle) {
        nowPlayingScreenFragment = getSupportFragmentManager().findFragmentById(R.id.nowPlayingScreensContainer);

        if (nowPlayingScreenFragment instanceof NowPlayingScreen2) {
            NowPlayingScreen2 nowPlayingScreen2 = (NowPlayingScreen2) nowPlayingScreenFragment;

            if (shuffle) {
                nowPlayingScreen2.setShuffle();
            } else {
                nowPlayingScreen2.setShuffleOn();
            }
        }
    }

    /**
     * Same as setShuffleStatus0, for NowPlayingScreen3, used when the stored index is 2.
     */
    private void setShuffleStatus2(boolean shuffle) {
        nowPlayingScreenFragment = getSupportFragmentManager().findFragmentById(R.id.nowPlayingScreensContainer);

        if (nowPlayingScreenFragment instanceof NowPlayingScreen3) {
            NowPlayingScreen3 nowPlayingScreen3 = (NowPlayingScreen3) nowPlayingScreenFragment;

            if (shuffle) {
                nowPlayingScreen3.setShuffle();
            } else {
                nowPlayingScreen3.setShuffleOn();
            }
        }
    }

    /**
     * Same as setShuffleStatus0, for NowPlayingScreen4, used when the stored index is 3.
     */
    private void setShuffleStatus3(boolean shuffle) {
        nowPlayingScreenFragment = getSupportFragmentManager().findFragmentById(R.id.nowPlayingScreensContainer);

        if (nowPlayingScreenFragment instanceof NowPlayingScreen4) {
            NowPlayingScreen4 nowPlayingScreen4 = (NowPlayingScreen4) nowPlayingScreenFragment;

            if (shuffle) {
                nowPlayingScreen4.setShuffle();
            } else {
                nowPlayingScreen4.setShuffleOn();
            }
        }
    }

    /**
     * adds particular fragment to the holder dependent on selected screen
     *
     * @param fragment
     */
    public void addCurrentNowPlayingScreen(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment the container held, so at most one now-playing screen
        // is attached at a time.
        fragmentTransaction.replace(R.id.nowPlayingScreensContainer, fragment);
        // commitAllowingStateLoss does not throw if called after onSaveInstanceState, but that
        // change can be lost on restore. The commit is also asynchronous, so a findFragmentById
        // made immediately afterwards can still return the previous fragment.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // newBase is wrapped twice. It first passes through ContextWrapper.wrap with the value of
        // ContextWrapper.getLang(newBase), and then through CalligraphyContextWrapper, which ends
        // up outermost.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(ContextWrapper.wrap(newBase, ContextWrapper.getLang(newBase))));
    }

    /**
     * Targets the stored queue's entry at the stored index. It reads that file with jaudiotagger,
     * replaces its embedded artwork with the image at uri's path, writes the file back, and asks
     * the media scanner to rescan it. Every failure is printed and swallowed, so the caller gets
     * no signal about whether the write succeeded.
     */
    public void changeAlbumArt(Uri uri) {
        // This jaudiotagger option must be set before AudioFileIO.read, so the file is read with
        // Android mode enabled.
        TagOptionSingleton.getInstance().setAndroid(true);
        try {
            AudioFile audioFile = null;
            Tag tag = null;
            try {
                // If any of these read exceptions occurs, audioFile stays null. The artwork and
                // commit steps below are then skipped.
                audioFile = AudioFileIO.read(new File(storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getData()));
            } catch (CannotReadException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TagException e) {
                e.printStackTrace();
            } catch (ReadOnlyFileException e) {
                e.printStackTrace();
            } catch (InvalidAudioFrameException e) {
                e.printStackTrace();
            }
            if(audioFile!=null)
            tag = audioFile.getTag();

            if (tag != null) {
                try {
                    // uri.getPath() is treated as a filesystem path, so the image uri must carry
                    // the file's real location in its path component.
                    Artwork artwork = ArtworkFactory.createArtworkFromFile(new File(uri.getPath()));
                    // Replace any existing artwork with the new one
                    tag.deleteArtworkField();
                    tag.setField(artwork);
                } catch (FieldDataInvalidException e) {
                    e.printStackTrace();
                }
            }

            if(audioFile!=null) {
                try {
                    // The write-back runs whenever the file was read, including when there was no
                    // tag to change.
                    audioFile.commit();
                } catch (CannotWriteException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any other exception from the read, artwork or commit steps is printed and dropped in
            // the same way.
            e.printStackTrace();
        }
        Uri songUri = Uri.fromFile(new File(storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getData()));
        // The scan request is sent whether or not the write succeeded. It tells the media scanner
        // to re-read the file so the MediaStore can reflect the new artwork.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, songUri));
    }

    /**
     * Clears the highlight on each selected row and empties tempLayouts. If the menu is open, it
     * also closes and hides the floating action menu with animation. arrayList keeps its entries;
     * only their selected flags are reset.
     */
    public void deSelectLayouts(ArrayList<LinearLayout> tempLayouts, ArrayList<SongInfoModel> arrayList, FloatingActionMenu floatingActionMenu) {
        clearHighlights(tempLayouts, arrayList);

        // Must come after clearHighlights, which loops over tempLayouts.size(). Clearing first
        // would leave every row highlighted.
        tempLayouts.clear();

        // A menu that is already closed is left as it is and is not hidden.
        if (floatingActionMenu.isOpened()) {
            floatingActionMenu.close(true);
            floatingActionMenu.hideMenu(true);
        }
    }

    /**
     * Clears the highlight and selected state of each selected row, pairing the lists by position
     * as deSelectLayouts does, and leaves the lists and the menu as they are.
     */
    public void clearHighlights(ArrayList<LinearLayout> tempLayouts, ArrayList<SongInfoModel> arrayList) {
        // Index i of tempLayouts is paired with index i of arrayList, so arrayList must have at
        // least as many entries. For example, 3 layouts with 2 songs throws
        // IndexOutOfBoundsException at i = 2.
        for (int i = 0; i < tempLayouts.size(); i++) {
            tempLayouts.get(i).setBackgroundColor(getResources().getColor(R.color.transparent));
            arrayList.get(i).setSelected(false);
        }
    }

    /**
     * Looks an album up by exact name in the MediaStore albums table and returns the first
     * matching row as an AlbumsModel. It returns null when nothing matches or the query returns no
     * cursor. The name is bound as a selection argument, so quotes in it are taken literally.
     */
    public AlbumsModel getAlbumDetails(String album) {
        AlbumsModel albumsModel;
        Uri uri = android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] projection = {
                android.provider.MediaStore.Audio.Albums.ARTIST,
                android.provider.MediaStore.Audio.Albums._ID,
                android.provider.MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                android.provider.MediaStore.Audio.Albums.ALBUM};
        String[] albumNames = {album};
        // The sort order is null, so when several albums share the name, which one comes first is
        // left to the provider.
        Cursor cursor = getContentResolver().query(uri, projection, android.provider.MediaStore.Audio.Albums.ALBUM + "=?", albumNames, null);

        int count = 0;

        if (cursor != null)
            count = cursor.getCount();

        if (count > 0) {
            cursor.moveToFirst();
            long albumId = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Albums._ID));
            String albumName = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Albums.ALBUM));
            String albumArt = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString();
            String totalSongs = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Albums.NUMBER_OF_SONGS));
            String artist = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Albums.ARTIST));

            albumsModel = new AlbumsModel(albumId, albumName, albumArt, totalSongs, artist);
            // The cursor is closed on both branches, including when it is non-null but empty.
            cursor.close();
        } else {
            albumsModel = null;
            if (cursor != null)
                cursor.close();
        }

        return albumsModel;
    }

    /**
     * Same pattern as getAlbumDetails, over the artists table. Here the _ID is read as a String,
     * and ArtistsModel takes the name before the id.
     */
    public ArtistsModel getArtistDetails(String artist) {
        ArtistsModel artistsModel;
        final Uri uri = android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;

        final String[] projection = {
                android.provider.MediaStore.Audio.Artists.ARTIST,
                android.provider.MediaStore.Audio.Artists._ID,
                android.provider.MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                android.provider.MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        };

        final String[] artistNames = {artist};

        // When several rows share the artist name, only the first one returned is used.
        final Cursor cursor = getContentResolver().query(uri, projection, android.provider.MediaStore.Audio.Artists.ARTIST + "=?", artistNames, null);

        int count = 0;

        if (cursor != null)
            count = cursor.getCount();

        if (count > 0) {
            cursor.moveToFirst();
            String artistName = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Artists.ARTIST));
            String artistId = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Artists._ID));
            String noOfAlbums = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));
            String noOfSongs = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Artists.NUMBER_OF_TRACKS));

            artistsModel = new ArtistsModel(artistName, artistId, noOfAlbums, noOfSongs);

            cursor.close();
        } else {
            artistsModel = null;
            if (cursor != null)
                cursor.close();
        }

        return artistsModel;
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded panel and performs its default action only when the
        // panel is not expanded.
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order here matters: setContentView must precede init because init finds views, and
        // init must precede setNowPlayingScreen because it creates storageUtil.
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.base_activity);
        // A static handle to the most recently created instance, until it is destroyed.
        baseActivity = this;

        init();

        setNowPlayingScreen();

        // When the slide status is true, the panel starts HIDDEN and stays hidden until something
        // collapses it, such as an ACTION_SLIDE_UP broadcast. Otherwise it starts as a collapsed
        // bar.
        if (storageUtil.getSlideStatus()) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        } else {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static handle lets go of this instance once it is destroyed.
        if (baseActivity == this)
            baseActivity = null;

        // Destroying the banner here ends its work together with the activity.
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Forwards every slide offset to the fragment matching the stored index. The four ifs are
     * independent, but an index matches at most one of them.
     */
    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        nowPlayingScreenFragment = getSupportFragmentManager().findFragmentById(R.id.nowPlayingScreensContainer);

        // This runs on each slide movement, and the stored index is re-read for every comparison
        // rather than read once.
        if (storageUtil.getSelectScreen() == 0 && nowPlayingScreenFragment instanceof SlidingUpPanelFragment) {
            SlidingUpPanelFragment slidingUpPanelFragment = (SlidingUpPanelFragment) nowPlayingScreenFragment;
            slidingUpPanelFragment.onPanelSlideUp(slideOffset);
        }

        if (storageUtil.getSelectScreen() == 1 && nowPlayingScreenFragment instanceof NowPlayingScreen2) {
            NowPlayingScreen2 nowPlayingScreen2 = (NowPlayingScreen2) nowPlayingScreenFragment;
            nowPlayingScreen2.onPanelSlideUp(slideOffset);
        }

        if (storageUtil.getSelectScreen() == 2 && nowPlayingScreenFragment instanceof NowPlayingScreen3) {
            NowPlayingScreen3 nowPlayingScreen3 = (NowPlayingScreen3) nowPlayingScreenFragment;
            nowPlayingScreen3.onPanelSlideUp(slideOffset);
        }

        if (storageUtil.getSelectScreen() == 3 && nowPlayingScreenFragment instanceof NowPlayingScreen4) {
            NowPlayingScreen4 nowPlayingScreen4 = (NowPlayingScreen4) nowPlayingScreenFragment;
            nowPlayingScreen4.onPanelSlideUp(slideOffset);
        }
    }

    /**
     * Only EXPANDED and COLLAPSED are handled. On expand, the matching fragment's
     * setPlaySlideImagefalse is called; on collapse, setPlaySlideImagetrue. Other states pass
     * through untouched.
     */
    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        nowPlayingScreenFragment = getSupportFragmentManager().findFragmentById(R.id.nowPlayingScreensContainer);

        if (newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            if (storageUtil.getSelectScreen() == 0 && nowPlayingScreenFragment instanceof SlidingUpPanelFragment) {
                SlidingUpPanelFragment slidingUpPanelFragment = (SlidingUpPanelFragment) nowPlayingScreenFragment;
                slidingUpPanelFragment.setPlaySlideImagefalse();
            }

            if (storageUtil.getSelectScreen() == 1 && nowPlayingScreenFragment instanceof NowPlayingScreen2) {
                NowPlayingScreen2 nowPlayingScreen2 = (NowPlayingScreen2) nowPlayingScreenFragment;
                nowPlayingScreen2.setPlaySlideImagefalse();
            }

            if (storageUtil.getSelectScreen() == 2 && nowPlayingScreenFragment instanceof NowPlayingScreen3) {
                NowPlayingScreen3 nowPlayingScreen3 = (NowPlayingScreen3) nowPlayingScreenFragment;
                nowPlayingScreen3.setPlaySlideImagefalse();
            }

            if (storageUtil.getSelectScreen() == 3 && nowPlayingScreenFragment instanceof NowPlayingScreen4) {
                NowPlayingScreen4 nowPlayingScreen4 = (NowPlayingScreen4) nowPlayingScreenFragment;
                nowPlayingScreen4.setPlaySlideImagefalse();
                // For NowPlayingScreen4 only, its backgroundImage also becomes the panel's drag
                // view when the panel is expanded.
                slidingUpPanelLayout.setDragView(nowPlayingScreen4.backgroundImage);
            }

        } else if (newState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
            if (storageUtil.getSelectScreen() == 0 && nowPlayingScreenFragment instanceof SlidingUpPanelFragment) {
                SlidingUpPanelFragment slidingUpPanelFragment = (SlidingUpPanelFragment) nowPlayingScreenFragment;
                slidingUpPanelFragment.setPlaySlideImagetrue();
            }

            if (storageUtil.getSelectScreen() == 1 && nowPlayingScreenFragment instanceof NowPlayingScreen2) {
                NowPlayingScreen2 nowPlayingScreen2 = (NowPlayingScreen2) nowPlayingScreenFragment;
                nowPlayingScreen2.setPlaySlideImagetrue();
            }

            if (storageUtil.getSelectScreen() == 2 && nowPlayingScreenFragment instanceof NowPlayingScreen3) {
                NowPlayingScreen3 nowPlayingScreen3 = (NowPlayingScreen3) nowPlayingScreenFragment;
                nowPlayingScreen3.setPlaySlideImagetrue();
            }

            if (storageUtil.getSelectScreen() == 3 && nowPlayingScreenFragment instanceof NowPlayingScreen4) {
                NowPlayingScreen4 nowPlayingScreen4 = (NowPlayingScreen4) nowPlayingScreenFragment;
                nowPlayingScreen4.setPlaySlideImagetrue();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (adView != null) {
            // The ad is paused alongside the activity and resumed in onResume.
            adView.pause();
        }

        // Broadcasts sent while the activity is paused are not delivered to this receiver. The
        // fragments therefore catch up only on later broadcasts after onResume re-registers it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

        // Registration happens on every resume and is matched by the unregister in every onPause.
        registerSelectScreenReceiver();

        // When full screen is on, LAYOUT_NO_LIMITS is cleared and FULLSCREEN is set. When it is
        // off, FULLSCREEN is cleared, and on API 21 and later the status bar is painted black,
        // since setStatusBarColor exists only from Lollipop.
        if (storageUtil.getFullScreenCheck()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Does nothing when audioList is empty or songInfoModel is null. Otherwise it puts the visible
     * fragment into its loading state, passes play on as the shuffle flag, saves the queue and
     * index, increments the model's count, and then hands off to the service. audioIndex is stored
     * without being checked against audioList's size.
     */
    public void playAudio(int audioIndex, ArrayList<SongInfoModel> audioList, SongInfoModel songInfoModel, boolean play) {

        if (!audioList.isEmpty() && songInfoModel != null) {

            switch (storageUtil.getSelectScreen()) {
                case 0:
                    selectedNowPlayingScreen0(songInfoModel);
                    setShuffleStatus0(play);
                    break;

                case 1:
                    selectedNowPlayingScreen2(songInfoModel);
                    setShuffleStatus1(play);
                    break;

                case 2:
                    selectedNowPlayingScreen3(songInfoModel);
                    setShuffleStatus2(play);
                    break;

                case 3:
                    selectedNowPlayingScreen4(songInfoModel);
                    setShuffleStatus3(play);
                    break;
            }

            // The queue and index are written to storage before the start intent is sent. The
            // service intent and the local broadcast carry nothing beyond their action.
            if (!serviceBound) {
                Log.e(TAG, "Service conn. not active");
                //Store the audioList and index
                storageUtil.storeAudio(audioList);
                storageUtil.storeAudioIndex(audioIndex);

                // This mutates the caller's SongInfoModel object, so any list that holds it sees
                // the new count.
                songInfoModel.setCount(songInfoModel.getCount() + 1);

                Intent playerIntent = new Intent(this, MediaPlayerService.class);
                playerIntent.setAction(Broadcast_PLAY_NEW_AUDIO);
                startService(playerIntent);

                // Flags of 0 mean no BIND_AUTO_CREATE: the bind attaches to the service started on
                // the line above instead of creating one. serviceBound turns true only when
                // onServiceConnected arrives later, so a second call before then takes this start
                // path again.
                bindService(playerIntent, serviceConnection, 0);
            } else {
                Log.e(TAG, "Service conn. active");
                //Store the new audioIndex
                storageUtil.storeAudioIndex(audioIndex);
                //Service is active
                //Send a broadcast to the service -> PLAY_NEW_AUDIO
                storageUtil.storeAudio(audioList);

                songInfoModel.setCount(songInfoModel.getCount() + 1);

                // The broadcast carries no extras. The new queue and index reach the service only
                // through storageUtil.
                Intent broadcastIntent = new Intent(Broadcast_PLAY_NEW_AUDIO);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * For the SlidingUpPanelFragment, disables clicks on both play controls, shows both buffer
     * progress views, and sets the song text. Nothing in this activity re-enables those controls.
     */
    public void selectedNowPlayingScreen0(SongInfoModel songInfoModel) {
        nowPlayingScreenFragment = getSupportFragmentManager().findFragmentById(R.id.nowPlayingScreensContainer);

        if (nowPlayingScreenFragment instanceof SlidingUpPanelFragment) {
            SlidingUpPanelFragment slidingUpPanelFragment = (SlidingUpPanelFragment) nowPlayingScreenFragment;

            slidingUpPanelFragment.playSlideImage.setClickable(false);
            slidingUpPanelFragment.PlayPauseImage.setClickable(false);

            slidingUpPanelFragment.songBufferProgress.setVisibility(View.VISIBLE);
            slidingUpPanelFragment.songBufferProgressBig.setVisibility(View.VISIBLE);

            slidingUpPanelFragment.setsongText(songInfoModel);
        }
    }

    /**
     * Same loading-state update for NowPlayingScreen2, used when the stored index is 1.
     */
    public void selectedNowPlayingScreen2(SongInfoModel songInfoModel) {
        nowPlayingScreenFragment = getSupportFragmentManager().findFragmentById(R.id.nowPlayingScreensContainer);

        if (nowPlayingScreenFragment instanceof NowPlayingScreen2) {
            NowPlayingScreen2 nowPlayingScreen2 = (NowPlayingScreen2) nowPlayingScreenFragment;

            nowPlayingScreen2.playSlideImage.setClickable(false);
            nowPlayingScreen2.PlayPauseImage.setClickable(false);

            nowPlayingScreen2.songBufferProgress.setVisibility(View.VISIBLE);
            nowPlayingScreen2.songBufferProgressBig.setVisibility(View.VISIBLE);

            nowPlayingScreen2.setsongText(songInfoModel);
        }
    }

    /**
     * Same loading-state update for NowPlayingScreen3, used when the stored index is 2.
     */
    public void selectedNowPlayingScreen3(SongInfoModel songInfoModel) {
        nowPlayingScreenFragment = getSupportFragmentManager().findFragmentById(R.id.nowPlayingScreensContainer);

        if (nowPlayingScreenFragment instanceof NowPlayingScreen3) {
            NowPlayingScreen3 nowPlayingScreen3 = (NowPlayingScreen3) nowPlayingScreenFragment;

            nowPlayingScreen3.playSlideImage.setClickable(false);
            nowPlayingScreen3.PlayPauseImage.setClickable(false);

            nowPlayingScreen3.songBufferProgress.setVisibility(View.VISIBLE);
            nowPlayingScreen3.songBufferProgressBig.setVisibility(View.VISIBLE);

            nowPlayingScreen3.setsongText(songInfoModel);
        }
    }

    /**
     * Same loading-state update for NowPlayingScreen4, used when the stored index is 3.
     */
    public void selectedNowPlayingScreen4(SongInfoModel songInfoModel) {
        nowPlayingScreenFragment = getSupportFragmentManager().findFragmentById(R.id.nowPlayingScreensContainer);

        if (nowPlayingScreenFragment instanceof NowPlayingScreen4) {
            NowPlayingScreen4 nowPlayingScreen4 = (NowPlayingScreen4) nowPlayingScreenFragment;

            nowPlayingScreen4.playSlideImage.setClickable(false);
            nowPlayingScreen4.PlayPauseImage.setClickable(false);

            nowPlayingScreen4.songBufferProgress.setVisibility(View.VISIBLE);
            nowPlayingScreen4.songBufferProgressBig.setVisibility(View.VISIBLE);

            nowPlayingScreen4.setsongText(songInfoModel);
        }
    }

    /**
     * Unlike setNowPlayingScreen, this builds fragments with constructors and ignores indices
     * outside 0 to 3 instead of falling back to a default. It does not write the index to
     * storageUtil. The receiver and panel callbacks dispatch by getSelectScreen(), so the stored
     * index must agree with the chosen fragment for those calls to reach it.
     */
    @Override
    public void updateNowPlayingScreen(int selectedScreen) {
        Fragment fragment = null;

        if (selectedScreen == 0) {
            fragment = new SlidingUpPanelFragment();
        } else if (selectedScreen == 1) {
            fragment = new NowPlayingScreen2();
        } else if (selectedScreen == 2) {
            fragment = new NowPlayingScreen3();
        } else if (selectedScreen == 3) {
            fragment = new NowPlayingScreen4();
        } else
            return;

        addCurrentNowPlayingScreen(fragment);
    }

    //Binding this Client to the MediaPlayerService
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for the in-process MediaPlayerService binder; any other IBinder
            // throws ClassCastException.
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            player = binder.getService();

            // From this point, playAudio takes the broadcast path instead of starting the service
            // again.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service connection is lost unexpectedly, not on a normal
            // unbind. player keeps its last reference after this.
            serviceBound = false;
        }
    };
}
