/*
 * Tests the Artists and Albums tabs and the screens they open. Helpers from SongsTest start the
 * app, pick menu options, search, tap rows and read titles and the play queue. Each test starts
 * with the sample music and a service from SongsTest.bindableService. Playback is checked through
 * deliverTo, the queue titles and the static media player. The tall screen qualifier keeps every
 * sample row laid out. One test holds background tasks in a paused executor so that options are
 * picked before any tab has loaded.
 */
package com.pelnotra.musicana.views.fragments;

import static com.pelnotra.musicana.views.fragments.SongsTest.choose;
import static com.pelnotra.musicana.views.fragments.SongsTest.deliverTo;
import static com.pelnotra.musicana.views.fragments.SongsTest.queueTitles;
import static com.pelnotra.musicana.views.fragments.SongsTest.search;
import static com.pelnotra.musicana.views.fragments.SongsTest.settle;
import static com.pelnotra.musicana.views.fragments.SongsTest.start;
import static com.pelnotra.musicana.views.fragments.SongsTest.tap;
import static com.pelnotra.musicana.views.fragments.SongsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.views.MediaPlayerService;
import com.pelnotra.musicana.views.activity.AlbumsSong;
import com.pelnotra.musicana.views.activity.ArtistSong;
import com.pelnotra.musicana.views.activity.ArtistSongAlbumSong;
import com.pelnotra.musicana.views.activity.ArtistSongAllSong;
import com.pelnotra.musicana.views.activity.MainActivity;
import com.pelnotra.musicana.views.activity.PersonalizeSettings;
import com.pelnotra.musicana.views.activity.SettingsActivity;
import com.pelnotra.musicana.views.activity.TabsReorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

/**
 * Artists and Albums tabs of the library screen over the sample music, and the screens they open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class ArtistsAlbumsTest {

    /**
     * Passed to deliverTo after taps that start playback.
     */
    private MediaPlayerService service;

    @Before
    public void setUp() {
        MediaStoreSetup.setUp();
        service = SongsTest.bindableService();
    }

    @Test
    public void artistsSortSearchAndOpenAnArtistsAlbumsAndSongs() {
        MainActivity main = start();
        RecyclerView list = page(main, 1, R.id.recyclerView_artist);
        // Artists are listed by name, ascending, when the app first starts.
        assertEquals(Arrays.asList("Ada Vale | 2 albums · 3 tracks", "Bram Oster | 1 albums · 2 tracks"), AppDriver.rows(list));
        // Sort option 1 reverses the name order, and option 0 restores it.
        choose(main, R.id.sortOrderOption, 1);
        assertEquals(titles("Bram Oster", "Ada Vale"), titles(list));
        choose(main, R.id.sortOrderOption, 0);
        assertEquals(titles("Ada Vale", "Bram Oster"), titles(list));
        // "bra" finds "Bram Oster", so the search ignores case here.
        search(main, "bra");
        assertEquals(titles("Bram Oster"), titles(list));
        // An empty search brings every artist back before a row is tapped.
        search(main, "");

        tap(list, "Ada Vale", 0);
        ArtistSong artist = follow(main, ArtistSong.class);
        RecyclerView tiles = artist.findViewById(R.id.recyclerView_artistSong);
        // The artist screen lists "All songs" first, then each album with its song count.
        assertEquals(Arrays.asList("All songs", "City Hours | 1 songs", "Northern Lights | 2 songs"), AppDriver.rows(tiles));

        tap(tiles, "All songs", 0);
        ArtistSongAllSong all = follow(artist, ArtistSongAllSong.class);
        RecyclerView songs = all.findViewById(R.id.recyclerView_songs);
        assertEquals(titles("First Light", "Night Tram", "Polar Wind"), titles(songs));
        tap(songs, "Night Tram", R.id.topLayout);
        // Tapping one song queues all of the artist's songs in list order, not just the tapped
        // one.
        assertEquals(titles("First Light", "Night Tram", "Polar Wind"), queueTitles(main));

        tap(tiles, "Northern Lights", 0);
        ArtistSongAlbumSong album = follow(artist, ArtistSongAlbumSong.class);
        RecyclerView albumSongs = album.findViewById(R.id.recyclerView_songs);
        assertEquals(titles("First Light", "Polar Wind"), titles(albumSongs));
        tap(albumSongs, "Polar Wind", R.id.topLayout);
        // The service receives the play request, so the queue and player state can then be
        // checked.
        deliverTo(service);
        assertEquals(titles("First Light", "Polar Wind"), queueTitles(main));
        // mediaPlayer is a static field of the service.
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void albumsGridSizeSortSearchAndOpenAnAlbum() {
        MainActivity main = start();
        RecyclerView grid = page(main, 2, R.id.albums_reyclerView);
        assertEquals(Arrays.asList("City Hours | Ada Vale", "Northern Lights | Ada Vale", "Slow Rivers | Bram Oster"), AppDriver.rows(grid));
        // Option 1 sorts names descending; option 2 gives Northern Lights, City Hours, Slow
        // Rivers, which is not a name order.
        choose(main, R.id.sortOrderOption, 1);
        assertEquals(titles("Slow Rivers", "Northern Lights", "City Hours"), titles(grid));
        choose(main, R.id.sortOrderOption, 2);
        assertEquals(titles("Northern Lights", "City Hours", "Slow Rivers"), titles(grid));
        // Grid-size option 3 gives a span count of 4.
        choose(main, R.id.gridSizeOption, 3);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        search(main, "rivers");
        assertEquals(titles("Slow Rivers"), titles(grid));
        search(main, "");

        tap(grid, "Slow Rivers", R.id.album_tile);
        AlbumsSong album = follow(main, AlbumsSong.class);
        RecyclerView songs = album.findViewById(R.id.recyclerView_songs);
        assertEquals(titles("Delta", "Low Water"), titles(songs));
        tap(songs, "Low Water", R.id.topLayout);
        deliverTo(service);
        assertEquals(titles("Delta", "Low Water"), queueTitles(main));
        // Low Water is index 1 in the saved queue of Delta and Low Water.
        assertEquals(1, new com.pelnotra.musicana.utils.StorageUtil(main).loadAudioIndex());
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());

        // A new start keeps the span count of 4 and the option-2 sort.
        RecyclerView again = page(start(), 2, R.id.albums_reyclerView);
        assertEquals(4, ((GridLayoutManager) again.getLayoutManager()).getSpanCount());
        // Slow Rivers third matches the option-2 order seen earlier.
        assertEquals("Slow Rivers", titles(again).get(2));
    }

    @Test
    public void sortAndGridSizePickedBeforeTheTabsHaveLoadedApplyOnceTheyLoad() {
        // Background AsyncTasks are held until runAll, so every option below is picked while its
        // tab still has no rows.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        MainActivity main = start();
        RecyclerView songs = page(main, 0, R.id.recyclerView);
        choose(main, R.id.sortOrderOption, 1);
        RecyclerView artists = page(main, 1, R.id.recyclerView_artist);
        choose(main, R.id.sortOrderOption, 1);
        RecyclerView albums = page(main, 2, R.id.albums_reyclerView);
        choose(main, R.id.sortOrderOption, 1);
        choose(main, R.id.gridSizeOption, 3);
        RecyclerView genres = page(main, 3, R.id.recyclerView_genre);
        choose(main, R.id.sortOrderOption, 1);

        // Once the held loads are released, each tab must still show the order and grid size
        // picked earlier.
        background.runAll();
        settle();
        assertEquals(titles("Polar Wind", "Night Tram", "Low Water", "First Light", "Delta"), titles(songs));
        assertEquals(titles("Bram Oster", "Ada Vale"), titles(artists));
        assertEquals(titles("Slow Rivers", "Northern Lights", "City Hours"), titles(albums));
        assertEquals(4, ((GridLayoutManager) albums.getLayoutManager()).getSpanCount());
        assertEquals(titles("Rock", "Jazz"), titles(genres));
    }

    @Test
    public void savingTheTabEditorShowsEachTabsRowsOnce() {
        MainActivity main = start();
        SettingsActivity hub = AppDriver.follow(SettingsActivity.class, new Intent(main, SettingsActivity.class));
        hub.personalizeOnClick(null);
        PersonalizeSettings personalize = follow(hub, PersonalizeSettings.class);
        personalize.tabsOrderOnClick(null);
        TabsReorder editor = follow(personalize, TabsReorder.class);
        RecyclerView tabs = editor.findViewById(R.id.tabList);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View row = tabs.getChildAt(i);
            if ("Folders".equals(((TextView) row.findViewById(R.id.tabName)).getText().toString())) {
                row.findViewById(R.id.disableTabSwitch).performClick();
            }
        }
        // Disabling Folders and pressing back rebuilds the tabs, and each remaining tab must list
        // its rows exactly once.
        editor.onBackPressed();
        settle();

        assertEquals(titles("Delta", "First Light", "Low Water", "Night Tram", "Polar Wind"), titles(page(main, 0, R.id.recyclerView)));
        assertEquals(titles("Ada Vale", "Bram Oster"), titles(page(main, 1, R.id.recyclerView_artist)));
        assertEquals(titles("City Hours", "Northern Lights", "Slow Rivers"), titles(page(main, 2, R.id.albums_reyclerView)));
        assertEquals(titles("Jazz", "Rock"), titles(page(main, 3, R.id.recyclerView_genre)));
        // Page 4 is now Playlists, since Folders is disabled, and it shows Recently added,
        // Recently played and Most played.
        assertEquals(titles("Recently added", "Recently played", "Most played"), titles(page(main, 4, R.id.recyclerView_playlist)));
    }

    /**
     * Moves the pager to the page and settles, so its list exists before it is looked up by id.
     */
    private static RecyclerView page(MainActivity main, int page, int listId) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(page);
        settle();
        return pager.findViewById(listId);
    }

    /**
     * Turns the next activity started from the given one into a running instance, then settles so
     * its lists load.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        T next = AppDriver.follow(type, shadowOf(from).getNextStartedActivity());
        settle();
        return next;
    }
}
