/*
 * Tests the overflow menu of the expanded now-playing panel on each of the four now-playing
 * screens, and how the menu refuses an online song. Before each test, the app starts once so that
 * the Songs fragment's list can be stored as the queue at index 0. Each run then restarts the app
 * with a chosen screen and moves the stored index to Low Water. It broadcasts the song-change
 * intent so the panel shows that song. Every choice goes through openMenuAndChoose. Its effect is
 * read from the next started activity, the latest toast or the store's playlists.
 */
package com.pelnotra.musicana.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.activity.AlbumsSong;
import com.pelnotra.musicana.views.activity.ArtistSong;
import com.pelnotra.musicana.views.activity.MainActivity;
import com.pelnotra.musicana.views.activity.MusicanaEqualizer;
import com.pelnotra.musicana.views.activity.SongLyricsActivity;
import com.pelnotra.musicana.views.adapters.SectionsPageAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The now-playing overflow menu of the four now-playing looks, over a queue of the sample music
 * that an earlier session left (Delta, First Light, Low Water, Night Tram, Polar Wind; index 0).
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingOverflowTest {

    /**
     * The Songs tab's list, captured in setUp. Index 2 is Low Water, the song the runs broadcast
     * as now playing.
     */
    private ArrayList<SongInfoModel> queue;
    /**
     * Reassigned by each run and by the online-song test. openMenuAndChoose acts on whichever
     * activity it holds.
     */
    private MainActivity main;

    @Before
    public void queueTheLibrary() {
        MediaStoreSetup.setUp();
        MainActivity first = AppDriver.startApp();
        // Position 0 of the adapter is the Songs fragment. Its SongList field supplies the sample
        // songs in list order.
        Songs songs = (Songs) ((SectionsPageAdapter) first.viewPager.getAdapter()).getFragment(0);
        queue = songs.SongList;
        // Stored as an earlier session's queue, so the next startApp finds a song for the panel.
        storage().storeAudio(queue);
        storage().storeAudioIndex(0);
    }

    @Test
    public void slidingPanelMenuActsOnTheSongNowPlaying() {
        runMenuOnEachItem(0);
    }

    @Test
    public void nowPlayingScreens2To4MenusActOnTheSongNowPlaying() {
        // Screens 1 to 3 are the other three looks. Each pass restarts the app, so one test covers
        // all of them.
        for (int screen = 1; screen <= 3; screen++) runMenuOnEachItem(screen);
    }

    @Test
    public void onlineSongIsRefusedAndAnAlbumlessSongHasNoAlbumToGoTo() {
        // A song whose path is an http URL. The checks below expect sharing and adding to a
        // playlist to be refused, and no album to go to.
        SongInfoModel online = new SongInfoModel(99L, "Stream", "Radio", "0", null, 0, 1000L,
                "http://example.com/stream.mp3", 0L, null);
        storage().storeAudio(new ArrayList<>(Arrays.asList(online)));
        storage().storeAudioIndex(0);
        main = AppDriver.startApp();
        openMenuAndChoose(R.id.shareOption);
        assertEquals("Online songs cannot be shared", ShadowToast.getTextOfLatestToast());
        openMenuAndChoose(R.id.addToPlaylistOption);
        assertEquals("Online songs cannot be added to a playlist", ShadowToast.getTextOfLatestToast());
        openMenuAndChoose(R.id.goToAlbumOption);
        assertEquals("No album to go to", ShadowToast.getTextOfLatestToast());
        // None of the three choices started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Starts the app with the given look, lets the queue move on to Low Water the way the service
     * announces a new song, and runs every item of the expanded panel's overflow menu.
     */
    private void runMenuOnEachItem(int screen) {
        storage().setSelectScreen(screen);
        // With choice 0 the equalizer item ends in the "no built-in equalizer" toast under
        // Robolectric. After setEqualizerChoice(1) it opens MusicanaEqualizer, as asserted below.
        storage().setEqualizerChoice(0);
        main = AppDriver.startApp();
        // Index 2 is Low Water. The index is set before the broadcast, so storage and the
        // announced song agree.
        storage().storeAudioIndex(2);
        // The broadcast carries the song as SongInfoModelObj inside a SongDetails bundle, the same
        // keys the lyrics intent is read with below.
        Intent next = new Intent("com.pelnotra.musicana.SONG_DEPENDENCIES");
        Bundle bundle = new Bundle();
        bundle.putSerializable("SongInfoModelObj", queue.get(2));
        next.putExtra("SongDetails", bundle);
        LocalBroadcastManager.getInstance(main).sendBroadcast(next);
        AppDriver.settle();
        // Prefixes every assertion message, so a failure names the screen it came from.
        String look = "screen " + screen + ": ";

        openMenuAndChoose(R.id.lyricsOption);
        Intent lyrics = shadowOf(main).getNextStartedActivity();
        assertEquals(look, SongLyricsActivity.class.getName(), lyrics.getComponent().getClassName());
        assertEquals(look, "Low Water", ((SongInfoModel) lyrics.getBundleExtra("SongDetails")
                .getSerializable("SongInfoModelObj")).getSongName());

        openMenuAndChoose(R.id.shareOption);
        // Share starts a chooser, and the send intent itself travels inside its EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // FileProvider keeps its roots from the first test of the run, so only the tail of the path is fixed.
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(look, "com.pelnotra.musicana.provider", shared.getAuthority());
        assertTrue(look + shared, shared.getPath().endsWith("/Music/bram_low_water.mp3"));

        openMenuAndChoose(R.id.equalizerMenuOption);
        assertEquals(look, "No built-in equalizer found on this device", ShadowToast.getTextOfLatestToast());
        storage().setEqualizerChoice(1);
        openMenuAndChoose(R.id.equalizerMenuOption);
        assertEquals(look, MusicanaEqualizer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        openMenuAndChoose(R.id.addToPlaylistOption);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 of the chooser list is the "New playlist" entry.
        shadowOf(chooser.getListView()).performItemClick(0); // "New playlist"
        // Idles the looper so the name dialog is showing before it is fetched as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.userInputDialog)).setText("Now " + screen);
        // Each screen gets its own playlist name, so the lookup below finds one playlist whose
        // only member should be Low Water.
        nameDialog.findViewById(R.id.okImageButton).performClick();
        assertEquals(look, "Low Water", onlyMemberTitle("Now " + screen));

        openMenuAndChoose(R.id.goToArtistOption);
        Intent artist = shadowOf(main).getNextStartedActivity();
        assertEquals(look, ArtistSong.class.getName(), artist.getComponent().getClassName());
        assertEquals(look, "Bram Oster", artist.getStringExtra("artist_name"));

        openMenuAndChoose(R.id.goToAlbumOption);
        Intent album = shadowOf(main).getNextStartedActivity();
        assertEquals(look, AlbumsSong.class.getName(), album.getComponent().getClassName());
        assertEquals(look, "Slow Rivers", album.getStringExtra("album_name"));
    }

    /** Expands the panel, taps its overflow button and one item of the menu it shows. */
    private void openMenuAndChoose(int itemId) {
        // Reports the panel as fully expanded (offset 1.0) before the overflow button is checked
        // and tapped.
        main.onPanelSlide(main.nowPlayingScreensContainer, 1.0f);
        View overflow = main.nowPlayingScreensContainer.findViewById(R.id.overflow_menu);
        assertTrue(overflow.isClickable());
        overflow.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(itemId, 0);
        // Runs queued main-thread work, so toasts, dialogs and started activities exist when the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the playlist by exact name and fails if there is none. It asserts the playlist has
     * exactly one member and returns that member's title.
     */
    private String onlyMemberTitle(String playlist) {
        Cursor lists = main.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + "=?", new String[]{playlist}, null);
        assertTrue(lists.moveToFirst());
        Cursor members = main.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", lists.getLong(0)),
                new String[]{MediaStore.Audio.Playlists.Members.TITLE}, null, null, null);
        lists.close();
        assertEquals(1, members.getCount());
        members.moveToFirst();
        String title = members.getString(0);
        members.close();
        return title;
    }

    private static StorageUtil storage() {
        // Built on the application rather than main, so it works in setUp before any run's
        // activity exists.
        return new StorageUtil(RuntimeEnvironment.getApplication());
    }
}
