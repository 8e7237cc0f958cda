/*
 * Robolectric tests for the three built-in lists on the Playlists tab: recently added, recently
 * played and most played. Each test runs one shared scenario, openPlayAndMultiSelect, with its own
 * tab row, screen class, list id and expected titles. The scenario plays two songs from the
 * library, opens the list's screen, and then plays from it by tap and by multi-select. The results
 * are checked through the stored queue read back by StorageUtil. A fresh ServiceRunner per test
 * stands in for the player service, and tearDown stops it.
 */
package com.pelnotra.musicana.views.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.ServiceRunner;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.fragments.GenresTest;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlayedListsTest {

    ServiceRunner runner;
    StorageUtil storage;

    @Before
    public void setUp() {
        // The media store is seeded before the runner and StorageUtil exist, so each test reads
        // the same library.
        MediaStoreSetup.setUp();
        runner = new ServiceRunner();
        storage = new StorageUtil(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Returns the stored queue's titles with the now-playing title appended at the end. A single
     * assert then covers both the order and the current song.
     */
    private List<String> queue() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < storage.loadAudio().size(); i++) names.add(storage.loadAudio().get(i).getSongName());
        // The current song comes from the stored index into the same loaded queue, so it is one of
        // the titles already listed.
        names.add(storage.loadAudio().get(storage.loadAudioIndex()).getSongName());
        return names;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Rows read as "title | rest", so only the part before the first " | " is kept.
        for (String row : AppDriver.rows(list)) titles.add(row.split(" \\| ")[0]);
        return titles;
    }

    /**
     * Plays Night Tram then steps back to Low Water from the panel, opens the built-in list in
     * row row of the Playlists tab, checks its songs, that a tap plays and that a multi-select,
     * started anew by each long press, plays, and that the panel's down arrow still closes the
     * panel after the screen was paused.
     */
    private void openPlayAndMultiSelect(int row, Class<? extends Activity> screenClass, int listId, List<String> expected) {
        MainActivity main = AppDriver.startApp();
        RecyclerView songs = main.findViewById(R.id.recyclerView);
        // Plays the fourth library row, which the scenario calls Night Tram; the panel's previous
        // button then moves to Low Water. That gives both songs a play before the lists are
        // opened.
        songs.getChildAt(3).findViewById(R.id.topLayout).performClick();
        runner.deliverStarts();
        main.findViewById(R.id.previousImage).performClick();
        AppDriver.settle();
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(4);
        AppDriver.settle();

        // Tapping the list's row must start the matching screen; that intent is then built into a
        // live activity, so the screen sees the same extras.
        GenresTest.tabList(pager, 4, R.id.recyclerView_playlist).getChildAt(row).findViewById(R.id.playlist_row).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, intent).setup();
        AppDriver.settle();
        BaseActivity screen = (BaseActivity) controller.get();
        RecyclerView list = screen.findViewById(listId);
        List<String> shown = titles(list);
        // The recently added screen is compared as a sorted, de-duplicated set, since only its
        // contents are expected. The other two lists are compared in their shown order.
        assertEquals(expected, row == 0 ? new ArrayList<>(new TreeSet<>(shown)) : shown);

        list.getChildAt(1).findViewById(R.id.topLayout).performClick();
        runner.deliverStarts();
        // A tap on row 1 queues the whole shown list and makes row 1 current. With ["Low Water",
        // "Night Tram"] the expected result is ["Low Water", "Night Tram", "Night Tram"].
        List<String> queue = new ArrayList<>(shown);
        queue.add(shown.get(1));
        assertEquals(queue, queue());

        // Each long press starts a fresh selection: the earlier row is cleared, and a long press
        // on the selected row keeps it selected.
        View first = list.getChildAt(0).findViewById(R.id.topLayout), second = list.getChildAt(1).findViewById(R.id.topLayout);
        second.performLongClick();
        first.performLongClick();
        // A background colour of 0 means the second row is no longer marked after the first row's
        // long press.
        assertEquals(0, ((ColorDrawable) second.getBackground()).getColor());
        first.performLongClick();
        // The second long press on the first row keeps it selected, and a plain tap adds the
        // second row. Playing the selection queues the rows in list order with the first one
        // current.
        second.performClick();
        screen.findViewById(R.id.playSelected).performClick();
        runner.deliverStarts();
        assertEquals(Arrays.asList(shown.get(0), shown.get(1), shown.get(0)), queue());

        MainActivityMenuTest.slide(screen, SlidingUpPanelLayout.PanelState.EXPANDED);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, screen.slidingUpPanelLayout.getPanelState());
        // The screen is paused and resumed before the down arrow is used, so the arrow must still
        // close the panel after a lifecycle round trip.
        controller.pause().resume();
        AppDriver.settle();
        screen.findViewById(R.id.downArrow).performClick();
        MainActivityMenuTest.slide(screen, null);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, screen.slidingUpPanelLayout.getPanelState());
        // Takes the screen through the rest of its lifecycle so nothing stays started after the
        // test.
        controller.pause().stop().destroy();
    }

    @Test
    public void recentlyAddedListsAllSongsAndPlays() {
        openPlayAndMultiSelect(0, Playlist_Recently_Added.class, R.id.recyclerView_recently_added,
                Arrays.asList("Delta", "First Light", "Low Water", "Night Tram", "Polar Wind"));
    }

    @Test
    public void recentlyPlayedListsTheLastPlayedFirstAndPlays() {
        openPlayAndMultiSelect(1, Playlist_Recently_Played.class, R.id.recyclerView_recently_played,
                Arrays.asList("Low Water", "Night Tram"));
    }

    @Test
    public void mostPlayedListsThePlayedSongsAndPlays() {
        openPlayAndMultiSelect(2, PlayList_Most_Played.class, R.id.recyclerView_most_played,
                Arrays.asList("Night Tram", "Low Water"));
    }
}
