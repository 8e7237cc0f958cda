/*
 * Drives the Genres tab of the library screen from start to finish, over the sample store that
 * MediaStoreSetup prepares. It opens the tab, reverses its sort order, filters it by search and
 * opens Jazz. It then taps a song on the genre's screen and checks that the tap stored a play
 * queue and asked the service to play new audio. Its static helpers reach a tab's list, type a
 * search, read back the stored queue and fetch the newest service start. PlaylistsTest imports
 * these helpers too.
 */
package com.pelnotra.musicana.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.activity.BaseActivity;
import com.pelnotra.musicana.views.activity.GenresSong;
import com.pelnotra.musicana.views.activity.MainActivity;
import com.pelnotra.musicana.views.adapters.SectionsPageAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GenresTest {

    /** The list that the tab at this position shows. */
    public static RecyclerView tabList(ViewPager pager, int position, int listId) {
        // Needs the tab's fragment to have a view already, so callers select the tab and settle
        // before asking for its list.
        return ((SectionsPageAdapter) pager.getAdapter()).getFragment(position).getView().findViewById(listId);
    }

    /** Opens the header's search and types the query, as the user does. */
    public static void search(MainActivity main, String query) {
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // Expands the item first, as a tap on the search icon would. The query is then set with
        // submit false, so only text-change handling runs.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
        // Lets the filtered rows reach the list before callers read them.
        AppDriver.settle();
    }

    /** Titles of the play queue that the last playAudio stored, then its index. */
    public static List<String> storedQueue() {
        StorageUtil storage = new StorageUtil(RuntimeEnvironment.getApplication());
        List<String> titles = new ArrayList<>();
        // Collects the titles in queue order and then appends the stored index as a string. A
        // queue of Delta and Low Water that is playing Low Water reads [Delta, Low Water, 1].
        for (int i = 0; i < storage.loadAudio().size(); i++) titles.add(storage.loadAudio().get(i).getSongName());
        titles.add(String.valueOf(storage.loadAudioIndex()));
        return titles;
    }

    /** The last service start the app asked for (the service itself is the playback tests' part). */
    public static Intent lastStartedService() {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // Calling get(-1) throws when no service start was recorded. The callers here use this
        // only after a tap that plays.
        return started.get(started.size() - 1);
    }

    @Test
    public void genresTabListsSortsSearchesAndOpensAGenreThatPlaysItsSongs() {
        MediaStoreSetup.setUp();
        MainActivity main = AppDriver.startApp();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Position 3 of the pager is the Genres tab. Settling lets its fragment build its view and
        // load its rows.
        pager.setCurrentItem(3);
        AppDriver.settle();
        RecyclerView genres = tabList(pager, 3, R.id.recyclerView_genre);
        // The default order is by name, ascending.
        assertEquals(Arrays.asList("Jazz", "Rock"), AppDriver.rows(genres));

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.sortOrderOption, 0);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        // Entry 1 of the sort dialog reverses the order. It is also stored as the genre tab's sort
        // option, which the next lines check.
        shadowOf(sort).clickOnItem(1);
        AppDriver.settle();
        assertEquals(Arrays.asList("Rock", "Jazz"), AppDriver.rows(genres));
        assertEquals(1, new StorageUtil(main).getSortOptionGenreFrag());

        // The search ignores case, so "JA" keeps Jazz. "jazzy" matches no genre, so the list is
        // empty.
        search(main, "JA");
        assertEquals(Collections.singletonList("Jazz"), AppDriver.rows(genres));
        search(main, "jazzy");
        assertEquals(Collections.emptyList(), AppDriver.rows(genres));
        // Narrows the list to Jazz alone, so that child 0 is the Jazz row for the click below.
        search(main, "j");

        genres.getChildAt(0).performClick();
        // Builds the GenresSong activity from the intent that the row click queued on main.
        GenresSong genreSongs = AppDriver.follow(GenresSong.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Jazz", ((android.widget.TextView) genreSongs.findViewById(R.id.headerText)).getText().toString());
        RecyclerView songs = genreSongs.findViewById(R.id.recyclerView_songs);
        // Each row reads as title | artist | duration.
        assertEquals(Arrays.asList("Delta | Bram Oster | 0:03", "Low Water | Bram Oster | 0:02"), AppDriver.rows(songs));

        // Tapping Low Water, the second row, queues the genre's songs and stores index 1.
        songs.getChildAt(1).findViewById(R.id.topLayout).performClick();
        assertEquals(Arrays.asList("Delta", "Low Water", "1"), storedQueue());
        assertEquals(BaseActivity.Broadcast_PLAY_NEW_AUDIO, lastStartedService().getAction());
    }
}
